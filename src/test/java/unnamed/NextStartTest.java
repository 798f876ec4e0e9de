package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The next start: the program is started again in the same JVM through MicroEmulator (its RMS
 * kept), as the phone would start it after closing it (destroyApp) or after it was killed (no
 * destroyApp). Each later part of a test runs inside the new program: this class is loaded again
 * by the new program's class loader and the named static method is run there.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"community_enableSeamlessLogin_MSN: true", "community_seamlessLogin_MSN: true"})
public class NextStartTest {

    static final ClassLoader EMULATOR = MidletRunner.class.getClassLoader();

    /** MicroEmulator's launcher, which it starts anew each time a program ends. */
    static Object launcher() throws Exception {
        Field launcher = EMULATOR.loadClass("org.microemu.app.Common").getDeclaredField("launcher");
        launcher.setAccessible(true);
        return launcher.get(null);
    }

    /** Closes the program as the phone does: destroyApp(true), which returns once it may end. */
    static void close() throws Exception {
        Object access = EMULATOR.loadClass("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        EMULATOR.loadClass("org.microemu.MIDletAccess").getMethod("destroyApp", boolean.class).invoke(access, Boolean.TRUE);
    }

    /** Waits until the program has ended itself (notifyDestroyed), which MicroEmulator answers with a new launcher. */
    static void ended(Object launcherBefore) throws Exception {
        for (int i = 0; i < 300 && launcher() == launcherBefore; i++) {
            Thread.sleep(50);
        }
        assertTrue("the program did not end", launcher() != launcherBefore);
    }

    /**
     * Starts the program again (a program still running is left as if the phone had killed it)
     * and runs a static method of this class inside the new program.
     */
    static void start(String method) throws Throwable {
        Class bridge = EMULATOR.loadClass("org.microemu.MIDletBridge");
        bridge.getMethod("setThreadMIDletContext", EMULATOR.loadClass("org.microemu.MIDletContext"))
                .invoke(null, new Object[] {null});
        bridge.getMethod("setCurrentMIDlet", EMULATOR.loadClass("javax.microedition.midlet.MIDlet"))
                .invoke(null, new Object[] {null});
        Class common = EMULATOR.loadClass("org.microemu.app.Common");
        Field instance = common.getDeclaredField("instance");
        instance.setAccessible(true);
        common.getMethod("initMIDlet", boolean.class).invoke(instance.get(null), Boolean.TRUE);
        ClassLoader loader = bridge.getMethod("getCurrentMIDlet").invoke(null).getClass().getClassLoader();
        String[] shared = {"org.junit.Test", "org.junit.runner.RunWith", "unnamed.MidletRunner", "gateway.Gateway",
                "org.microemu.cldc.sms.Connection"};
        for (int i = 0; i < shared.length; i++) {
            loader.getClass().getMethod("disableClassPreporcessing", String.class).invoke(loader, shared[i]);
        }
        try {
            loader.loadClass(NextStartTest.class.getName()).getDeclaredMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static void beforeStart() {
        System.setProperty("phone.imsi", "262011234567"); // the phone's subscriber id, sent in x-id-imsi
    }

    @Test
    public void theNextStartSignsInByItselfThenRebindsTheKeptSessions() throws Throwable {
        // OC: name and password with "sign in automatically" ticked
        SignInScreen screen = SignInTest.signInScreen(0);
        SignInTest.fill(screen, 0, "alice");
        SignInTest.fill(screen, 1, "secret");
        SignInTest.select(screen.titleBar, screen.titleBar.getItems().length - 1);
        SignInTest.key(-5);
        SignInTest.key(-6);
        SignInTest.contactList(0);
        // MSN: seamless sign-in (SignInScreen2), the network knows the phone; ticked to sign in
        // automatically, which shows its warning first
        SignInTest.switchTo(1);
        SignInScreen2 seamless = (SignInScreen2) SignInTest.waitFor(SignInScreen2.class);
        SignInTest.key(-2);
        SignInTest.key(-5);
        assertTrue(SignInTest.waitFor(SignInScreen2.class) != seamless);
        SignInTest.key(-6);
        assertTrue(SignInTest.waitFor(SignInScreen2.class) == seamless);
        SignInTest.key(-6);
        SignInTest.contactList(1);
        Object launcher = launcher();
        close();
        // destroyApp returned once both communities had signed out
        assertEquals(0, AppController.getInstance().getActiveCommunityCount());
        assertFalse(AppController.getCommunity(0).isConnected() || AppController.getCommunity(1).isConnected());
        ended(launcher);
        MidletRunner.gateway.received.clear();
        start("nextStart");
    }

    /** In the started program: both communities sign in by themselves. */
    public static void nextStart() throws Throwable {
        SignInTest.waitFor(ServiceSelectScreen.class);
        SignInTest.key(-5);
        SignInTest.contactList(0);
        new Peer("OC").signIn("ned", "pw");
        ChatTest.home(); // a late list-up-to-date notice taken first
        ContactsTest.addById("ned");
        ContactsTest.waitContact("ned", true);
        SignInTest.switchTo(1);
        SignInTest.contactList(1);
        String sent = MidletRunner.gateway.received.toString();
        assertTrue(sent, sent.indexOf("LR0 UI=wv:alice ") > 0 && sent.indexOf("PW=secret") > 0);
        assertTrue(sent, sent.indexOf(" UI= CI=") > 0); // seamless: no name, no password
        MidletRunner.gateway.received.clear();
        start("rebind"); // this program is killed: its sessions are kept
    }

    /** In the program started after the kill: the kept sessions are rebound, no sign-in. */
    public static void rebind() throws Throwable {
        SignInTest.waitFor(ServiceSelectScreen.class);
        SignInTest.key(-5);
        ProgressScreen resuming = (ProgressScreen) SignInTest.waitFor(ProgressScreen.class);
        Field message = ProgressScreen.class.getDeclaredField("messageLabel");
        message.setAccessible(true);
        assertEquals(Strings.get(0, Strings.REBIND_MESSAGE), ((RichTextView) message.get(resuming)).getText());
        assertEquals(Strings.get(0, Strings.REBIND_LINK_LABEL), resuming.softKeys.rightCommand.getLabel());
        ContactsTest.select(SignInTest.contactList(0), "ned"); // the contact list is back
        SignInTest.switchTo(1);
        SignInTest.contactList(1);
        String sent = MidletRunner.gateway.received.toString();
        assertTrue(sent, sent.indexOf("WV12KA") >= 0 && sent.indexOf("WV12LR") < 0);
    }
}

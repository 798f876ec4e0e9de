package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Start-up gates. Started by an SMS (a file in the phone's SMS inbox folder) with the wake-up
 * prompt on, the program first asks whether to start, showing the SMS; Yes starts it. Holds the
 * helpers of the other gate tests.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"enablePopupOnWakeupSMS: true", "showSMSContentsOnWakeup: true",
        "MIDlet-Push-1: sms://:5000, ui.Main, *"})
public class StartGatesTest {

    public static void beforeStart() throws Exception {
        File inbox = Files.createTempDirectory("sms").toFile();
        System.setProperty("sms.inbox", inbox.getPath());
        Files.write(new File(inbox, "1").toPath(), "+4470\nAnn wrote\n".getBytes("UTF-8"));
    }

    /**
     * Presses and releases a key once the screen manager has finished its screen transition and
     * the screen's soft keys are ready (they get ready when painted).
     */
    static void key(int code) throws Exception {
        Field transitioning = ScreenManager.class.getDeclaredField("transitioning");
        Field ready = SoftKeyBar.class.getDeclaredField("ready");
        transitioning.setAccessible(true);
        ready.setAccessible(true);
        ScreenManager screens = ScreenManager.getInstance();
        for (int i = 0; i < 100 && (transitioning.getBoolean(screens) || screens.getCurrentScreen().softKeys != null
                && !ready.getBoolean(screens.getCurrentScreen().softKeys)); i++) {
            Thread.sleep(50);
        }
        SignInTest.key(code);
    }

    /** Waits for a form (not the program's canvas) on the display. */
    static Form waitForForm() throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(ui.Main.instance).getCurrent();
            if (current instanceof Form) {
                return (Form) current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no form");
    }

    /** Picks the shown form's command with the given label, as MicroEmulator does for a soft key. */
    static void pick(String label) throws Exception {
        Display display = Display.getDisplay(ui.Main.instance);
        Displayable form = display.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Field accessor = Display.class.getDeclaredField("accessor");
        commands.setAccessible(true);
        accessor.setAccessible(true);
        Object access = accessor.get(display);
        Method action = access.getClass().getMethod("commandAction", Command.class, Displayable.class);
        action.setAccessible(true);
        Vector list = (Vector) commands.invoke(form);
        for (int i = 0; i < list.size(); i++) {
            if (((Command) list.elementAt(i)).getLabel().equals(label)) {
                action.invoke(access, list.elementAt(i), form);
            }
        }
    }

    /** The text of the first text view in the screen's body. */
    static String text(BaseScreen2 screen) {
        Component[] items = ((BaseScreen) screen).titleBar.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof RichTextView) {
                return ((RichTextView) items[i]).getText();
            }
        }
        return null;
    }

    /**
     * Signs in to a community through its sign-in screen, accepting its terms, without
     * waiting for the contact list, for sign-ins the server answers otherwise.
     */
    static void submitSignIn(int community, String user, String password) throws Exception {
        SignInScreen screen = SignInTest.signInScreen(community);
        SignInTest.fill(screen, 0, user);
        SignInTest.fill(screen, 1, password);
        SignInTest.key(-6);
        SignInTest.waitFor(TermsDialog.class);
        SignInTest.key(-6);
    }

    /** Whether the program has ended (notifyDestroyed), waiting up to 5 s for it. */
    static boolean exited() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(ui.Main.instance); i++) {
            Thread.sleep(50);
        }
        return destroyed.getBoolean(ui.Main.instance);
    }

    @Test
    public void wakeupSmsAsksThenYesStarts() throws Exception {
        Form form = waitForForm();
        assertEquals("New message", form.getTitle());
        assertEquals("Messenger received a message Ann wrote. Start it now?", ((StringItem) form.get(0)).getText());
        pick("Yes");
        AppTest.waitFor(ServiceSelectScreen.class);
    }
}

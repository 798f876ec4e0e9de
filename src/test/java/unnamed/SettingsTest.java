package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Preferences, help, About, the idle panel and the hidden debug form, signed in to OC from the
 * program's start. The JAD lines switch on every optional preference row and make the idle
 * timeout short.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"idleTimeout: 6000", "community_showPresenceSelect_OC: true", "community_enableNudge_OC: true",
        "community_handleGroups_OC: true", "community_showAskMyAuthorization_OC: true",
        "community_enableReceiveIMPicture_OC: true", "enableSavingPictures: true", "enableAutoStart: true"})
public class SettingsTest {

    /** The contact list of "carol", signed in once with "Save password" ticked; later calls return to it. */
    static synchronized CallLogScreen contactList() throws Exception {
        if (AppController.getCommunity(0).isConnected()) {
            for (int i = 0; i < 5 && !(ScreenManager.getInstance().getCurrentScreen() instanceof CallLogScreen); i++) {
                key(-7);
                Thread.sleep(300);
            }
            return (CallLogScreen) SignInTest.waitFor(CallLogScreen.class);
        }
        SignInScreen screen = SignInTest.signInScreen(0);
        SignInTest.fill(screen, 0, "carol");
        SignInTest.fill(screen, 1, "pw");
        select(screen.titleBar, 3);
        key(-5);
        key(-6);
        for (int i = 0; i < 200 && !(ScreenManager.getInstance().getCurrentForm() instanceof CallLogScreen); i++) {
            if (ScreenManager.getInstance().getCurrentForm() instanceof TermsDialog) {
                SignInTest.waitFor(TermsDialog.class);
                key(-6);
            }
            Thread.sleep(50);
        }
        return (CallLogScreen) SignInTest.waitFor(CallLogScreen.class);
    }

    /** A key press and release as the user's, once a screen slide has ended. */
    static void key(int code) throws Exception {
        TextInputTest.key(code);
    }

    /** Moves the selection of a list to the row with the up and down keys. */
    static void select(ScrollableBag list, int row) throws Exception {
        for (int i = 0; i < 30 && list.getIndex() != row; i++) {
            key(list.getIndex() < row ? -2 : -1);
        }
        assertEquals(row, list.getIndex());
    }

    /** Waits for a layer (menu, list, panel) of the class above the screen. */
    static BaseScreen2 layer(Class layerClass) throws Exception {
        for (int i = 0; i < 400 && !layerClass.isInstance(ScreenManager.getInstance().getCurrentScreen()); i++) {
            Thread.sleep(50);
        }
        assertTrue(layerClass.isInstance(ScreenManager.getInstance().getCurrentScreen()));
        return ScreenManager.getInstance().getCurrentScreen();
    }

    /** Opens the main menu (left soft key of the contact list) and chooses the item with the label. */
    static void menu(String label) throws Exception {
        contactList();
        key(-6);
        for (int i = 0; i < 2 && !(ContactsTest.menuOnTop() instanceof MenuLayer); i++) {
            key(-6); // a notice came over the list (it is up to date): OK, then Menu
        }
        Field list = MenuLayer.class.getDeclaredField("itemList");
        list.setAccessible(true);
        ScrollableBag items = (ScrollableBag) list.get(layer(MenuLayer.class));
        Component[] all = items.getItems();
        for (int i = 0; i < all.length; i++) {
            if (label.equals(((DialogScreen) all[i]).getLabel())) {
                select(items, i);
                key(-5);
                return;
            }
        }
        fail("no " + label + " in the main menu");
    }

    /** Picks an entry of a choice field's list (the field's row is selected). */
    static void choose(int index) throws Exception {
        key(-5);
        select((ScrollableBag) layer(ListView.class).focused, index);
        key(-5);
    }

    /** Whether the gateway received a request starting with the text. */
    static boolean received(String start) {
        for (int i = 0; i < MidletRunner.gateway.received.size(); i++) {
            if (((String) MidletRunner.gateway.received.get(i)).startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void preferencesAreSavedSentAndKeptAfterARestart() throws Exception {
        contactList();
        Peer stan = new Peer("OC");
        stan.signIn("stan", "pw");
        stan.send("SM", "RE=carol MC=\"( ( Nudge ) )\""); // a nudge from someone not in the list
        assertEquals("stan says:\nstan sent you a nudge!", SignInTest.notice());
        key(-7); // Close
        menu("Settings");
        PreferencesScreen prefs = (PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class);
        ScrollableBag rows = prefs.titleBar;
        UsernameForm name = (UsernameForm) rows.getItems()[0];
        assertEquals("carol", name.getInputText());
        select(rows, 0);
        key(-5);
        for (int i = 0; i < 5; i++) {
            key(-8);
        }
        SignInTest.type("dora");
        select(rows, 2); // sign-in status: away
        choose(1);
        select(rows, 3); // sign in automatically, with its warning
        key(-5);
        SignInTest.waitFor(SignInScreen2.class);
        key(-6);
        prefs = (PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class);
        int[] toggled = {5, 6, 7, 11, 12, 16, 17}; // alerts, nudge, offline, groups, save pictures, auto start
        for (int i = 0; i < toggled.length; i++) {
            select(rows, toggled[i]);
            key(-5);
        }
        select(rows, 9); // alert volume: silent
        choose(2);
        select(rows, 14); // ask before others add me: yes
        choose(0);
        key(-6);
        SignInTest.waitFor(CallLogScreen.class);

        for (int i = 0; i < 100 && !received("WV12DA"); i++) {
            Thread.sleep(100);
        }
        assertTrue(received("WV12DA")); // ask before others add me
        assertTrue(MidletRunner.gateway.received.toString().indexOf("UV=((AI,T,dora))") > 0); // display name

        CommunityController stored = new CommunityController(0, null);
        assertTrue(stored.isLoginPending());
        assertFalse(stored.isNotifyOnMessage());
        assertFalse(stored.isNotifyOnline());
        assertFalse(stored.isNudgeVibration());
        assertFalse(stored.isShowOffline());
        assertFalse(stored.isGroupsMode());
        assertTrue(stored.isSaveImages());
        assertEquals(3, stored.getLoginType());
        AppController app = AppController.getInstance();
        app.setAlertVolume(0);
        app.setAutoStartOn(true);
        RmsPersistence.loadRecord(app);
        assertEquals(2, app.getAlertVolume());
        assertFalse(app.isAutoStartOn());
    }

    /**
     * Sets "Ask before others add me" in Settings (0 on, 1 off), saves, and waits for the request
     * the save sends (DA for on, CA for off).
     */
    static void askBeforeOthersAddMe(int choice) throws Exception {
        menu("Settings");
        select(((PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class)).titleBar, 14);
        choose(choice);
        MidletRunner.gateway.received.clear();
        key(-6);
        SignInTest.waitFor(CallLogScreen.class);
        for (int i = 0; i < 100 && !received(choice == 0 ? "WV12DA" : "WV12CA"); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void askBeforeOthersAddMeIsKeptAfterARestartAndANewSignIn() throws Exception {
        askBeforeOthersAddMe(0); // on
        ContactModel stored = new ContactModel(); // what the next start reads
        RmsPersistence.loadRecord(stored);
        assertTrue(stored.isEnabled());
        MidletRunner.gateway.received.clear();
        SignOutTest.menu(12); // sign out, and sign in again
        SignInTest.waitFor(SignInScreen.class);
        for (int i = 0; i < 100 && AppController.getCommunityData(0).getConnectionState() != 0; i++) {
            Thread.sleep(50); // the sign-out is over (a sign-in before it ends is taken as failed)
        }
        key(-6);
        SignInTest.contactList(0);
        menu("Settings");
        ScrollableBag rows = ((PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class)).titleBar;
        assertEquals(0, ((OptionField) rows.getItems()[14]).getSelectedIndex());
        key(-7);
        SignInTest.waitFor(CallLogScreen.class);
    }

    @Test
    public void whenAskBeforeOthersAddMeIsOffWhoAddsMeSeesMyStatusAtOnce() throws Exception {
        askBeforeOthersAddMe(1); // off
        Peer dave = ContactsTest.peer("dave");
        dave.send("LM", "CL=wv:dave/Friends AN=((,carol)) RL=T");
        assertTrue(dave.await("PN").indexOf("(wv:carol,((OS,T,T)") > 0);
        assertFalse(ContactsTest.pending("dave")); // no request
    }

    /** The text of an information screen (help, About): its first text row. */
    static String text(BaseScreen screen) {
        return ((RichTextView) screen.titleBar.getItems()[0]).getText();
    }

    @Test
    public void helpShowsTheGatewaysTextForTheTopicAndBackReturns() throws Exception {
        menu("Help");
        SignInScreen2 help = (SignInScreen2) SignInTest.waitFor(SignInScreen2.class);
        assertTrue(text(help).startsWith("Main menu. Choose Add contact"));
        key(-7);
        SignInTest.waitFor(CallLogScreen.class);

        // In the preferences, Help explains the selected row.
        menu("Settings");
        PreferencesScreen prefs = (PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class);
        select(prefs.titleBar, 3);
        key(-7);
        help = (SignInScreen2) SignInTest.waitFor(SignInScreen2.class);
        assertTrue(text(help).startsWith("Automatic sign-in."));
        key(-7);
        assertSame(prefs, SignInTest.waitFor(PreferencesScreen.class));
        select(prefs.titleBar, 5); // Back is the right soft key again
        key(-7);
        SignInTest.waitFor(CallLogScreen.class);
    }

    @Test
    public void aMessageAfterHelpCancelledWhileLoadingOrHelpInThePreferencesPopsUp() throws Exception {
        // A slow gateway: while the test holds it, erin's sign-in waits in its one request thread
        // and the help waits behind it. Cancel returns to the list, and erin's message pops up.
        final Peer erin = new Peer("OC");
        Thread signIn = new Thread() {
            public void run() {
                try {
                    erin.signIn("erin", "pw");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        CallLogScreen list = contactList();
        synchronized (MidletRunner.gateway) {
            signIn.start();
            Thread.sleep(500);
            menu("Help");
            SignInTest.waitFor(ProgressScreen.class);
            key(-7); // Cancel
            assertSame(list, SignInTest.waitFor(CallLogScreen.class));
        }
        signIn.join();
        erin.send("SM", "RE=carol MC=hi");
        assertEquals("erin says:\nhi", SignInTest.notice());
        key(-7); // Close
        assertSame(list, SignInTest.waitFor(CallLogScreen.class)); // the late help does not open

        menu("Settings");
        select(((PreferencesScreen) SignInTest.waitFor(PreferencesScreen.class)).titleBar, 3);
        key(-7); // Help
        SignInTest.waitFor(SignInScreen2.class);
        key(-7);
        SignInTest.waitFor(PreferencesScreen.class);
        key(-6); // Save
        SignInTest.waitFor(CallLogScreen.class);
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        bob.send("SM", "RE=carol MC=hi");
        assertEquals("bob says:\nhi", SignInTest.notice());
        key(-7); // Close
        SignInTest.waitFor(CallLogScreen.class);
        for (int i = 0; i < 100 && !received("WV12DA") && !received("WV12CA"); i++) {
            Thread.sleep(100); // the save's request is in, so a later test waits for its own
        }
        MidletRunner.gateway.received.clear();
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        menu("About");
        assertEquals("Version 1.0.0", text((BaseScreen) SignInTest.waitFor(AboutScreen.class)));
        key(-6);
        SignInTest.waitFor(CallLogScreen.class);
    }

    @Test
    public void idlePanelAfterTheIdleTimeoutAndAKeyLeavesIt() throws Exception {
        CallLogScreen list = contactList();
        layer(IdlePanel.class);
        key('5');
        assertSame(list, ScreenManager.getInstance().getCurrentScreen());
        Field filter = CallLogScreen.class.getDeclaredField("usernameField");
        filter.setAccessible(true);
        assertEquals("", ((OkForm) filter.get(list)).getText()); // the key only ended the idle panel
    }

    @Test
    public void hiddenDebugFormOnKeyMinus24AndBack() throws Exception {
        contactList();
        ScreenManager.getInstance().keyReleased(-24);
        Form debug = StartGatesTest.waitForForm();
        assertEquals("Debug", debug.getTitle());
        TextInputTest.command(Command.BACK);
        for (int i = 0; i < 40 && Display.getDisplay(ui.Main.instance).getCurrent() != ScreenManager.getInstance(); i++) {
            Thread.sleep(50);
        }
        assertSame(ScreenManager.getInstance(), Display.getDisplay(ui.Main.instance).getCurrent());
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Choosing a community, signing in (with the fields a community can configure, the refusals and
 * the server's error), the progress screen's Cancel and switching communities on the bottom strip,
 * each from the program's start through its own screens. YAHOO is configured with every optional
 * sign-in field. The static helpers (signIn, key, type, waitFor, notice, select, ...) are for other
 * tests too; each test here uses a community of its own, so they do not depend on their order.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"community_usernameMin_YAHOO: 3", "community_passwordMin_YAHOO: 4",
        "community_domains_YAHOO: @y.example,@m.example,other", "community_displayDomainsField_YAHOO: true",
        "community_showPresenceSelect_YAHOO: true", "community_loginScreenTOU_YAHOO: true"})
public class SignInTest {

    /** Presses and releases a key as the user would. */
    static void key(final int code) {
        onEventThread(new Runnable() {
            public void run() {
                ScreenManager.getInstance().keyPressed(code);
                ScreenManager.getInstance().keyReleased(code);
            }
        });
    }

    /**
     * Runs the task on the display's event thread and waits for it, as the phone delivers keys:
     * MicroEmulator's dispatcher can fail a repaint asked from another thread while it paints.
     */
    static void onEventThread(final Runnable task) {
        final Throwable[] failed = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(ui.Main.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    failed[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failed[0] instanceof RuntimeException) {
            throw (RuntimeException) failed[0];
        } else if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    /** Types text into the selected multi-tap field with the digit keys, as a user would. */
    static void type(String text) throws InterruptedException {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            int k = 0, n = -1;
            for (; n < 0 && k <= 10; k++) {
                for (int j = 0; j < KeyMap.latin.getKeyCount(k); j++) {
                    if (KeyMap.latin.charAt2(k, j) == c) {
                        n = j;
                    }
                }
            }
            k--;
            assertTrue("no key for " + c, n >= 0);
            if (k == last) {
                Thread.sleep(850); // the same key within 800 ms cycles the last character
            }
            for (int p = 0; p <= n; p++) {
                key(k == 10 ? '*' : '0' + k);
            }
            last = k;
        }
    }

    /**
     * Waits for a screen of the class on top (a form or a pop-up), until it takes keys: painted
     * once (soft keys ready) and no slide running.
     */
    static BaseScreen2 waitFor(Class screenClass) throws Exception {
        Field ready = SoftKeyBar.class.getDeclaredField("ready");
        Field sliding = ScreenManager.class.getDeclaredField("transitioning");
        ready.setAccessible(true);
        sliding.setAccessible(true);
        ScreenManager manager = ScreenManager.getInstance();
        BaseScreen2 screen = null;
        for (int i = 0; i < 500; i++) {
            synchronized (manager) {
                screen = manager.getCurrentScreen();
                if (screenClass.isInstance(screen) && (screen.softKeys == null || ready.getBoolean(screen.softKeys))
                        && !sliding.getBoolean(manager)) {
                    return screen;
                }
            }
            Thread.sleep(20);
        }
        if (screen instanceof AlertPanel) {
            Field text = AlertPanel.class.getDeclaredField("messageText");
            text.setAccessible(true);
            throw new AssertionError("no " + screenClass.getName() + " but the notice " + ((RichTextView) text.get(screen)).getText());
        }
        throw new AssertionError("no " + screenClass.getName() + " taking keys but " + screen);
    }

    /** Waits for a pop-up notice (AlertPanel) and returns its text. */
    static String notice() throws Exception {
        Field text = AlertPanel.class.getDeclaredField("messageText");
        text.setAccessible(true);
        return ((RichTextView) text.get(waitFor(AlertPanel.class))).getText();
    }

    /** Moves the selection of a list to a row with the up and down keys. */
    static void select(ScrollableBag list, int row) {
        for (int i = 0; i < 20 && list.getIndex() != row; i++) {
            key(list.getIndex() < row ? -2 : -1);
        }
        assertEquals(row, list.getIndex());
    }

    /** The row of the n-th item of a class in a list. */
    static int row(ScrollableBag list, Class itemClass, int n) {
        Component[] items = list.getItems();
        for (int i = 0; i < items.length; i++) {
            if (itemClass.isInstance(items[i]) && n-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no " + itemClass.getName());
    }

    /** Replaces the text of the sign-in screen's name (0) or password (1) field by typing. */
    static void fill(SignInScreen screen, int field, String text) throws Exception {
        int row = row(screen.titleBar, UsernameForm.class, field);
        select(screen.titleBar, row);
        UsernameForm input = (UsernameForm) screen.titleBar.getItems()[row];
        if (input.getInputText().length() > 0) {
            if (!input.isEditing()) {
                key(-5); // edit: the field takes the clear key
            }
            for (int i = input.getInputText().length(); i > 0; i--) {
                key(-8);
            }
        }
        type(text);
        assertEquals(text, input.getInputText());
    }

    /** Picks an option of a choice field (row of a list) in its drop-down list. */
    static void choose(ScrollableBag list, int row, int option) throws Exception {
        select(list, row);
        key(-5);
        select((ScrollableBag) waitFor(ListView.class).focused, option);
        key(-5);
    }

    /** Switches to a community with the left and right keys (the bottom strip). */
    static void switchTo(int community) throws Exception {
        for (int i = 0; i < 12 && AppController.getCurrentIndex() != community; i++) {
            BaseScreen2 screen = waitFor(BaseScreen2.class);
            if (screen instanceof AlertPanel && screen.softKeys.rightCommand == null) {
                key(-6); // an information notice that came after the list (it is up to date): OK
                continue;
            }
            screen = waitFor(BaseScreen.class);
            if (screen instanceof SignInScreen && ((SignInScreen) screen).titleBar.getIndex() >= 0
                    && ((SignInScreen) screen).titleBar.getItems()[((SignInScreen) screen).titleBar.getIndex()] instanceof UsernameForm
                    && ((UsernameForm) ((SignInScreen) screen).titleBar.getItems()[((SignInScreen) screen).titleBar.getIndex()]).isEditing()) {
                key(-5); // a field being edited takes left and right for its cursor
            }
            key(AppController.getCurrentIndex() < community ? -4 : -3);
        }
        assertEquals(community, AppController.getCurrentIndex());
        // waits, as a person would before typing, for the strip to close by itself (2 s)
        for (int i = 0; i < 150 && ScreenManager.getInstance().isDialogOpen(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * The sign-in screen of a community (0 OC, 1 MSN, 2 YAHOO, 3 ICQ, 4 AIM): chosen on the
     * community choice at the start, else switched to on the bottom strip.
     */
    static SignInScreen signInScreen(int community) throws Exception {
        if (waitFor(BaseScreen.class) instanceof ServiceSelectScreen) {
            select(((ServiceSelectScreen) waitFor(ServiceSelectScreen.class)).titleBar, community);
            key(-5);
        } else {
            switchTo(community);
        }
        SignInScreen screen = (SignInScreen) waitFor(SignInScreen.class);
        assertEquals(community, screen.userId);
        return screen;
    }

    /**
     * After Sign in: accepts the community's terms when asked and waits for its contact list
     * (an information notice shown over it, with OK only, is closed).
     */
    static CallLogScreen contactList(int community) throws Exception {
        for (int i = 0; i < 300; i++) {
            BaseScreen2 current = ScreenManager.getInstance().getCurrentScreen();
            if (current instanceof TermsDialog) {
                waitFor(TermsDialog.class);
                key(-6);
            } else if (current instanceof AlertPanel) {
                // an information notice over the new contact list, or that the list is up to date
                // (which can come before the list is shown): OK
                BaseScreen form = ScreenManager.getInstance().getCurrentForm();
                String text = notice();
                if (current.softKeys.rightCommand != null || !(form instanceof CallLogScreen && form.userId == community
                        || text.equals(Strings.get(community, Strings.SESSION_LOST_TEXT)))) {
                    fail("notice: " + text);
                }
                key(-6);
            } else if (current instanceof CallLogScreen && current.userId == community) {
                try {
                    return (CallLogScreen) waitFor(CallLogScreen.class);
                } catch (AssertionError e) {
                    continue; // a notice came up over the new list: taken above
                }
            }
            Thread.sleep(50);
        }
        fail("not signed in: " + ScreenManager.getInstance().getCurrentScreen());
        return null;
    }

    /**
     * Signs in to a community (0 OC, 1 MSN, 2 YAHOO, 3 ICQ, 4 AIM) from the program's start
     * (the community choice) or from any screen (switching on the bottom strip), through the real
     * screens: types the name and password, presses Sign in, accepts the terms when asked and
     * returns the community's contact list. The gateway registers a new name at its first sign-in.
     */
    static CallLogScreen signIn(int community, String user, String password) throws Exception {
        SignInScreen screen = signInScreen(community);
        fill(screen, 0, user);
        fill(screen, 1, password);
        key(-6);
        return contactList(community);
    }

    @Test
    public void signInGoesThroughTermsAndProgressToTheContactList() throws Exception {
        SignInScreen screen = signInScreen(0);
        fill(screen, 0, "alice");
        fill(screen, 1, "secret");
        key(-6);
        waitFor(TermsDialog.class);
        key(-6);
        waitFor(ProgressScreen.class);
        contactList(0);
        assertTrue(AppController.getCommunity(0).isConnected());
        assertEquals("alice", AppController.getCommunity(0).getUserKey());
    }

    @Test
    public void cancelOnTheProgressScreenStopsTheSignIn() throws Exception {
        SignInScreen screen = signInScreen(1);
        fill(screen, 0, "mike");
        fill(screen, 1, "secret");
        key(-6);
        waitFor(TermsDialog.class);
        key(-6);
        waitFor(ProgressScreen.class);
        key(-7);
        waitFor(SignInScreen.class);
        Thread.sleep(1500); // a late reply to the cancelled sign-in changes nothing
        assertTrue(waitFor(SignInScreen.class).userId == 1);
        assertFalse(AppController.getCommunity(1).isConnected());
    }

    @Test
    public void signInRefusesShortFieldsShowsTheServersErrorAndTakesTheConfiguredFields() throws Exception {
        new Peer("YAHOO").signIn("yuri@m.example", "right");
        SignInScreen screen = signInScreen(2);
        ScrollableBag list = screen.titleBar;
        key(-6);
        assertEquals("Enter your id and password.", notice());
        // the notice's text on the community's background (its popup colour's fallback)
        Component body = (Component) ContactsTest.field(waitFor(AlertPanel.class), "messageText");
        ScreenPaintTest.shows("notice background", body.getWidth() * body.getHeight() / 2, StyleManager.getColor(2, 0),
                body.getX(), body.getY(), body.getWidth(), body.getHeight());
        key(-6);
        fill(screen, 0, "yu");
        key(-6);
        assertEquals(Strings.format(2, Strings.USERNAME_TOO_SHORT, "3"), notice());
        key(-6);
        choose(list, row(list, OptionField.class, 0), 1); // domain @m.example
        fill(screen, 0, "yuri");
        key(-6);
        assertEquals("an empty password", "Enter your id and password.", notice());
        key(-6);
        fill(screen, 1, "abc");
        key(-6);
        assertEquals(Strings.format(2, Strings.PASSWORD_TOO_SHORT, "4"), notice());
        key(-6);
        fill(screen, 1, "wrong");
        select(list, row(list, CheckBox.class, 0)); // terms of use ticked: no terms screen
        key(-5);
        key(-6);
        assertEquals("Invalid password\n(code: 409)", notice());
        key(-6);
        screen = (SignInScreen) waitFor(SignInScreen.class);
        list = screen.titleBar;
        fill(screen, 1, "right");
        choose(list, row(list, OptionField.class, 1), 1); // presence: away
        select(list, list.getItems().length - 1); // sign in automatically, which saves the password
        key(-5);
        key(-6);
        waitFor(ProgressScreen.class);
        contactList(2);
        assertEquals("yuri@m.example", AppController.getCommunity(2).getUserKey());
        assertEquals(3, AppController.getCommunityData(2).getOwnContact().getStatus());
        assertTrue(AppController.getCommunity(2).isLoginPending() && AppController.getCommunity(2).hasNickname());
    }

    @Test
    public void leftAndRightSwitchCommunitiesOnTheBottomStrip() throws Exception {
        CallLogScreen list = signIn(3, "ivan", "secret");
        // with a community online the strip (NavigationModel) opens over the screen and moves
        key(-4);
        assertEquals(4, waitFor(SignInScreen.class).userId);
        assertTrue(ScreenManager.getInstance().isDialogOpen());
        key(-3);
        assertTrue(list == waitFor(CallLogScreen.class));
        assertEquals(3, AppController.getCurrentIndex());
    }
}

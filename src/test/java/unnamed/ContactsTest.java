package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.pim.PIM;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The contact list and the jobs on contacts, from the program's start: alice signs in to OC on the
 * real screens and works through the menus; the other users are peers over HTTP. Every test uses
 * peers of its own, so the tests do not depend on their order.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"community_showAllowOption_OC: true", "community_showIgnoreOption_OC: true",
        "community_enablePublicIdentity_OC: true", "community_enableImportAddressBook_OC: true",
        "community_statusPatterns3_OC: 5;I;AVAILABLE;null;invisible;null;"})
public class ContactsTest {

    /** The phone has the PIM API (the stand-in), which the phone-book import asks about. */
    public static void beforeStart() {
        System.setProperty("microedition.pim.version", "1.0");
    }

    // ---------------------------------------------------------------- helpers

    static void key(int code) {
        SignInTest.key(code);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** What alice's first sign-in on this phone showed before her list (the prompts, answered). */
    static String firstSignIn;

    /** The contact list of alice, signed in once for the whole class. */
    static CallLogScreen home() throws Exception {
        if (!AppController.getCommunity(0).isConnected() && firstSignIn != null) {
            return SignInTest.signIn(0, "alice", "pw");
        }
        if (!AppController.getCommunity(0).isConnected()) {
            SignInScreen screen = SignInTest.signInScreen(0);
            SignInTest.fill(screen, 0, "alice");
            SignInTest.fill(screen, 1, "pw");
            key(-6);
            SignInTest.waitFor(TermsDialog.class);
            key(-6);
            // the phone-book prompt (No) and the profile form without a way back (Save), as they come
            firstSignIn = "";
            for (int i = 0; i < 300 && firstSignIn.split(" / ").length < 3; i++) {
                BaseScreen2 shown = ScreenManager.getInstance().getCurrentScreen();
                if (shown instanceof AlertPanel || shown instanceof EditScreen) {
                    shown = SignInTest.waitFor(shown.getClass());
                    firstSignIn += " / " + (shown instanceof AlertPanel ? SignInTest.notice()
                            : shown.softKeys.leftCommand.getLabel() + (shown.softKeys.rightCommand == null ? "" : " | Back"));
                    key(shown instanceof AlertPanel ? -7 : -6);
                }
                Thread.sleep(50);
            }
            return SignInTest.contactList(0);
        }
        // what a failed test may have left open: a notice (its key), a menu or a form (Back)
        for (int i = 0; i < 6 && !(SignInTest.waitFor(BaseScreen2.class) instanceof CallLogScreen); i++) {
            key(ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel ? -6 : -7);
        }
        return (CallLogScreen) SignInTest.waitFor(CallLogScreen.class);
    }

    /** A second user, signed in. */
    static Peer peer(String name) throws Exception {
        Peer peer = new Peer("OC");
        peer.signIn(name, "pw");
        return peer;
    }

    /** Waits up to five seconds for a pop-up menu on top; returns the screen on top. */
    static BaseScreen2 menuOnTop() throws Exception {
        for (int i = 0; i < 100 && !(ScreenManager.getInstance().getCurrentScreen() instanceof MenuLayer); i++) {
            Thread.sleep(50);
        }
        return ScreenManager.getInstance().getCurrentScreen();
    }

    /** Picks an item of the pop-up menu on top by its label, with the keys. */
    static void pick(String label) throws Exception {
        if (menuOnTop() instanceof AlertPanel) {
            throw new AssertionError("notice instead of a menu: " + SignInTest.notice());
        }
        ScrollableBag items = (ScrollableBag) SignInTest.waitFor(MenuLayer.class).rootLayer;
        String labels = "";
        for (int i = 0; i < items.getItems().length; i++) {
            String text = ((DialogScreen) items.getItems()[i]).getLabel();
            if (text.equals(label)) {
                SignInTest.select(items, i);
                key(-5);
                return;
            }
            labels += "[" + text + "]";
        }
        throw new AssertionError("no " + label + " in " + labels);
    }

    /** Opens the screen's menu (left soft key) and picks the items of the path. */
    static void menu(String[] path) throws Exception {
        key(-6);
        BaseScreen2 top = menuOnTop();
        if (top instanceof AlertPanel && top.softKeys.rightCommand == null) {
            // an information notice came over the screen (the list is up to date): OK, then Menu
            SignInTest.waitFor(AlertPanel.class);
            key(-6);
            if (!(SignInTest.waitFor(BaseScreen2.class) instanceof MenuLayer)) {
                key(-6);
            }
        }
        for (int i = 0; i < path.length; i++) {
            pick(path[i]);
        }
    }

    /** Selects the n-th text field of the form on top (up and down keys); returns it. */
    static UsernameForm field(int n) throws Exception {
        ScrollableBag rows = ((BaseScreen) SignInTest.waitFor(BaseScreen.class)).titleBar;
        int row = SignInTest.row(rows, UsernameForm.class, n);
        SignInTest.select(rows, row);
        return (UsernameForm) rows.getItems()[row];
    }

    /** Replaces the text of a form field by typing, as SignInTest.fill does on the sign-in screen. */
    static void retype(UsernameForm input, String text) throws Exception {
        if (input.getInputText().length() > 0) {
            if (!input.isEditing()) {
                key(-5);
            }
            for (int i = input.getInputText().length(); i > 0; i--) {
                key(-8);
            }
        }
        SignInTest.type(text);
        assertEquals(text, input.getInputText());
    }

    /** Types digits into a numeric field. */
    static void digits(String number) {
        for (int i = 0; i < number.length(); i++) {
            key(number.charAt(i));
        }
    }

    /** Answers the notice on top with its left key and returns its text. */
    static String answer() throws Exception {
        String text = SignInTest.notice();
        key(-6);
        return text;
    }

    /** Moves the list's selection onto the contact with the up and down keys. */
    static void select(CallLogScreen list, String id) throws Exception {
        for (int i = 0; i < 30; i++) {
            Object entry = list.getSelectedEntry();
            if (entry instanceof Contact2 && ((Contact2) entry).getId().equals(id)) {
                return;
            }
            key(i < 15 ? -2 : -1);
            Thread.sleep(50);
        }
        throw new AssertionError("no row for " + id);
    }

    /** The title and the second line of the selected row, as drawn. */
    static String selectedRow(CallLogScreen list) throws Exception {
        list.setSelected(((CarouselList) field(list, "list")).getSelectedIndex(), true);
        ChatListItem row = (ChatListItem) field(list, "callCommand");
        String second = ((TextItem) field(row, "subtitleItem")).getText();
        return ((TextItem) field(row, "titleItem")).getText() + (second == null || second.length() == 0 ? "" : " / " + second);
    }

    /** Waits until the contact's selected row reads as expected. */
    static void waitRow(CallLogScreen list, String id, String expected) throws Exception {
        String row = null;
        for (int i = 0; i < 60 && !expected.equals(row); i++) {
            Thread.sleep(250);
            select(list, id);
            row = selectedRow(list);
        }
        assertEquals(expected, row);
    }

    /** The "Me" bar at the top of the list. */
    static String meBar(CallLogScreen list) throws Exception {
        ContactItem me = (ContactItem) field(list, "entries");
        String second = ((TextItem) field(me, "labelSub")).getText();
        return ((TextItem) field(me, "labelMain")).getText() + (second == null || second.length() == 0 ? "" : " / " + second);
    }

    /** Waits until the contact is in alice's list (present) or not. */
    static void waitContact(String id, boolean present) throws Exception {
        for (int i = 0; i < 60 && (AppController.getCommunityData(0).getContact(id) != null) != present; i++) {
            Thread.sleep(250);
        }
        assertEquals(id + " listed", present, AppController.getCommunityData(0).getContact(id) != null);
    }

    /** Adds a contact through Add contact > By messenger id; returns the notice shown. */
    static String addById(String id) throws Exception {
        menu(new String[] {"Add contact", "By messenger id"});
        SignInTest.waitFor(EditScreen.class);
        SignInTest.type(id); // the form opens on Id
        assertEquals(id, field(0).getInputText());
        menu(new String[] {"Add"});
        return answer();
    }

    /** A user's presence as the gateway shows it to the peer (a GP reply). */
    static String presenceOf(Peer peer, String user) throws Exception {
        return peer.send("GP", "UI=" + user + " PS=(OS,UA,ST,AI)");
    }

    /** Publishes a vCard for the peer (XML UpdatePresence), e.g. with a TEL line. */
    static void publishCard(String signInReply, String card) throws Exception {
        String session = signInReply.substring(signInReply.indexOf(" SI=") + 4).split(" ")[0];
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Integer.getInteger("gateway.port", 18080)
                + "/gw/OC").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("<WV-CSP-Message><Session><SessionDescriptor><SessionID>" + session + "</SessionID>"
                + "</SessionDescriptor><Transaction><TransactionContent><UpdatePresence-Request><PresenceSubList>"
                + "<ContactInfo><ContainedvCard>" + card + "</ContainedvCard></ContactInfo></PresenceSubList>"
                + "</UpdatePresence-Request></TransactionContent></Transaction></Session></WV-CSP-Message>").getBytes("UTF-8"));
        out.close();
        c.getInputStream().close();
    }

    /** The requests the gateway received so far (the gateway object of the JUnit side). */
    static List requests() throws Exception {
        Field gateway = ClassLoader.getSystemClassLoader().loadClass("unnamed.MidletRunner").getDeclaredField("gateway");
        gateway.setAccessible(true);
        Object stand = gateway.get(null);
        return (List) stand.getClass().getField("received").get(stand);
    }

    /** Whether the gateway received a request containing all the parts, after the given count. */
    static boolean sent(int from, String[] parts) throws Exception {
        List all = requests();
        for (int i = from; i < all.size(); i++) {
            boolean match = true;
            for (int j = 0; j < parts.length; j++) {
                match &= ((String) all.get(i)).indexOf(parts[j]) >= 0;
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void addedContactShowsPresenceAndItsChanges() throws Exception {
        Peer bob = peer("bob");
        CallLogScreen list = home();
        assertEquals("bob was added to your list.", addById("bob"));
        waitRow(list, "bob", "bob (Offline)");
        bob.await("PR");
        bob.send("RP", "UI=wv:alice PS= AC=T");
        waitRow(list, "bob", "bob (Online)");
        bob.send("UP", "UV=((OS,T,T),(UA,T,DISCREET),(ST,T,\"busy;in a meeting\"))");
        waitRow(list, "bob", "bob (Busy) / in a meeting");
    }

    @Test
    public void listGroupsCollapseAndTypingFiltersIt() throws Exception {
        peer("cora");
        CallLogScreen list = home();
        addById("cora");
        waitContact("cora", true);
        ContactGroup offline = null;
        for (int i = 0; i < 30 && offline == null; i++) {
            Object entry = list.getSelectedEntry();
            if (entry instanceof ContactGroup && "Offline".equals(((ContactGroup) entry).getKey())) {
                offline = (ContactGroup) entry;
            } else {
                key(i < 15 ? -2 : -1);
            }
        }
        assertNotNull(offline);
        key(-5);
        Thread.sleep(300);
        assertFalse(offline.isExpanded());
        assertFalse(((Vector) field(list, "entries2")).contains(AppController.getCommunityData(0).getContact("cora")));
        key(-5);
        Thread.sleep(300);
        assertTrue(offline.isExpanded());
        // "co" with the keys: 2 2 2 (c), 6 6 6 (o); only cora is left
        SignInTest.type("co");
        Thread.sleep(1000);
        for (int i = 0; i < 20 && list.getCount() != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, list.getCount());
        select(list, "cora");
        for (int i = 0; i < 2; i++) {
            key(-8);
        }
        assertEquals("", ((T9TextInput) field(list, "usernameField")).getText());
    }

    @Test
    public void contactDetailsAndOwnProfile() throws Exception {
        peer("dina");
        CallLogScreen list = home();
        addById("dina");
        waitContact("dina", true);
        select(list, "dina");
        menu(new String[] {"Contact options", "Contact details"});
        BaseScreen2 details = SignInTest.waitFor(ContactDetailsScreen.class);
        assertEquals("[Name:][dina][User id:][dina][Status:]", texts(details));
        key(-6);
        // the public profile's names (the form opens with those saved) under their own labels
        menu(new String[] {"User options", "Public profile"});
        SignInTest.waitFor(EditScreen.class);
        retype(field(1), "ann");
        retype(field(2), "lee");
        key(-6);
        menu(new String[] {"User options", "Public profile"});
        SignInTest.waitFor(EditScreen.class);
        assertEquals("lee", field(2).getInputText());
        key(-7);
        menu(new String[] {"User options", "My profile"});
        details = SignInTest.waitFor(ContactDetailsScreen.class);
        assertTrue(texts(details), texts(details).indexOf("[User id:][alice][First name:][ann][Last name:][lee]") > 0);
        key(-6);
        home();
    }

    @Test
    public void firstSignInAsksForThePhoneBookThenTheProfile() throws Exception {
        home();
        List seen = Arrays.asList(firstSignIn.split(" / "));
        assertTrue(firstSignIn, seen.size() == 3 && seen.contains(Strings.get(0, Strings.IMPORT_ADDRESS_BOOK_TEXT))
                && seen.contains(Strings.get(0, Strings.FIRST_LOGIN_SAVE_LABEL)));
    }

    @Test
    public void addByMobileNumber() throws Exception {
        publishCard(new Peer("OC").signIn("mona", "pw"), "BEGIN:vCard\nVERSION:3.0\nN:Lee;Mona;\nTEL:5550101\nEND:vCard");
        home();
        menu(new String[] {"Add contact", "By mobile number"});
        field(0);
        digits("5550101");
        menu(new String[] {"Add"});
        assertEquals("mona was added to your list.", answer());
        waitContact("mona", true);
    }

    @Test
    public void searchUsersAndAddFromTheResults() throws Exception {
        peer("sami");
        home();
        menu(new String[] {"Add contact", "Search"});
        field(0);
        SignInTest.type("nemo");
        key(-6);
        assertEquals(Strings.get(0, Strings.SEARCH_NO_RESULTS), answer());
        retype(field(0), "sami");
        key(-6);
        SearchResultsScreen results = (SearchResultsScreen) SignInTest.waitFor(SearchResultsScreen.class);
        assertEquals(1, results.getCount());
        menu(new String[] {"User options", "Add to list"});
        assertEquals("sami was added to your list.", answer());
        waitContact("sami", true);
        SignInTest.waitFor(SearchResultsScreen.class);
        key(-7);
        home();
    }

    @Test
    public void signOutAfterASearchSignsOut() throws Exception {
        peer("sid");
        home();
        menu(new String[] {"Add contact", "Search"});
        field(0);
        SignInTest.type("sid");
        key(-6);
        SignInTest.waitFor(SearchResultsScreen.class);
        key(-7);
        home();
        menu(new String[] {"Sign out"});
        assertEquals(0, SignInTest.waitFor(SignInScreen.class).userId);
        assertFalse(AppController.getCommunity(0).isConnected());
        home();
    }

    @Test
    public void addFromThePhoneBook() throws Exception {
        publishCard(new Peer("OC").signIn("pia", "pw"), "BEGIN:vCard\nVERSION:3.0\nN:Berg;Pia;\nTEL:5550202\nEND:vCard");
        PIM.addContact("Pia Berg", new String[] {"5550202"});
        PIM.addContact("Quin Hale", new String[] {"5550203"});
        home();
        menu(new String[] {"Add contact", "From phone book"});
        BaseScreen book = (BaseScreen) SignInTest.waitFor(ProfileInfo.class);
        Component[] rows = book.titleBar.getItems();
        assertTrue("opens with its first entry framed", rows[0].isFocused() && book.titleBar.getIndex() == 0);
        int pia = -1;
        for (int i = 0; i < rows.length; i++) {
            if (((TextItem) field(rows[i], "label")).getText().startsWith("Pia Berg")) {
                pia = i;
            }
        }
        // down past Pia and back up, a look at the menu: the frame stays on Pia, and Mark ticks her
        SignInTest.select(book.titleBar, pia + 1);
        key(-1);
        key(-6);
        key(-7);
        assertTrue(rows[pia].isFocused());
        menu(new String[] {"Mark"});
        assertTrue(((CheckBox) rows[pia]).isChecked());
        assertFalse(((CheckBox) rows[pia + 1]).isChecked());
        // Add in the same menu sends the ticks just made: Pia and Quin (by his number)
        key(-7);
        SignInTest.select(book.titleBar, pia + 1);
        menu(new String[] {"Mark", "Add"});
        assertEquals("2 contacts added.", answer());
        waitContact("pia", true);
        // both again: they are listed already
        menu(new String[] {"Add contact", "From phone book"});
        book = (BaseScreen) SignInTest.waitFor(ProfileInfo.class);
        SignInTest.select(book.titleBar, pia);
        menu(new String[] {"Mark", "Add"});
        assertEquals("No contacts were added.", answer());
    }

    @Test
    public void renameThenDeleteAContact() throws Exception {
        peer("ralf");
        CallLogScreen list = home();
        addById("ralf");
        waitContact("ralf", true);
        select(list, "ralf");
        menu(new String[] {"Contact options", "Rename"});
        retype(field(0), "rolf");
        key(-6);
        waitRow((CallLogScreen) SignInTest.waitFor(CallLogScreen.class), "ralf", "rolf (Offline)");
        menu(new String[] {"Contact options", "Delete contact"});
        assertEquals("Are you sure you want to delete rolf from your list?", answer());
        assertEquals("ralf was deleted from your list.", answer());
        waitContact("ralf", false);
    }

    @Test
    public void blockUnblockAndBlockAndDelete() throws Exception {
        Peer bert = peer("bert");
        CallLogScreen list = home();
        addById("bert");
        waitContact("bert", true);
        select(list, "bert");
        menu(new String[] {"Contact options", "Block"});
        answer();
        assertEquals("bert was blocked.", answer());
        assertTrue(AppController.getCommunityData(0).isBlocked("bert"));
        assertTrue(presenceOf(bert, "alice"), presenceOf(bert, "alice").indexOf("(OS,T,F)") > 0);
        menu(new String[] {"Blocked contacts"});
        ContactCarouselScreen blocked = (ContactCarouselScreen) SignInTest.waitFor(ContactCarouselScreen.class);
        assertEquals(1, blocked.getCount());
        menu(new String[] {"Unblock"});
        assertEquals("bert was unblocked.", answer());
        assertFalse(AppController.getCommunityData(0).isBlocked("bert"));
        key(-7);
        list = home();
        select(list, "bert");
        menu(new String[] {"Contact options", "Block and delete"});
        answer();
        assertEquals("bert was blocked and deleted from your list.", answer());
        waitContact("bert", false);
        assertTrue(sent(0, new String[] {"BE", "BL=bert"}));
    }

    @Test
    public void answersToAddMeRequests() throws Exception {
        home();
        String[] users = {"acci", "allie", "denny", "iggy"};
        String[] answers = {"Accept", "Allow", "Deny", "Ignore"};
        for (int i = 0; i < users.length; i++) {
            Peer asking = peer(users[i]);
            asking.send("BE", "UU=alice BU=T"); // its client lets the user it asks for see it
            int before = requests().size();
            asking.send("LM", "CL=wv:" + users[i] + "/Friends AN=((,alice)) RL=T");
            assertEquals(users[i] + " wants to add you to their list.", SignInTest.notice());
            assertTrue(pending(users[i]));
            menu(new String[] {answers[i]});
            String grant = i < 2 ? "AC=T" : "AC=F";
            for (int t = 0; t < 40 && !sent(before, new String[] {"RP", "UI=" + users[i], grant}); t++) {
                Thread.sleep(250);
            }
            assertTrue(answers[i], sent(before, new String[] {"RP", "UI=" + users[i], grant}));
            if (i == 0) {
                waitContact(users[i], true);
                assertEquals("acci was added to your list.", answer());
                waitRow(home(), "acci", "acci (Online)");
            }
            if (i == 3) {
                assertEquals("iggy was blocked.", answer());
            }
            assertEquals(answers[i], i < 2, presenceOf(asking, "alice").indexOf("(OS,T,T)") > 0);
            // the answered request does not pop up again over another community's screen
            SignInTest.switchTo(1);
            Thread.sleep(3000);
            assertFalse(answers[i], ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel);
            SignInTest.switchTo(0);
            home();
        }
        assertNull(AppController.getCommunityData(0).getContact("allie"));
        assertTrue(sent(0, new String[] {"BE", "BL=iggy"}));
    }

    @Test
    public void ownStatusStatusTextAndDisplayName() throws Exception {
        Peer olga = peer("olga");
        CallLogScreen list = home();
        addById("olga");
        menu(new String[] {"User options"});
        ScrollableBag statuses = (ScrollableBag) SignInTest.waitFor(MenuLayer.class).rootLayer;
        Object[] patterns = ConfigManager.getInstance().getStatusPatterns(0);
        for (int i = 0; i < patterns.length - 1; i++) {
            int id = Integer.parseInt(((String[]) patterns[i])[0]);
            assertEquals(Strings.getStatusLabel(0, id, false), ((DialogScreen) statuses.getItems()[i]).getLabel());
        }
        pick("Busy");
        for (int i = 0; i < 40 && !meBar(list).startsWith("alice (Busy)"); i++) {
            Thread.sleep(250);
        }
        assertEquals("alice (Busy)", meBar(list));
        menu(new String[] {"User options", "Status message"});
        field(0);
        SignInTest.type("at lunch");
        key(-6);
        for (int i = 0; i < 40 && !meBar(list).endsWith("at lunch"); i++) {
            Thread.sleep(250);
        }
        assertEquals("alice (Busy) / at lunch", meBar(list));
        assertTrue(presenceOf(olga, "alice").indexOf("(UA,T,DISCREET),(ST,T,\"busy;at lunch\")") > 0);
        menu(new String[] {"User options", "Public profile"});
        SignInTest.waitFor(EditScreen.class);
        retype(field(0), "ally");
        retype(field(1), "alice");
        retype(field(2), "smith");
        key(-6);
        for (int i = 0; i < 40 && !meBar(list).startsWith("ally"); i++) {
            Thread.sleep(250);
        }
        assertEquals("ally (Busy) / at lunch", meBar(list));
        assertTrue(presenceOf(olga, "alice").indexOf("(AI,T,ally)") > 0);
        menu(new String[] {"User options"});
        pick("Invisible");
        for (int i = 0; i < 40 && !meBar(list).startsWith("ally (Invisible)"); i++) {
            Thread.sleep(250);
        }
        assertEquals("ally (Invisible) / at lunch", meBar(list));
        assertTrue(presenceOf(olga, "alice").indexOf("(OS,T,F)") > 0);
        // Invisible has no text of its own in this run's config: each status message stands in for it.
        menu(new String[] {"User options", "Status message"});
        retype(field(0), "brb");
        key(-6);
        for (int i = 0; i < 40 && !meBar(list).endsWith("brb"); i++) {
            Thread.sleep(250);
        }
        assertTrue(presenceOf(olga, "alice").indexOf("(ST,T,brb;brb)") > 0);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void presenceFieldsGiveTheConfiguredStatus() {
        ConfigManager config = ConfigManager.getInstance();
        assertEquals(1, config.getStatusId(new String[] {"T", "AVAILABLE", "online"}, 0));
        assertEquals(3, config.getStatusId(new String[] {"T", "NOT_AVAILABLE", "away"}, 0));
        assertEquals(4, config.getStatusId(new String[] {"T", "DISCREET", "busy"}, 0));
        assertEquals(2, config.getStatusId(new String[] {"F", "NOT_AVAILABLE", ""}, 0));
        assertEquals(1, config.getStatusId(new String[] {"T", "UNKNOWN", ""}, 0));
        assertEquals("busy_02.png", config.getStatusIcon(0, 4, true));
    }

    @Test
    public void listMembershipFollowsAddPresenceAndRemove() {
        ContactModel model = new ContactModel();
        model.addGroup("wv:zed/Friends");
        Contact2 yan = new Contact2();
        yan.setId("yan");
        yan.addToGroup("wv:zed/Friends", 0);
        model.addContact(yan);
        assertTrue(model.getContactList(true, false, true, false).contains(yan));
        assertFalse(model.getContactList(false, false, true, false).contains(yan));
        model.archiveContact("yan");
        yan.setStatus(1);
        model.unarchiveContact("yan");
        assertTrue(model.getContactList(false, false, true, false).contains(yan));
        model.setGroupMember("yan", "wv:zed/Friends", false);
        assertNull(model.getContact("yan"));
        assertFalse(model.getContactList(true, false, true, false).contains(yan));
    }

    /** Whether the contact list shows a pending add-me request of the user. */
    static boolean pending(String user) throws Exception {
        for (int i = 0; i < 40; i++) {
            Vector entries = (Vector) field(CallLogScreen.getInstance(0), "entries2");
            for (int j = 0; entries != null && j < entries.size(); j++) {
                if (entries.elementAt(j) instanceof ChatMessage && user.equals(((ChatMessage) entries.elementAt(j)).getBody())) {
                    return true;
                }
            }
            Thread.sleep(250);
        }
        return false;
    }

    /** The texts of a details screen that are laid out to be seen (some height), in order. */
    static String texts(BaseScreen2 details) throws Exception {
        String out = "";
        Component[] rows = ((Component) field(details, "titleBar")).getItems();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] instanceof TextItem && ((TextItem) rows[i]).getText() != null && rows[i].getHeight() > 0) {
                out += "[" + ((TextItem) rows[i]).getText() + "]";
            }
        }
        return out;
    }
}

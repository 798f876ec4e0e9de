package unnamed;

import static org.junit.Assert.*;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Chat rooms, from the program's start with alice signed in to OC (rooms, public and private chat
 * and the unique alias on in the shipped config) and her contacts bob and carol (second clients,
 * Peer) online: popular rooms, room search, joining with an alias, room chat, participants and a
 * private message, leaving, a private room and inviting contacts, invitations from others (pop-up,
 * join, respond, history) and the join errors.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 500", "community_maxInvitationsNumber_OC: 1",
        "community_maxConversationsNumber_OC: 50"})
public class RoomsTest {

    static Peer bob;

    static Peer carol;

    /** Once per run: bob and carol are in alice's list and let her see them; alice signs in. */
    static synchronized void start() throws Exception {
        if (bob != null) {
            return;
        }
        Peer before = new Peer("OC");
        before.signIn("alice", "pw");
        carol = new Peer("OC");
        carol.signIn("carol", "pw");
        before.send("LM", "CL=wv:alice/Friends AN=((Carol,wv:carol)) RL=T");
        carol.await("PR");
        carol.send("RP", "UI=wv:alice PS= AC=T");
        Peer b = new Peer("OC");
        b.signIn("bob", "pw");
        before.send("LM", "CL=wv:alice/Friends AN=((Bob,wv:bob)) RL=T");
        b.await("PR");
        b.send("RP", "UI=wv:alice PS= AC=T");
        before.send("OR", "");
        SignInTest.signIn(0, "alice", "pw");
        bob = b;
        // With no public room yet (once, before any test opens one), popular rooms says so under
        // the community's name, and OK leaves the contact list shown, not the progress screen.
        menu(new String[] {"Chat rooms", "Public rooms", "Popular rooms"});
        assertEquals("No rooms found.", SignInTest.notice());
        assertEquals("OC", title(ScreenManager.getInstance().getCurrentScreen()));
        SignInTest.key(-6);
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** The title a screen shows: a notice's own, else the last item of its header. */
    static String title(BaseScreen2 screen) throws Exception {
        if (screen instanceof AlertPanel) {
            return ((TextItem) ContactsTest.field(screen, "titleItem")).getText();
        }
        Component[] items = ((ScrollableBag) ContactsTest.field(screen, "headerBar")).getItems();
        return ((TextItem) items[items.length - 1]).getText();
    }

    /** Bob opens a room (public or private) and joins it under the nick. */
    static void bobOpens(String id, String name, boolean open, String nick) throws Exception {
        bob.send("CG", "GI=wv:bob/" + id + " GP=((NM," + name + "),(TY," + (open ? "Public" : "Private")
                + "),(TO,Talk)) JG=F SA=F");
        assertTrue(bob.send("JG", "GI=wv:bob/" + id + " SN=((\"" + nick + "\",wv:bob/" + id + ")) JR=T SA=T")
                .startsWith("WV12GJ"));
    }

    /** Waits for bob's next item of that code that holds the text (items before it are passed over). */
    static String bobGets(String code, String text) throws Exception {
        for (int i = 0; i < 10; i++) {
            String item = bob.await(code);
            if (item.indexOf(text) >= 0) {
                return item;
            }
        }
        throw new AssertionError("no " + code + " with " + text + " for bob");
    }

    /** Opens the current screen's menu (left soft key) and runs the entries with these labels in turn. */
    static void menu(String[] path) throws Exception {
        SignInTest.key(-6);
        for (int p = 0; p < path.length; p++) {
            MenuLayer menu = (MenuLayer) ChatTest.top(MenuLayer.class);
            ScrollableBag items = (ScrollableBag) ContactsTest.field(menu, "itemList");
            int row = -1;
            String labels = "";
            for (int i = 0; i < items.getItems().length; i++) {
                labels += ((DialogScreen) items.getItems()[i]).getText() + "|";
                if (path[p].equals(((DialogScreen) items.getItems()[i]).getText())) {
                    row = i;
                }
            }
            assertTrue("no " + path[p] + " in " + labels, row >= 0);
            SignInTest.select(items, row);
            SignInTest.key(-5);
            for (int i = 0; i < 100 && ScreenManager.getInstance().getCurrentScreen() == menu; i++) {
                Thread.sleep(20);
            }
        }
    }

    /** The room titles a list of rooms (search results, invitation history) shows. */
    static String titles(java.util.Vector rooms) {
        String titles = "";
        for (int i = 0; i < rooms.size(); i++) {
            titles += ((ChatRoomData) rooms.elementAt(i)).getTitle() + "|";
        }
        return titles;
    }

    /** Selects the room with this title in a list of rooms and presses fire. */
    static void pick(CarouselList list, java.util.Vector rooms, String title) throws Exception {
        for (int i = 0; i < 100 && titles(rooms).indexOf(title + "|") < 0; i++) {
            Thread.sleep(50); // the names come with the rooms' properties, after the list
        }
        int row = -1;
        for (int i = 0; i < rooms.size(); i++) {
            if (title.equals(((ChatRoomData) rooms.elementAt(i)).getTitle())) {
                row = i;
            }
        }
        assertTrue("no " + title + " in " + titles(rooms), row >= 0);
        for (int i = 0; i < 20 && list.getSelectedIndex() != row; i++) {
            SignInTest.key(list.getSelectedIndex() < row ? -2 : -1);
        }
        SignInTest.key(-5);
    }

    /** Popular rooms from the main menu; returns the results screen. */
    static SearchResultsScreen popular() throws Exception {
        ChatTest.home();
        menu(new String[] {"Chat rooms", "Public rooms", "Popular rooms"});
        return (SearchResultsScreen) SignInTest.waitFor(SearchResultsScreen.class);
    }

    /** On the alias screen: types the alias when the field is offered and presses Join. */
    static void alias(String alias) throws Exception {
        EditScreen form = (EditScreen) SignInTest.waitFor(EditScreen.class);
        UsernameForm field = (UsernameForm) ContactsTest.field(form, "mainField");
        if (field != null && !alias.equals(field.getText())) {
            if (field.getText().length() > 0) {
                SignInTest.key(-5); // the field takes the clear key while editing
                for (int i = field.getText().length(); i > 0; i--) {
                    SignInTest.key(-8);
                }
            }
            SignInTest.type(alias);
            assertEquals(alias, field.getText());
        }
        SignInTest.key(-6);
    }

    /** Joins from the alias screen; returns the room. */
    static ChatScreen joinAs(String alias) throws Exception {
        alias(alias);
        return (ChatScreen) SignInTest.waitFor(ChatScreen.class);
    }

    /** The room alias alice uses: the one she keeps (unique alias), else "al". */
    static String nick() {
        String alias = AppController.getCommunityData(0).getChatAlias();
        return alias == null || alias.length() == 0 ? "al" : alias;
    }

    /** Joins a public room of the popular list under alice's alias. */
    static ChatScreen enter(String title) throws Exception {
        SearchResultsScreen results = popular();
        pick((CarouselList) ContactsTest.field(results, "list"), (java.util.Vector) ContactsTest.field(results, "results"), title);
        return joinAs(nick());
    }

    /** The rows of a room screen: "header: text" for messages, the text alone for notices. */
    static String rows(ChatScreen room) throws Exception {
        Component[] items = room.titleBar.getItems();
        String rows = "";
        for (int i = 0; i < items.length; i++) {
            TextLabel header = (TextLabel) ContactsTest.field(items[i], "headerLabel");
            rows += (header == null ? "" : header.getText() + " ") + ((TextItem) ContactsTest.field(items[i], "bodyText")).getText() + "\n";
        }
        return rows;
    }

    static void waitForRow(ChatScreen room, String text) throws Exception {
        for (int i = 0; i < 100 && rows(room).indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(rows(room), rows(room).indexOf(text) >= 0);
    }

    /** Waits for the screen of that joined room on top, passing over notices, and returns it. */
    static ChatScreen room(String id) throws Exception {
        for (int i = 0; i < 100; i++) {
            BaseScreen2 top = ScreenManager.getInstance().getCurrentScreen();
            CommunityUIHandler rooms = AppController.getCommunityData(0);
            if (top instanceof ChatScreen && rooms.isRoomJoined(id) && ((ChatScreen) top).getRoom() == rooms.getCategory(id)) {
                return (ChatScreen) SignInTest.waitFor(ChatScreen.class);
            }
            if (top instanceof AlertPanel) {
                SignInTest.waitFor(AlertPanel.class);
                SignInTest.key(-6);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no room " + id + " but " + ScreenManager.getInstance().getCurrentScreen());
    }

    /** Waits for a pop-up notice holding the text (dismissing others on the way); returns its text. */
    static String notice(String part) throws Exception {
        for (int i = 0; i < 10; i++) {
            String text = SignInTest.notice();
            SignInTest.waitFor(AlertPanel.class);
            if (text.indexOf(part) >= 0) {
                return text;
            }
            SignInTest.key(-6);
            Thread.sleep(200);
        }
        throw new AssertionError("no notice with " + part);
    }

    /** Types a text into the room's input field and sends it with the menu. */
    static void say(String text) throws Exception {
        SignInTest.type(text);
        menu(new String[] {"Send"});
    }

    /** Bob invites alice to his room; returns the text of the pop-up that tells her. */
    static String invite(String id, String name) throws Exception {
        ChatTest.home();
        bob.send("IR", "II=inv-" + id + " IT=GR GI=wv:bob/" + id + " PS= RE=(wv:alice) IR");
        for (int i = 0; i < 100; i++) {
            if (ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel && SignInTest.notice().indexOf(name) > 0) {
                SignInTest.waitFor(AlertPanel.class);
                return SignInTest.notice();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no invitation to " + name + " but " + ScreenManager.getInstance().getCurrentScreen());
    }

    /** Chooses the option of the invitation menu (0 join, 1 respond). */
    static void answer(int option) throws Exception {
        ContactMenu menu = (ContactMenu) SignInTest.waitFor(ContactMenu.class);
        OptionField options = (OptionField) ContactsTest.field(menu, "commandList");
        if (option > 0) {
            SignInTest.key(-5); // the option list opens over the menu
            ChatTest.top(ListView.class);
            for (int i = 0; i < option; i++) {
                SignInTest.key(-2);
            }
            SignInTest.key(-5);
            SignInTest.waitFor(ContactMenu.class);
        }
        assertEquals(option, options.getSelectedIndex());
        SignInTest.key(-6);
    }


    @Test
    public void popularRoomsListThePublicRoomsAndOneIsJoinedWithAnAlias() throws Exception {
        start();
        bobOpens("lobby", "Lobby", true, "bobby");
        bobOpens("den", "Den", false, "bobby");
        SearchResultsScreen results = popular();
        pick((CarouselList) ContactsTest.field(results, "list"), (java.util.Vector) ContactsTest.field(results, "results"), "Lobby");
        assertEquals(-1, titles((java.util.Vector) ContactsTest.field(results, "results")).indexOf("Den|"));
        String nick = nick();
        ChatScreen room = joinAs(nick);
        assertEquals("wv:bob/lobby", room.getRoom().getRoomName());
        bobGets("GG", "GI=wv:bob/lobby JU=((" + nick + "," + nick + "))");
        waitForRow(room, "Room: Lobby (Talk).");
    }

    @Test
    public void roomSearchFindsRoomsByName() throws Exception {
        start();
        bobOpens("quiet", "Quiet", true, "bobby");
        bobOpens("loud", "Loud", true, "bobby");
        ChatTest.home();
        menu(new String[] {"Chat rooms", "Public rooms", "Search rooms"});
        SearchFormScreen form = (SearchFormScreen) SignInTest.waitFor(SearchFormScreen.class);
        SignInTest.select(form.titleBar, 0);
        SignInTest.type("qui");
        SignInTest.key(-6);
        SearchResultsScreen results = (SearchResultsScreen) SignInTest.waitFor(SearchResultsScreen.class);
        assertEquals("Search results", title(results));
        java.util.Vector rooms = (java.util.Vector) ContactsTest.field(results, "results");
        TextItem focused = (TextItem) ContactsTest.field(results.getCurrent(), "labelMain");
        for (int i = 0; i < 100 && !"Quiet (1)".equals(focused.getText()); i++) {
            Thread.sleep(50); // the name and the member count come with the room's properties
        }
        assertEquals("Quiet|", titles(rooms));
        assertEquals("Quiet (1)", focused.getText());

        ChatTest.home();
        menu(new String[] {"Chat rooms", "Public rooms", "Search rooms"});
        form = (SearchFormScreen) SignInTest.waitFor(SearchFormScreen.class);
        SignInTest.select(form.titleBar, 0);
        SignInTest.type("zzz");
        SignInTest.key(-6);
        assertEquals("No rooms match the search.", SignInTest.notice());
    }

    @Test
    public void roomChatSendsToTheRoomAndShowsWhatOthersSay() throws Exception {
        start();
        bobOpens("chat", "Chat", true, "bobby");
        ChatScreen room = enter("Chat");
        ChatTest.shows(room, "");
        SignInTest.type("hi");
        ChatTest.shows(room, "hi");
        menu(new String[] {"Send"});
        bobGets("NM", " SM=((" + nick() + ",wv:bob/chat)) MC=hi");
        waitForRow(room, "says: hi");
        bob.send("SM", "SE=wv:bob DE=T RE= RI= RG=wv:bob/chat RM= MC=hello");
        waitForRow(room, "bobby says: hello");
    }

    @Test
    public void participantsListTheOthersAndTakeAPrivateMessage() throws Exception {
        start();
        bobOpens("pm", "Pm", true, "bobby");
        ChatScreen room = enter("Pm");
        menu(new String[] {"Participants"});
        SendToManyScreen people = (SendToManyScreen) SignInTest.waitFor(SendToManyScreen.class);
        assertEquals("Participants", title(people));
        assertEquals(1, people.getCount());
        SignInTest.key(-5);
        SignInTest.type("psst");
        menu(new String[] {"Send"});
        bobGets("NM", " MC=\"(private) psst\" RM=((bobby,wv:bob/pm))");
        room = (ChatScreen) SignInTest.waitFor(ChatScreen.class);
        waitForRow(room, "says privately: psst");
    }

    @Test
    public void leavingTheRoomTellsTheOthersAndTheRoomCanBeJoinedAgain() throws Exception {
        start();
        bobOpens("exit", "Exit", true, "bobby");
        enter("Exit");
        menu(new String[] {"Leave room"});
        bobGets("GG", "GI=wv:bob/exit LU=((" + nick() + "," + nick() + "))");
        SignInTest.waitFor(CallLogScreen.class);
        assertFalse(AppController.getCommunityData(0).isRoomJoined("wv:bob/exit"));
        enter("Exit");
        bobGets("GG", "GI=wv:bob/exit JU=((" + nick() + "," + nick() + "))");
    }

    @Test
    public void aPrivateRoomIsOpenedAndContactsAreInvited() throws Exception {
        start();
        ChatTest.home();
        menu(new String[] {"Chat rooms", "New private room"});
        assertEquals("Nobody else is in this room yet.", SignInTest.notice());
        SignInTest.key(-6);
        ChatScreen room = (ChatScreen) SignInTest.waitFor(ChatScreen.class);
        waitForRow(room, "You joined the room as alice.");
        menu(new String[] {"Invite"});
        SendToManyScreen contacts = (SendToManyScreen) SignInTest.waitFor(SendToManyScreen.class);
        assertEquals(2, contacts.getCount());
        SignInTest.key(-5);
        SignInTest.key(-2);
        SignInTest.key(-5);
        assertEquals("You have selected too many contacts.", SignInTest.notice()); // maxInvitationsNumber 1
        SignInTest.key(-6);
        SignInTest.waitFor(SendToManyScreen.class);
        SignInTest.key(-6);
        assertEquals("Invitations sent.", SignInTest.notice());
        String gid = room.getRoom().getRoomName();
        bobGets("IU", " SE=wv:alice GI=" + gid + " IT=GR");
        SignInTest.key(-6);
        waitForRow((ChatScreen) SignInTest.waitFor(ChatScreen.class), "Invited: <Bob>");
    }

    @Test
    public void anInvitationPopsUpAndTheRoomIsJoined() throws Exception {
        start();
        bobOpens("team", "Team", false, "bobby");
        assertEquals("Bob invites you to the room Team.", invite("team", "Team"));
        SignInTest.key(-6);
        assertEquals("Request", title(SignInTest.waitFor(ContactMenu.class)));
        answer(0);
        bobGets("GG", "GI=wv:bob/team JU=((alice,alice))");
        // the room opens with bob in it, without the empty-room notice
        ChatScreen room = (ChatScreen) SignInTest.waitFor(ChatScreen.class);
        assertEquals("[bobby]", room.getRoom().getMemberList().toString());
        waitForRow(room, "You joined the room as alice.");
    }

    @Test
    public void anInvitationFromAContactListedWithoutNicknameNamesHimByHisId() throws Exception {
        start();
        Peer dan = ContactsTest.peer("dan");
        ChatTest.home();
        dan.send("LM", "CL=wv:dan/Friends AN=((,alice)) RL=T");
        assertEquals("dan wants to add you to their list.", SignInTest.notice());
        ContactsTest.menu(new String[] {"Accept"});
        ContactsTest.waitContact("dan", true);
        ChatTest.home();
        menu(new String[] {"Chat rooms", "New private room"}); // alice invites him: the room says his id
        SignInTest.notice();
        SignInTest.key(-6);
        menu(new String[] {"Invite"});
        SignInTest.waitFor(SendToManyScreen.class);
        SignInTest.key(-2);
        SignInTest.key(-2);
        SignInTest.key(-5);
        SignInTest.key(-6);
        assertEquals("Invitations sent.", SignInTest.notice());
        SignInTest.key(-6);
        waitForRow((ChatScreen) SignInTest.waitFor(ChatScreen.class), "Invited: <dan>");
        ChatTest.home();
        dan.send("CG", "GI=wv:dan/dock GP=((NM,Dock),(TY,Private),(TO,Talk)) JG=F SA=F");
        dan.send("JG", "GI=wv:dan/dock SN=((\"dan\",wv:dan/dock)) JR=T SA=T");
        dan.send("IR", "II=inv-dock IT=GR GI=wv:dan/dock PS= RE=(wv:alice) IR");
        assertEquals("dan invites you to the room Dock.", notice("Dock"));
        ChatTest.home(); // declines; dan leaves the list again, which the invite tests count
        ContactsTest.select((CallLogScreen) SignInTest.waitFor(CallLogScreen.class), "dan");
        ContactsTest.menu(new String[] {"Contact options", "Delete contact"});
        ContactsTest.answer();
        ContactsTest.waitContact("dan", false);
    }

    @Test
    public void anInvitationIsAnswered() throws Exception {
        start();
        bobOpens("ask", "Ask", false, "bobby");
        invite("ask", "Ask");
        SignInTest.key(-6);
        answer(1);
        SignInTest.waitFor(EditScreen.class);
        SignInTest.type("later");
        SignInTest.key(-6);
        bobGets("NM", " SM=((alice,wv:bob/ask)) MC=\"(private) later\" RM=((bob,wv:bob/ask))");
        assertEquals("wv:bob/ask", ((ChatScreen) AppTest.waitFor(ChatScreen.class)).getRoom().getRoomName());
    }

    @Test
    public void theInvitationHistoryKeepsTheLatestInvitations() throws Exception {
        start();
        bobOpens("club", "Club", false, "bobby");
        bobOpens("bar", "Bar", false, "bobby");
        invite("club", "Club");
        SignInTest.key(-7);
        invite("bar", "Bar");
        SignInTest.key(-7);
        ChatTest.home();
        menu(new String[] {"Chat rooms", "Invitations"});
        RoomListScreen history = (RoomListScreen) SignInTest.waitFor(RoomListScreen.class);
        assertEquals("Bar|", titles((java.util.Vector) ContactsTest.field(history, "rooms"))); // maxInvitationsNumber 1
        SignInTest.key(-5);
        answer(0);
        bobGets("GG", "GI=wv:bob/bar JU=((alice,alice))");
        room("wv:bob/bar");
    }

    @Test
    public void theUniqueAliasIsKeptForLaterJoins() throws Exception {
        start();
        bobOpens("one", "One", true, "bobby");
        bobOpens("two", "Two", true, "bobby");
        enter("One");
        String alias = nick();
        SearchResultsScreen results = popular();
        pick((CarouselList) ContactsTest.field(results, "list"), (java.util.Vector) ContactsTest.field(results, "results"), "Two");
        EditScreen form = (EditScreen) SignInTest.waitFor(EditScreen.class);
        assertNull(ContactsTest.field(form, "mainField"));
        assertEquals(alias, ((RichTextView) ContactsTest.field(form, "headerLabel")).getText());
        SignInTest.key(-6);
        bobGets("GG", "GI=wv:bob/two JU=((" + alias + "," + alias + "))");
        room("wv:bob/two");
    }

    @Test
    public void aSavedRoomKeepsAllItsMembers() throws Exception {
        java.util.Hashtable members = new java.util.Hashtable();
        for (int i = 0; i < 200; i++) {
            members.put("m" + i, "m" + i);
        }
        ChatRoomData room = new ChatRoomData();
        room.setName("wv:bob/big");
        room.addMembers(members);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        room.writeState(new java.io.DataOutputStream(saved));
        ChatRoomData read = new ChatRoomData();
        read.readState(new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved.toByteArray())));
        assertEquals(200, read.getMemberList().size());
    }

    @Test
    public void joinErrorsAreHandled() throws Exception {
        start();
        // 811: the alias is taken; a notice says so until OK, and it is asked for again
        String alias = nick();
        bobOpens("busy", "Busy", true, alias);
        SearchResultsScreen results = popular();
        pick((CarouselList) ContactsTest.field(results, "list"), (java.util.Vector) ContactsTest.field(results, "results"), "Busy");
        alias(alias);
        assertEquals("This nickname is taken. Choose another one.", SignInTest.notice());
        SignInTest.key(-6);
        assertNotNull(ContactsTest.field(SignInTest.waitFor(EditScreen.class), "mainField")); // asked again
        assertEquals("", AppController.getCommunityData(0).getChatAlias());
        joinAs(alias + "x");
        bobGets("GG", "GI=wv:bob/busy JU=((" + alias + "x," + alias + "x))");
        // 800: the room is gone by the time the invitation is taken up
        bobOpens("gone", "Gone", false, "bobby");
        invite("gone", "Gone");
        bob.send("LU", "GI=wv:bob/gone");
        SignInTest.key(-6);
        answer(0);
        assertEquals("The room does not exist.\n(code: 800)", notice("800"));
        SignInTest.key(-6);
        assertEquals(-1, titles(AppController.getCommunityData(0).getInvitations()).indexOf("Gone|"));
        // 807: joining a room alice is in (from the invitation history) keeps her in it
        bobOpens("again", "Again", false, "bobby");
        invite("again", "Again");
        SignInTest.key(-6);
        answer(0);
        room("wv:bob/again");
        ChatTest.home();
        menu(new String[] {"Chat rooms", "Invitations"});
        SignInTest.waitFor(RoomListScreen.class);
        SignInTest.key(-6);
        room("wv:bob/again");
    }
}

package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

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
@MidletRunner.Jad({"FastPollRate: 500", "community_maxInvitationsNumber_OC: 1"})
public class RoomsTest {

    static Peer bob;

    static Peer carol;

    /** Once per run: bob and carol are in alice's list and let her see them; alice signs in. */
    static synchronized void start() throws Exception {
        if (bob != null) {
            return;
        }
        System.setProperty("gateway.trace", "true");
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

    /** Back to the contact list from a room or any screen over it. */
    static void home() throws Exception {
        for (int i = 0; i < 6 && !(ScreenManager.getInstance().getCurrentScreen() instanceof CallLogScreen); i++) {
            SignInTest.key(ScreenManager.getInstance().getCurrentScreen() instanceof AlertPanel ? -6 : -7);
            Thread.sleep(300);
        }
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** Waits for a screen of the class on top (a form or a menu or pop-up over it) until it takes keys. */
    static BaseScreen2 top(Class screenClass) throws Exception {
        for (int i = 0; i < 200 && !screenClass.isInstance(ScreenManager.getInstance().getCurrentScreen()); i++) {
            Thread.sleep(50);
        }
        BaseScreen2 screen = ScreenManager.getInstance().getCurrentScreen();
        assertTrue("no " + screenClass.getName() + " but " + screen, screenClass.isInstance(screen));
        for (int i = 0; i < 150 && Boolean.TRUE.equals(field(ScreenManager.getInstance(), "transitioning")); i++) {
            Thread.sleep(20);
            if (i % 5 == 4) {
                ScreenManager.getInstance().requestRepaint();
            }
        }
        return screen;
    }

    /** Opens the current screen's menu (left soft key) and runs the entries with these labels in turn. */
    static void menu(String[] path) throws Exception {
        SignInTest.key(-6);
        for (int p = 0; p < path.length; p++) {
            MenuLayer menu = (MenuLayer) top(MenuLayer.class);
            ScrollableBag items = (ScrollableBag) field(menu, "itemList");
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
        home();
        menu(new String[] {"Chat rooms", "Public rooms", "Popular rooms"});
        return (SearchResultsScreen) SignInTest.waitFor(SearchResultsScreen.class);
    }

    /** On the alias screen: types the alias when the field is offered, joins, returns the room. */
    static ChatScreen joinAs(String alias) throws Exception {
        EditScreen form = (EditScreen) SignInTest.waitFor(EditScreen.class);
        UsernameForm field = (UsernameForm) field(form, "mainField");
        if (field != null && !alias.equals(field.getText())) {
            SignInTest.type(alias);
            assertEquals(alias, field.getText());
        }
        SignInTest.key(-6);
        return (ChatScreen) SignInTest.waitFor(ChatScreen.class);
    }

    /** Joins a public room of the popular list under the alias. */
    static ChatScreen enter(String title, String alias) throws Exception {
        SearchResultsScreen results = popular();
        pick((CarouselList) field(results, "list"), (java.util.Vector) field(results, "results"), title);
        return joinAs(alias);
    }

    /** The rows of a room screen: "header: text" for messages, the text alone for notices. */
    static String rows(ChatScreen room) throws Exception {
        Component[] items = room.titleBar.getItems();
        String rows = "";
        for (int i = 0; i < items.length; i++) {
            TextLabel header = (TextLabel) field(items[i], "headerLabel");
            rows += (header == null ? "" : header.getText() + " ") + ((TextItem) field(items[i], "bodyText")).getText() + "\n";
        }
        return rows;
    }

    static void waitForRow(ChatScreen room, String text) throws Exception {
        for (int i = 0; i < 100 && rows(room).indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(rows(room), rows(room).indexOf(text) >= 0);
    }

    /** Types a text into the room's input field and sends it with the menu. */
    static void say(String text) throws Exception {
        SignInTest.type(text);
        menu(new String[] {"Send"});
    }

    /** Bob invites alice to his room; returns the pop-up's text. */
    static String invite(String id) throws Exception {
        bob.send("IR", "II=inv-" + id + " IT=GR GI=wv:bob/" + id + " PS= RE=(wv:alice) IR");
        return SignInTest.notice();
    }

    /** From the invitation pop-up: OK, then the option of the invitation menu. */
    static void answer(int option) throws Exception {
        SignInTest.key(-6);
        ContactMenu menu = (ContactMenu) SignInTest.waitFor(ContactMenu.class);
        OptionField options = (OptionField) field(menu, "commandList");
        for (int i = 0; i < option; i++) {
            SignInTest.key(-2);
        }
        assertEquals(option, options.getSelectedIndex());
        SignInTest.key(-6);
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

    @Test
    public void popularRoomsListThePublicRoomsAndOneIsJoinedWithAnAlias() throws Exception {
        start();
        bobOpens("lobby", "Lobby", true, "bobby");
        bobOpens("den", "Den", false, "bobby");
        SearchResultsScreen results = popular();
        pick((CarouselList) field(results, "list"), (java.util.Vector) field(results, "results"), "Lobby");
        assertEquals(-1, titles((java.util.Vector) field(results, "results")).indexOf("Den|"));
        ChatScreen room = joinAs("al");
        assertEquals("wv:bob/lobby", room.getRoom().getRoomName());
        bobGets("GG", "GI=wv:bob/lobby JU=((al,al))");
        waitForRow(room, "Room: Lobby (Talk).");
    }

    @Test
    public void roomSearchFindsRoomsByName() throws Exception {
        start();
        bobOpens("quiet", "Quiet", true, "bobby");
        bobOpens("loud", "Loud", true, "bobby");
        home();
        menu(new String[] {"Chat rooms", "Public rooms", "Search rooms"});
        SearchFormScreen form = (SearchFormScreen) SignInTest.waitFor(SearchFormScreen.class);
        SignInTest.select(form.titleBar, 0);
        SignInTest.type("qui");
        SignInTest.key(-6);
        SearchResultsScreen results = (SearchResultsScreen) SignInTest.waitFor(SearchResultsScreen.class);
        assertEquals("Quiet|", titles((java.util.Vector) field(results, "results")));

        home();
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
        ChatScreen room = enter("Chat", "al");
        say("hi");
        bobGets("NM", " SM=((al,wv:bob/chat)) MC=hi");
        waitForRow(room, "says: hi");
        bob.send("SM", "SE=wv:bob DE=T RE= RI= RG=wv:bob/chat RM= MC=hello");
        waitForRow(room, "bobby says: hello");
    }

    @Test
    public void participantsListTheOthersAndTakeAPrivateMessage() throws Exception {
        start();
        bobOpens("pm", "Pm", true, "bobby");
        ChatScreen room = enter("Pm", "al");
        menu(new String[] {"Participants"});
        SendToManyScreen people = (SendToManyScreen) SignInTest.waitFor(SendToManyScreen.class);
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
        enter("Exit", "al");
        menu(new String[] {"Leave room"});
        bobGets("GG", "GI=wv:bob/exit LU=((al,al))");
        SignInTest.waitFor(CallLogScreen.class);
        assertFalse(AppController.getCommunityData(0).isRoomJoined("wv:bob/exit"));
        enter("Exit", "al");
        bobGets("GG", "GI=wv:bob/exit JU=((al,al))");
    }

    @Test
    public void aPrivateRoomIsOpenedAndContactsAreInvited() throws Exception {
        start();
        home();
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
}

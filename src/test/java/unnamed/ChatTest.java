package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Chatting, from the program's start with alice signed in to OC and her contact bob (a second
 * client, Peer) online: open a chat from the contact list and send, receive in the open chat or as
 * a pop-up, send to an id and to many, quick-text templates, emoticons, acting on text in a
 * message, ending and clearing chats, a message in another community.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 500", "FastNormalTransition: 600000"})
public class ChatTest {

    static Peer bob;

    static CallLogScreen list;

    /** Once per run: bob is in alice's list and lets her see him; alice signs in on the phone. */
    static synchronized void start() throws Exception {
        if (list != null) {
            return;
        }
        bob = new Peer("OC");
        bob.signIn("bob", "pw");
        Peer before = new Peer("OC");
        before.signIn("alice", "pw");
        before.send("LM", "CL=wv:alice/Friends AN=((Bob,wv:bob),(Carol,wv:carol),(Dave,wv:dave),(Erin,wv:erin),(Frank,wv:frank),(Gina,wv:gina)) RL=T");
        bob.await("PR");
        bob.send("RP", "UI=wv:alice PS= AC=T");
        before.send("OR", "");
        list = SignInTest.signIn(0, "alice", "pw");
        waitForPresence("bob", true); // his presence can come after the list
    }

    /** Waits until alice's phone shows the contact online, or offline (status 2). */
    static void waitForPresence(String id, boolean online) throws Exception {
        for (int i = 0; i < 200; i++) {
            Contact2 contact = AppController.getCommunityData(0).getContact(id);
            if (contact != null && (contact.getStatus() != 2) == online) {
                return;
            }
            Thread.sleep(50);
        }
        fail(id + (online ? " not online" : " not offline"));
    }

    /** Back to the contact list from a chat, a room or any screen over it. */
    static void home() throws Exception {
        for (int i = 0; i < 6; i++) {
            BaseScreen2 top = SignInTest.waitFor(BaseScreen2.class); // keys are dropped until it takes them
            if (top instanceof CallLogScreen) {
                break;
            }
            SignInTest.key(top instanceof AlertPanel && top.softKeys.rightCommand == null ? -6 : -7);
            Thread.sleep(300);
        }
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** Selects the contact in the contact list. */
    static void select(String id) throws Exception {
        home();
        for (int i = 0; i < 10; i++) {
            SignInTest.key(-1);
        }
        for (int i = 0; i < 10 && !(list.getSelectedEntry() instanceof Contact2
                && ((Contact2) list.getSelectedEntry()).getId().equals(id)); i++) {
            SignInTest.key(-2);
        }
        assertEquals(id, ((Contact2) list.getSelectedEntry()).getId());
    }

    /** Selects the contact in the contact list and opens the chat with it. */
    static ConversationScreen openChat(String id) throws Exception {
        select(id);
        SignInTest.key(-5);
        ConversationScreen chat = (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
        assertEquals(id, chat.getContact().getId());
        return chat;
    }

    /** Waits for a screen of the class on top (a form or a pop-up over it) until it takes keys. */
    static BaseScreen2 top(Class screenClass) throws Exception {
        for (int i = 0; i < 200 && !screenClass.isInstance(ScreenManager.getInstance().getCurrentScreen()); i++) {
            Thread.sleep(50);
        }
        BaseScreen2 screen = ScreenManager.getInstance().getCurrentScreen();
        assertTrue("no " + screenClass.getName() + " but " + screen, screenClass.isInstance(screen));
        for (int i = 0; i < 150 && (Boolean.TRUE.equals(ContactsTest.field(ScreenManager.getInstance(), "transitioning"))
                || screen.softKeys != null && !Boolean.TRUE.equals(ContactsTest.field(screen.softKeys, "ready"))); i++) {
            Thread.sleep(20);
        }
        return screen;
    }

    /** Opens the screen's menu (left soft key) and runs the entry with this label. */
    static void menu(String label) throws Exception {
        SignInTest.key(-6);
        pick(label);
    }

    /** Runs the entry with this label of the menu on top. */
    static void pick(String label) throws Exception {
        ScrollableBag items = (ScrollableBag) top(MenuLayer.class).getFocused();
        int row = -1;
        for (int i = 0; i < items.getItems().length; i++) {
            if (((DialogScreen) items.getItems()[i]).getLabel().equals(label)) {
                row = i;
            }
        }
        assertTrue("no " + label + " in the menu", row >= 0);
        SignInTest.select(items, row);
        SignInTest.key(-5);
    }

    /** The texts of a chat's history, one per message, each followed by '|'. */
    static String history(ConversationScreen chat) throws Exception {
        java.lang.reflect.Field body = ConversationItem.class.getDeclaredField("bodyText");
        body.setAccessible(true);
        StringBuffer out = new StringBuffer();
        Component[] items = chat.titleBar.getItems();
        for (int i = 0; i < items.length; i++) {
            out.append(((RichTextView) body.get(items[i])).getText()).append('|');
        }
        return out.toString();
    }

    /** Waits until the chat's history holds the text. */
    static void waitForMessage(ConversationScreen chat, String text) throws Exception {
        for (int i = 0; i < 200 && history(chat).indexOf(text + "|") < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(history(chat), history(chat).indexOf(text + "|") >= 0);
    }

    /** Waits until the peer receives a message with these fields (others are passed over). */
    static void awaitMessage(Peer peer, String fields) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (peer.await("NM").indexOf(fields) > 0) {
                return;
            }
        }
        fail("no message " + fields);
    }


    /** How many messages (SM) the gateway stand-in has received so far. */
    static int sent() {
        int n = 0;
        for (int i = 0; i < MidletRunner.gateway.received.size(); i++) {
            if (((String) MidletRunner.gateway.received.get(i)).startsWith("WV12SM")) {
                n++;
            }
        }
        return n;
    }

    /**
     * The text box of a screen's footer as a person sees it: the footer's focused row, holding the
     * text, on the display above the soft keys with its red mode label at the right and the text
     * at the left (more dark pixels than the cursor alone draws).
     */
    static void shows(BaseScreen screen, String text) throws Exception {
        ScrollableBag footer = (ScrollableBag) ContactsTest.field(screen, "footerBar");
        WrappedTextBox box = (WrappedTextBox) footer.getItems()[footer.getIndex()];
        assertTrue(box.isFocused());
        assertEquals(text, box.getText());
        assertEquals(screen.rootLayer.getHeight(), box.getY() + box.getHeight());
        int half = box.getWidth() / 2, top = box.getY() + 3, height = box.getHeight() - 3;
        ScreenPaintTest.shows("mode label", 10, 0xE90000, box.getX() + half, top, half, height);
        if (text.length() > 0) {
            ScreenPaintTest.shows("typed text", Math.max(20, 8 * text.length()), -1, box.getX(), top, half, height);
        }
    }

    @Test
    public void openAChatFromTheContactListAndSend() throws Exception {
        start();
        ConversationScreen chat = openChat("bob");
        shows(chat, "");
        int before = sent();
        menu("Send");
        assertEquals("an empty message is not sent", before, sent());
        SignInTest.type("hi bob");
        shows(chat, "hi bob");
        menu("Send");
        awaitMessage(bob, "SE=wv:alice MC=\"hi bob\"");
        waitForMessage(chat, "hi bob");
        shows(chat, "");
    }

    @Test
    public void hashSwitchesTheInputModeInAChat() throws Exception {
        start();
        ConversationScreen chat = openChat("bob");
        String before = input(chat);
        // abc, '#' ABC, '#' 123, as the label at the box's right tells; '#' twice more goes
        // through predictive text back to abc.
        assertEquals("ab", mode(chat));
        SignInTest.key('3');
        SignInTest.key('#');
        assertEquals("AB", mode(chat));
        SignInTest.key('3');
        SignInTest.key('#');
        assertEquals("12", mode(chat));
        SignInTest.key('3');
        shows(chat, before + "dD3");
        SignInTest.key('#');
        SignInTest.key('#');
        assertEquals("ab", mode(chat));
        for (int i = 0; i < 3; i++) {
            SignInTest.key(-8);
        }
    }

    /** The input-mode label the chat's text box shows. */
    static String mode(ConversationScreen chat) throws Exception {
        Object box = ContactsTest.field(chat, "inputField");
        return ((KeyMap[]) ContactsTest.field(box, "dictionaries"))[((Integer) ContactsTest.field(box, "dictIndex")).intValue()].getShortCode();
    }

    /** Waits until the community's chats hold this many unread messages. */
    static void waitForUnread(int count) throws Exception {
        for (int i = 0; i < 200 && ChatController.getUnreadCount(0) != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, ChatController.getUnreadCount(0));
    }

    @Test
    public void receiveAMessage() throws Exception {
        start();
        ConversationScreen chat = openChat("bob");
        bob.send("SM", "RE=alice MC=\"are you there\"");
        waitForMessage(chat, "are you there");
        // It is drawn as it comes, with no key pressed (the input's cursor blinks meanwhile).
        Component row = chat.titleBar.getItems()[chat.titleBar.getItems().length - 1];
        for (int i = 0; i < 40 && row.getY() < chat.titleBar.getY(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the message is not drawn", row.getY() >= chat.titleBar.getY());
        ScreenPaintTest.shows("the message", 40, -1, row.getX(), row.getY(), row.getWidth(), row.getHeight());
        assertEquals("the open chat counts as read", 0, ChatController.getUnreadCount(0));

        home();
        bob.send("SM", "RE=alice MC=\"still there?\"");
        assertEquals("Bob says:\nstill there?", SignInTest.notice());
        BaseScreen2 popup = ScreenManager.getInstance().getCurrentScreen();
        assertEquals("Reply", popup.softKeys.leftCommand.getLabel());
        assertEquals("Close", popup.softKeys.rightCommand.getLabel());
        assertEquals(1, ChatController.getUnreadCount(0));
        top(AlertPanel.class);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
        // Closed, the pop-up keeps bob's next messages quiet until his chat is opened again.
        bob.send("SM", "RE=alice MC=hello?");
        waitForUnread(2);
        assertTrue(ScreenManager.getInstance().getCurrentScreen() instanceof CallLogScreen);
        chat = openChat("bob");
        waitForMessage(chat, "hello?");
        assertEquals(0, ChatController.getUnreadCount(0));

        home();
        bob.send("SM", "RE=alice MC=ping");
        assertEquals("Bob says:\nping", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-6);
        chat = (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
        waitForMessage(chat, "ping");
        assertEquals(0, ChatController.getUnreadCount(0));

        // A sender with no display name is named by the id.
        home();
        Peer zoe = new Peer("OC");
        zoe.signIn("zoe", "pw");
        zoe.send("SM", "RE=alice MC=hey");
        assertEquals("zoe says:\nhey", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** Waits until another chat than this one is on screen and takes keys, and returns it. */
    static ConversationScreen nextChat(ConversationScreen chat) throws Exception {
        for (int i = 0; i < 100 && ScreenManager.getInstance().getCurrentScreen() == chat; i++) {
            Thread.sleep(50);
        }
        return (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
    }

    /** With no other chat: a chat with bob, then one with carol, each with a message; returns carol's. */
    static ConversationScreen twoChats() throws Exception {
        start();
        home();
        if (ChatController.getContacts(0).size() > 0) {
            menu("Clear data");
            SignInTest.notice();
            SignInTest.key(-6);
        }
        Peer carol = new Peer("OC");
        carol.signIn("carol", "pw");
        ConversationScreen chat = openChat("bob");
        bob.send("SM", "RE=alice MC=first");
        waitForMessage(chat, "first");
        chat = openChat("carol");
        carol.send("SM", "RE=alice MC=second");
        waitForMessage(chat, "second");
        return chat;
    }

    @Test
    public void leftAndRightSwitchChats() throws Exception {
        ConversationScreen chat = twoChats();
        // Up from the input (where left and right move the cursor) into the history, left and right
        // move along the chats' strip over the soft keys and open the chat there; past the last
        // chat is the contact list.
        SignInTest.key(-1);
        SignInTest.key(-3);
        chat = nextChat(chat);
        assertEquals("bob", chat.getContact().getId());
        SignInTest.key(-1);
        SignInTest.key(-4);
        chat = nextChat(chat);
        assertEquals("carol", chat.getContact().getId());
        SignInTest.key(-1);
        SignInTest.key(-4);
        SignInTest.waitFor(CallLogScreen.class);
    }

    /** The text typed so far in a chat. */
    static String input(ConversationScreen chat) throws Exception {
        return ((T9TextInput) ContactsTest.field(chat, "inputField")).getText();
    }

    /** The picker's row is drawn framed (the focus colour), the row Select acts on. */
    static void framed(TemplatePickerScreen picker, int row) throws Exception {
        Component item = picker.titleBar.getItems()[row];
        assertEquals(row, picker.titleBar.getIndex());
        ScreenPaintTest.shows("template row " + row + " framed", 20, StyleManager.getColor(0, 6), item);
    }

    @Test
    public void quickTextTemplatesAndEmoticons() throws Exception {
        start();
        ConversationScreen chat = openChat("bob");
        menu("Quick text");
        TemplatePickerScreen picker = (TemplatePickerScreen) SignInTest.waitFor(TemplatePickerScreen.class);
        assertTrue("opens on its first row, framed", picker.titleBar.getItems()[0].isFocused());
        SignInTest.key(-2);
        assertEquals(1, picker.titleBar.getIndex());
        assertTrue(picker.titleBar.getItems()[1].isFocused());
        assertEquals("Call me.", ((DialogScreen) picker.titleBar.getItems()[1]).getLabel());
        SignInTest.key(-6);
        SignInTest.waitFor(ConversationScreen.class);
        shows(chat, "Call me."); // in the box at once, with no further key

        // Edit a template and save it: the picker lists the new text, which is kept for later.
        menu("Quick text");
        picker = (TemplatePickerScreen) SignInTest.waitFor(TemplatePickerScreen.class);
        SignInTest.select(picker.titleBar, 7);
        assertEquals("(empty)", ((DialogScreen) picker.titleBar.getItems()[7]).getLabel());
        SignInTest.key(-7);
        top(MenuLayer.class);
        SignInTest.key(-5);
        EditScreen edit = (EditScreen) SignInTest.waitFor(EditScreen.class);
        assertEquals("", ((UsernameForm) ContactsTest.field(edit, "mainField")).getInputText());
        SignInTest.type("on my bike");
        SignInTest.key(-6);
        picker = (TemplatePickerScreen) SignInTest.waitFor(TemplatePickerScreen.class);
        assertEquals("on my bike", ((DialogScreen) picker.titleBar.getItems()[7]).getLabel());
        framed(picker, 7);
        AppController.getCommunity(0).reloadTemplates();
        assertEquals("on my bike", AppController.getCommunity(0).getTemplates()[7]);
        SignInTest.key(-6); // Select on the framed row
        SignInTest.waitFor(ConversationScreen.class);
        assertEquals("Call me.on my bike", input(chat));

        // An emoticon picked from its pop-up goes in as its code and is drawn as its image. The
        // last of the 8 is framed whole in the pop-up's grid.
        menu("Emoticons");
        BaseScreen2 popup = top(EmoticonPopup.class);
        Component grid = (Component) ContactsTest.field(popup, "picker"), box = (Component) ContactsTest.field(popup, "list");
        for (int i = 0; i < 7; i++) {
            SignInTest.key(-4);
        }
        ScreenPaintTest.shows("the 8th emoticon framed", 60, 0, grid.getX(), box.getY(), grid.getWidth(), box.getHeight());
        SignInTest.key(-6);
        SignInTest.waitFor(ConversationScreen.class);
        assertEquals("Call me.on my bike:'(", input(chat));
        menu("Send");
        waitForMessage(chat, "Call me.on my bike:'(");
        Component[] items = chat.titleBar.getItems();
        Object view = ContactsTest.field(items[items.length - 1], "bodyText");
        Metrics[][] lines = (Metrics[][]) ContactsTest.field(view, "lines");
        Metrics last = lines[lines.length - 1][lines[lines.length - 1].length - 1];
        assertEquals("the emoticon element", 2, last.getWeight());
    }

    /** The URLs the program hands to the phone (MIDlet.platformRequest; MicroEmulator reports them). */
    static final java.util.Vector requests = new java.util.Vector();

    static boolean watching;

    static synchronized void watchPlatformRequests() throws Exception {
        if (watching) {
            return;
        }
        watching = true;
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Class listener = loader.loadClass("org.microemu.app.ui.MessageListener");
        Object proxy = java.lang.reflect.Proxy.newProxyInstance(loader, new Class[] {listener},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] args) {
                        String text = String.valueOf(args[2]);
                        requests.addElement(text.substring(text.indexOf(": ") + 2));
                        return null;
                    }
                });
        loader.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
    }

    @Test
    public void actOnTextInAMessage() throws Exception {
        start();
        watchPlatformRequests();
        ConversationScreen chat = openChat("bob");
        bob.send("SM", "RE=alice MC=\"see www.example.com or call +15551234567\"");
        waitForMessage(chat, "see www.example.com or call +15551234567");
        bob.send("SM", "RE=alice MC=\"see www.cd.org\"");
        waitForMessage(chat, "see www.cd.org");
        // Up from the input: the last message's link, the message before's last link (the
        // number), then the one before it.
        SignInTest.key(-1);
        assertTrue("last link framed", ((ConversationItem) chat.titleBar.getItems()[chat.titleBar.getIndex()]).isFocused());
        SignInTest.key(-1);
        SignInTest.key(-1);
        assertEquals("www.example.com", ((ConversationItem) chat.titleBar.getItems()[chat.titleBar.getIndex()]).getText());
        action("Open link", false);
        assertEquals("No opens nothing", 0, requests.size());
        action("Open link", true);
        assertEquals("www.example.com", requests.lastElement());

        SignInTest.key(-2);
        action("Call", true);
        assertEquals("tel:+15551234567", requests.lastElement());
        // After the confirm the framed number is the text Menu > Open acts on.
        ConversationItem framed = (ConversationItem) chat.titleBar.getItems()[chat.titleBar.getIndex()];
        assertTrue(framed.isFocused());
        assertEquals("+15551234567", framed.getText());
        int calls = requests.size();
        menu("Open");
        pick("Call");
        assertEquals("Charges may apply. Continue?", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-6);
        Thread.sleep(300);
        assertEquals(calls + 1, requests.size());
        assertEquals("tel:+15551234567", requests.lastElement());

        org.microemu.cldc.sms.Connection.setDelivering(true);
        action("Send SMS", true);
        EditScreen sms = (EditScreen) SignInTest.waitFor(EditScreen.class);
        shows(sms, "");
        SignInTest.type("ok");
        shows(sms, "ok");
        SignInTest.key(-6);
        for (int i = 0; i < 100 && org.microemu.cldc.sms.Connection.sent.size() == 0; i++) {
            Thread.sleep(50);
        }
        javax.wireless.messaging.TextMessage text = (javax.wireless.messaging.TextMessage) org.microemu.cldc.sms.Connection.sent.lastElement();
        assertEquals("sms://+15551234567", text.getAddress());
        assertEquals("ok", text.getPayloadText());
    }

    /** Fire on the selected text, then the menu entry, then Yes or No to "charges may apply". */
    static void action(String label, boolean yes) throws Exception {
        SignInTest.key(-5);
        pick(label);
        assertEquals("Charges may apply. Continue?", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(yes ? -6 : -7);
        Thread.sleep(300);
    }

    @Test
    public void sendMessageToAnId() throws Exception {
        start();
        Peer carol = new Peer("OC");
        carol.signIn("carol", "pw");
        home();
        menu("Send message to");
        EditScreen edit = (EditScreen) SignInTest.waitFor(EditScreen.class);
        SignInTest.type("alice");
        SignInTest.key(-6);
        assertEquals("You cannot chat with yourself.", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-6);
        SignInTest.waitFor(EditScreen.class);
        for (int i = 0; i < 5; i++) {
            SignInTest.key(-8);
        }
        SignInTest.type("carol");
        SignInTest.key(-6);
        ConversationScreen chat = (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
        assertEquals("carol", chat.getContact().getId());
        SignInTest.type("hi carol");
        menu("Send");
        awaitMessage(carol, "SE=wv:alice MC=\"hi carol\"");
        waitForMessage(chat, "hi carol");
    }

    @Test
    public void sendToMany() throws Exception {
        start();
        Peer carol = new Peer("OC");
        carol.signIn("carol", "pw");
        home();
        menu("Send to many");
        SendToManyScreen many = (SendToManyScreen) SignInTest.waitFor(SendToManyScreen.class);
        // Ticks bob, carol, dave, erin and frank; a sixth is past the cap (maxMultipileRecepients 5).
        for (int i = 0; i < 5; i++) {
            SignInTest.key(-5);
            SignInTest.key(-2);
        }
        SignInTest.key(-5);
        assertEquals("You have selected too many contacts.", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-6);
        SignInTest.waitFor(SendToManyScreen.class);
        SignInTest.type("hello all");
        shows(many, "hello all");
        menu("Send");
        assertEquals("Message sent.", SignInTest.notice());
        awaitMessage(bob, "SE=wv:alice MC=\"hello all\"");
        awaitMessage(carol, "SE=wv:alice MC=\"hello all\"");
        String request = "";
        for (int i = 0; i < MidletRunner.gateway.received.size(); i++) {
            if (((String) MidletRunner.gateway.received.get(i)).indexOf("hello all") > 0) {
                request = (String) MidletRunner.gateway.received.get(i);
            }
        }
        assertTrue(request, request.indexOf("RE=(bob,carol,dave,erin,frank)") > 0);
        top(AlertPanel.class);
        SignInTest.key(-6);
        SignInTest.waitFor(SendToManyScreen.class);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
    }

    @Test
    public void endAChatAndClearChats() throws Exception {
        start();
        ConversationScreen chat = openChat("bob");
        bob.send("SM", "RE=alice MC=bye");
        waitForMessage(chat, "bye");
        menu("End chat");
        SignInTest.waitFor(CallLogScreen.class);
        assertNull("ending drops the chat", ChatController.getConversation(0, "bob"));

        bob.send("SM", "RE=alice MC=again");
        SignInTest.notice();
        top(AlertPanel.class);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
        assertEquals(1, ChatController.getUnreadCount(0));
        menu("Clear data");
        assertEquals("Close all chats and clear saved data?", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-6);
        SignInTest.waitFor(CallLogScreen.class);
        assertEquals(0, ChatController.getContacts(0).size());
        assertEquals(0, ChatController.getUnreadCount(0));
    }

    @Test
    public void aMessageInAnotherCommunity() throws Exception {
        start();
        Peer msnBob = new Peer("MSN");
        msnBob.signIn("bob", "pw");
        Peer before = new Peer("MSN");
        before.signIn("alice", "pw");
        before.send("LM", "CL=wv:alice/Friends AN=((Bob,wv:bob)) RL=T");
        msnBob.await("PR");
        msnBob.send("RP", "UI=wv:alice PS= AC=T");
        before.send("OR", "");
        home();
        SignInTest.signIn(1, "alice", "pw");
        SignInTest.switchTo(0);
        SignInTest.waitFor(CallLogScreen.class);
        try {
            msnBob.send("SM", "RE=alice MC=\"on msn\"");
            assertEquals("Bob says:\non msn", SignInTest.notice());
            top(AlertPanel.class);
            SignInTest.key(-7);
            SignInTest.waitFor(CallLogScreen.class);
            assertEquals(0, AppController.getCurrentIndex());
            // The main menu offers the other community's new message, and opens its chat.
            menu("Read new messages");
            ConversationScreen chat = (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
            assertEquals(1, chat.userId);
            waitForMessage(chat, "on msn");
            assertEquals(0, ChatController.getTotalUnreadCount(-1));
        } finally {
            home();
            SignInTest.switchTo(0);
        }
    }

    @Test
    public void theConversationsSlotOpensTheChatAsItsCommunitysScreen() throws Exception {
        start();
        openChat("bob");
        home();
        bob.send("SM", "RE=alice MC=\"over here\"");
        assertEquals("Bob says:\nover here", SignInTest.notice());
        top(AlertPanel.class);
        SignInTest.key(-7);
        // From another community's screen one more right opens the Conversations slot: bob's chat,
        // which Menu and Back act on.
        SignInTest.switchTo(4);
        SignInTest.key(-4);
        ConversationScreen chat = (ConversationScreen) SignInTest.waitFor(ConversationScreen.class);
        assertEquals("bob", chat.getContact().getId());
        // The conversation bar shrinks as the chat reads its messages; the history starts right under it.
        Component bar = chat.headerBar.getItems()[1];
        assertEquals(bar.getY() + bar.getHeight(), chat.titleBar.getY());
        SignInTest.type("yes");
        menu("Send");
        awaitMessage(bob, "SE=wv:alice MC=yes");
        SignInTest.waitFor(ConversationScreen.class);
        SignInTest.key(-7);
        assertEquals(0, SignInTest.waitFor(CallLogScreen.class).userId);
        assertEquals(0, AppController.getCurrentIndex());
    }
}

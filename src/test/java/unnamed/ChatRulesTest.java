package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules chatting rests on, with the community's settings turned down: no sending to offline
 * contacts, a chat keeps 3 messages, an outgoing message holds 5 characters.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 500", "FastNormalTransition: 600000", "community_enableSendingToOffline_OC: false",
        "community_maxMsgsNumber_OC: 3", "community_maxCharactersPerOutgoingMessage_OC: 5"})
public class ChatRulesTest {

    @Test
    public void anOfflineContactIsNotSentTo() throws Exception {
        ChatTest.start();
        ChatTest.select("dave");
        SignInTest.key(-5);
        assertEquals("This contact cannot receive messages now.", SignInTest.notice());
        ChatTest.top(AlertPanel.class);
        SignInTest.key(-6);

        // A chat already open with a contact who goes offline keeps what is typed on the phone.
        ConversationScreen chat = ChatTest.openChat("bob");
        ChatTest.bob.send("OR", "");
        ChatTest.waitForPresence("bob", false);
        int before = ChatTest.sent();
        SignInTest.type("hi");
        ChatTest.menu("Send");
        ChatTest.waitForMessage(chat, "This contact is offline.");
        assertTrue(ChatTest.history(chat).endsWith("hi|This contact is offline.|"));
        assertEquals(before, ChatTest.sent());
        ChatTest.bob.signIn("bob", "pw");
        ChatTest.waitForPresence("bob", true);
    }

    @Test
    public void aChatKeepsItsNewestMessagesAndAMessageItsFirstCharacters() throws Exception {
        ChatTest.start();
        ConversationScreen chat = ChatTest.openChat("bob");
        SignInTest.type("abcdefg");
        assertEquals("abcde", ChatTest.input(chat));
        for (int i = 1; i <= 4; i++) {
            ChatTest.bob.send("SM", "RE=alice MC=m" + i);
        }
        ChatTest.waitForMessage(chat, "m4");
        assertEquals("m2|m3|m4|", ChatTest.history(chat));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Without the overlay strip (DisplayOverlayCarousel off) the chat screen takes left and right
 * itself and opens the chat beside it on the chats' strip of its header.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 500", "FastNormalTransition: 600000", "DisplayOverlayCarousel: false"})
public class ChatStripTest {

    @Test
    public void leftAndRightOpenTheChatBeside() throws Exception {
        ConversationScreen chat = ChatTest.twoChats();
        SignInTest.key(-1); // up from the input, where left and right move the cursor
        SignInTest.key(-3);
        chat = ChatTest.nextChat(chat);
        assertEquals("bob", chat.getContact().getId());
        SignInTest.key(-1);
        SignInTest.key(-3);
        SignInTest.key(-4);
        chat = ChatTest.nextChat(chat);
        assertEquals("carol", chat.getContact().getId());
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Signing out of one community (asked first while chats are open) and switching communities on
 * the community bar (CommunityBar, shown instead of the strip when DisplayOverlayCarousel is off).
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"DisplayOverlayCarousel: false"})
public class SignOutTest {

    /** Opens the contact list's menu and picks the entry that runs the given ActionTask code. */
    static void menu(int action) throws Exception {
        SignInTest.key(-6);
        ScrollableBag items = (ScrollableBag) SignInTest.waitFor(MenuLayer.class).focused;
        Field value = ActionTask.class.getDeclaredField("value");
        value.setAccessible(true);
        for (int i = 0; i < items.getItems().length; i++) {
            Action target = ((DialogScreen) items.getItems()[i]).getParentScreen();
            if (target instanceof ActionTask && value.getInt(target) == action) {
                SignInTest.select(items, i);
                SignInTest.key(-5);
                return;
            }
        }
        throw new AssertionError("no menu entry for action " + action);
    }

    @Test
    public void signOutOfOneCommunityAsksFirstWhileAChatIsOpen() throws Exception {
        SignInTest.signIn(0, "sam", "secret");
        Peer tom = new Peer("OC");
        tom.signIn("tom", "pw");
        tom.send("SM", "RE=sam MC=hello");
        SignInTest.notice(); // the message pop-up: a chat is open now
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
        MidletRunner.gateway.received.clear();
        menu(12);
        assertEquals(Strings.get(0, Strings.AreYouSureLogout), SignInTest.notice());
        SignInTest.key(-6);
        assertEquals(0, SignInTest.waitFor(SignInScreen.class).userId);
        assertFalse(AppController.getCommunity(0).isConnected());
        assertTrue(MidletRunner.gateway.received.toString().indexOf("WV12OR") >= 0);
    }

    @Test
    public void theCommunityBarSwitchesCommunities() throws Exception {
        CallLogScreen list = SignInTest.signIn(4, "ann", "secret");
        SignInTest.key(-3);
        assertEquals(3, SignInTest.waitFor(SignInScreen.class).userId);
        SignInTest.key(-4);
        assertTrue(list == SignInTest.waitFor(CallLogScreen.class));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The program starts from its JAD and reaches the community choice (a list of three, shorter than
 * its view) and the sign-in screen, each opening with keys on its framed row.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad("selectionScreenCommunities: OC,YAHOO,AIM")
public class AppTest {

    /** Waits until the screen on top is of the given class, or fails. */
    static BaseScreen2 waitFor(Class screenClass) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            BaseScreen2 screen = ScreenManager.getInstance().getCurrentForm();
            if (screenClass.isInstance(screen)) {
                return screen;
            }
            Thread.sleep(50);
        }
        fail("no " + screenClass.getName() + " but " + ScreenManager.getInstance().getCurrentForm());
        return null;
    }

    @Test
    public void startReachesCommunityChoiceThenSignIn() throws Exception {
        ServiceSelectScreen choice = (ServiceSelectScreen) SignInTest.waitFor(ServiceSelectScreen.class);
        assertTrue(ui.Main.instance != null);
        assertTrue("OC framed", choice.titleBar.getItems()[0].isFocused());
        SignInTest.key(-2);
        assertTrue("Yahoo! framed", choice.titleBar.getItems()[1].isFocused());
        SignInTest.key(-5);
        SignInScreen signIn = (SignInScreen) SignInTest.waitFor(SignInScreen.class);
        assertEquals("the framed entry, Yahoo!, opens", 2, signIn.userId);
        UsernameForm id = (UsernameForm) signIn.titleBar.getItems()[SignInTest.row(signIn.titleBar, UsernameForm.class, 0)];
        assertTrue("Id framed", id.isFocused());
        SignInTest.type("ab");
        assertEquals("ab", id.getInputText());
    }
}

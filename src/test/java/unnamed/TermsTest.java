package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With the general terms on, the program starts only once they are accepted. The configuration
 * update on the way is not applied: its version is not newer than the one stored. The sign-in
 * terms test runs after the start (JUnit orders the tests by their names' hash codes).
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"displayGeneralTerms: true", "otaCfgUrl: http://localhost:18080/files/ota/config.txt",
        "otaCfgUpdateVersion: 2", "community_loginScreenTOU_MSN: true"})
public class TermsTest {

    @Test
    public void termsAcceptedThenStarts() throws Exception {
        assertEquals("By using this application you accept its terms of use.",
                StartGatesTest.text(AppTest.waitFor(TermsDialog.class)));
        assertEquals(10, ConfigManager.getInstance().getInt(0, "maxConversationsNumber", 0));
        assertTrue(ConfigManager.getInstance().getLong("otaCfgUpdateTime", 0) > 0);
        StartGatesTest.key(-6);
        assertTrue(AppController.getInstance().isAvailible());
        AppTest.waitFor(ServiceSelectScreen.class);
    }

    /** Terms accepted from the sign-in screen's link: the form comes back whole without them and signs in. */
    @Test
    public void termsFromTheSignInLinkAcceptedThenSignIn() throws Exception {
        SignInScreen screen = SignInTest.signInScreen(1);
        SignInTest.fill(screen, 0, "lena");
        SignInTest.fill(screen, 1, "secret");
        SignInTest.select(screen.titleBar, SignInTest.row(screen.titleBar, IconTextItem.class, 0));
        SignInTest.key(-5);
        SignInTest.waitFor(TermsDialog.class);
        SignInTest.key(-6);
        screen = (SignInScreen) SignInTest.waitFor(SignInScreen.class); // painted: its soft keys take keys
        assertEquals(Strings.get(1, Strings.SIGN_IN), screen.softKeys.leftCommand.getLabel());
        assertEquals(4, screen.titleBar.getItems().length); // name, password and the two options
        SignInTest.key(-6);
        SignInTest.waitFor(ProgressScreen.class);
        SignInTest.contactList(1);
    }
}

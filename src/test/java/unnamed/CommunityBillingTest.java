package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A community sign-in the server answers unpaid (902) makes the program ask the community's
 * billing server; its offer comes as a notice whose Buy key shows it; Close goes back to sign-in.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"community_billingURL_OC: http://localhost:18080/billing"})
public class CommunityBillingTest {

    @Test
    public void unpaidSignInShowsBillingNoticeThenOffer() throws Exception {
        StartGatesTest.submitSignIn(0, "unpaid", "pw");
        assertEquals("Your credit has run out.", SignInTest.notice());
        StartGatesTest.key(-6);
        assertEquals("Payment required: 1 EUR a day.", StartGatesTest.text(AppTest.waitFor(OptionDialog.class)));
        StartGatesTest.key(-7);
        AppTest.waitFor(SignInScreen.class);
        assertFalse(AppController.getCommunity(0).isConnected());
    }
}

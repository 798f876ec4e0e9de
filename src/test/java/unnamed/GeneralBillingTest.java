package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With general billing on, the program asks the billing server at start; the stand-in answers
 * unpaid with an offer (text and a link to pay). Closing the offer ends the program.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"generalBillingEnabled: true", "generalBillingURL: http://localhost:18080/billing"})
public class GeneralBillingTest {

    @Test
    public void unpaidOfferShownThenCloseExits() throws Exception {
        assertEquals("Payment required: 1 EUR a day.", StartGatesTest.text(AppTest.waitFor(OptionDialog.class)));
        assertTrue(BillingManager.isBillingActive());
        StartGatesTest.key(-7);
        assertTrue(StartGatesTest.exited());
    }
}

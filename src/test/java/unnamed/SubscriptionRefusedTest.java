package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

/** When the subscription SMS can't be sent, the program tells so and ends. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"enableSubscriptionSms: true", "smsSubscriptionNumber: 555",
        "smsSubscriptionMessageText: JOIN IM"})
public class SubscriptionRefusedTest {

    @Test
    public void subscriptionSmsRefusedShowsFailureThenExits() throws Exception {
        assertEquals("A text message will be sent to subscribe to this service. Charges may apply.",
                StartGatesTest.text(AppTest.waitFor(SignInScreen2.class)));
        StartGatesTest.key(-6);
        assertTrue(Connection.sent.isEmpty());
        assertFalse(AppController.getInstance().isSubscribed());
        assertEquals("The subscription failed. The application will close.",
                StartGatesTest.text(ScreenManager.getInstance().getCurrentForm()));
        StartGatesTest.key(-6);
        assertTrue(StartGatesTest.exited());
    }
}

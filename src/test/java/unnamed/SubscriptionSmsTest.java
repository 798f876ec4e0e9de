package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

/** With subscription by SMS on, the program goes on only once it has sent the subscription SMS. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"enableSubscriptionSms: true", "smsSubscriptionNumber: +44 (20) 555",
        "smsSubscriptionMessageText: JOIN IM"})
public class SubscriptionSmsTest {

    @Test
    public void subscriptionSmsSentThenStarts() throws Exception {
        AppTest.waitFor(SignInScreen2.class);
        Connection.setDelivering(true);
        StartGatesTest.key(-6);
        TextMessage sms = (TextMessage) Connection.sent.elementAt(0);
        assertEquals("sms://+4420555", sms.getAddress());
        assertEquals("JOIN IM", sms.getPayloadText());
        assertTrue(AppController.getInstance().isSubscribed());
        assertEquals("Your subscription is active.", StartGatesTest.text(ScreenManager.getInstance().getCurrentForm()));
        StartGatesTest.key(-6);
        AppTest.waitFor(ServiceSelectScreen.class);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * SMS CIR (HTTP polling off): a wake-up SMS that carries the session's login cookie makes the
 * program poll its community, which fetches the message waiting on the server. The gateway sends
 * that SMS into the phone's SMS inbox folder when a message waits.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"cirSMSEnabled: true", "community_HTTPPollingEnabled_OC: false",
        "MIDlet-Push-1: sms://:5000, ui.Main, *"})
public class SmsCirTest {

    @Test
    public void wakeupSmsWithTheCookieFetchesTheMessage() throws Exception {
        TcpCirTest.signedIn();
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        int unread = ChatController.getUnreadCount(0);
        bob.send("SM", "RE=wv:alice MC=\"hi\"");
        org.microemu.cldc.sms.Connection.place("+4912345", "WV wake-up for someone else");
        Thread.sleep(1000);
        assertEquals(unread, ChatController.getUnreadCount(0));
        org.microemu.cldc.sms.Connection.place("+4912345", "WV " + RequestBuilder.getInstance().getValue(0));
        TcpCirTest.awaitUnread(unread + 1);
    }

    @Test
    public void gatewayWakesTheProgramThroughTheSmsInbox() throws Exception {
        System.setProperty("sms.inbox", Files.createTempDirectory("sms").toString());
        try {
            TcpCirTest.signedIn();
            Peer bob = new Peer("OC");
            bob.signIn("bob", "pw");
            int unread = ChatController.getUnreadCount(0);
            bob.send("SM", "RE=wv:alice MC=\"by SMS\"");
            TcpCirTest.awaitUnread(unread + 1);
        } finally {
            System.clearProperty("sms.inbox");
        }
    }
}

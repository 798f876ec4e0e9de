package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * TCP CIR (HTTP polling off): the program keeps a socket to the server's CIR port, announced with
 * HELO and kept alive with PINGs every KeepAlive ms; the server's WVCI wake-up makes it poll.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad(value = {"community_HTTPPollingEnabled_OC: false", "KeepAlive: 300",
        "TCPCIRreconnectRate: 300", "coreThreadsSleepingTime: 100"}, cir = true)
public class TcpCirTest {

    static void signedIn() throws Exception {
        if (!AppController.getCommunity(0).isConnected()) {
            SignInTest.signIn(0, "alice", "pw");
        }
    }

    /** Waits until the gateway has received `count` requests or CIR lines starting with the text; returns the last. */
    static String awaitReceived(String start, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int j = 0, n = 0; j < MidletRunner.gateway.received.size(); j++) {
                String line = (String) MidletRunner.gateway.received.get(j);
                if (line.startsWith(start) && ++n == count) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not " + count + " x " + start);
    }

    /** Waits until community 0 has `count` unread messages. */
    static void awaitUnread(int count) throws Exception {
        for (int i = 0; i < 100 && ChatController.getUnreadCount(0) < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, ChatController.getUnreadCount(0));
    }

    @Test
    public void keepAlivePingsAtItsRate() throws Exception {
        signedIn();
        awaitReceived("CIR HELO S", 1);
        int pings = 0;
        for (int j = 0; j < MidletRunner.gateway.received.size(); j++) {
            pings += "CIR PING".equals(MidletRunner.gateway.received.get(j)) ? 1 : 0;
        }
        awaitReceived("CIR PING", pings + 3);
    }

    @Test
    public void cirWakeupFetchesMessageThenReconnectsAfterDrop() throws Exception {
        signedIn();
        awaitReceived("CIR HELO S", 1);
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        int unread = ChatController.getUnreadCount(0);
        bob.send("SM", "RE=wv:alice MC=\"hi\"");
        awaitUnread(unread + 1);
        MidletRunner.gateway.dropCir();
        awaitReceived("CIR HELO S", 2);
        bob.send("SM", "RE=wv:alice MC=\"again\"");
        awaitUnread(unread + 2);
    }
}

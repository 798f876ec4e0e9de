package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * HTTP polling: after any reply the program polls at the fast rate; once fast polling has lasted
 * FastNormalTransition it slows to the normal rate, until the next reply to a request of its own.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 300", "FastNormalTransition: 1500", "NormalPollRate: 600000",
        "coreThreadsSleepingTime: 100"})
public class HttpPollingTest {

    @Test
    public void pollingFetchesFastThenSlowsUntilOwnRequest() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        bob.send("SM", "RE=wv:alice MC=\"hi\"");
        TcpCirTest.awaitUnread(1);
        Thread.sleep(3000);
        bob.send("SM", "RE=wv:alice MC=\"later\"");
        Thread.sleep(2000);
        assertEquals(1, ChatController.getUnreadCount(0));
        Action.dispatch(new ActionTask(0, 11, new Integer(3)));
        TcpCirTest.awaitUnread(2);
    }
}

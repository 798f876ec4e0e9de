package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * HTTP polling: after any reply the program polls at the fast rate; once fast polling has lasted
 * FastNormalTransition it slows to the normal rate, and once that has lasted NormalNoPollTransition
 * it stops polling, until the next reply to a request of its own.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 300", "FastNormalTransition: 1500", "NormalPollRate: 500",
        "NoPollStateEnabled: true", "NormalNoPollTransition: 1500", "coreThreadsSleepingTime: 100"})
public class HttpPollingTest {

    @Test
    public void pollingFetchesFastThenSlowsThenStopsUntilOwnRequest() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        bob.send("SM", "RE=wv:alice MC=\"hi\"");
        TcpCirTest.awaitUnread(1);
        Thread.sleep(4500);
        bob.send("SM", "RE=wv:alice MC=\"later\"");
        Thread.sleep(2000);
        assertEquals(1, ChatController.getUnreadCount(0));
        Action.dispatch(new ActionTask(0, 11, new Integer(3)));
        TcpCirTest.awaitUnread(2);
    }
}

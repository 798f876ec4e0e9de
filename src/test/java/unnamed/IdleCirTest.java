package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * After idleTimeout without keys the program goes idle: it suspends its session at the server
 * (OR ... (MD,SP), the session is kept) and closes TCP CIR; the next key wakes it, TCP CIR comes
 * back and wake-ups fetch messages again.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad(value = {"idleTimeout: 2000", "community_HTTPPollingEnabled_OC: false",
        "coreThreadsSleepingTime: 100"}, cir = true)
public class IdleCirTest {

    @Test
    public void idleSuspendsSessionAndCirUntilKey() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        TcpCirTest.awaitReceived("CIR HELO S", 1);
        assertTrue(TcpCirTest.awaitReceived("WV12OR", 1).endsWith("(MD,SP)))"));
        assertTrue(ScreenManager.getInstance().getCurrentScreen() instanceof IdlePanel);
        StartGatesTest.key(-5);
        TcpCirTest.awaitReceived("CIR HELO S", 2);
        Peer bob = new Peer("OC");
        bob.signIn("bob", "pw");
        bob.send("SM", "RE=wv:alice MC=\"hi\"");
        TcpCirTest.awaitUnread(1);
    }
}

package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * When the server drops the session (the same user signed in elsewhere), the community goes
 * offline and its sign-in screen comes back.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 300", "coreThreadsSleepingTime: 100"})
public class SessionLostTest {

    @Test
    public void droppedSessionGoesBackToSignInScreen() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        new Peer("OC").signIn("alice", "pw");
        AppTest.waitFor(SignInScreen.class);
        assertFalse(AppController.getCommunity(0).isConnected());
    }
}

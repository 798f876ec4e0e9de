package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/** When the server drops the session (the same user signed in elsewhere), the program says so. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"FastPollRate: 300", "coreThreadsSleepingTime: 100"})
public class SessionLostTest {

    @Test
    public void droppedSessionShowsNoticeAndSignInScreen() throws Exception {
        SignInTest.signIn(0, "alice", "pw");
        new Peer("OC").signIn("alice", "pw");
        assertEquals("Sign-in to Messenger failed.", SignInTest.notice());
        assertFalse(AppController.getCommunity(0).isConnected());
        AppTest.waitFor(SignInScreen.class);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A client the server finds too old (the stand-in: version 0.x) is told at sign-in to upgrade
 * (503 / 5031 with the link); OK hands the link to the phone and closes the program.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"clientVersion: 0.9.0"})
public class UpgradeNoticeTest {

    @Test
    public void upgradeNoticeOkOpensLinkAndExits() throws Exception {
        StartGatesTest.submitSignIn(0, "alice", "pw");
        BaseScreen2 notice = SignInTest.waitFor(SignInScreen2.class);
        assertEquals("A new version is required. Download it now?", StartGatesTest.text(notice));
        SignInTest.key(-6);
        assertTrue(StartGatesTest.exited());
    }
}

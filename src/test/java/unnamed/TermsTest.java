package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With the general terms on, the program starts only once they are accepted. The configuration
 * update on the way is not applied: its version is not newer than the one stored.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"displayGeneralTerms: true", "otaCfgUrl: http://localhost:18080/files/ota/config.txt",
        "otaCfgUpdateVersion: 2"})
public class TermsTest {

    @Test
    public void termsAcceptedThenStarts() throws Exception {
        assertEquals("By using this application you accept its terms of use.",
                StartGatesTest.text(AppTest.waitFor(TermsDialog.class)));
        assertEquals(10, ConfigManager.getInstance().getInt(0, "maxConversationsNumber", 0));
        assertTrue(ConfigManager.getInstance().getLong("otaCfgUpdateTime", 0) > 0);
        StartGatesTest.key(-6);
        assertTrue(AppController.getInstance().isAvailible());
        AppTest.waitFor(ServiceSelectScreen.class);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With otaCfgUrl set, the program fetches the configuration update at start and applies it, as its
 * version (2) is newer than none; only keys the configuration already has are overwritten.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"otaCfgUrl: http://localhost:18080/files/ota/config.txt"})
public class OtaConfigTest {

    @Test
    public void newerOtaConfigAppliedAtStart() throws Exception {
        AppTest.waitFor(ServiceSelectScreen.class);
        ConfigManager config = ConfigManager.getInstance();
        assertEquals(20, config.getInt(0, "maxConversationsNumber", 0));
        assertEquals(10, config.getInt(1, "maxConversationsNumber", 0));
        assertEquals("1.0.1", config.getString("clientVersion", ""));
        assertEquals(2, config.getInt("otaCfgUpdateVersion", -1));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

/** With the APN alert on, the program first tells to check the connection settings. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"APNAlertOn: true"})
public class ApnAlertTest {

    @Test
    public void apnAlertDontShowAgainThenStarts() throws Exception {
        assertEquals("To use this application, check the connection settings of your phone.",
                StartGatesTest.text(AppTest.waitFor(ConfirmScreen.class)));
        StartGatesTest.key(-5);
        StartGatesTest.key(-6);
        assertFalse(AppController.getInstance().isApnAlertOn());
        AppTest.waitFor(ServiceSelectScreen.class);
    }
}

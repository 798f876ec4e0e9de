package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** With the general terms on, declining them ends the program before anything starts. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"displayGeneralTerms: true"})
public class TermsDeclinedTest {

    @Test
    public void termsDeclinedEndsTheProgram() throws Exception {
        AppTest.waitFor(TermsDialog.class);
        StartGatesTest.key(-7);
        assertTrue(StartGatesTest.exited());
        assertFalse(AppController.getInstance().isAvailible());
    }
}

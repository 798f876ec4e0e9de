package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The program starts from its JAD and reaches the community choice and sign-in screens. */
@RunWith(MidletRunner.class)
public class AppTest {

    /** Waits until the screen on top is of the given class, or fails. */
    static BaseScreen2 waitFor(Class screenClass) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            BaseScreen2 screen = ScreenManager.getInstance().getCurrentForm();
            if (screenClass.isInstance(screen)) {
                return screen;
            }
            Thread.sleep(50);
        }
        fail("no " + screenClass.getName() + " but " + ScreenManager.getInstance().getCurrentForm());
        return null;
    }

    @Test
    public void startReachesCommunityChoiceThenSignIn() throws Exception {
        waitFor(ServiceSelectScreen.class);
        assertTrue(ui.Main.instance != null);
        SignInTest.key(-5);
        waitFor(SignInScreen.class);
    }
}

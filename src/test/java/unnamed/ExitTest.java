package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From the start: switching between sign-in screens on the logo strip, signing in to two
 * communities, switching on the strip that opens over the screen, then "Sign out of all", which
 * signs both out and exits the program.
 */
@RunWith(MidletRunner.class)
public class ExitTest {

    @Test
    public void signOutOfAllSignsEveryCommunityOutAndExits() throws Exception {
        assertEquals(0, SignInTest.signInScreen(0).userId);
        SignInTest.key(-4); // nobody online: the logo strip in the header switches at once
        assertEquals(1, SignInTest.waitFor(SignInScreen.class).userId);
        SignInTest.signIn(1, "nina", "secret");
        SignInTest.signIn(0, "olga", "secret"); // back to OC on the strip over the screen
        assertTrue(AppController.getCommunity(1).isConnected());
        MidletRunner.gateway.received.clear();
        // MicroEmulator starts a new launcher once the program has notified its end
        Field launcher = MidletRunner.class.getClassLoader().loadClass("org.microemu.app.Common")
                .getDeclaredField("launcher");
        launcher.setAccessible(true);
        Object before = launcher.get(null);
        SignInTest.key(-7); // Sign out of all
        for (int i = 0; i < 300 && launcher.get(null) == before; i++) {
            Thread.sleep(50);
        }
        assertTrue("the program did not exit", launcher.get(null) != before);
        assertFalse(AppController.getCommunity(0).isConnected() || AppController.getCommunity(1).isConnected());
        String sent = MidletRunner.gateway.received.toString();
        assertTrue(sent, sent.indexOf("WV12OR") >= 0 && sent.indexOf("WV12OR") < sent.lastIndexOf("WV12OR"));
    }
}

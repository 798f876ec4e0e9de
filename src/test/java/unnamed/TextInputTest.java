package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Text input on the first text fields the program shows, the sign-in name and password: multi-tap
 * with the shipped key map file, and the input-mode rotation on '#' (abc, ABC, 123, predictive T9
 * in the native TextBox). T9 is offered outside conversations here (T9InConversationOnly off).
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"T9InConversationOnly: false"})
public class TextInputTest {

    /** A key press and release as the user's; waits first for a screen slide to end (see w14's note). */
    static void key(int code) throws Exception {
        java.lang.reflect.Field sliding = ScreenManager.class.getDeclaredField("transitioning");
        sliding.setAccessible(true);
        for (int i = 0; i < 100 && sliding.getBoolean(ScreenManager.getInstance()); i++) {
            Thread.sleep(50);
        }
        SignInTest.key(code);
        Thread.sleep(50);
    }

    /** Runs the command of the given type on the native screen shown, as the phone would. */
    static void command(int type) throws Exception {
        Displayable shown = Display.getDisplay(ui.Main.instance).getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(shown);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getCommandType() == type) {
                ((CommandListener) listener.invoke(shown)).commandAction(c, shown);
                return;
            }
        }
        fail("no command of type " + type + " on " + shown);
    }

    @Test
    public void multiTapCyclesKeysAndHashRotatesModesUpToNativeT9() throws Exception {
        SignInScreen screen = SignInTest.signInScreen(0);
        SignInTest.select(screen.titleBar, 0);
        UsernameForm name = (UsernameForm) screen.titleBar.getItems()[0];
        UsernameForm password = (UsernameForm) screen.titleBar.getItems()[1];

        // Quick presses of one key cycle its characters ("abc2") and wrap; a pause starts a new one.
        for (int i = 0; i < 4; i++) {
            key('2');
        }
        assertEquals("2", name.getInputText());
        key('2');
        assertEquals("a", name.getInputText());
        Thread.sleep(900);
        key('2');
        key('2');
        assertEquals("ab", name.getInputText());
        key(-8);
        assertEquals("a", name.getInputText());

        // Once a field takes input, '#' rotates abc -> ABC -> 123 -> T9 (the native TextBox) -> abc;
        // T9 is one setting for all fields.
        key(-2);
        key('3');
        key('#');
        key('3');
        key('#');
        key('3');
        assertEquals("dD3", password.getInputText());
        assertFalse(T9TextInput.isT9Enabled());
        key('#');
        Thread.sleep(300);
        assertTrue(T9TextInput.isT9Enabled());
        key('5');
        TextBox box = (TextBox) Display.getDisplay(ui.Main.instance).getCurrent();
        assertEquals("dD3", box.getString());
        box.setString("secret");
        command(Command.OK);
        assertEquals("secret", password.getInputText());
        for (int i = 0; i < 40 && Display.getDisplay(ui.Main.instance).getCurrent() != ScreenManager.getInstance(); i++) {
            Thread.sleep(50);
        }
        assertSame(ScreenManager.getInstance(), Display.getDisplay(ui.Main.instance).getCurrent());
        key('#');
        Thread.sleep(300);
        assertFalse(T9TextInput.isT9Enabled());
        key('6'); // multi-tap again (the box's text reset the field's mode list)
        assertTrue("secretm".equalsIgnoreCase(password.getInputText()));
        assertEquals("a", name.getInputText());
    }
}

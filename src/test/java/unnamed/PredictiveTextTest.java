package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Mandatory T9 (mandatoryT9, or a zh/ja/ko phone): no key maps are loaded and every text field
 * takes its text from the phone's native predictive TextBox.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"mandatoryT9: true"})
public class PredictiveTextTest {

    @Test
    public void aDigitOpensTheNativeTextBoxWhoseTextFillsTheField() throws Exception {
        SignInScreen screen = SignInTest.signInScreen(0);
        SignInTest.select(screen.titleBar, 0);
        TextInputTest.key('2');
        TextBox box = (TextBox) Display.getDisplay(ui.Main.instance).getCurrent();
        box.setString("zed");
        TextInputTest.command(Command.OK);
        assertEquals("zed", ((UsernameForm) screen.titleBar.getItems()[0]).getInputText());
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

/** The wake-up prompt without the SMS contents; No ends the program. */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"enablePopupOnWakeupSMS: true", "MIDlet-Push-1: sms://:5000, ui.Main, *"})
public class WakeupDeclinedTest {

    public static void beforeStart() {
        Connection.place("+4470", "Ann wrote");
    }

    @Test
    public void wakeupPromptHidesSmsAndNoExits() throws Exception {
        assertEquals("Messenger received a message. Start it now?",
                ((StringItem) StartGatesTest.waitForForm().get(0)).getText());
        StartGatesTest.pick("No");
        assertTrue(StartGatesTest.exited());
    }
}

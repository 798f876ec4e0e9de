package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What a person sees: the pixels of MicroEmulator's display, from the program's start through the
 * community list, sign-in, terms, the contact list and its menu. The waits ask for no repaint, so
 * a slide that stalls fails them.
 */
@RunWith(MidletRunner.class)
public class ScreenPaintTest {

    /**
     * The display's pixels (RGB), as the phone's window shows them, and its width last. MicroEmulator
     * is asked through its own class loader (the MIDlet's has copies of its classes).
     */
    static int[] shown() throws Exception {
        Object device = NextStartTest.EMULATOR.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        Object image = display.getClass().getMethod("getDisplayImage").invoke(display);
        java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) image.getClass().getMethod("getImage").invoke(image);
        int w = shown.getWidth();
        int[] pixels = new int[w * shown.getHeight() + 1];
        shown.getRGB(0, 0, w, shown.getHeight(), pixels, 0, w);
        pixels[pixels.length - 1] = w;
        return pixels;
    }

    /** Pixels of the colour in the rectangle (or, with colour -1, dark ones: text and lines). */
    static int count(int colour, int x, int y, int w, int h) throws Exception {
        int[] shown = shown();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int p = shown[j * shown[shown.length - 1] + i] & 0xffffff;
                if (colour < 0 ? (p >> 16) < 0x60 && (p >> 8 & 0xff) < 0x60 && (p & 0xff) < 0x60 : p == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Waits up to two seconds for at least min such pixels in the rectangle, as a person looks. */
    static void shows(String what, int min, int colour, int x, int y, int w, int h) throws Exception {
        for (int i = 0; i < 40 && count(colour, x, y, w, h) < min; i++) {
            Thread.sleep(50);
        }
        assertTrue(what + " on " + ScreenManager.getInstance().getCurrentScreen(), count(colour, x, y, w, h) >= min);
    }

    /** As above, over a component's place, read at each look: rows set anew are laid out a moment later. */
    static void shows(String what, int min, int colour, Component c) throws Exception {
        for (int i = 0; i < 40 && count(colour, c.getX(), c.getY(), c.getWidth(), c.getHeight()) < min; i++) {
            Thread.sleep(50);
        }
        shows(what, min, colour, c.getX(), c.getY(), c.getWidth(), c.getHeight());
    }

    /** Both soft-key labels show in the bottom bar. */
    static void softKeyLabels() throws Exception {
        int half = StyleManager.screenWidth / 2, top = StyleManager.screenHeight - SoftKeyBar.barHeight;
        shows("left soft-key label", 10, -1, 0, top, half, SoftKeyBar.barHeight);
        shows("right soft-key label", 10, -1, half, top, half, SoftKeyBar.barHeight);
    }

    /** The menu row is drawn with the focus colour (or not). */
    static void focused(MenuLayer menu, int row, boolean on) throws Exception {
        Component item = ((ScrollableBag) menu.getFocused()).getItems()[row];
        int colour = StyleManager.getColor(0, 6);
        if (on) {
            shows("menu row " + row + " focused", 20, colour, item.getX(), item.getY(), item.getWidth(), item.getHeight());
        } else {
            Thread.sleep(300);
            assertEquals("menu row " + row + " focused", 0, count(colour, item.getX(), item.getY(), item.getWidth(), item.getHeight()));
        }
    }

    @Test
    public void everyScreenOfTheSignInPaintsWhole() throws Exception {
        Peer before = new Peer("OC");
        before.signIn("paula", "pw");
        before.send("LM", "CL=wv:paula/Friends AN=((Quinn,wv:quinn)) RL=T");
        before.send("OR", "");
        SignInTest.waitFor(ServiceSelectScreen.class);
        softKeyLabels();

        SignInScreen signIn = SignInTest.signInScreen(0);
        softKeyLabels();
        UsernameForm password = (UsernameForm) signIn.titleBar.getItems()[SignInTest.row(signIn.titleBar, UsernameForm.class, 1)];
        // the password field below the name field (the name field's clip once hid it)
        shows("password field", 20, -1, password.getX(), password.getY(), password.getWidth(), password.getHeight());
        SignInTest.fill(signIn, 0, "paula");
        SignInTest.fill(signIn, 1, "pw");
        SignInTest.key(-6);

        BaseScreen2 terms = SignInTest.waitFor(TermsDialog.class);
        softKeyLabels();
        Component text = ((ScrollableBag) terms.getFocused()).getItems()[0];
        assertTrue(text.getHeight() > 0);
        shows("terms text", 10, -1, text.getX(), text.getY(), text.getWidth(), text.getHeight());
        SignInTest.key(-6);

        CallLogScreen list = SignInTest.contactList(0);
        ChatTest.home(); // a list-up-to-date notice can come after the list: OK
        softKeyLabels();
        int rows = StyleManager.screenHeight - SoftKeyBar.barHeight - list.titleBar.getY();
        assertNotEquals(StyleManager.getColor(0, 0), StyleManager.getColor(0, 3));
        for (int i = 0; i < 4 && !(list.getSelectedEntry() instanceof Contact2); i++) { // past the folders
            SignInTest.key(-2);
        }
        shows("focused contact row", StyleManager.screenWidth * 4, StyleManager.getColor(0, 3), 0, list.titleBar.getY(),
                StyleManager.screenWidth, rows);

        // the menu opens on its first row; one row down, closed and opened again, on the first
        // row alone
        SignInTest.key(-6);
        MenuLayer menu = (MenuLayer) SignInTest.waitFor(MenuLayer.class);
        focused(menu, 0, true);
        SignInTest.key(-2);
        focused(menu, 1, true);
        focused(menu, 0, false);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
        SignInTest.key(-6);
        menu = (MenuLayer) SignInTest.waitFor(MenuLayer.class);
        focused(menu, 0, true);
        focused(menu, 1, false);
        softKeyLabels();
    }
}

/*
 * Dialog entry that, after normal painting, asks the current screen, which must be a ListView, to
 * paint its focus frame while active and focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HighlightedItem extends DialogScreen {
    HighlightedItem(ListView listView, Action action, String text, int screenId) {
        super(action, text, screenId);
    }

    public final void paint(Graphics g, int lime) {
        super.paint(g, lime);
        if (active && isFocused())
            ((ListView)ScreenManager.getInstance().getCurrentScreen()).paintFrame(g);
    }
}

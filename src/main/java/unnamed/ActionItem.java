/*
 * A focusable entry in an OptionField's list. Clicking it selects its own index in that
 * OptionField. While active and focused, it also has the current screen draw the focus frame.
 * Pointer releases are handed to a ScrollableBag parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionItem extends DialogScreen {
    private OptionField listModel;
    private int itemIndex;

    public ActionItem(OptionField optionField, int _itemIndex, String _text) {
        super(null, _text);
        listModel = optionField;
        itemIndex = _itemIndex;
    }

    public final boolean onClick() {
        listModel.selectAndNotify(itemIndex);
        return true;
    }

    public final void paint(Graphics g, int state) {
        super.paint(g, state);
        // The frame is drawn by the current screen, which must be a ListView here or the cast
        // throws.
        if (active && isFocused())
            ((ListView) ScreenManager.getInstance().getCurrentScreen()).paintFrame(g);
    }

    public final boolean onPointerPressed(int x, int y, int w, int h) {
        return super.onPointerPressed(x, y, w, h);
    }

    public final boolean isFocusable() {
        return true;
    }

    public final boolean onPointerReleased(int p0, int p1, int relX, int relY) {
        ScrollableBag bag;
        // The release is forwarded only when the parent is a ScrollableBag and both coordinate
        // pairs lie inside it. Otherwise it is reported as unhandled.
        if (getParent() instanceof ScrollableBag &&
                (bag = (ScrollableBag) getParent()).contains(p0, p1) &&
                bag.contains(relX, relY))
            return bag.onPointerReleased(p0, p1, relX, relY);
        else
            return false;
    }
}

/*
 * Base screen that owns a root component tree, an optional soft key bar, and a container for the
 * bar's TitleBar, and routes input to them. Key presses and repeats go to the focused item.
 * Pointer presses check the top title strip and the bottom soft key strip first, then hit-test the
 * root layer's direct children in array order. Focus lives in one field that setFocus, focusNext
 * and focusPrevious update. Subclasses must assign rootLayer before pointer input or a setFocus
 * call on a non-focusable item arrives, because those paths use it without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseScreen2 {
    public int userId;
    /**
     * Set by subclasses; paint and refresh skip it while it is null.
     */
    public Component rootLayer;
    public SoftKeyBar softKeys;
    public ScrollableBag menuContainer;
    /**
     * Current focus target; only Component instances gain or lose the focused flag in setFocus.
     */
    ItemControls focused;

    public BaseScreen2(final int userId, final SoftKeyBar softKeys) {
        this.userId = userId;
        this.softKeys = softKeys;
        (this.menuContainer = new ScrollableBag(new ScreenBackground(userId, 0))).setFocusable(true);
        if (softKeys != null) {
            // In split command-line mode createMenu returns a TitleBar; otherwise it returns null
            // and the container holds a single null entry.
            this.menuContainer.setItems(new Component[] { softKeys.createMenu() });
        }
        this.menuContainer.setLayoutMode(2);
    }

    public final ItemControls getFocused() {
        return this.focused;
    }

    public void paint(final Graphics g) {
        if (this.rootLayer != null) {
            this.rootLayer.paint(g);
        }
        if (this.softKeys != null) {
            // Marks the soft keys ready after a paint; SoftKeyBar ignores its -6 and -7 keys until
            // then.
            this.softKeys.setReady(true);
        }
    }

    public boolean isBusy() {
        return false;
    }

    public boolean handleKey(int key) {
        // A key counts as handled only when the focused item's isAvailable accepts it; with no
        // focus every key falls through and false is returned.
        if (this.focused != null && this.focused.isAvailable(key)) {
            return true;
        }
        return false;
    }

    public boolean handleKeyRepeat(int key) {
        // Held-key repeats are tested with isBlocked rather than isAvailable.
        if (this.focused != null && this.focused.isBlocked(key)) {
            return true;
        }
        return false;
    }

    /**
     * Empty hook; subclasses override it to react to timer events.
     */
    public void onTimer(long l, int type) {
    }

    public final void setFocus(ItemControls item) {
        // Items that are not Components cannot carry the focused flag, so the call is ignored.
        if (!(item instanceof Component)) {
            return;
        }

        Component component = (Component) item;
        if (component.isFocusable()) {
            if (this.focused != null && this.focused instanceof Component) {
                ((Component) this.focused).setFocused(false);
            }

            component.setFocused(true);
            this.focused = item;
        } else {
            // A non-focusable target passes focus to the next focusable component after it in the
            // root layer, recursing until one accepts or none remains.
            Component next = this.rootLayer.nextFocusable(component);
            if (next != null && next instanceof ItemControls) {
                this.setFocus((ItemControls) next);
            }
        }
    }

    public final boolean focusNext() {
        if (this.focused == null || !(this.focused instanceof Component)) {
            return false;
        }

        Component item = (Component) this.focused;
        Component parent = item.getParent();
        if (parent == null) {
            return false;
        }
        // Only siblings under the same parent are considered, so focus never leaves the current
        // container here.
        Component next = parent.nextFocusable(item);
        // The candidate must report content; otherwise focus stays put and false tells the caller,
        // such as a list at its right edge, that nothing moved.
        if (next == null || !(next instanceof ItemControls) || !((ItemControls) next).hasContent()) {
            return false;
        }

        // The old item is reset before the field moves, and the parent relays out to show the new
        // focus; setFocused is not called on either item.
        this.focused.reset();
        this.focused = (ItemControls) next;
        parent.relayout();
        return true;
    }

    public final boolean focusPrevious() {
        if (this.focused == null || !(this.focused instanceof Component)) {
            return false;
        }

        Component component = (Component) this.focused;
        Component parent = component.getParent();
        if (parent == null) {
            return false;
        }
        Component previous = parent.previousFocusable(component);
        // Mirror of focusNext, but the candidate must be enabled and the old item is refreshed
        // rather than reset.
        if (previous == null || !(previous instanceof ItemControls) || !((ItemControls) previous).isEnabled()) {
            return false;
        }

        this.focused.refresh();
        this.focused = (ItemControls) previous;
        parent.relayout();
        return true;
    }

    /**
     * Called by a list that cannot scroll further left; moves focus to the previous item.
     */
    public final boolean handleLeftAction() {
        return this.focusPrevious();
    }

    /**
     * Called by a list that cannot scroll further right; moves focus to the next item.
     */
    public final boolean handleRightAction() {
        return this.focusNext();
    }

    public void onTransition(final BaseScreen2 previous, final boolean entering, final int direction) {
    }

    public void onShow(final BaseScreen2 previous, final boolean entering) {
    }

    public void onHide() {
    }

    public boolean handlePointerPress(final int lastX, final int lastY, final int x, final int y) {
        // The title strip from y 0 to TitleBar.barHeight, both inclusive, belongs to the menu
        // container only in split command-line mode.
        if (StyleManager.isSplitCmdLine() && y >= 0 && y <= TitleBar.barHeight) {
            return this.menuContainer.onPointerPressed(lastX, lastY, x, y);
        }
        // The soft key strip spans the bottom barHeight pixels, bounds inclusive; for a 320-pixel
        // screen and a 24-pixel bar, y 296 through 320 goes to the soft keys.
        if (y >= StyleManager.screenHeight - SoftKeyBar.barHeight && y <= StyleManager.screenHeight - SoftKeyBar.barHeight + SoftKeyBar.barHeight) {
            return this.softKeys.onPointerPressed(lastX, lastY, x, y);
        }
        Component[] children = this.rootLayer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            int left = children[i].getX();
            int top = children[i].getY();
            int right = left + children[i].getWidth();
            int bottom = top + children[i].getHeight();
            // Bounds are inclusive on both edges, so a child at x 10 with width 20 takes x 10
            // through 30; the first child in array order that contains the point and consumes the
            // press wins.
            if (x >= left && x <= right && y >= top && y <= bottom && children[i].onPointerPressed(lastX, lastY, x, y)) {
                Component component = children[i];
                // Pressing an unfocused ItemControls child moves focus to it through setFocus,
                // which passes focus onward if that child is not focusable.
                if (!component.equals(this.focused) && children[i] instanceof ItemControls) {
                    this.setFocus((ItemControls)children[i]);
                }
                return true;
            }
        }
        return false;
    }

    public boolean handlePointerDrag(final int lastX, final int lastY, final int x, final int y) {
        Component[] children = this.rootLayer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            int left = children[i].getX();
            int top = children[i].getY();
            int right = left + children[i].getWidth();
            int bottom = top + children[i].getHeight();
            // Same hit test as presses, without the title and soft key strips.
            if (x >= left && x <= right && y >= top && y <= bottom && children[i].onPointerDrag(lastX, lastY, x, y)) {
                Component component = children[i];
                if (!component.equals(this.focused) && children[i] instanceof ItemControls) {
                    this.setFocus((ItemControls)children[i]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A double tap goes to the first child under the point that accepts it.
     */
    public boolean handleDoubleClick(final int lastX, final int lastY, final int x, final int y) {
        Component[] children = this.rootLayer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            int left = children[i].getX();
            int top = children[i].getY();
            int right = left + children[i].getWidth();
            int bottom = top + children[i].getHeight();
            // Double taps never change focus.
            if (x >= left && x <= right && y >= top && y <= bottom && children[i].onDoubleTap(lastX, lastY, x, y)) {
                return true;
            }
        }
        return false;
    }

    public boolean handlePointerRelease(final int lastX, final int lastY, final int x, final int y) {
        Component[] children = this.rootLayer.getChildren();
        for (int i = 0; i < children.length; ++i) {
            // Releases are not hit-tested: each interactive child is offered the release in order,
            // even when the point lies outside it, until one consumes it.
            if (children[i].isInteractive()) {
                if (children[i].onPointerReleased(lastX, lastY, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refresh() {
        if (this.rootLayer != null) {
            // The root layer gets the full width and the screen height minus the soft key bar, and
            // relayout later uses that size.
            this.rootLayer.setSize(StyleManager.screenWidth, StyleManager.screenHeight - SoftKeyBar.barHeight);
        }
        if (this.softKeys != null) {
            // The menu container's TitleBar is rebuilt from the current soft keys, and the shared
            // labels are repositioned for the new screen size.
            this.menuContainer.setItems(new Component[] { this.softKeys.createMenu() });
            SoftKeyBar.layoutLabels();
        }
        if (this.rootLayer != null) {
            this.rootLayer.relayout();
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every widget: a rectangle with padding, focus and activity flags and an optional
 * list of child components. It lays out and paints its children, routes pointer events to them and
 * reports its events to a listening screen through {@link BaseScreen2#onTimer(long, int)}.
 */
public class Component {

    /**
     * Absolute position and outer size.
     */
    protected int left, top, width, height;

    /**
     * Gaps between the outer bounds and the content.
     */
    protected int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /**
     * Size of the content area: the outer size less the padding.
     */
    protected int innerWidth, innerHeight;

    // Keyboard focus, given by the screen
    protected boolean focused;

    // Current row in its container
    protected boolean active;

    protected boolean focusable;
    // Shown unless hidden (RoomListScreen hides its header row with setVisible(false))
    protected boolean visible = true;

    // Pointer releases and drags are routed only to interactive components
    protected boolean interactive;

    // Grow to the content height instead of overflowing
    protected boolean autoHeight;

    // The layout must be redone
    protected boolean dirty = true;

    protected Component[] items = new Component[0];
    protected Component parent;

    /**
     * The screen that receives this component's events, and the id passed with them.
     */
    protected BaseScreen2 listener;
    protected long id;

    /**
     * The visible band of the last beginPaint call, in absolute coordinates.
     */
    protected int clipTop, clipHeight;

    // Clip saved by beginPaint
    private int[] savedClip;

    public Component() {
    }

    public int getX() {
        return left;
    }

    public int getY() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return left + width;
    }

    /**
     * Moves the component to the given absolute position.
     */
    public void setPosition(int x, int y) {
        left = x;
        top = y;
    }

    public void setBounds(int x, int y, int w, int h) {
        setPosition(x, y);
        setSize(w, h);
    }

    public void setSize(int w, int h) {
        setWidth(w);
        setHeight(h);
    }

    /**
     * Sets the outer width and recomputes the inner width.
     */
    public void setWidth(int w) {
        width = w;
        innerWidth = w - paddingLeft - paddingRight;
    }

    /**
     * Sets the outer height and recomputes the inner height.
     */
    public void setHeight(int h) {
        height = h;
        innerHeight = h - paddingTop - paddingBottom;
    }

    public boolean contains(int x, int y) {
        return x >= left && x <= left + width && y >= top && y <= top + getHeight();
    }

    public void setPadding(int l, int t, int r, int b) {
        paddingLeft = l;
        paddingTop = t;
        paddingRight = r;
        paddingBottom = b;
        innerWidth = width - l - r;
        innerHeight = height - t - b;
    }

    public void setPadding(int all) {
        setPadding(all, all, all, all);
    }

    public int getAvailableWidth() {
        return innerWidth;
    }

    public int getAvailableHeight() {
        return innerHeight;
    }

    public void setFocused(boolean focus) {
        focused = focus;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean hasFocus() {
        return isFocused();
    }

    public void setActive(boolean on) {
        active = on;
    }

    public boolean isActive() {
        return active;
    }

    public void setFocusable(boolean on) {
        focusable = on;
    }

    public boolean isFocusable() {
        return focusable;
    }

    /**
     * Tells a container whether this item can take the focus. Interactive items (the wrapped chat
     * input, whose isFocusable() refuses focus given straight by a screen) take it in their bag.
     */
    public boolean hasFocusableItem() {
        return isFocusable() || interactive;
    }

    public void setVisible(boolean on) {
        visible = on;
    }

    public void setInteractive(boolean on) {
        interactive = on;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Marks this component, and its containers, for a new layout.
     */
    public void invalidate() {
        dirty = true;
        if (parent != null) {
            parent.invalidate();
        }
    }

    public boolean needsLayout() {
        return dirty;
    }

    /**
     * Sets the children and makes this component their parent.
     */
    public void setItems(Component[] newItems) {
        // Null entries (optional parts a screen did not create) are left out; an array without
        // them is kept as it is, so callers get their own array (and its type) back.
        int count = 0;
        for (int i = 0; i < newItems.length; i++) {
            if (newItems[i] != null) {
                count++;
            }
        }
        items = count == newItems.length ? newItems : new Component[count];
        count = 0;
        for (int i = 0; i < newItems.length; i++) {
            if (newItems[i] != null) {
                items[count++] = newItems[i];
                newItems[i].setParent(this);
            }
        }
        invalidate();
    }

    public final void setChildren(Component[] newItems) {
        setItems(newItems);
    }

    public final void setComponents(Component[] newItems) {
        setItems(newItems);
    }

    public Component[] getItems() {
        return items;
    }

    public final Component[] getChildren() {
        return getItems();
    }

    /**
     * @return the index of the child, or -1 if it is not a child of this component
     */
    public int indexOf(Component child) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == child) {
                return i;
            }
        }
        return -1;
    }

    public Component getParent() {
        return parent;
    }

    public void setParent(Component newParent) {
        parent = newParent;
    }

    /** @return the outermost container holding this item (a screen's rootLayer when shown) */
    public final Component getRootLayer() {
        Component root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    /**
     * @return the first focusable child after the given one, or null
     */
    public Component nextFocusable(Component child) {
        for (int i = indexOf(child) + 1; i < items.length; i++) {
            if (items[i].isFocusable()) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * @return the last focusable child before the given one, or null
     */
    public Component previousFocusable(Component child) {
        int index = indexOf(child);
        for (int i = (index < 0 ? items.length : index) - 1; i >= 0; i--) {
            if (items[i].isFocusable()) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Sets the screen that receives this component's events.
     */
    public void setListener(BaseScreen2 screen) {
        listener = screen;
    }

    /**
     * Sets the id passed with this component's events.
     */
    public void setId(long newId) {
        id = newId;
    }

    /**
     * Lays the component out now. The default lays out the children in place.
     */
    public void relayout() {
        for (int i = 0; i < items.length; i++) {
            items[i].relayout();
        }
        dirty = false;
    }

    public final void layout() {
        relayout();
    }

    /**
     * Called by the screen manager on a screen's root when the screen is shown: lays it out, so a
     * screen built without a layout is ready for its onTransition.
     */
    public void reset() {
        relayout();
    }

    /**
     * Paints the component. The default paints the children.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            items[i].paint(g);
        }
    }

    /**
     * Repaints a part of the component on a timed event; phase 1 is a text-scroll tick, 2 a
     * flash. The default paints everything.
     */
    public void paint(Graphics g, int phase) {
        paint(g);
    }

    /**
     * Called by the screen manager for a scheduled partial repaint.
     */
    public final void paintRegion(Graphics g, int phase) {
        paint(g, phase);
    }

    /**
     * Painted under the content, before the caller narrows the clip: saves the clip (beginPaint).
     */
    public void paintBackground(Graphics g) {
        beginPaint(g);
    }

    /**
     * Painted over the content: restores the clip saved by paintBackground.
     */
    public void paintOverlay(Graphics g) {
        endPaint(g);
    }

    /**
     * Saves the clip of the graphics context and records its vertical band in clipTop and
     * clipHeight.
     */
    public void beginPaint(Graphics g) {
        savedClip = ScreenManager.saveClip(g);
        clipTop = g.getClipY();
        clipHeight = g.getClipHeight();
    }

    /**
     * Restores the clip saved by beginPaint.
     */
    public void endPaint(Graphics g) {
        ScreenManager.restoreClip(g, savedClip);
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    /**
     * Pointer press, given the press start and the current point. The default offers it to the
     * child under the point.
     */
    public boolean onPointerPressed(int startX, int startY, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].contains(x, y) && items[i].onPointerPressed(startX, startY, x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pointer drag; the default offers it to the interactive children.
     */
    public boolean onPointerDrag(int startX, int startY, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isInteractive() && items[i].onPointerDrag(startX, startY, x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pointer release; the default offers it to the interactive children.
     */
    public boolean onPointerReleased(int startX, int startY, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isInteractive() && items[i].onPointerReleased(startX, startY, x, y)) {
                return true;
            }
        }
        return false;
    }

    public final boolean handlePointerRelease(int startX, int startY, int x, int y) {
        return onPointerReleased(startX, startY, x, y);
    }

    /**
     * Double tap; the default offers it to the child under the point.
     */
    public boolean onDoubleTap(int startX, int startY, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].contains(x, y) && items[i].onDoubleTap(startX, startY, x, y)) {
                return true;
            }
        }
        return false;
    }
}

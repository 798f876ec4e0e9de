/*
 * Modal pop-up menu of DialogScreen items, drawn as a scrollable list anchored just above the soft
 * key bar with a coloured strip on its top edge. The constructor drops null items, sizes the list
 * to at most half the screen, focuses it and installs it as the root layer; refresh recomputes the
 * same geometry after a screen change. Its soft keys use Link.firstNode and Link.secondNode, which
 * SoftKeyBar maps to the focused item's isSelectable and to ScreenManager.resetLayers. Pointer
 * presses above the menu are refused, while releases are always consumed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuLayer extends ContentScreen {
    private int itemCount;
    private int top;
    private int width;
    private int itemHeight;
    private int height;
    private ScrollableBag itemList;
    private int menuType;

    public MenuLayer(final DialogScreen[] items) {
        // Both short constructors take the user id from the screen that ScreenManager currently
        // shows.
        this(ScreenManager.getInstance().getCurrentScreen().userId, items, 0, 0);
    }

    public MenuLayer(final DialogScreen[] items, final int focusIndex, final int type) {
        this(ScreenManager.getInstance().getCurrentScreen().userId, items, focusIndex, type);
    }

    public MenuLayer(final int userId, DialogScreen[] items, final int focusIndex, final int type) {
        super(userId, new SoftKeyBar(Link.firstNode, Link.secondNode));
        // With no non-null items the constructor stops here, leaving itemList and rootLayer null
        // and every size at zero.
        items = filterNonNull(items);
        if (items.length <= 0) {
            return;
        }
        this.menuType = type;
        for (int i = 0; i < items.length; ++i) {
            // Every item is told the menu type before its height is read.
            items[i].updateSoftKeys(type);
        }
        // All rows are sized from the first item's height, e.g. 30 pixels each; on a 320-pixel
        // screen at most 320 / 2 / 30 = 5 rows show, so 8 items give a height of 150.
        this.itemHeight = items[0].getHeight();
        this.height = this.itemHeight * Math.min(items.length, this.visibleItemCount());
        // The strip of menuLayoutMode pixels sits between top and the list: with a 24-pixel bar
        // and a 2-pixel strip, top is 320 - 24 - 150 - 2 = 144 and the list starts at y 146.
        this.top = StyleManager.screenHeight - SoftKeyBar.barHeight - this.height - StyleManager.menuLayoutMode;
        this.width = StyleManager.screenWidth;
        // Type 0 selects background 4 and any other type background 5; getMenuKind follows the
        // same split with 2 and 3.
        this.itemList = new ScrollableBag(new ScreenBackground(userId, (type == 0) ? 4 : 5));
        this.itemList.setBounds(0, this.top + StyleManager.menuLayoutMode, this.width, this.height);
        this.itemList.setItemsFocusing(items, focusIndex);
        this.itemList.setLayoutMode(1);
        this.itemCount = items.length;
        this.rootLayer = this.itemList;
        this.setFocus(this.itemList);
        this.rootLayer.relayout();
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(StyleManager.menuColor);
        // Fills the strip above the list before the list itself is painted.
        graphics.fillRect(0, this.top, this.width, StyleManager.menuLayoutMode);
        super.paint(graphics);
    }

    /**
     * Two passes: count the non-null entries, then copy them in order, so {a, null, b} becomes {a,
     * b} and an all-null array becomes empty.
     */
    public static final DialogScreen[] filterNonNull(final DialogScreen[] array) {
        int count = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                ++count;
            }
        }
        final DialogScreen[] result = new DialogScreen[count];
        int next = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null) {
                result[next++] = array[i];
            }
        }
        return result;
    }

    private int visibleItemCount() {
        // Integer division, so partial rows are dropped.
        return StyleManager.screenHeight / 2 / this.itemHeight;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final int getMenuKind() {
        return (this.menuType == 0) ? 2 : 3;
    }

    @Override
    public final boolean isModal() {
        return true;
    }

    public final DialogScreen[] getItems() {
        // The array's runtime type is checked, so a plain Component[] yields null even if it holds
        // only DialogScreen objects.
        if (this.itemList != null && this.itemList.getChildren() instanceof DialogScreen[]) {
            return (DialogScreen[])this.itemList.getChildren();
        }
        return null;
    }

    @Override
    public final boolean handlePointerPress(final int lastX, final int lastY, final int x, final int y) {
        // Presses in the soft key strip go to the soft keys; presses above the menu's top are
        // refused as menu input.
        if (y >= StyleManager.screenHeight - SoftKeyBar.barHeight && y <= StyleManager.screenHeight - SoftKeyBar.barHeight + SoftKeyBar.barHeight) {
            return this.softKeys.onPointerPressed(lastX, lastY, x, y);
        }
        if (y < this.top) {
            return false;
        }
        if (this.itemList.isOnScrollBar(x, y)) {
            return this.itemList.onPointerPressed(lastX, lastY, x, y);
        }
        // Other presses reach the list, and the list's isSelectable result decides whether the
        // press counts as handled.
        this.itemList.onPointerPressed(lastX, lastY, x, y);
        return this.itemList.isSelectable();
    }

    @Override
    public final boolean handlePointerRelease(final int lastX, final int lastY, final int x, final int y) {
        // A release that ends a drag belongs to the list's scrolling and selects no row.
        if (this.itemList.onDragMove(lastX, lastY, x, y) || this.itemList.isDragging()) {
            return true;
        }
        for (int i = 0; i < this.itemList.getChildren().length; ++i) {
            final int left = this.itemList.getChildren()[i].getX();
            final int top = this.itemList.getChildren()[i].getY();
            final int right = left + this.itemList.getChildren()[i].getWidth();
            final int bottom = top + this.itemList.getChildren()[i].getHeight();
            // Inclusive bounds, as in BaseScreen2; the first row containing the point becomes the
            // focus index.
            if (x >= left && x <= right && y >= top && y <= bottom) {
                this.itemList.setFocusIndex(i);
                // The up and down actions run in opposite order depending on whether the pointer
                // ended lower than it started (lastY < y).
                if (lastY < y) {
                    this.itemList.handleUpAction();
                    this.itemList.handleDownAction();
                } else {
                    this.itemList.handleDownAction();
                    this.itemList.handleUpAction();
                }
                return true;
            }
        }
        // Releases are consumed even when no row was hit.
        return true;
    }

    @Override
    public final void refresh() {
        this.width = StyleManager.screenWidth;
        // Recomputes the constructor's geometry from the current screen size and the stored item
        // count and row height.
        this.height = this.itemHeight * Math.min(this.itemCount, this.visibleItemCount());
        new StringBuffer().append("Menu Layer - numOfItems: ").append(this.itemCount).toString();
        this.top = StyleManager.screenHeight - SoftKeyBar.barHeight - this.height - StyleManager.menuLayoutMode;
        this.itemList.setBounds(0, this.top + StyleManager.menuLayoutMode, this.width, this.height);
        SoftKeyBar.layoutLabels();
        new StringBuffer().append("Menu Layer - width: ").append(this.width).append(" height: ").append(this.height).toString();
        new StringBuffer().append("Menu Layer - top: ").append(this.top).append(" StyleManager.MENU_THICKBAR_H: ").append(StyleManager.menuLayoutMode).toString();
    }
}

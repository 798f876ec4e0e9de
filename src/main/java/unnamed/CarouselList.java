/*
 * Shows a scrolling list whose rows are all drawn with two shared components from a
 * SelectableList. getCurrent() paints the selected row, which may be taller. getLast() is rebound
 * to each other row's index through setSelected before it paints. Row positions are worked out
 * from the uniform height of getLast() plus the selected row's own height, so itemTop, indexAt and
 * selectItem must all see the same lastIndex. Keys, taps and drags change lastIndex through
 * selectItem2 and the scroll offset through selectItem, which also recomputes the visible range
 * that paint and findItemAt walk. contentHeight and the scroll bar state are only recomputed in
 * relayout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarouselList extends IndexedListBase {
    /**
     * Supplies the row count and the two reusable row components, and answers whether the selected
     * row is actionable.
     */
    private SelectableList source;
    /**
     * Paints the list background and supplies the scroll bar image, whose width is removed from
     * the rows' width and widens the tap strip.
     */
    private ScreenBackground scrollPainter;
    /**
     * Thumb position and length in pixels, relative to top; computeThumb refreshes them before
     * each scroll bar hit test.
     */
    private int thumbOffset;
    private int thumbSize;
    /**
     * startY of the previous drag event; a different value means a new gesture began.
     */
    private int lastPointerY;
    /**
     * Pointer y of the previous drag event, or -1 when no drag is in progress; drag deltas are
     * measured from it.
     */
    private int pressStartY;

    // Height of the view
    private int viewHeight;

    // Whether a row is selected and drawn as the current one
    private boolean selectionEnabled;

    // Whether the rows are taller than the view, so the scroll bar is shown
    private boolean scrollable;

    // Position of the first visible row relative to the top of the view
    private int firstItemY;

    public CarouselList(SelectableList source, ScreenBackground scrollPainter) {
        this.source = source;
        this.scrollPainter = scrollPainter;
        this.scrollPainter.configure(this);
        this.selectionEnabled = true;
        // Direction 1 keeps focus inside the list at its ends; isAvailable only hands focus to
        // neighbouring components when direction is 2.
        this.direction = 1;
        this.focusable = true;
        this.resetState();
    }

    /**
     * Returns to the empty state with nothing selected and no drag in progress; refreshItems and
     * relayout rebuild the count and heights.
     */
    public final void resetState() {
        this.empty = true;
        this.lastIndex = -1;
        this.count = 0;
        this.contentHeight = 0;
        this.scrollOffset = 0;
        this.lastScroll = 0;
        this.firstItemY = 0;
        this.scrollable = false;
        this.pressStartY = -1;
    }

    /**
     * Rereads the row count from source and selects row 0, or clears the selection when there are
     * no rows, because nextIndex(0) yields -1 then.
     */
    public final void refreshItems(int count) {
        this.count = this.source.getCount();
        this.empty = this.count == 0;
        if (this.selectionEnabled) {
            this.selectItem2(this.nextIndex(0));
        }
    }

    /**
     * Recomputes content height and whether a scroll bar is needed, rescrolls so the selected row
     * stays in view, then reapplies the width because showing or hiding the bar changes the inner
     * width.
     */
    public final void relayout() {
        if (this.empty) {
            this.contentHeight = 0;
            this.scrollable = false;
        } else {
            this.contentHeight = this.itemTop(this.count);
            this.scrollable = this.contentHeight > this.viewHeight;
            // viewHeight is 0 until setHeight runs, so the selected-row adjustment is skipped
            // before the first sizing.
            if (this.selectionEnabled && this.lastIndex >= 0 && this.viewHeight > 0) {
                int halfView = this.viewHeight >> 1;
                int halfItem = this.itemHeight(this.lastIndex) >> 1;
                int itemCenter = this.itemTop(this.lastIndex) + halfItem;
                // If the selected row's centre is more than half its height below the view's
                // middle and the list is not at its end, the row is centred. Example: view 80,
                // selected height 50 at top 100, lastScroll 0: centre 125 > 0+40+25, so the offset
                // becomes 125-40 = 85 before clamping.
                if (this.scrollable && itemCenter > this.lastScroll + halfView + halfItem && this.lastScroll + this.viewHeight < this.itemTop(this.count)) {
                    this.selectItem(itemCenter - halfView);
                } else if (this.itemTop(this.lastIndex) + this.itemHeight(this.lastIndex) > this.lastScroll + this.viewHeight) {
                    this.selectItem(this.itemTop(this.lastIndex) + this.itemHeight(this.lastIndex) - this.viewHeight);
                } else {
                    // Reapplying lastScroll clamps it against the new content height and refreshes
                    // the visible range.
                    this.selectItem(this.lastScroll);
                }
            } else {
                this.selectItem(this.lastScroll);
            }
        }

        this.setWidth(this.width);
    }

    public final void setWidth(int newOffset) {
        super.setWidth(newOffset);
        // The scroll bar's image width is taken out of the rows' width only while the content
        // overflows; both shared renderers get the same inner width.
        this.innerWidth = this.scrollable ? newOffset - this.scrollPainter.background.getWidth() : newOffset;
        this.source.getCurrent().setWidth(this.innerWidth);
        this.source.getLast().setWidth(this.innerWidth);
    }

    public final void setHeight(int newHeight) {
        super.setHeight(newHeight);
        this.viewHeight = newHeight;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Moves the scroll offset, clamped to 0..contentHeight-viewHeight, and returns whether it
     * changed. Example: content 190 and view 80 allow up to 110, so a request of 150 becomes 110.
     * lastScroll keeps the offset only while scrollable; otherwise the visible range is computed
     * from 0.
     */
    public final boolean selectItem(int newOffset) {
        int oldOffset = this.scrollOffset;
        this.scrollOffset = StringUtil.clamp(newOffset, 0, Math.max(0, this.contentHeight - this.viewHeight));
        this.lastScroll = 0;
        int offset = 0;
        if (this.scrollable) {
            offset = this.lastScroll = this.scrollOffset;
        }

        this.firstVisible = this.indexAt(offset);
        this.lastVisible = this.indexAt(offset + this.viewHeight - 1);
        // Pixel offset at which paint starts the first visible row; negative when that row is
        // partly scrolled off.
        this.firstItemY = this.itemTop(this.firstVisible) - offset;
        if (oldOffset != this.scrollOffset) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows up to and including the selected one are rowHeight tall; rows after it are shifted by
     * the selected row's own height. Example: rowHeight 20, row 2 selected at height 50:
     * itemTop(4) = 3*20 + 50 = 110. itemTop(count) is the whole content height.
     */
    private int itemTop(int index) {
        if (this.selectionEnabled && this.lastIndex >= 0 && index > this.lastIndex) {
            return (index - 1) * this.rowHeight() + this.itemHeight(this.lastIndex);
        } else {
            return index * this.rowHeight();
        }
    }

    /**
     * Maps a pixel offset to a row index, clamped to the first and last rows; offsets from the
     * selected row onward subtract its height and count whole rows after it. Example with
     * rowHeight 20 and row 2 selected at height 50: offset 95 gives (95-50)/20+1 = 3, the row
     * spanning 90..109.
     */
    private int indexAt(int offset) {
        if (offset <= 0) {
            return 0;
        } else if (offset >= this.itemTop(this.count)) {
            return this.count - 1;
        } else {
            return this.selectionEnabled && this.lastIndex >= 0 && offset >= this.itemTop(this.lastIndex) ? Math.max(0, (offset - this.itemHeight(this.lastIndex)) / this.rowHeight() + 1) : offset / this.rowHeight();
        }
    }

    /**
     * Makes index the selected row. The current renderer is reparented, unfocused while source
     * rebinds it to the new row, then refocused. A changed height invalidates the list, since
     * every row below it moves. A negative index or an empty source clears the selection to -1.
     */
    private void selectItem2(int index) {
        if (index >= 0 && this.source.getCount() > 0) {
            Component current = this.source.getCurrent();
            int oldHeight = current.getHeight();
            current.setParent(this);
            current.setFocused(false);
            this.lastIndex = index;
            this.source.setSelected(this.lastIndex, true);
            current.setFocused(true);
            boolean heightChanged = false;
            if (oldHeight != current.getHeight()) {
                heightChanged = true;
            }

            if (heightChanged) {
                this.invalidate();
            }
        } else {
            this.lastIndex = -1;
        }

    }

    public final int getSelectedIndex() {
        return this.lastIndex;
    }

    /**
     * Clamps an index to at least 0, or returns -1 when there are no rows.
     */
    public final int nextIndex(int index) {
        int result = Math.max(index, 0);
        if (this.count > 0) {
            return result;
        } else {
            return -1;
        }
    }

    /**
     * Clamps an index to at most count-1, or returns -1 when there are no rows.
     */
    public final int previousIndex(int index) {
        int result = Math.min(index, this.count - 1);
        if (this.count > 0) {
            return result;
        } else {
            return -1;
        }
    }

    /**
     * Selects a row and scrolls only once it drifts past the view's middle in the direction of
     * travel. Returns true when the selection moved, or selectItem's result when a scroll was
     * needed. Selecting the current row again returns false.
     */
    public final boolean selectIndex(int index) {
        int previous = this.lastIndex;
        this.selectItem2(index);
        // Selecting the first row always scrolls back to the very top, so a taller first row is
        // shown whole.
        if (this.lastIndex == 0) {
            this.selectItem(0);
        }

        if (this.lastIndex >= 0) {
            int halfView = this.viewHeight >> 1;
            int halfItem = this.itemHeight(this.lastIndex) >> 1;
            int itemCenter = this.itemTop(this.lastIndex) + halfItem;
            if (index > previous) {
                if (this.scrollable && itemCenter > this.lastScroll + halfView + halfItem && this.lastScroll + this.viewHeight < this.itemTop(this.count)) {
                    return this.selectItem(itemCenter - halfView);
                }

                return true;
            }

            if (index < previous) {
                // Moving up, the mirrored test centres the row once its centre rises more than
                // half its height above the view's middle, unless the list is already at the top.
                if (this.scrollable && itemCenter < this.lastScroll + halfView - halfItem && this.lastScroll > 0) {
                    return this.selectItem(itemCenter - halfView);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Only the selected row uses the current renderer's height; with selection disabled every row
     * is rowHeight.
     */
    private int itemHeight(int index) {
        return this.selectionEnabled ? (index == this.lastIndex ? this.source.getCurrent().getHeight() : this.rowHeight()) : this.rowHeight();
    }

    /**
     * Read from the getLast renderer on every call, so any change to its height shifts every row
     * position.
     */
    private int rowHeight() {
        return this.source.getLast().getHeight();
    }

    /**
     * Paints rows firstVisible..lastVisible, clipped to the view and stacked downward from
     * firstItemY. The selected row uses the current renderer only while the list has focus.
     */
    public final void paint(Graphics graphics) {
        this.scrollPainter.paint(graphics, this.left, this.top, this.width, this.height);
        if (!this.empty) {
            this.paintBackground(graphics);
            graphics.setClip(this.left, this.top, this.width, this.viewHeight);
            int itemY = this.top;
            itemY += this.firstItemY;

            for(int i = this.firstVisible; i <= this.lastVisible; ++i) {
                boolean selected = this.selectionEnabled && this.hasFocus() && i == this.lastIndex;
                Component item;
                if (!selected) {
                    item = this.source.getLast();
                    // Rebinding must come before layout and paint because this one component draws
                    // every unselected row.
                    this.source.setSelected(i, false);
                } else {
                    item = this.source.getCurrent();
                }
                item.setPosition(this.left, itemY);
                item.layout();
                item.paint(graphics);
                // Advancing by the painted component's height keeps the stack in step with what
                // was drawn.
                itemY += item.getHeight();
            }

            // The scroll bar is painted over the rows, then the overlay over both.
            if (this.scrollable) {
                this.paint(graphics, this.scrollPainter.background);
            }

            this.paintOverlay(graphics);
        }
    }

    /**
     * Handles the navigation and select keys, otherwise forwards the key to the selected renderer
     * when it is a PermissionChecker; returns whether the key was consumed.
     */
    public final boolean isAvailable(int keyCode) {
        boolean handled = false;
        switch(keyCode) {
            // -5 and 10 select alike; both keys are consumed only when the selection is actionable.
            case -5:
            case 10:
                if (this.isSelectable()) {
                    return true;
                }
                break;
            // -2 moves to the next row; at the last row, direction 2 passes focus to the next
            // component of the current screen, otherwise the key is not consumed.
            case -2:
                if (!this.moveNext()) {
                    if (this.direction == 2) {
                        return ScreenManager.getInstance().getCurrentScreen().focusNext();
                    }

                    return false;
                }

                return true;
            // -1 does the same toward the previous row and the previous component.
            case -1:
                if (!this.movePrevious()) {
                    if (this.direction == 2) {
                        return ScreenManager.getInstance().getCurrentScreen().focusPrevious();
                    }

                    return false;
                }

                return true;
        }

        // Reached for every other key, and for -5 or 10 when the selection is not actionable; the
        // selected renderer decides.
        if (!this.empty && this.selectionEnabled && this.lastIndex >= 0 && this.source.getCurrent() instanceof PermissionChecker) {
            handled = ((PermissionChecker)this.source.getCurrent()).isAvailable(keyCode);
        }

        return handled;
    }

    /**
     * Answers only the two navigation keys, and does so by running isAvailable, so calling this
     * moves the selection; every other key gives false.
     */
    public final boolean isBlocked(int keyCode) {
        switch(keyCode) {
            case -2:
            case -1:
                return this.isAvailable(keyCode);
            default:
                return false;
        }
    }

    /**
     * Asks source about the selected row; false with selection disabled or nothing selected.
     */
    public final boolean isSelectable() {
        return this.selectionEnabled && this.lastIndex >= 0 ? this.source.isSelectable(this.lastIndex) : false;
    }

    /**
     * Passes focus on so the selected renderer's focused look follows the list.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        if (this.selectionEnabled && this.lastIndex >= 0) {
            this.source.getCurrent().setFocused(focused);
        }

    }

    /**
     * Taps in the right-hand strip page the list. The strip is the scroll bar image width widened
     * by ScreenManager.doubleClickArea. Other taps select the row under the pointer.
     */
    public final boolean onPointerPressed(int startX, int startY, int x, int y) {
        boolean onScrollbar = false;
        if (this.scrollable && x >= this.left + this.getWidth() - (this.scrollPainter.background.getWidth() + ScreenManager.doubleClickArea) && x <= this.left + this.getWidth()) {
            onScrollbar = true;
            int savedStep = this.scrollStep;

            try {
                this.computeThumb();
                // Tap above the thumb: the sum works out to the part of the last visible row that
                // lies inside the view, used as the step for movePrevious.
                if (this.thumbOffset >= y - this.top) {
                    if (this.focused && this.lastIndex >= this.lastVisible) {
                        this.scrollStep = this.source.getCurrent().getHeight() + this.rowHeight() * (this.count - 1 - this.lastVisible) - (this.itemTop(this.count) - this.scrollOffset - this.viewHeight);
                    } else {
                        this.scrollStep = this.itemHeight(this.lastVisible) + this.rowHeight() * (this.count - 1 - this.lastVisible) - (this.itemTop(this.count) - this.scrollOffset - this.viewHeight);
                    }

                    return this.movePrevious();
                }

                // Tap below the thumb: the first and third branches give the part of the first
                // visible row still in view; the middle one casts getLast() to ContactItem, so it
                // requires that renderer type.
                if (this.thumbOffset + this.thumbSize <= y - this.top) {
                    if (this.focused && this.lastIndex <= this.firstVisible) {
                        this.scrollStep = this.source.getCurrent().getHeight() + this.rowHeight() * this.firstVisible - this.scrollOffset;
                    } else if (this.lastIndex <= this.firstVisible) {
                        this.scrollStep = ((ContactItem)this.source.getLast()).getBaseHeight() + this.rowHeight() * this.firstVisible - this.scrollOffset;
                    } else {
                        this.scrollStep = this.itemHeight(this.firstVisible) + this.rowHeight() * this.firstVisible - this.scrollOffset;
                    }

                    return this.moveNext();
                }
            } catch (Exception e) {
                return false;
            } finally {
                this.scrollStep = savedStep;
                this.finishDrag();
            }
        }

        if (!onScrollbar) {
            // Pressing the already selected row of a focused list forwards the press to it; any
            // other row is selected first.
            int index = this.findItemAt(y);
            if (index == -1) {
                return false;
            }

            if (this.focused && this.lastIndex == index) {
                this.source.getCurrent().onPointerPressed(startX, startY, x, y);
            } else {
                this.selectItem2(index);
                Component item = this.source.getCurrent();
                boolean forward = false;
                // ContactItem and ChatListItem get the press only when acceptsPress agrees,
                // CheckListItem never, any other component always; after forwarding, the row is
                // bound to the current renderer again.
                if (item instanceof ContactItem) {
                    if (((ContactItem)item).acceptsPress()) {
                        forward = true;
                    }
                } else if (item instanceof ChatListItem) {
                    if (((ChatListItem)item).acceptsPress()) {
                        forward = true;
                    }
                } else if (item instanceof CheckListItem) {
                    forward = false;
                } else {
                    item.onPointerPressed(startX, startY, x, y);
                    this.source.setSelected(index, true);
                }

                if (forward) {
                    item.onPointerPressed(startX, startY, x, y);
                    this.source.setSelected(index, true);
                }

                if (this.listener != null) {
                    // Reports the newly selected row to the listener under the selected renderer's
                    // id with code 3.
                    this.listener.onTimer(this.source.getCurrent().id, 3);
                }
            }
        }

        return true;
    }

    /**
     * Double taps in the scroll bar strip are declined. Elsewhere the row under the pointer is
     * selected and receives the double tap, or the event is declined when no row is there.
     */
    public final boolean onDoubleTap(int startX, int startY, int x, int y) {
        if (this.scrollable && x >= this.left + this.getWidth() - (this.scrollPainter.background.getWidth() + ScreenManager.doubleClickArea) && x <= this.left + this.getWidth()) {
            return false;
        } else {
            int index = this.findItemAt(y);
            if (index == -1) {
                return false;
            } else {
                this.selectItem2(index);
                this.source.getCurrent().onDoubleTap(startX, startY, x, y);
                return true;
            }
        }
    }

    /**
     * Drags on the thumb scroll the list in proportion to pointer movement; without a scroll bar,
     * dragging moves the selection to the row under the pointer.
     */
    public final boolean onPointerDrag(int startX, int startY, int x, int y) {
        boolean moved = false;
        // A changed startY while a drag is recorded marks a new gesture, so the old one is
        // released first, which resets pressStartY.
        if (startY != this.lastPointerY && this.pressStartY != -1) {
            this.onPointerReleased(startX, startY, x, y);
        }

        // The first event of a drag becomes its own reference point, giving a zero delta and no
        // movement.
        if (this.pressStartY == -1) {
            this.pressStartY = y;
        }

        this.lastPointerY = startY;
        if (this.scrollable) {
            this.computeThumb();
            int thumbTop = this.top + this.thumbOffset;
            int thumbBottom = this.top + this.thumbOffset + this.thumbSize;
            // The pointer must be in the scroll bar strip, and the thumb must be under the start
            // point or lie between the start and current y, in either direction.
            if (x >= this.left + this.getWidth() - (this.scrollPainter.background.getWidth() + ScreenManager.doubleClickArea) && x <= this.left + this.getWidth() && (startY >= thumbTop && startY <= thumbBottom || thumbBottom >= startY && thumbBottom <= y || thumbTop >= startY && thumbTop <= y || thumbBottom >= y && thumbBottom <= startY || thumbTop >= y && thumbTop <= startY)) {
                int savedStep = this.scrollStep;
                int delta = y - this.pressStartY;
                // Thumb travel is scaled to content travel by divide(contentHeight - viewHeight,
                // viewHeight - thumbSize); with a factor of 4, a 5-pixel drag asks for a 20-pixel
                // step.
                this.scrollStep = Math.abs(delta * StringUtil.divide(this.contentHeight - this.viewHeight, this.viewHeight - this.thumbSize));
                if (delta < 0) {
                    moved = this.movePrevious();
                } else if (delta > 0) {
                    moved = this.moveNext();
                }

                this.scrollStep = savedStep;
                this.finishDrag();
            }
        } else {
            int index;
            if ((index = this.findItemAt(y)) != -1) {
                this.selectItem2(index);
                moved = true;
            } else {
                moved = false;
            }
        }

        // Each event becomes the reference for the next, so deltas are per event, not from the
        // start of the drag.
        this.pressStartY = y;
        return moved;
    }

    public final boolean onPointerReleased(int startX, int startY, int x, int y) {
        this.pressStartY = -1;
        return super.onPointerReleased(startX, startY, x, y);
    }

    /**
     * Sizes the thumb to the visible share of the content and places it by lastScroll. Example:
     * view 100 and content 400 give a 25-pixel thumb, and lastScroll 200 puts it at 200*100/400 =
     * 50. A thumb below the painter's minimum is enlarged and placed over the remaining travel, so
     * at the last scroll position its bottom meets the track end.
     */
    private void computeThumb() {
        int visible = this.viewHeight;
        this.thumbOffset = 0;
        this.thumbSize = StringUtil.divide(this.viewHeight * visible, this.contentHeight);
        if (this.thumbSize < this.scrollPainter.background.getMinimumSize()) {
            this.thumbSize = this.scrollPainter.background.getMinimumSize();
            this.thumbOffset = StringUtil.divide(this.lastScroll * (visible - this.thumbSize), this.contentHeight - this.viewHeight);
        } else {
            this.thumbOffset = StringUtil.divide(this.lastScroll * visible, this.contentHeight);
        }

    }

    /**
     * Notifies the listener under this list's id with code 2, then tells the selected renderer
     * whether its row now lies in the visible range.
     */
    private void finishDrag() {
        if (this.listener != null) {
            this.listener.onTimer(this.id, 2);
        }

        if (this.lastIndex >= this.firstVisible && this.lastIndex <= this.lastVisible) {
            this.source.getCurrent().onShown();
        } else {
            this.source.getCurrent().onHidden();
        }

    }

    /**
     * Walks the visible rows from top, counting the first one only by its part still in view, and
     * returns the row whose span holds y, or -1 past the last; y of 0 or less gives row 0.
     * Example: rowHeight 20, scrollOffset 30, first visible row 1 unselected: its span is 20+20-30
     * = 10 pixels.
     */
    private int findItemAt(int y) {
        if (y <= 0) {
            return 0;
        } else {
            int itemY = this.top;

            for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
                int size = this.itemHeight(index);
                if (index == this.firstVisible) {
                    // When the focused selection is at or above the first visible row, the current
                    // renderer's height stands in for the row's own height in this sum.
                    if (this.focused && this.lastIndex <= index) {
                        size = this.source.getCurrent().getHeight() + this.rowHeight() * this.firstVisible - this.scrollOffset;
                    } else {
                        size = size + this.rowHeight() * this.firstVisible - this.scrollOffset;
                    }
                }

                if (itemY <= y && itemY + size >= y) {
                    return index;
                }

                itemY += size;
            }

            return -1;
        }
    }

    public final boolean isScrollable() {
        return this.scrollable;
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // The painter is reconfigured after every resize.
        this.scrollPainter.configure(this);
    }

    /**
     * Sets the rows' source.
     */
    public final void setSource(SelectableList source) {
        this.source = source;
    }

    public final void setTimer(long newId) {
        setId(newId);
    }

    /**
     * setNavigationMode, setSlotCount and setColumns all set the direction that isAvailable checks
     * at the list's ends.
     */
    public final void setNavigationMode(int value) {
        setDirection(value);
    }

    public final void setSlotCount(int value) {
        setDirection(value);
    }

    public final void setColumns(int value) {
        setDirection(value);
    }

    public final void invalidateLayout() {
        invalidate();
    }

    /**
     * Scrolls without touching the selection and returns whether the offset moved.
     */
    public final boolean scrollTo(int offset) {
        return selectItem(offset);
    }
}

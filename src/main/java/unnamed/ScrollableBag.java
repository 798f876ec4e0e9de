package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollableBag extends IndexedListBase {

    // Drag offset
    private int dragOffset;
    private int thumbLength;

    // Alignment mode (0 = top, 1 = center, 2 = bottom)
    private int alignMode;
    private int[] itemOffsets;

    // Scroll to the end on the next layout
    private boolean needsScroll = false;

    // Host used for painting the background and the scroll bar
    private ScreenBackground host;

    // Scrolling speed used when clicking on the scroll bar
    private int dragIncrement = ConfigManager.getInstance().getInt("scrollIncramentDrag", 15);

    // Whether the last interaction came from the keys
    private boolean keyFocus = false;

    // Whether the items are taller than the view, so the scroll bar is shown
    private boolean overflowing;

    // Shift of the first visible item above the top of the view
    private int itemShift;

    // Grow to hold all the items instead of scrolling
    private boolean fitContent;

    /**
     * Instantiates a new scrollable bag.
     * 
     * @param host
     *            A ScreenBackground implementation for rendering the scroller background.
     */
    public ScrollableBag(ScreenBackground host) {
        super();

        setHost(host);

        enabled = true;
        direction = 2;
        reset2();
    }

    /**
     * Set the host for this bag
     * 
     * @param newHost
     *            ScreenBackground instance to use for painting the background
     */
    public final void setHost(ScreenBackground newHost) {
        // Store the host
        host = newHost;

        // Configure the host
        host.configure(this);
    }

    /**
     * Marks the bag as empty and clears the focus and drag state.
     */
    public final void reset2() {
        empty = true;
        lastIndex = -1;

        dragStartY = -1;
    }

    /**
     * Sets the array of items to be rendered.
     * 
     * @param newItems
     *            Array of items to render
     */
    public synchronized final void setItems(Component[] newItems) {

        super.setItems(newItems);

        // Save the count
        count = items.length;
        empty = count == 0;

        // A focus row past the end of the new items no longer exists
        if (lastIndex >= count) {
            lastIndex = -1;
        }
    }

    /**
     * Sets the array of items to be rendered, setting the initial focus index
     * 
     * @param Items
     *            Array of items to render
     * @param nextIndex
     *            Index from which the first focusable item is searched
     */
    public synchronized final void setItemsFocusing(Component[] Items, int nextIndex) {
        setItems(Items);
        // Items kept from an earlier list (a menu opened again) drop the focus they had there.
        for (int i = 0; i < count; i++) {
            items[i].setActive(false);
        }
        lastIndex = -1;
        setFocusIndex(nextIndex(nextIndex));
    }

    /**
     * Adds a new item to the list.
     * 
     * @param item
     *            New item to be added.
     */
    public synchronized final void addItem(Component item) {

        // Expand the current array
        Component[] newItems = new Component[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, items.length);
        items = newItems;

        // Hack
        item.visible = false;

        // Save a link to the parent (this) Bag in the added Item
        item.setParent(this);

        // Add the item at the end of the list
        items[count] = item;
        count++;

        // Not empty anymore :)
        empty = false;

    }

    /**
     * Lays out the items and updates the scrolling state.
     */
    public synchronized final void relayout() {
        overflowing = false;
        // A fitContent bag lays out with no height limit, so it never overflows and grows to hold
        // all of its items instead.
        layoutItems(width - (paddingLeft + paddingRight), fitContent ? Integer.MAX_VALUE : innerHeight);

        // Get the total height of all the items
        contentHeight = itemOffsets[count];

        // Resize self, if needed
        if (fitContent) {
            innerHeight = contentHeight;
            height = innerHeight + paddingTop + paddingBottom;

            firstVisible = 0;
            lastVisible = count - 1;

            itemShift = 0;
        }
        else {

            // Without focus, while disabled, or before the bag has any height, the previous scroll
            // position is kept and no jump to the end is forced.
            if (!enabled || lastIndex < 0 || innerHeight <= 0) {
                selectItem(lastScroll);
            }
            else if (needsScroll) {
                // A pending scroll request from setHeight jumps to the end once and is then
                // cleared, so later layouts keep the user's position.
                selectItem(Integer.MAX_VALUE);
                needsScroll = false;
            }
            else if (itemOffsets[count] < innerHeight) {
                selectItem(Integer.MAX_VALUE);
            }
            else {
                selectItem(lastScroll);
            }
        }

        // Reapplied after the layout, because overflowing may have changed and innerWidth has to
        // leave room for the scroll bar.
        setWidth(width);
    }

    /**
     * Centers the content when it does not overflow.
     */
    public final void alignCenter(int index) {
        alignMode = 1;
    }

    /**
     * Set this Bag's new width and recalculate the inner width.
     * 
     * @param newWidth
     *            New width to set
     */
    public final void setWidth(int newWidth) {
        width = newWidth;
        // The scroll bar takes the host background's width from the inner width only while the
        // content overflows.
        innerWidth = width - (paddingLeft + paddingRight + (overflowing ? host.background.getWidth() : 0));
    }

    /**
     * Set this Bag's new height and recalculate the inner height.
     * 
     * @param newHeight
     *            New height to set
     */
    public final void setHeight(int newHeight) {
        // The end-scroll flag is set here and consumed by the next relayout. A non-empty bag
        // shorter than its view always gets it.
        needsScroll = isLastItem();

        if (contentHeight < innerHeight && contentHeight != 0) {
            needsScroll = true;
        }

        height = newHeight;
        innerHeight = height - paddingTop - paddingBottom;
    }

    /**
     * Check if this bag has any focusable items
     * 
     * @return True if this bag can take focus, or false otherwise
     */
    public final boolean hasFocusableItem() {
        if (enabled) {
            if (scrollStep > 0) {
                return true;
            }
            else if (nextIndex(0) > -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A screen can give the focus to the bag when it is marked focusable or has a focusable item.
     */
    public final boolean isFocusable() {
        return focusable || hasFocusableItem();
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Scrolls to the given offset and moves the focus along, when needed.
     * 
     * @param offset
     *            New scrolling offset
     * @return True if the scrolling offset or the focus changed
     */
    public final synchronized boolean selectItem(int offset) {

        int lastOffset = scrollOffset;

        // Clip the maximum offset value
        scrollOffset = StringUtil.clamp(offset, 0, Math.max(0, contentHeight - innerHeight));

        // Offset used for rendering the items
        int viewOffset;

        // Resolve alignment constraints
        if (overflowing) {

            // Select its current offset, if the Bag is over flowing
            viewOffset = lastScroll = scrollOffset;
        }
        else {

            // Resolve the alignment constraint
            switch (alignMode) {
            // Center mode: the result is negative when the content is shorter than the view. With
            // contentHeight 100 and innerHeight 200 it gives -50, so the items are drawn 50 pixels
            // lower.
            case 1:
                viewOffset = (contentHeight - innerHeight) / 2;
                break;
            case 2:
                viewOffset = contentHeight - innerHeight;
                break;
            case 0:
            default:
                viewOffset = 0;
                break;
            }

            // A bag that doesn't overflow has nothing to scroll, so its remembered scroll position
            // goes back to 0.
            lastScroll = 0;
        }

        // Find out the index of the first item to render
        firstVisible = findItemIndex(viewOffset);

        // Find out the last item rendered
        lastVisible = findItemIndex(viewOffset + innerHeight - 1);

        // Calculate the shift needed to scroll the items
        itemShift = itemOffsets[firstVisible] - viewOffset;

        resultLoop: {

            // Move the focus along with the scrolling of a focused bag that scrolls by a step (its
            // own, or that of a drag or a click on the scroll bar while they scroll it); a list
            // that only lays out keeps its focus row
            if (StyleManager.mode == 1 && isFocused() && scrollStep > 0) {
                // The direction is taken from the requested offset before clamping, so a request
                // past the end still counts as moving forward.
                boolean movingForward = offset > lastOffset;
                boolean movingBackward = offset < lastOffset;

                // The item under the middle of the view decides whether the focus follows the
                // scroll.
                int centerIndex = findItemIndex(scrollOffset + innerHeight / 2);

                // A jump to the end, or a bag without focus, makes the last visible item the
                // focus row; a focus row still in view after the jump (a layout, the screen coming
                // back after a confirm) stays the row.
                if (offset == Integer.MAX_VALUE || lastIndex <= -1) {

                    if (count <= 0) {
                        break resultLoop;
                    }

                    if (lastIndex < firstVisible || lastIndex > lastVisible) {
                        setFocusIndex(lastVisible);
                    }
                }
                else if (movingForward && lastIndex < centerIndex || movingForward && lastIndex >= centerIndex && (scrollOffset + innerHeight) >= itemOffsets[count]) {

                    if (lastIndex < count - 1) {

                        // This is the point where we change from one focusable item to the next of this list
                        if (lastIndex >= 0 && items[lastIndex] instanceof ItemControls) {
                            ((ItemControls) items[lastIndex]).reset();
                        }

                        // Move the focus, when navigating with keys
                        if (keyFocus) {
                            setFocusIndex(lastIndex + 1);
                        }

                        // The result is not used
                        if (items[lastIndex] instanceof ItemControls) {
                            ((ItemControls) items[lastIndex]).hasContent();
                        }

                        // true is returned even when the offset stayed the same, because the focus
                        // has moved.
                        return true;
                    }
                }
                else if (movingBackward && lastIndex > centerIndex || movingBackward && lastIndex <= centerIndex && (scrollOffset == 0)) {
                    if (lastIndex > 0) {

                        // This is the point where we change from one focusable item to the previous of this list
                        if (lastIndex <= count - 1 && items[lastIndex] instanceof ItemControls) {
                            ((ItemControls) items[lastIndex]).refresh();
                        }

                        // Move the focus, when navigating with keys
                        if (keyFocus) {
                            setFocusIndex(lastIndex - 1);
                        }

                        // The result is not used
                        if (items[lastIndex] instanceof ItemControls) {
                            ((ItemControls) items[lastIndex]).isEnabled();
                        }

                        return true;
                    }
                }
            }
        }

        // Reached when the focus did not move. The result then only reports whether the offset
        // changed.
        if (lastOffset != scrollOffset) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Finds the index of the item containing the given offset.
     * 
     * @param neadle
     *            Offset to look for
     * @return Index of the item
     */
    private int findItemIndex(int neadle) {
        // Binary search to find the first visible item
       
        int[] haystack = itemOffsets;

        // This is a binary search over itemOffsets[0..count], using 1-based positions low and
        // high.
        int high;
        int needle = neadle;
        int low = 1;

        high = (count) + 1;
        int mid = (high + 1) / 2;
        int[] list = haystack;

        while (low < mid) {
            int test = list[mid - 1];

            if (test < needle) {
                low = mid;
            }
            else if (test > needle) {
                high = mid;
            }
            else {
                high = mid;
                low = mid;
            }

            mid = (low + high) / 2;
        }

        // The result is the index of the last item that starts at or before the needle. With
        // offsets {0, 40, 90, 150} and needle 60 it gives 1. The search assumes the offsets are
        // sorted, which layoutItems keeps.
        return mid - 1;
    }

    /**
     * Moves the focus to the given item.
     * 
     * @param index
     *            Index of the item to focus
     */
    public final synchronized void setFocusIndex(int index) {

        boolean change = false;

        if (index >= 0) {
            if (lastIndex >= 0) {
                // Changing the active state can change an item's height. The height is compared
                // before and after, and only then is the layout invalidated.
                int last = items[lastIndex].getHeight();
                items[lastIndex].setActive(false);
                items[lastIndex].setFocused(false);
                change |= last != items[lastIndex].getHeight();
            }

            int last = items[index].getHeight();
            items[index].setActive(true);
            items[index].setFocused(true);
            change |= last != items[index].getHeight();
        }

        // A negative index only clears lastIndex; the previously active item keeps its active
        // state.
        lastIndex = index;

        if (change) {
            invalidate();
        }
    }

    public final int getFocusIndex() {
        return lastIndex;
    }

    /**
     * Returns the next focus index. -1 if none found.
     * 
     * @param start
     *            Start index
     * @return Index of the first focusable item, or -1 if none could be found
     */
    public final int nextIndex(int start) {

        int newIndex = -1;

        // Nothing in a bag that scrolls by a step takes focus, so both searches give -1.
        if (scrollStep > 0) {
            return -1;
        }

        // Find the first item which is available for focus
        for (int i = Math.max(start, 0); i < count; i++) {
            if (items[i].hasFocusableItem()) {
                newIndex = i;
                break;
            }
        }

        return newIndex;
    }

    /**
     * Returns the previous focus index. -1 if none found.
     * 
     * @param start
     *            Start index
     * @return Index of the first focusable item, or -1 if none could be found
     */
    public final int previousIndex(int start) {

        int newIndex = -1;

        if (scrollStep > 0) {
            return -1;
        }

        // Find the first previous item which is available for focus
        for (int i = Math.min(start, count - 1); i >= 0; i--) {
            if (items[i].hasFocusableItem()) {
                newIndex = i;
                break;
            }
        }

        return newIndex;
    }

    /**
     * Select the given item, scrolling it into view.
     * 
     * @param selected
     *            Index of the item to select
     */
    public final synchronized boolean selectIndex(int selected) {

        boolean updatedContent = false;

        // Don't change the current selection, if it is already selected
        if (isFocusable() && lastIndex == selected) {
            return false;
        }

        int oldFocus = lastIndex;

        // Set the new focus
        setFocusIndex(selected);

        if (lastIndex >= 0) {

             // Scroll down if the newly selected item passes the last visible index.
            if (selected > oldFocus) {
                int newTop = itemOffsets[lastIndex];
                int newBottom = newTop + items[lastIndex].getHeight();
                if(newBottom > (lastScroll + innerHeight)) {
                    updatedContent = selectItem(newBottom - innerHeight);
                }else{
                    // true is returned even when no scroll happened, because the focus changed.
                    updatedContent = true;
                }

            }
            // Scroll up if the newly selected item ends up before the first visible index.
            else if (selected < oldFocus) {
                int newTop = itemOffsets[lastIndex];
                if (newTop < lastScroll) {
                    updatedContent = selectItem(newTop);
                } else {
                    updatedContent = true;
                }
            }
        }

        return updatedContent;
    }

    /**
     * Lay out all the items in the Bag, setting the start offset of each item and the total height of the Bag (sum of all the start offsets
     * of each item, plus the height of the last one).
     * 
     * @param newWidth
     *            New width to set for each item
     * @param maxHeight
     *            Height beyond which the Bag overflows
     */
    private void layoutItems(int newWidth, int maxHeight) {

        int offset = 0;
        Component item;

        // The offsets array is only grown, never shrunk. Entries past count + 1 are stale.
        if (itemOffsets == null || count + 1 > itemOffsets.length) {
            itemOffsets = new int[count + 1];
        }

        for (int i = 0; i < count; i++) {
            item = items[i];

            // Check if we need to force an update
            if (item.needsLayout() || item.getWidth() != newWidth) {

                // Resize and reposition the items
                item.setWidth(newWidth);
                item.relayout();
            }

            // Set the start offset of the current item
            itemOffsets[i] = offset;

            // Add the height of the current item to the offset
            offset += item.getHeight();

            // Container shouldn't grow beyond this
            if (!overflowing && offset > maxHeight) {
                // When the content first passes maxHeight, the whole layout is redone once at a
                // width reduced by the scroll bar. The flag stops any further recursion.
                overflowing = true;
                layoutItems(newWidth - host.background.getWidth(), maxHeight);
                return;
            }
        }

        // Save the last offset
        itemOffsets[count] = offset;
    }

    /**
     * Paints the background, the visible items and, when needed, the scroll bar.
     * 
     * @param gc
     *            Graphics context for painting
     */
    public final synchronized void paint(Graphics gc) {

        int i;
        int x, y;

        host.paint(gc, left, top, width, height);

        if (empty == false) {
            paintBackground(gc);

            gc.setClip(left, top + paddingTop, width, innerHeight);

            // Calculate the initial drawing offset for each item
            x = left + paddingLeft;
            // The first item starts at itemShift, which is 0 or negative, and the clip set above
            // hides its cut-off part.
            y = top + paddingTop + itemShift;

            // Hide all the contents above the first visible item
            for (i = 0; i < firstVisible; i++) {
                // Items outside the visible range are moved far off-screen so that pointer hit
                // tests on their old positions find nothing.
                items[i].setPosition(-4000, -4000);
            }

            // Hide all the contents below the last visible item
            for (i = lastVisible + 1; i < count; i++) {
                items[i].setPosition(-4000, -4000);
            }

            // Paint all the visible items
            for (i = firstVisible; i <= lastVisible; i++) {
                Component item;

                item = items[i];

                // Reposition the item
                item.setPosition(x, y);

                // Paint the item and shift the drawing pointer
                item.paint(gc);
                y += item.getHeight();
            }

            // Draw the scroll bar when needed
            if (this.overflowing) {
                paint(gc, host.background);
            }

            paintOverlay(gc);
        }
    }

    /**
     * Handles a key press.
     */
    public final synchronized boolean isAvailable(int keyCode) {

        keyFocus = true;

        // If it has items, give them a chance to handle the key first
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof PermissionChecker) {
            if (((PermissionChecker) items[lastIndex]).isAvailable(keyCode)) {
                return true;
            }
        }

        switch (keyCode) {
        case -5:
            if (isSelectable()) {
                return true;
            }
            break;

        case 10:
            if (isSelectable()) {
                return true;
            }
            break;

        case -2:
            if (handleRightAction()) {
                return true;
            }
            break;

        case -1:
            if (handleLeftAction()) {
                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Handles a repeated key.
     */
    public final synchronized boolean isBlocked(int keyCode) {

        // If it has items, give them a chance to handle the key first
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof PermissionChecker) {
            if (((PermissionChecker) items[lastIndex]).isBlocked(keyCode)) {
                return true;
            }
        }

        // We handle this case
        switch (keyCode) {

        case -2:
            if (handleRightAction()) {
                return true;
            }
            break;

        case -1:
            if (handleLeftAction()) {
                return true;
            }
            break;

        default:
            break;
        }

        return false;

    }

    /**
     * Passes a click to the focused item.
     */
    public final boolean isSelectable() {

        // If it has items, give them a chance to handle the key first
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof ClickListener) {
            return ((ClickListener) items[lastIndex]).handleClick();
        }

        return false;
    }

    /**
     * Scrolls up, or passes the key on to the current screen.
     * 
     * @return True if the key was handled
     */
    private boolean handleLeftAction() {
        // Scroll the component first
        if (movePrevious()) {
            return true;
        }

        // Drop the key to the screen, if it belongs to the same axis
        if (direction == 2) {
            // direction 2 lets unused left and right keys go on to the current screen, so paging
            // carries on past the bag.
            return ScreenManager.getInstance().getCurrentScreen().handleLeftAction();
        }

        return false;
    }

    /**
     * Scrolls down, or passes the key on to the current screen.
     * 
     * @return True if the key was handled
     */
    private boolean handleRightAction() {
        // Scroll the component first
        if (moveNext()) {
            return true;
        }

        // Drop the key to the screen, if it belongs to the same axis
        if (direction == 2) {
            return ScreenManager.getInstance().getCurrentScreen().handleRightAction();
        }

        return false;
    }

    public final synchronized void setActive(boolean active) {
        super.setActive(active);
        
        if(enabled) {
            if(active && lastIndex < 0) {
                lastIndex = nextIndex(0);
            }
            
            if(lastIndex >=0) {
                items[lastIndex].setActive(active);
            }
        }
    }

    /**
     * The screen's focus goes on to the bag's focus row; with none, the first row that takes the
     * focus becomes the row.
     */
    public final void setFocused(boolean focus) {
        super.setFocused(focus);
        if (focus && enabled && lastIndex < 0 && nextIndex(0) >= 0) {
            setFocusIndex(nextIndex(0));
        } else if (enabled && lastIndex >= 0) {
            items[lastIndex].setFocused(focus);
        }
    }

    public final boolean isEnabled() {
        boolean enabled = super.isEnabled();

        // Check if the selected item is enabled or not
        if (!empty && this.enabled && lastIndex >= 0 && items[lastIndex] instanceof ItemControls) {
            if (((ItemControls) items[lastIndex]).isEnabled()) {
                return true;
            }
        }

        return enabled;
    }

    public final boolean hasContent() {
        boolean hasContent = super.hasContent();

        // Check if the selected item has content
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof ItemControls) {
            if (((ItemControls) items[lastIndex]).hasContent()) {
                return true;
            }
        }

        return hasContent;
    }

    public final void refresh() {
        super.refresh();

        // Refresh the selected item as well
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof ItemControls) {
            ((ItemControls) items[lastIndex]).refresh();
        }
    }

    public final void reset() {
        super.reset();

        // Reset the selected item as well
        if (!empty && enabled && lastIndex >= 0 && items[lastIndex] instanceof ItemControls) {
            ((ItemControls) items[lastIndex]).reset();
        }
    }

    /**
     * Handles a pointer press on the scroll bar or on one of the items.
     */
    public final boolean onPointerPressed(int setClickX, int setClickY, int x, int y) {
        keyFocus = false;

        int itemX, itemY;
        int itemWidth, itemHeight;

        // Allow the scrollbar interaction, if needed
        if (overflowing && isOnScrollBar(x, y)) {
            // The scroll speed is changed only for this click on the bar. The finally block always
            // puts it back, including on an early return.
            int oldSpeed = scrollStep;

            try {

                // Force scrolling speed
                if (scrollStep == 0) {
                    scrollStep = dragIncrement;
                }

                // Grab the scroll metrics, to find out the size of the thumb
                updateScrollMetrics();

                // Check if the click position is above the drag marker
                if (dragOffset >= (y - top)) {
                    return movePrevious();
                }
                // Check if the click position is below the drag marker
                else if (dragOffset + thumbLength <= (y - top)) {
                    return moveNext();
                }
                // Check if we are on the scroll marks
                else {
                    if ((host.kind == 4 || host.kind == 5)) {
                        return true;
                    }
                }
            }
            // Stupid catch all exception handler
            catch (Exception e) {
                return false;
            }
            finally {

                // Restore scrolling speed
                scrollStep = oldSpeed;
            }
        }

        // This implementation is not using recursion. Possibly it should. Sneaky note: If 2 items overlap they are BOTH clickable.
        // if the user clicks on them.
        for (int i = 0; i < items.length; i++) {
            itemX = items[i].getX();
            itemY = items[i].getY();
            itemWidth = items[i].getWidth();
            itemHeight = items[i].getHeight();

            if (x >= itemX && x <= itemX + itemWidth && y >= itemY && y <= itemY + itemHeight) {
                if (items[i].onPointerPressed(setClickX, setClickY, x, y)) {

                    // Focus the item, if it can take focus
                    if (items[i].hasFocusableItem()) {
                        selectIndex(i);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Forwards a double tap to the items under the pointer, selecting them first.
     */
    public final boolean onDoubleTap(int setClickX, int setClickY, int x, int y) {

        keyFocus = false;

        int itemX, itemY;
        int itemWidth, itemHeight;

        // This implementation is not using recursion...
        for (int i = 0; i < items.length; i++) {
            itemX = items[i].getX();
            itemY = items[i].getY();
            itemWidth = items[i].getWidth();
            itemHeight = items[i].getHeight();

            if (x >= itemX && x <= itemX + itemWidth && y >= itemY && y <= itemY + itemHeight) {

                selectIndex(i);
                // Debug text, not printed
                String debugText = "Bag.onDoubleClick() - components[i] is " + items[i];
                if (items[i].onDoubleTap(setClickX, setClickY, x, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles a drag, scrolling the bag or passing it on to the items.
     */
    public final boolean onPointerDrag(int setStartX, int setStartY, int x, int y) {

    	keyFocus = false;
        // Once a drag has scrolled the bag, later moves of that drag are not passed to the
        // children.
        boolean result = onDragMove(setStartX, setStartY, x, y);
        if(result) {
            dragging = true;
        }
        else if(!dragging) {
            
            Component[] children = getItems();
            if (children == null) {
                return false;
            }
    
            for (int i = 0; i < children.length; ++i) {
                
                if(children[i].isInteractive() && children[i].onPointerDrag(setStartX, setStartY, x, y)) {
                    return true;
                }
            }
        }
        else {
            return false;
        }

        return false;
    }

    /**
     * Handles a pointer release on one of the items.
     */
    public final boolean onPointerReleased(int setClickX, int setClickY, int x, int y) {
        keyFocus = false;
        dragging = false;

        if (items == null) {
            return false;
        }

        int itemX, itemY;
        int itemWidth, itemHeight;

        // This implementation is not using recursion. Possibly it should.
        for (int i = 0; i < items.length; i++) {
            itemX = items[i].getX();
            itemY = items[i].getY();
            itemWidth = items[i].getWidth();
            itemHeight = items[i].getHeight();

            boolean hit = x >= itemX && x <= itemX + itemWidth && y >= itemY && y <= itemY + itemHeight;

            // Select the interactive item under the pointer and forward the event
            if (hit && items[i].isInteractive()) {
                selectIndex(i);

                if (hit) {
                    if (items[i].onPointerReleased(setClickX, setClickY, x, y)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** Whether the bag is in dragging mode */
    private boolean dragging;

    /** Last observed drag start coordinate - used for dragging */
    private int lastDragX;

    /** Last observed Y coordinate - used for dragging */
    private int dragStartY;

    /**
     * Scrolls the bag while the scroll bar is being dragged.
     */
    public final boolean onDragMove(int setStartX, int setStartY, int x, int y) {

        // New drag?
        if (setStartY != lastDragX && dragStartY != -1) {
            dragStartY = -1;
            onPointerReleased(setStartX, setStartY, x, y);
        }
        if (dragStartY == -1) {
            dragStartY = y;
        }
        lastDragX = setStartY;

        if ((overflowing && isOnScrollBar(x, y)) || dragging) {

            // Remember the current speed
            int oldSpeed = scrollStep;
            dragging = true;
            try {

                // Nothing to scroll
                if (!overflowing) {
                    return false;
                }

                // Estimate the vertical variation
                int deltaY = y - dragStartY;

                // Calculate the scrolling speed
                scrollStep = Math.abs(deltaY * StringUtil.ratio(contentHeight - innerHeight, innerHeight - thumbLength));

                // Scroll up
                if (deltaY < 0) {
                    dragStartY = y;
                    return movePrevious();
                }
                // Scroll down
                else if (deltaY > 0) {
                    dragStartY = y;
                    return moveNext();
                }
                // Can't move any further
                else {
                    return false;
                }
            }
            // Stupid catch all exception handler
            catch (Exception e) {

                // Fix anchor point for future moves
                dragStartY = y;

                // Return false, as we can't handle the exception safely
                return false;
            }
            finally {

                // Restore the scrolling speed
                scrollStep = oldSpeed;
                // The anchor is reset after every move, so each move scrolls by the change since
                // the previous one.
                dragStartY = y;
            }
        }

        return false;
    }

    /**
     * Checks whether the given point lies on the scroll bar.
     * 
     * @param x
     * @param y
     * @return True if the point is on the scroll bar
     */
    public final boolean isOnScrollBar(int x, int y) {

        updateScrollMetrics();

        // The whole strip as wide as the bar plus doubleClickArea at the right edge counts as a
        // hit at any y, so the second test is never needed.
        if (x >= left + getWidth() - (host.background.getWidth() + ScreenManager.doubleClickArea) && x <= left + getWidth()) {
            return true;
        }
        else if (x >= left + getWidth() - (host.background.getWidth() + ScreenManager.doubleClickArea) && x <= left + getWidth() && y >= top + dragOffset
                && y <= top + dragOffset + thumbLength) {
            return true;
        }

        return false;
    }

    /**
     * Calculates the position and the length of the scroll bar thumb.
     */
    private void updateScrollMetrics() {
        // Grab the visible height
        int visibleHeight = innerHeight;

        // Calculate the basic scrolling metrics
        dragOffset = 0;
        // Because visibleHeight equals innerHeight, the thumb length is innerHeight² /
        // contentHeight. With 200 and 800 that gives 50.
        thumbLength = StringUtil.ratio(innerHeight * visibleHeight, contentHeight);

        // Drag offset using the current scrolling offset
        if (thumbLength >= host.background.getMinimumSize()) {
            dragOffset = StringUtil.ratio(lastScroll * visibleHeight, contentHeight);
        }
        // Ensure that the drag field has at least 'n' pixels at all scrolling offsets, and handle the last scrolling position, as the
        // easiest way to avoid invalid results
        else {
            // A thumb shorter than the minimum is lengthened, and its offset is spread over the
            // shorter track so it still reaches the bottom when fully scrolled.
            thumbLength = host.background.getMinimumSize();
            dragOffset = StringUtil.ratio(lastScroll * (visibleHeight - thumbLength), contentHeight - innerHeight);
        }
    }

    public final boolean isDragging() {
        return dragging;
    }

    /**
     * Ensures that hit tests against this Component are executed
     * 
     * @return <tt>true</tt>, as the ScrollableBag still receives events
     */
    public final boolean isInteractive() {
        return true;
    }

    public final void setSize(int newWidth, int newHeight) {
        super.setSize(newWidth, newHeight);
        // A size change passes the new bounds to the host, so its painting matches them.
        host.configure(this);
    }

    /**
     * Gets the usable border width of the configured host
     * 
     * @return Width of the host's background
     */
    public final int getBorderWidth() {
        return host.background.getWidth();
    }

    /**
     * Sets the scroll bar and background host; same as setHost.
     */
    public final void setBackground(ScreenBackground newHost) {
        setHost(newHost);
    }

    public final void setFooter(ScreenBackground newHost) {
        setHost(newHost);
    }

    public final void addChild(ScreenBackground newHost) {
        setHost(newHost);
    }

    public final void add(ScreenBackground newHost) {
        setHost(newHost);
    }

    public final void addItem(ScreenBackground newHost) {
        setHost(newHost);
    }

    public final void setItemsWithFocus(Component[] newItems, int nextIndex) {
        setItemsFocusing(newItems, nextIndex);
    }

    public final void setItemsAndFocus(Component[] newItems, int nextIndex) {
        setItemsFocusing(newItems, nextIndex);
    }

    /**
     * Removes all the items.
     */
    public final void clear() {
        setItems(new Component[0]);
    }

    public final int getSelectedIndex() {
        return getFocusIndex();
    }

    public final int getIndex() {
        return getFocusIndex();
    }

    public final void setSelectedIndex(int index) {
        // Items set anew at the same index are not the focus row yet (selectIndex keeps an
        // unchanged index as it is), so the row at the index is made the focus row again.
        if (index == lastIndex) {
            setFocusIndex(index);
        }
        selectIndex(index);
    }

    public final void setSelected(int index) {
        selectIndex(index);
    }

    public final void setScrollOffset(int offset) {
        selectItem(offset);
    }

    public final void setScrollY(int offset) {
        selectItem(offset);
    }

    public final void setOffset(int offset) {
        selectItem(offset);
    }

    public final int getScrollY() {
        return getScrollOffset();
    }

    /**
     * @return true if the items are taller than the view
     */
    public final boolean isScrollable() {
        return overflowing;
    }

    public final boolean isScrolledToEnd() {
        return isLastItem();
    }

    /**
     * Sets the pixels scrolled per key; with a step, the bag scrolls its content like text and no
     * item takes the focus.
     */
    public final void setScrollStep(int step) {
        scrollStep = step;
    }

    public final void setLineHeight(int step) {
        setScrollStep(step);
    }

    public final void setSpacing(int step) {
        setScrollStep(step);
    }

    public final void setTitleHeight(int step) {
        setScrollStep(step);
    }

    public final void setContentHeight(int step) {
        setScrollStep(step);
    }

    /**
     * Makes the bag grow to hold all its items instead of scrolling them.
     */
    public final void setScrollEnabled(boolean fit) {
        fitContent = fit;
    }

    public final void setScrollable(boolean on) {
        setFocusable(on);
    }

    public final boolean handleUpAction() {
        return movePrevious();
    }

    public final boolean handleDownAction() {
        return moveNext();
    }

    /**
     * Enters the bag from the top.
     */
    public final void expand() {
        hasContent();
    }

    /**
     * Leaves the bag downwards.
     */
    public final void collapse() {
        reset();
    }
}

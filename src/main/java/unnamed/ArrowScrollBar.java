package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scrollbar component with up/down scroll indicators.
 * <p>
 * The scrollbar draws a vertical track with a divider line and
 * directional arrow indicators. The top half represents "scroll up"
 * and the bottom half represents "scroll down".
 * </p>
 *
 * <h3>Arrow colors</h3>
 * <ul>
 *   <li><b>Enabled:</b> gray (0x808080)</li>
 *   <li><b>Disabled:</b> black (0x000000)</li>
 * </ul>
 */
public final class ArrowScrollBar extends Component {
    private int halfHeight;
    private boolean upEnabled = true;
    private boolean downEnabled = true;
    private PermissionChecker listener;
    private int left;

    /**
     * Creates a scrollbar.
     * <p>
     * The listener receives action IDs when the user presses a
     * disabled half of the scrollbar:
     * <ul>
     *   <li>Top half: ID -1</li>
     *   <li>Bottom half: ID -2</li>
     * </ul>
     * </p>
     *
     * @param listener callback for scroll actions
     */
    public ArrowScrollBar(PermissionChecker listener) {
        // The position may not be laid out yet; left is set again from it and paddingRight in every paint.
        this.left = this.getX();
        this.listener = listener;
    }

    /**
     * Paints the scrollbar track and arrow indicators.
     * <p>
     * The painting consists of:
     * <ol>
     *   <li>A 1-pixel black border rectangle around the full
     *       scrollbar area</li>
     *   <li>A light background fill (0xC8C8C8)</li>
     *   <li>Top and bottom arrow indicators, colored gray (0x808080)
     *       when enabled, black (0x000000) when disabled</li>
     *   <li>A horizontal divider line at the midpoint</li>
     * </ol>
     * The left edge is shifted by {@code paddingRight}.
     * </p>
     *
     * @param graphics the current graphics context
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // left must be updated before handlePointer runs, so hit-testing follows the last painted
        // position.
        this.left = this.getX() - this.paddingRight;
        // Centres the up arrow vertically in the top half.
        int thumbY = this.getY() + this.halfHeight / 2;
        graphics.setColor(0);
        int rectX = this.left;
        int rectY = this.getY();
        // Width trackLength + 3 is the same bar width getBarWidth returns and handlePointer tests.
        graphics.drawRect(rectX, rectY, StyleManager.trackLength + 3, this.getHeight());
        graphics.setColor(13158600);
        int fillX = this.left + 1;
        int fillY = this.getY() + 1;
        graphics.fillRect(fillX, fillY, StyleManager.trackLength + 3 - 1, this.getHeight() - 1);
        if (this.upEnabled) {
            graphics.setColor(8421504);
        } else {
            graphics.setColor(0);
        }
        int upArrowLeft = this.left;
        // Centres the arrow using the last entry of stepOffsetsB[1] as its width.
        GraphicsUtil.drawTicks(graphics, upArrowLeft + (StyleManager.trackLength + 3 - StyleManager.stepOffsetsB[1][StyleManager.stepOffsetsB[1].length - 1]) / 2 + 1, thumbY, StyleManager.stepOffsetsB);
        graphics.setColor(0);
        int lineX = this.left;
        int lineY = this.getY();
        graphics.drawLine(lineX, lineY + this.halfHeight, this.left + (StyleManager.trackLength + 3), this.getY() + this.halfHeight);
        if (this.downEnabled) {
            graphics.setColor(8421504);
        } else {
            graphics.setColor(0);
        }
        // The down arrow sits at three quarters of the height, the middle of the bottom half.
        int downArrowY = this.getY() + this.halfHeight + this.halfHeight / 2;
        int downArrowLeft = this.left;
        GraphicsUtil.drawTicks(graphics, downArrowLeft + (StyleManager.trackLength + 3 - StyleManager.stepOffsetsA[1][0]) / 2 + 1, downArrowY, StyleManager.stepOffsetsA);
    }

    /**
     * Returns the total width of the scrollbar including border.
     *
     * @return bar width in pixels
     */
    public final int getBarWidth() {
        return StyleManager.trackLength + 3;
    }

    /**
     * Sets the component's bar height and recalculates internal
     * dimensions.
     * <p>
     * Computes {@code halfHeight} as half of the new height,
     * which determines the touch zones for up/down detection
     * and the divider line position.
     * </p>
     *
     * @param height the new bar height in pixels
     */
    public final void setBarHeight(int height) {
        super.setHeight(height);
        // Integer half: a 41-pixel bar gives 20, and the midpoint row itself belongs to neither
        // zone in handlePointer.
        this.halfHeight = height / 2;
    }

    /**
     * Moves the scrollbar; same as setPosition.
     */
    public final void place(int x, int y) {
        this.setPosition(x, y);
    }

    /**
     * Sets the padding; the right padding shifts the bar to the left.
     */
    public final void setMargins(int left, int top, int right, int bottom) {
        this.setPadding(left, top, right, bottom);
    }

    /**
     * Sets whether the up arrow is enabled.
     *
     * @param b {@code true} to enable the up arrow, {@code false} to disable
     */
    public final void setUpEnabled(boolean b) {
        this.upEnabled = b;
    }

    /**
     * Sets whether the down arrow is enabled.
     *
     * @param b {@code true} to enable the down arrow, {@code false} to disable
     */
    public final void setDownEnabled(boolean b) {
        this.downEnabled = b;
    }

    /**
     * Handles pointer (touch/stylus) events on the scrollbar.
     * <p>
     * The vertical midpoint divides the scrollbar into two touch
     * zones:
     * <ul>
     *   <li>Top half: calls the listener with action -1 if the up
     *       arrow is disabled</li>
     *   <li>Bottom half: calls the listener with action -2 if the
     *       down arrow is disabled</li>
     * </ul>
     * </p>
     *
     * @param pressX the X coordinate of the event
     * @param pressY the Y coordinate of the event
     * @param dragX the current X coordinate
     * @param dragY the current Y coordinate
     * @return {@code true} if the position is inside one of the zones,
     *         {@code false} otherwise
     */
    public final boolean handlePointer(int pressX, int pressY, int dragX, int dragY) {
        if (dragX < this.left || dragX > this.left + (StyleManager.trackLength + 3)) {
            return false;
        }
        // The top zone runs from getY() up to, not including, getY() + halfHeight.
        if (dragY < this.getY() || dragY >= this.getY() + this.halfHeight) {
            // The bottom zone starts one pixel below the midpoint, so a press exactly on the
            // divider returns false.
            if (dragY > this.getY() + this.halfHeight && dragY <= this.getY() + this.getHeight()) {
                if (!this.downEnabled) {
                    // The listener hears only about presses on a disabled half; presses on an
                    // enabled half are consumed silently.
                    this.listener.isAvailable(-2);
                }
                return true;
            }
        } else {
            if (!this.upEnabled) {
                this.listener.isAvailable(-1);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles drag events on the scrollbar.
     * <p>
     * Delegates to {@link #handlePointer(int, int, int, int)}.
     * </p>
     *
     * @param startX the X where the drag started
     * @param startY the Y where the drag started
     * @param currentX the current X of the drag
     * @param currentY the current Y of the drag
     * @return {@code true} if the event was handled, {@code false} otherwise
     */
    public final boolean handleDrag(int startX, int startY, int currentX, int currentY) {
        // Drags are hit-tested like presses, so dragging across a disabled half calls the listener
        // on every move event.
        return this.handlePointer(startX, startY, currentX, currentY);
    }
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text label. Text wider than the label is clipped; with auto scroll on, a scroll tick
 * (paint phase 1) moves it left step by step, as a marquee, and starts over once its end is shown.
 */
public class TextLabel extends TextItem {

    /**
     * Milliseconds between two scroll ticks, passed to ScreenManager.scheduleEvent.
     */
    public static final int scrollDelay = 250;

    // The same delay under the names the item classes use
    public static final int scrollInterval = scrollDelay;
    public static final int scrollEvent = scrollDelay;
    public static final int eventId = scrollDelay;
    public static final int pollInterval = scrollDelay;
    public static final int EVENT_REPAINT = scrollDelay;

    // Pixels the text moves on each scroll tick
    private static final int scrollStep = 3;

    private boolean autoScroll;
    private boolean scrolling = true;
    private int scrollOffset;

    // The width follows the text on relayout
    private boolean autoSize;

    private boolean opaque;
    private int backgroundColor;

    public TextLabel() {
        super();
    }

    /**
     * Lets overflowing text scroll on ticks.
     */
    public final void setAutoScroll(boolean on) {
        autoScroll = on;
    }

    public final void setSingleLine(boolean on) {
        setAutoScroll(on);
    }

    public final void setEnabled(boolean on) {
        setAutoScroll(on);
    }

    /**
     * Runs or pauses the scrolling; pausing shows the start of the text again.
     */
    public final void setScrolling(boolean on) {
        scrolling = on;
        if (!on) {
            scrollOffset = 0;
        }
    }

    public final void setHighlighted(boolean on) {
        setScrolling(on);
    }

    public final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * @return true if auto scroll is on and the text is wider than the room inside the padding
     */
    public final boolean needsScrolling() {
        return autoScroll && getTextWidth() > width - paddingLeft - paddingRight;
    }

    public final boolean isScrollable() {
        return needsScrolling();
    }

    public final boolean isTruncated() {
        return needsScrolling();
    }

    public final boolean isOverflowing() {
        return needsScrolling();
    }

    public final boolean isSelectable() {
        return needsScrolling();
    }

    public final boolean hasContent() {
        return needsScrolling();
    }

    public final boolean needsRepaint() {
        return needsScrolling();
    }

    /**
     * Makes the width follow the text width on relayout.
     */
    public final void setAutoSize(boolean on) {
        autoSize = on;
    }

    public final void setFixedWidth(boolean on) {
        setAutoSize(on);
    }

    public final void setWrap(boolean on) {
        setAutoSize(on);
    }

    public final void setWrapping(boolean on) {
        setAutoSize(on);
    }

    public final void setMaxWidth(int w) {
        setWidth(w);
    }

    /**
     * Fills the label with this colour before the text is drawn; a transparent label fills
     * nothing.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        opaque = true;
    }

    public final void setOpaque(boolean on) {
        opaque = on;
    }

    public final void setTransparent(boolean on) {
        opaque = !on;
    }

    public final int getTextWidth() {
        return text == null ? 0 : getLabelFont().stringWidth(text);
    }

    /**
     * @return the height of one line of text plus the vertical padding
     */
    public final int getLineHeight() {
        return getLabelFont().getHeight() + paddingTop + paddingBottom;
    }

    public int getHeight() {
        return Math.max(height, getLineHeight());
    }

    public final int getTextHeight() {
        return getHeight();
    }

    public final int getTotalHeight() {
        return getHeight();
    }

    public final int measureHeight() {
        return getHeight();
    }

    public void relayout() {
        if (autoSize) {
            setWidth(getTextWidth() + paddingLeft + paddingRight);
        }
        setHeight(getHeight());
        super.relayout();
    }

    /**
     * Fills the bounds of the label with the current colour, to clear it before a scroll tick.
     */
    public final void paintBackground(Graphics g) {
        g.fillRect(left, top, width, getHeight());
    }

    public final void fillBounds(Graphics g) {
        paintBackground(g);
    }

    public final void clearBackground(Graphics g) {
        paintBackground(g);
    }

    public final void applyClip(Graphics g) {
        paintBackground(g);
    }

    /**
     * Clips the graphics context to the label before a scroll tick.
     */
    public final void prepareScroll(Graphics g) {
        g.clipRect(left, top, width, getHeight());
    }

    public final void setBackgroundPaint(Graphics g) {
        prepareScroll(g);
    }

    public void paint(Graphics g) {
        paint(g, 0);
    }

    public final void draw(Graphics g) {
        paint(g);
    }

    /**
     * Paints the label; phase 1 is a scroll tick, which first moves the text on.
     */
    public void paint(Graphics g, int phase) {
        int h = getHeight();
        if (opaque) {
            g.setColor(backgroundColor);
            g.fillRect(left, top, width, h);
        }
        if (text == null) {
            return;
        }
        Font f = getLabelFont();
        int textWidth = f.stringWidth(text);
        int room = width - paddingLeft - paddingRight;
        int x = left + paddingLeft;
        int y = top + paddingTop;

        if (needsScrolling()) {
            if (phase == 1 && scrolling) {
                scrollOffset += scrollStep;
                // The end of the text was shown on the last tick, so it starts over.
                if (scrollOffset > textWidth - room + scrollStep) {
                    scrollOffset = 0;
                }
            }
            x -= scrollOffset;
        } else if (textWidth < room && offsetX == 1) {
            x += (room - textWidth) / 2;
        } else if (textWidth < room && offsetX == 2) {
            x += room - textWidth;
        }

        if (offsetY == 1) {
            y += (h - paddingTop - paddingBottom - f.getHeight()) / 2;
        } else if (offsetY == 2) {
            y += h - paddingTop - paddingBottom - f.getHeight();
        }

        beginPaint(g);
        g.clipRect(left + paddingLeft, top, room, h);
        g.setColor(textColor);
        g.setFont(f);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        endPaint(g);
    }

    public final void paintItem(Graphics g, int phase) {
        paint(g, phase);
    }

    public final void drawItem(Graphics g, int phase) {
        paint(g, phase);
    }

    public final void paintLayer(Graphics g, int phase) {
        paint(g, phase);
    }

    public final void paintPhase(Graphics g, int phase) {
        paint(g, phase);
    }

    private Font getLabelFont() {
        return font == null ? Font.getDefaultFont() : font;
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the scroll bar of a scrolling component; a {@link ScreenBackground} holds one for its kind.
 */
public abstract class Widget {

    /**
     * @return the width of the bar in pixels
     */
    public abstract int getWidth();

    /**
     * @return the smallest length of the slider in pixels
     */
    public abstract int getMinimumSize();

    /**
     * Paints the slider.
     *
     * @param g      the Graphics object, where it should be painted
     * @param right  the right x coordinate of the bar
     * @param top    the top y coordinate of the bar
     * @param offset the position of the slider, from the top
     * @param length the length of the slider
     */
    public abstract void paint(Graphics g, int right, int top, int offset, int length);
}

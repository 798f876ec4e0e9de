package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class paints a scrollbar slider from a single image.
 */
public final class ScrollBar extends Widget {

    /**
     * The scrollbar image.
     */
    private Image image;

    /** Corner/edging size. */
    private int cornerSize;

    /** Minimum height of the small middle slider. */
    private int minimumSize;

    /**
     * Configuration (singleton).
     */
    private static ConfigManager settings = ConfigManager.getInstance();


    /**
     * Creates a scrollbar object.
     *
     * @param parent the index used to look up the scrollbar image
     */
    public ScrollBar(final int parent) {
        // The image is looked up per index, and the slider width is always the image width.
        this.image = StyleManager.getIndexedImage(parent, "scrollbar.png");

        this.cornerSize = settings.getInt("scrollBarGenericCornerH", 5);
        this.minimumSize = settings.getInt("scrollBarGenericMinimumH", 20);
    }

    /**
     * Get the width of this ScrollBar object.
     *
     * @return its width in pixels
     */
    public final int getWidth() {
        return image.getWidth();
    }

    /**
     * Get the minimum size of the scroller of this ScrollBar object.
     *
     * @return the minimum size of the scroller in pixels
     */
    public final int getMinimumSize() {
        return minimumSize;
    }


    /**
     * <p>Paints the slider of the scrollbar.</p>
     *
     * @param g      the Graphics object, where it should be painted
     * @param right  the right x coordinate when to draw the scrollbar
     * @param top    the top y coordinate when to draw the scrollbar
     * @param offset the position (in pixels, from top) of the slider inset
     * @param height the height (in pixels) of the slider inset
     */
    public final void paint(final Graphics g, final int right, final int top,
                            final int offset, final int height) {
        final int iWidth = image.getWidth();
        final int iHeight = image.getHeight();
        final int iLeft = right - iWidth;

        // Fill upper and lower part
        g.drawRegion(image, 0, 0, iWidth, cornerSize,
                Sprite.TRANS_NONE, iLeft, top + offset,
                Graphics.LEFT | Graphics.TOP);

        // Takes the bottom corner from cornerSize + 1 pixels above the image bottom, so the last
        // image row is never drawn. The corner is placed so that it ends exactly at offset +
        // height.
        g.drawRegion(image, 0, iHeight - cornerSize - 1, iWidth, cornerSize,
                Sprite.TRANS_NONE, iLeft, top
                + offset
                + height
                - cornerSize,
                Graphics.LEFT | Graphics.TOP);

        // Fill middle part when applicable
        if (height > (cornerSize << 1)) {
            // The middle part is taken from the image between the corners, which is iHeight - 2 *
            // cornerSize pixels tall, and is drawn to cover the gap between the top and bottom
            // corners.
            GraphicsUtil.drawImageRow(g, image, iLeft, top + offset
                            + cornerSize,
                    height - (cornerSize << 1), cornerSize,
                    iHeight - (cornerSize << 1));
        }
    }
}

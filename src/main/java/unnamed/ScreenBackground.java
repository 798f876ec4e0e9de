package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Specifies a background area for an arbitrary rectangle,
 * limited to a set of predefined widgets/backgrounds.
 */
public final class ScreenBackground {
    /** Default separator colour. */
    private static int defaultKind = StyleManager.colorNotification;

    /** Storage for the type of background to use. */
    public int kind;

    /** Id of the screen this background was created for. */
    private int screenId;

    /** Screen background color. */
    private int backgroundColor;

    /** Whether the background is filled with a colour. */
    private boolean filled;

    /** Crude watermark. */
    private boolean showWatermark;

    /** Crude drop shadow. */
    private boolean hasShadow;

    /** Image for watermark. */
    private Image watermark;

    /** Image for shadow. */
    private Image shadow;

    /** Widget for use by kind. */
    public Widget background;

    /** Widget must repaint. */
    private boolean needsRepaint;

    /**
     * Creates an empty background.
     *
     * @param parent the screen to own the background
     * @param type   type of background to paint
     */
    public ScreenBackground(final int parent, final int type) {
        this.screenId = parent;
        this.kind = type;
    }

    /**
     * Setup the object.
     *
     * @param cmp component to configure
     */
    public final void configure(final Component cmp) {
        // Kind 9 assigns shadow only when StyleManager.mode is 1. In any other mode, the padding
        // call below reads a null shadow.
        if (this.kind == 9) {
            this.filled = true;
            this.backgroundColor = ConfigManager.getInstance().getIntHex(
                    "CommSelScreenBackgroundColor", "EFFFFF");

            if (StyleManager.mode == 1) {
                this.hasShadow = true;
                if (StyleManager.landscape) {
                    this.shadow = StyleManager.getImage("shadow_long.png");
                } else {
                    this.shadow = StyleManager.getImage("shadow.png");
                }
                this.background = new ScrollBar(screenId);
            } else {
                this.background = new SeparatorItem(screenId);
            }

            // The bottom inset equals the shadow height, which keeps content clear of the shadow
            // drawn at the bottom.
            cmp.setPadding(0, 0, 0, this.shadow.getHeight());
        }

        if (this.kind == 1
                || this.kind == 2
                || this.kind == 3
                || this.kind == 10
                ) {
            this.filled = true;
            this.backgroundColor = StyleManager.getColor(screenId, 0);
            // A screenId of -1 means no indexed style. In that case only the fill colour is set,
            // with no watermark or shadow.
            if (screenId != -1
                    && StyleManager.mode == 1) {
                this.showWatermark = ConfigManager.getInstance().getBoolean(screenId,
                        "showWatermark", false);
                if (this.showWatermark) {
                    this.watermark = StyleManager.getIndexedImage(screenId,
                            "watermark.png");
                }
                this.hasShadow = true;
                if (StyleManager.landscape) {
                    this.shadow = StyleManager.getIndexedImage(screenId,
                            "shadow_long.png");
                } else {
                    this.shadow = StyleManager.getIndexedImage(screenId,
                            "shadow.png");
                }
            }
        }

        if (this.kind == 1
                || this.kind == 3) {
            if (StyleManager.mode == 1) {
                this.background = new ScrollBar(this.screenId);
            } else {
                this.background = new SeparatorItem(this.screenId);
            }
        }

        // Kind 3 also gets horizontal insets on both sides, on top of the setup from the blocks
        // above.
        if (this.kind == 3) {
            cmp.setPadding(StyleManager.itemLeft, 0, StyleManager.itemLeft, 0);
        }

        if (this.kind == 4
                || this.kind == 5) {
            this.filled = true;
            this.backgroundColor = 0xFFFFFF;
            if (StyleManager.mode == 1) {
                this.background = new ScrollBar(-1);
            } else {
                this.background = new SeparatorItem(-1);
            }
        }

        if (this.kind == 6) {
            this.filled = true;
            this.backgroundColor = 0xFFFFFF;
            if (StyleManager.mode == 1) {
                this.background = new ScrollBar(-1);
            } else {
                // Unlike the other kinds, this separator is built without a screen index. Its
                // colour is then set from the class default.
                this.background = new SeparatorItem();
                SeparatorItem separator = (SeparatorItem) this.background;
                separator.color = ScreenBackground.defaultKind;
            }
        }

        if (this.kind == 7) {
            this.filled = true;
            if (StyleManager.mode == 1) {
                this.backgroundColor = StyleManager.getColor(
                    screenId, 0);
                this.background = new ScrollBar(screenId);
            } else {
                this.backgroundColor = StyleManager.getColor(
                    -1, 0);
                this.background = new SeparatorItem(-1);
            }
        }

        if (this.kind == 8) {
            this.filled = true;
            if (StyleManager.mode == 1) {
                this.backgroundColor = StyleManager.getColor(screenId, 5);
                this.background = new ScrollBar(screenId);
            } else {
                this.backgroundColor = StyleManager.getColor(
                    -1, 5);
                this.background = new SeparatorItem(
                                    -1);
            }
        }

        // Makes sure kind 10 fills its background on the next paint after configuration.
        needsRepaint = true;
    }

    /**
     * Paint the area/background.
     *
     * @param g      the Graphics object, where it should be painted
     * @param x      the left corner of the rectangle to draw
     * @param y      the top corner of the rectangle to draw
     * @param width  the width of the rectangle to draw
     * @param height the height of the rectangle to draw
     */
    public final void paint(final Graphics g, final int x, final int y,
                            final int width, final int height) {
        // The caller's clip is saved and restored around this paint, so narrowing it to the
        // rectangle does not affect later drawing.
        final int clip[] = ScreenManager.saveClip(g);

        g.clipRect(x, y, width, height);
        if (this.filled) {
            // Kind 10 fills only once after each configure. Every other filled kind fills on every
            // paint.
            if (kind != 10 || needsRepaint) {
                g.setColor(this.backgroundColor);
                g.fillRect(x, y, width, height);
                needsRepaint = false;
            }
        }

        if (this.showWatermark) {
            if (watermark != null) {
                g.drawImage(watermark, StyleManager.screenWidth / 2,
                        StyleManager.screenHeight / 2, Graphics.VCENTER
                        | Graphics.HCENTER);
            }
        }
        if (this.hasShadow) {
            // The shadow is anchored at its bottom edge to the top of the soft key bar, and it
            // always starts at x = 0. The watermark is likewise centred on the screen, not on the
            // rectangle.
            g.drawImage(shadow, 0, StyleManager.screenHeight - SoftKeyBar.barHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        ScreenManager.restoreClip(g, clip);
    }
}

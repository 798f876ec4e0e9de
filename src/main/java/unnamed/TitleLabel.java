/*
 * Single-line title label whose look depends on a skin index: font, text colour and padding come
 * from StyleManager, and the background is either a border image or a solid colour. In mode 1 with
 * a skin other than -1 the image is titlebar.png, or titlebar_long.png in landscape; otherwise the
 * skin's colour 0 fills the box. paint draws that background under the text, and relayout swaps
 * the image when the orientation changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleLabel extends TextLabel {
    private boolean longTitle;
    private Image image;
    private int color;
    private int skin;

    /**
     * The text-only constructor sets no font, padding or background, so color stays 0 and paint
     * fills with it.
     */
    public TitleLabel(final String text) {
        this.setSingleLine(true);
        this.setText(text);
        this.setVisible(true);
    }

    public TitleLabel(final int skin, final String text) {
        this(text);
        this.skin = skin;
        this.setFont(StyleManager.fontIcon);
        this.setMargins(1, 0);
        this.setTextColor(StyleManager.getColor(skin, 1));
        // Skin -1 in mode 1 uses the separate title spacer padding.
        if (StyleManager.mode == 1 && skin == -1) {
            this.setPadding(StyleManager.titleSpacerA, 0, StyleManager.titleSpacerC, StyleManager.titleSpacerD);
        } else {
            this.setPadding(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight, StyleManager.titleMarginBottom);
        }
        if (StyleManager.mode == 1 && skin != -1) {
            if (StyleManager.landscape) {
                this.image = StyleManager.getIndexedImage(skin, "titlebar_long.png");
                this.longTitle = true;
            } else {
                this.image = StyleManager.getIndexedImage(skin, "titlebar.png");
            }
        } else {
            this.color = StyleManager.getColor(skin, 0);
        }
    }

    /**
     * Affects only the solid fill and has no effect while an image is set.
     */
    public final void setColor(final int color) {
        this.color = color;
    }

    public final void paint(final Graphics g, final int flags) {
        if (this.image != null) {
            GraphicsUtil.drawBorderImage(g, this.image, this.left, this.top, this.width, this.height);
        } else {
            g.setColor(this.color);
            g.fillRect(this.left, this.top, this.width, this.height);
        }
        super.paint(g, flags);
        // Text that still needs another frame reschedules a repaint of this label.
        if (this.needsRepaint()) {
            ScreenManager.getInstance().scheduleEvent(TextLabel.EVENT_REPAINT, this);
        }
    }

    public final void relayout() {
        super.relayout();
        // reload the background when the orientation no longer matches the loaded image
        if (this.image != null && this.longTitle ^ StyleManager.landscape) {
            if (StyleManager.landscape) {
                this.image = StyleManager.getIndexedImage(this.skin, "titlebar_long.png");
            } else {
                this.image = StyleManager.getIndexedImage(this.skin, "titlebar.png");
            }
            this.longTitle = StyleManager.landscape;
        }
    }
}

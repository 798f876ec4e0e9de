/*
 * Draws a vertical separator inside the style's side slot. Tick marks from GraphicsUtil go at its
 * top and bottom, with a filled bar between them when there is room.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget {
    int color;

    /**
     * Leaves color at 0, so painting uses color value 0.
     */
    public SeparatorItem() {
    }

    public SeparatorItem(int colorKey) {
        this.color = StyleManager.getColor(colorKey, 1);
    }

    public final int getWidth() {
        return StyleManager.sideSlotWidth;
    }

    public final int getMinimumSize() {
        return StyleManager.iconSpan;
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        g.setColor(this.color);
        // Drawing starts one side-slot width left of x; the width argument is used as a downward
        // offset from y.
        x -= StyleManager.sideSlotWidth;
        GraphicsUtil.drawTicks(g, x, y + width, StyleManager.iconGridA);
        GraphicsUtil.drawTicks(g, x, y + width + height - StyleManager.iconCount,
                          StyleManager.iconGridB);
        // The bar fills only the space between the two tick regions. Example: iconCount 4 and
        // height 20 give a 12-pixel bar starting 4 below the top.
        if (height > StyleManager.iconCount << 1) {
            g.fillRect(x, y + width + StyleManager.iconCount,
                              StyleManager.sideSlotWidth, height - (StyleManager.iconCount << 1));
        }
    }
}

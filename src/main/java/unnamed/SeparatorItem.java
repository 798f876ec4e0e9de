package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends ItemDecoration {
    int color;

    public SeparatorItem() {
    }

    /**
     * With the no-argument constructor, color stays 0.
     */
    public SeparatorItem(int colorKey) {
        this.color = Resources.getColor(colorKey, 1);
    }

    public final int getWidth() {
        return Resources.sideSlotWidth;
    }

    public final int getHeight() {
        return Resources.iconSpan;
    }

    /**
     * Here width is used as the y offset. It draws a top cap and a bottom cap, each iconCount
     * tall, and fills the gap between them only if height is more than two caps.
     */
    public final void paintBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(this.color);
        x -= Resources.sideSlotWidth;
        Painter.drawIcon(g, x, y + width, Resources.iconGridA);
        Painter.drawIcon(g, x, y + width + height - Resources.iconCount,
                          Resources.iconGridB);
        if (height > Resources.iconCount << 1) {
            g.fillRect(x, y + width + Resources.iconCount,
                              Resources.sideSlotWidth, height - (Resources.iconCount << 1));
        }
    }
}

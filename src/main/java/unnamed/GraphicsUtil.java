/*
 * Static MIDP drawing helpers. They paint a white wash at StyleManager.maxAlpha over the screen,
 * rows of horizontal ticks, and a rounded box with an optional border, flat fill or vertical
 * gradient. They also stack, split or scale images. The rounded box reads three parallel corner
 * tables indexed by a box type, and the background reuses one cached pixel row across calls.
 * scaleImage picks a size that keeps the aspect ratio and passes it to horizontal, which resamples
 * columns into a new image and hands that to vertical to resample rows, both with 16.16
 * fixed-point nearest-neighbour sampling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    /**
     * Cached row of ARGB pixels shared by every drawBackground call; it only grows, and its colour
     * is written only when it is allocated.
     */
    private static int[] lineBuffer;

    /**
     * Per box type, how far each top corner row is inset in pixels from the left and right edges;
     * the row count is the corner's height, and the bottom rows reuse it mirrored.
     */
    private static final int[][] cornerOffsets = {
                                                         {0},
                                                         {2, 1},
                                                         {4, 2, 1, 1},
                                                         {3, 1, 1, 0},
                                                         {5, 3, 2, 1, 1, 0}
                                                 };
    /**
     * Per box type, how many border pixels to draw at the inset of each corner row; each row must
     * be as long as the matching cornerOffsets row, and 0 draws nothing.
     */
    private static final int[][] cornerSizes = {
                                                       {0},
                                                       {0, 1},
                                                       {0, 2, 1, 1},
                                                       {0, 2, 3, 3},
                                                       {0, 2, 4, 3, 2, 3}
                                               };
    /**
     * Thickness in pixels of the straight border edges for each box type.
     */
    private static final int[] cornerSteps = {1, 1, 1, 2, 2};

    public static void drawBackground(Graphics g) {
        int width = StyleManager.screenWidth;
        int height = StyleManager.screenHeight;

        // Reallocates only when the screen is wider than the cached row, so a narrower screen
        // reuses it and draws just its first width pixels.
        if ((lineBuffer == null) || (lineBuffer.length < width)) {
            lineBuffer = new int[width];

            // White with StyleManager.maxAlpha as the alpha byte; drawRGB below blends it over
            // whatever is already drawn.
            int color = (StyleManager.maxAlpha << 24) | 0xFFFFFF;

            for (int i = 0; i < width; i++) {
                lineBuffer[i] = color;
            }
        }

        // Draws the same one-pixel row at every y, so a single buffer covers the whole screen.
        for (int i = 0; i < height; i++) {
            g.drawRGB(lineBuffer, 0, width, 0, i, width, 1, true);
        }
    }

    public static void drawTicks(Graphics g, int x, int y, int[][] ticks) {
        // ticks[0] holds each row's x offset and ticks[1] its length; ticks[0].length sets the
        // number of rows, drawn one pixel apart.
        int height = ticks[0].length;

        for (int i = 0; i < height; i++) {
            // A drawRect of width n-1 and height 0 outlines exactly n pixels on one row, e.g.
            // length 3 covers x to x+2.
            g.drawRect(x + ticks[0][i], y + i, ticks[1][i] - 1, 0);
        }
    }

    /**
     * Draws an arrow given as tick rows; same as drawTicks.
     */
    public static void drawArrow(Graphics g, int x, int y, int[][] ticks) {
        drawTicks(g, x, y, ticks);
    }

    /**
     * properties bits: 0x01 border, 0x02 flat fill, 0x04 vertical gradient; 0x08 leaves the bottom
     * rows square, and 0x10 and 0x20 keep the fill from being inset on the left and right. colors
     * are read in order: the border colour first when 0x01 is set, then the fill colour or the
     * gradient's start and end.
     */
    public static void drawGradientBox(Graphics g, int x, int y, int width, int height, int properties, int type, int[] colors) {
        boolean border = ((properties & 0x01) != 0);
        boolean fill = ((properties & 0x02) != 0);
        boolean gradient = ((properties & 0x04) != 0);
        boolean symmetric = ((properties & 0x08) == 0);
        boolean topLeft = ((properties & 0x10) == 0);
        boolean topRight = ((properties & 0x20) == 0);

        // When both fill and gradient are set, the gradient is what gets drawn.
        boolean filled = fill | gradient;

        int color = 0;
        int fillColor = 0;
        int c0 = 0, c1 = 0;

        int fr = 0, sr = 0;
        int fg = 0, sg = 0;
        int fb = 0, sb = 0;

        if (border) {
            color = colors[0];
        }

        if (fill) {
            fillColor = border ? colors[1] : colors[0];
        }

        if (gradient) {
            c0 = border ? colors[1] : colors[0];
            c1 = border ? colors[2] : colors[1];
        }

        // Splits the start and end colours into 8-bit channels for per-row interpolation.
        if (gradient) {
            fr = (c0 >> 16) & 0xFF;
            sr = (c1 >> 16) & 0xFF;

            fg = (c0 >> 8) & 0xFF;
            sg = (c1 >> 8) & 0xFF;

            fb = c0 & 0xFF;
            sb = c1 & 0xFF;
        }

        // min is the first row's inset, where the straight top and bottom edges start; max is the
        // corner height in rows; delta is the edge thickness minus one, because drawRect draws one
        // pixel more than its size.
        int min = cornerOffsets[type][0];
        int max = cornerOffsets[type].length;
        int delta = cornerSteps[type] - 1;

        for (int i = 0; i < height; i++) {
            int offset = 0;
            int length = 0;

            // For type 2 the top rows are inset 4, 2, 1 and 1, with border runs of 0, 2, 1 and 1
            // pixels; with height 20, bottom rows 16 to 19 read the table backwards, so row 19
            // uses index 0.
            if (i < max) {                              // top
                offset = cornerOffsets[type][i];
                length = cornerSizes[type][i];
            } else if (symmetric && (i >= (height - max))) {    // bottom
                offset = cornerOffsets[type][height - i - 1];
                length = cornerSizes[type][height - i - 1];
            }

            // A cleared 0x10 or 0x20 bit insets that side of the fill by the corner offset; a set
            // bit runs the fill to the box edge.
            int sx = topLeft ? offset : 0;
            int sw = width - (topRight ? offset : 0) - sx;

            if (filled) {
                if (gradient) {
                    // cr is the row's progress i/height in 16.16 fixed point; with height 10 and i
                    // 5, cr is 32768, so red going from 0 to 200 gives 0 + (32768*200 >> 16) =
                    // 100.
                    int cr = ((i << 16) / height);

                    int mr = fr + (((cr * (sr - fr)) >> 16));
                    int mg = fg + (((cr * (sg - fg)) >> 16));
                    int mb = fb + (((cr * (sb - fb)) >> 16));

                    g.setColor(((mr << 16) | (mg << 8) | mb));
                } else {
                    g.setColor(fillColor);
                }

                g.drawRect(x + sx, y + i, sw - 1, 0);
            }

            // The same run is drawn on both sides, measured from the left inset and mirrored from
            // the right edge, whatever the 0x10 and 0x20 bits say.
            if (border && (length > 0)) {                   // borders
                g.setColor(color);
                g.drawRect(x + offset, y + i, length - 1, 0);
                g.drawRect(((x + width) - offset) - length, y + i, length - 1, 0);
            }
        }

        if (border) {           // borders
            g.setColor(color);

            // The top and bottom edges run between the first-row insets and are cornerSteps pixels
            // thick.
            g.drawRect(x + min, y, width - 1 - (min << 1), delta);
            g.drawRect(x + min, (y + height - 1) - delta, width - 1 - (min << 1), delta);

            // The left and right edges cover the rows between the top and bottom corners.
            g.drawRect(x, y + max, delta, height - (max << 1) - 1);
            g.drawRect((x + width - 1) - delta, y + max, delta, height - (max << 1) - 1);
        }
    }

    /**
     * Stacks copies of the source band that starts at row y, is height rows tall and spans the
     * full image width, downward from yPos until maxWidth rows are covered; height must be
     * nonzero. For maxWidth 25 and height 10, pad is 5 and count is 3, giving strips of 10, 10 and
     * 5 rows.
     */
    public static void drawImageRow(Graphics g, Image image, int xPos, int yPos, int maxWidth, int y, int height) {
        int width = image.getWidth();
        int pad = (maxWidth % height);
        boolean extra = (pad != 0);

        int count = (maxWidth / height) + (extra ? 1 : 0);

        for (int i = 0; i < count; i++) {
            g.drawRegion(image,
                         0, y,
                         width, extra && (i == (count - 1)) ? pad : height,
                         0,
                         xPos, yPos + (i * height),
                         Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawBorderImage(Graphics g, Image image, int x, int y, int width, int height) {
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        // min is half the smaller of the box and image heights; for a box 40 high and an image 16
        // high it is 8, so the image's top 8 rows go at the top, its bottom 8 rows at the bottom,
        // and the 24 rows between are filled.
        int min = Math.min(height / 2, iHeight / 2);
        int xspace = min << 1;

        // draw background (if necessary)
        if (xspace < height) {
            int[] rgb = new int[1];
            // The gap takes the colour of the image's pixel at column 0 of its middle row.
            image.getRGB(rgb, 0, 1, 0, (iHeight / 2), 1, 1);

            g.setColor(rgb[0]);
            g.fillRect(x, y + min, width, height - xspace);
        }

        // draw border
        g.drawRegion(image,
                     0, 0,
                     iWidth, min,
                     0,
                     x, y,
                     Graphics.TOP | Graphics.LEFT);

        // The image keeps its own width and is not stretched; only the middle fill spans the box
        // width.
        g.drawRegion(image,
                     0, iHeight - min,
                     iWidth, min,
                     0,
                     x, y + height - min,
                     Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nearest-neighbour resampling drawn straight to g, one output row at a time: output row i and
     * column k read source row i*vScale and column k*hScale, and the result is centred in the
     * maxWidth by maxHeight area.
     */
    public static void drawScaledTile(Graphics g, Image image, int x, int y, int maxWidth, int maxHeight) {
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        // create temporary line buffer to hold a single line of source image data
        int[] pixel = new int[iWidth];

        // scale image so it fits within required dimensions
        int vScale = StringUtil.divide(iHeight, maxHeight);
        int hScale = StringUtil.divide(iWidth, maxWidth);

        // determine new dimensions
        int newHeight = StringUtil.divide(iHeight, vScale);
        int newWidth = StringUtil.divide(iWidth, hScale);

        // calculate offset for centering
        int xOffset = (maxWidth - newWidth) / 2;
        int yOffset = (maxHeight - newHeight) / 2;

        // create temporary line buffer to hold a single line of scaled image data
        int[] scaledPixel = new int[newWidth];

        for (int i = 0; i < newHeight; i++) {
            // Clamps to the last source row so getRGB stays in bounds when the stride overshoots.
            int j = (((i * vScale) >= iHeight) ? (iHeight - 1) : (i * vScale));

            image.getRGB(pixel, 0, iWidth, 0, j, iWidth, 1);

            // process each pixel
            for (int k = 0; k < newWidth; k++) {
                int l = (((k * hScale) >= iWidth) ? (iWidth - 1) : (k * hScale));
                scaledPixel[k] = pixel[l];
            }
            // Drawn with alpha processing, so transparent source pixels stay transparent.
            g.drawRGB(scaledPixel, 0, newWidth,
                      x + xOffset, y + i + yOffset,
                      newWidth, 1,
                      true);
        }
    }

    /**
     * Fits the source inside width by height while keeping its aspect ratio: a 200x100 source into
     * 100x30 first tries 100x50, which is too tall, so it becomes 60x30.
     */
    public static final Image scaleImage(Image sourceImage, int width, int height, int textureMode) {
        int sourceWidth = sourceImage.getWidth();
        int sourceHeight = sourceImage.getHeight();

        int stepX = 0;
        int stepY = 0;

        if (sourceWidth >= sourceHeight) {
            stepX = width;
            stepY = (stepX * sourceHeight) / sourceWidth;

            if (stepY > height) {
                stepY = height;
                stepX = (stepY * sourceWidth) / sourceHeight;
            }
        } else {
            stepY = height;
            stepX = (stepY * sourceWidth) / sourceHeight;

            if (stepX > width) {
                stepX = width;
                stepY = (stepX * sourceHeight) / sourceWidth;
            }
        }

        // Never enlarges past the source size and never goes below 1 pixel, which also keeps the
        // divisors in horizontal and vertical nonzero.
        stepY = Math.max(1, (sourceHeight < stepY ? sourceHeight : stepY));
        stepX = Math.max(1, (sourceWidth < stepX ? sourceWidth : stepX));

        Image result = horizontal (sourceImage, stepX, stepY);
        return result;
    }

    /**
     * Scale sourceImage horizontally, then vertically
     *
     * @param sourceImage   image to be resized, note: sourceImage will not be modified!
     * @param stepX         new width of image
     * @param stepY         new height of image
     * @return return new image resized
     */
    private static Image horizontal(Image sourceImage, int stepX, int stepY) {
        Image result = sourceImage;

        int sourceWidth = result.getWidth();
        int sourceHeight = result.getHeight();

        // A mutable image starts filled with opaque white, so transparent source pixels come out
        // white.
        Image horizontalScaledImage = Image.createImage(stepX, sourceHeight);
        Graphics g = horizontalScaledImage.getGraphics();

        int i = 0;
        // Source columns per output column in 16.16 fixed point, starting half a step in so each
        // column samples the middle of its span: a 200-wide source with stepX 50 takes columns 2,
        // 6, 10 and so on. sourceWidth << 16 stays in range only for widths below 32768.
        int offset = ((sourceWidth << 16) / stepX);
        int center = offset / 2;        // 16.16 fixed point source position of the current column

        for (i = 0; i < stepX; i++) {
            // The one-column clip lets drawImage copy just the shifted source column onto column
            // i.
            g.setClip(i, 0, 1, sourceHeight);

            g.drawImage(result, i - (center >> 16), 0, Graphics.TOP | Graphics.LEFT);

            center += offset;
        }

        result = vertical (horizontalScaledImage, stepX, stepY);
        return result;
    }

    /**
     * Scale sourceImage vertically
     *
     * @param sourceImage   image to be resized, note: sourceImage will not be modified!
     * @param stepX         width of image
     * @param stepY         new height of image
     * @return return new image resized vertically
     */
    private static Image vertical(Image sourceImage, int stepX, int stepY) {
        Image result = sourceImage;

        int sourceHeight = result.getHeight();

        Image verticalScaledImage = Image.createImage(stepX, stepY);
        Graphics g = verticalScaledImage.getGraphics();

        int i = 0;
        // Same fixed-point stepping as horizontal, applied to rows.
        int offset = ((sourceHeight << 16) / stepY);
        int center = offset / 2;        // 16.16 fixed point source position of the current row

        for (i = 0; i < stepY; i++) {
            g.setClip(0, i, stepX, 1);
            g.drawImage(result, 0, i - (center >> 16), Graphics.TOP | Graphics.LEFT);

            center += offset;
        }

        result = verticalScaledImage;
        return result;
    }
}

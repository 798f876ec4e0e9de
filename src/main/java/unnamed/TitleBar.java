package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bar component spanning the screen width at the top of the screen.
 * <p>
 * The bar is painted with a gradient fill or a solid background
 * colour and a 1-pixel line along its bottom edge. A press in the
 * right third of the bar activates the owner's right command.
 * </p>
 */
public final class TitleBar extends Component {

    /** The calculated height of the title bar including margins. */
    public static int barHeight = (StyleManager.cmdMarginV << 1) + StyleManager.fontCmd.getHeight();
    private boolean useAccent = true;
    private SoftKeyBar owner;

    /**
     * Constructs a new TitleBar owned by the specified SoftKeyBar.
     *
     * @param owner the SoftKeyBar whose right command this bar activates
     */
    public TitleBar(SoftKeyBar owner) {
        this.owner = owner;
        // The bar always spans the full screen width at the origin, whatever its parent lays out.
        this.setBounds(0, 0, StyleManager.screenWidth, TitleBar.barHeight);
    }

    /**
     * Paints this title bar with default styling.
     *
     * @param graphics the graphics context to draw on
     */
    public final void paint(Graphics graphics) {
        this.paintBar(graphics, 0);
    }

    /**
     * Paints this title bar.
     * <p>
     * The painting process:
     * <ol>
     * <li>Draws a gradient fill if soft key colors are configured,
     *     or a solid background color otherwise</li>
     * <li>Paints a 1-pixel line on the bottom row of the bar using
     *     either the accent color or command color depending on the
     *     theme mode</li>
     * </ol>
     * </p>
     *
     * @param graphics the graphics context to draw on
     * @param themeId unused
     */
    public final void paintBar(Graphics graphics, int themeId) {
        if (StyleManager.softKeyColors != null) {
            // Height barHeight - 1 leaves the bottom row for the 1-pixel line drawn after it.
            GraphicsUtil.drawGradientBox(graphics, 0, 0, StyleManager.screenWidth, TitleBar.barHeight - 1, 4, 0, StyleManager.softKeyColors);
        } else {
            graphics.setColor(StyleManager.softKeyBackground);
            graphics.fillRect(0, 0, StyleManager.screenWidth, TitleBar.barHeight - 1);
        }
        // The accent colour applies only outside theme mode 1 and only when useAccent is set;
        // otherwise colorCmdA is used.
        if (StyleManager.mode != 1 && this.useAccent) {
            graphics.setColor(StyleManager.getColor(0, 1));
        } else {
            graphics.setColor(StyleManager.colorCmdA);
        }
        graphics.fillRect(0, TitleBar.barHeight - 1, StyleManager.screenWidth, 1);
    }

    /**
     * Handles pointer press events on the title bar.
     * <p>
     * A press in the right third of the screen width, while the owner
     * has a right command, is passed to the SoftKeyBar's
     * {@code activateRight()} method. Other presses go to the
     * superclass.
     * </p>
     *
     * @param pressX the X coordinate where the press occurred
     * @param pressY the Y coordinate where the press occurred
     * @param currentX the current X coordinate
     * @param currentY the current Y coordinate
     * @return {@code true} if the event was handled, {@code false} otherwise
     */
    public final boolean onPointerPressed(int pressX, int pressY, int currentX, int currentY) {
        // Right third of the screen: with a 240-pixel width, x from 160 to 240 inclusive.
        int startX = StyleManager.screenWidth - StyleManager.screenWidth / 3;
        int endX = StyleManager.screenWidth;
        // Uses screen coordinates directly, which holds because the bar sits at x = 0.
        if (this.owner.rightCommand != null && currentX >= startX && currentX <= endX) {
            return this.owner.activateRight();
        }
        return super.onPointerPressed(pressX, pressY, currentX, currentY);
    }

    /**
     * Ignores drag events on the title bar.
     *
     * @param startX the X coordinate where the drag started
     * @param startY the Y coordinate where the drag started
     * @param currentX the current X coordinate of the drag
     * @param currentY the current Y coordinate of the drag
     * @return {@code false} (not handled)
     */
    public final boolean onPointerDrag(int startX, int startY, int currentX, int currentY) {
        return false;
    }
}

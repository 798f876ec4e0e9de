package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image centred in its row. Once animated, the image is a strip of square frames stacked
 * vertically, and the frames are cycled on timed events of the {@link ScreenManager}.
 */
public final class AnimatedIcon extends Component {
    private Image image;

    // Height of one frame; the whole image when not animated
    private int frameHeight;
    private int frameCount = 1;
    private int frame;

    // Milliseconds between frames
    private int delay;
    private boolean running;

    // The image has transparent parts, so the screen behind it is repainted for each frame
    private boolean transparent;

    public AnimatedIcon(Image image) {
        this.image = image;
        this.frameHeight = image.getHeight();
    }

    /**
     * Creates an icon from the image scaled down to fit the given size.
     */
    public AnimatedIcon(Image image, int width, int height, int mode) {
        this(GraphicsUtil.scaleImage(image, width, height, mode));
    }

    /**
     * Makes the image a strip of square frames shown every delay ms.
     */
    public final void initAnimation(int delay) {
        this.delay = delay;
        this.frameHeight = image.getWidth();
        this.frameCount = image.getHeight() / frameHeight;
        this.frame = 0;
    }

    public final void startAnimation() {
        running = true;
        ScreenManager.getInstance().scheduleEvent(delay, this);
    }

    public final void stopAnimation() {
        running = false;
        ScreenManager.getInstance().cancelEvents(this);
    }

    public final void setTransparent(boolean on) {
        transparent = on;
    }

    public final int getHeight() {
        return paddingTop + frameHeight + paddingBottom;
    }

    public final void paint(Graphics g) {
        int x = left + paddingLeft + (innerWidth - image.getWidth()) / 2;
        int y = top + paddingTop;

        beginPaint(g);
        g.clipRect(x, y, image.getWidth(), frameHeight);
        g.drawImage(image, x, y - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
        endPaint(g);
    }

    /**
     * Shows the next frame and asks for the one after it.
     */
    public final void paint(Graphics g, int phase) {
        if (running) {
            frame = (frame + 1) % frameCount;
            if (transparent) {
                ScreenManager.getInstance().requestRepaint();
            } else {
                paint(g);
            }
            ScreenManager.getInstance().scheduleEvent(delay, this);
        }
    }
}

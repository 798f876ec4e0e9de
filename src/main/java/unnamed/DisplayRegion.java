package unnamed;

/**
 * A timed partial repaint of one component, queued by the {@link ScreenManager}.
 */
public final class DisplayRegion {

    /** The component to repaint. */
    public final Component target;

    /** The time the repaint is due, in ms of the frame clock. */
    public final int offsetX;

    /** The repaint phase passed to the target. */
    public final int offsetY;

    public DisplayRegion(ScreenManager owner, Component target, int time, int phase) {
        this.target = target;
        this.offsetX = time;
        this.offsetY = phase;
    }
}

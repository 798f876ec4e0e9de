package unnamed;

/**
 * Abstract base class extending {@link AbstractSelector} with a flag
 * and four integer properties.
 */
public abstract class BaseWidget extends AbstractSelector {

    /**
     * Shared state for subclasses.
     */
    protected boolean enabled;
    protected int count;
    protected int contentHeight;
    protected int scrollOffset;
    protected int lastScroll;

    /**
     * Sets the number of rows.
     */
    public void setItemCount(int value) {
        count = value;
    }
}

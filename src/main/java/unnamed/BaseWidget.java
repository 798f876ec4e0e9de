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
    protected int left;
    protected int top;
    protected int width;
    protected int height;
}

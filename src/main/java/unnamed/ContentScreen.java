/*
 * Abstract screen that adds a modal flag, a menu kind and a height, which defaults to zero.
 */
package unnamed;

public abstract class ContentScreen extends BaseScreen2 {
    public abstract boolean isModal();

    public abstract int getMenuKind();

    public ContentScreen(final int userId, final SoftKeyBar softKeyBar) {
        super(userId, softKeyBar);
    }

    public int getHeight() {
        return 0;
    }
}

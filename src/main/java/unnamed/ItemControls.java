/*
 * Extends PermissionChecker with selectable, content and enabled queries plus refresh and reset.
 */
package unnamed;

public interface ItemControls extends PermissionChecker {
    boolean isSelectable();

    boolean hasContent();

    boolean isEnabled();

    void refresh();

    void reset();
}

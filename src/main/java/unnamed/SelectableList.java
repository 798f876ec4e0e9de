/*
 * Lists that report counts, selectable indexes and current items, and set selection.
 */
package unnamed;

public interface SelectableList {

   int getCount();

   boolean isSelectable(int index);

   Component getCurrent();

   Component getLast();

   void setSelected(int pos, boolean selected);
}

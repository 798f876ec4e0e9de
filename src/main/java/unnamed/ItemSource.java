/*
 * Declares an indexed item source, with per-index text, icons and enabled state, calls to add,
 * clear and refresh items, and a ThumbnailStrip listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ItemSource {

    void setListener(ThumbnailStrip listener);

    int getCount();

    boolean isEnabled(int index);

    void add(Object item);

    void clear();

    void refresh();

    boolean isEmpty();

    int getIndex();

    Image getIcon(int index, boolean selected);

    int getSelected();

    int getLength();

    String getText(int index);
}

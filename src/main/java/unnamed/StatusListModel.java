/*
 * Lists the own-status entries for one account type to a list view. The constructor seeds a vector
 * of status codes chosen by type and by a config flag. add ignores its argument and replaces the
 * vector with items built by ContactMenuTask, which getIcon and isEnabled read as DialogScreen
 * objects, while getText reads by index alone.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StatusListModel implements ItemSource {
    private int statusType;
    private Vector items;
    private ThumbnailStrip listener;

    public StatusListModel(int type) {
        items = new Vector();
        statusType = type;

        // Code 1 always comes first, followed by the type-specific codes, then 5, the optional 12
        // and 13. For the msn index with text change supported that gives 1, 4, 6, 9, 7, 8, 5, 12,
        // 13, which is nine entries, and for an unlisted type it gives only 1, 5, 12, 13.
        items.addElement(new Integer(1));

        if (type == AppController.msnIndex) {
            items.addElement(new Integer(4));
            items.addElement(new Integer(6));
            items.addElement(new Integer(9));
            items.addElement(new Integer(7));
            items.addElement(new Integer(8));
        } else if (type == AppController.yahooIndex) {
            items.addElement(new Integer(4));
        } else if (type == AppController.icqIndex) {
            items.addElement(new Integer(6));
        } else if (type == AppController.aimIndex) {
            items.addElement(new Integer(4));
        }

        items.addElement(new Integer(5));
        boolean supportsTextChange = ConfigManager.getInstance().getBoolean("supportedOwnStatusTextChange", true);
        if (supportsTextChange) {
            items.addElement(new Integer(12));
        }
        items.addElement(new Integer(13));
    }
    public final void setListener(ThumbnailStrip t) {
        listener = t;
    }
    /**
     * Codes 12 and 13 map to fixed images, using the _02 file when selected and the _01 file
     * otherwise; any other code takes its icon name from the config for this status type.
     */
    public final Image getIcon(int i, boolean selected) {
        Image result;
        DialogScreen screen = (DialogScreen)items.elementAt(i);
        switch((screen.screenId)) {
            case 12: {
                result = StyleManager.getImage(selected ? "CM_Me_status_message_02.png" : "CM_Me_status_message_01.png");
                break;
            }
            case 13: {
                result = StyleManager.getImage(selected ? "CM_Me_user_tile_02.png" : "CM_Me_user_tile_01.png");
                break;
            }
            default: {
                String statusCode = ConfigManager.getInstance().getStatusIcon(statusType, screen.screenId, selected);
                result = StyleManager.getIndexedImage(statusType, statusCode);
                break;
            }
        }
        return result;
    }
    public final int getCount() {
        return items.size();
    }
    public final int getSelected() {
        return 24;
    }
    public final int getLength() {
        return 28;
    }
    public final int getIndex() {
        return 3;
    }
    public final boolean isEnabled(int i) {
        return ((DialogScreen)items.elementAt(i)).isEnabled();
    }

    public final String getText(int i) {
        return ContactMenuTask.getOwnStatusItemText(statusType, i);
    }

    public final boolean isEmpty() {
        return true;
    }

    /**
     * Only resets the listener's focus to the first row, so setListener must be called first; the
     * items are left untouched.
     */
    public final void clear() {
        listener.setFocusIndex(0);
    }

    public final void add(Object o) {
        items = ContactMenuTask.buildOwnStatusItems(statusType);
    }

    public final void refresh() {
    }
}

package unnamed;

import java.util.Vector;

/**
 * Phone book import screen (screen type 27): lists the numbers of the device's contact list with a
 * check box each. The menu ticks or unticks the focused entry and adds the ticked ones as contacts.
 */
public final class ProfileInfo extends BaseScreen {
    /** The phone book entries, each a String[] {label, number}. */
    private Vector entries;
    private CheckBox[] boxes;

    public ProfileInfo(int userId) {
        super(userId, new SoftKeyBar(new Link(Strings.get(userId, Strings.MENU), new ContactMenuTask(20, userId)),
                new Link(Strings.get(userId, Strings.BACK), new ActionTask(userId, 99))));
        headerBar.setComponents(new Component[]{showHeaderBar ? new HeaderBar(userId) : null,
                new TitleLabel(userId, Strings.get(userId, Strings.IMPORT_ADDRESS_BOOK))});
        entries = ContactListLoader.loadContacts();
        boxes = new CheckBox[entries.size()];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new CheckBox(userId, false, ((String[]) entries.elementAt(i))[0]);
        }
        titleBar.setComponents(boxes);
        setFocus(titleBar);
        rootLayer.layout();
    }

    /**
     * Ticks or unticks the focused entry.
     */
    public final void setSelected(boolean selected) {
        int index = titleBar.getFocusIndex();
        if (index != -1) {
            boxes[index].setChecked(selected);
        }
    }

    /**
     * Returns the ticked entries, each a String[] {label, number}.
     */
    public final Vector getEventKey() {
        Vector selected = new Vector();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isChecked()) {
                selected.addElement(entries.elementAt(i));
            }
        }
        return selected;
    }
}

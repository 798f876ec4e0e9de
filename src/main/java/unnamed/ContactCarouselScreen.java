/*
 * Shows the community's roster in a CarouselList and also serves as that list's SelectableList.
 * Two ContactItem objects do all the drawing: leftItem is bound to the selected contact, and
 * rightItem is rebound to each other row as it is painted. reloadContacts shows either the
 * carousel or a no-contacts message, depending on the roster size. It runs when the screen is
 * entered forward toward destination 0 or 1, or from a ContentScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class ContactCarouselScreen extends BaseScreen implements SelectableList {
    /**
     * Null until reloadContacts first runs; getCount and setSelected read it.
     */
    private Vector contacts;
    private CarouselList carousel;
    private RichTextView titleLabel;
    private Link contactsCommand;
    private ContactItem leftItem;
    private ContactItem rightItem;

    public ContactCarouselScreen(int userId) {
        super(userId);
        // The left soft key stays empty when the DisplayContactCarousel flag is set.
        contactsCommand = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", false) ? null : new Link(Strings.get(userId, Strings.CONTACTS), new ContactMenuTask(17, userId));
        softKeys = new SoftKeyBar(contactsCommand, new Link(Strings.get(userId, Strings.BACK), new ActionTask(userId, 99)));
        refresh();
        headerBar.setComponents(new Component[]{showHeaderBar ? new HeaderBar(userId) : null, new TitleLabel(userId, Strings.get(userId, Strings.CAROUSEL_TITLE))});
        titleLabel = new RichTextView(userId);
        titleLabel.setText(Strings.get(userId, Strings.NO_CONTACTS));
        titleLabel.setFont(StyleManager.fontMedium);
        titleLabel.setAlignment(0);
        titleLabel.setMargins(0, 0);
        titleLabel.setWrapText(true);
        titleLabel.setPadding(4, 4, 4, 4);
        titleBar.setComponents(new Component[]{titleLabel});
        leftItem = new ContactItem(userId, 0);
        rightItem = new ContactItem(userId, 0);
        // With this screen as source, getCurrent, getLast and setSelected supply the carousel's
        // rows; direction 2 lets the carousel hand focus on at its ends.
        carousel = new CarouselList(this, new ScreenBackground(userId, 1));
        carousel.setNavigationMode(2);
    }

    public final void onTransition(BaseScreen2 baseScreen2, boolean forward, int destination) {
        if (forward && (destination == 0 || destination == 1) || baseScreen2 instanceof ContentScreen) {
            reloadContacts();
            setFocus(carousel);
            rootLayer.layout();
            NotificationManager.getInstance().showNext(userId);
        }
    }

    public final void reloadContacts() {
        contacts = AppController.getCommunity(userId).getRoster().getEntries();
        if (contacts.size() > 0) {
            // The previous selection is kept and clamped to the new roster: selection 7 with five
            // contacts becomes 4, and no previous selection becomes 0.
            int selected = carousel.getSelectedIndex();
            rootLayer.setComponents(new Component[]{menuContainer, headerBar, carousel, footerBar});
            setFocus(carousel);
            softKeys.leftCommand = contactsCommand;
            // refreshItems rereads the count and selects row 0 before the saved index is restored.
            carousel.refreshItems(0);
            if (selected >= 0) {
                if (selected < contacts.size()) {
                    carousel.selectIndex(selected);
                } else {
                    carousel.selectIndex(contacts.size() - 1);
                }
            } else {
                carousel.selectIndex(0);
            }
            carousel.layout();
        } else {
            // An empty roster swaps the carousel for the message and drops the contacts command.
            softKeys.leftCommand = null;
            rootLayer.setComponents(new Component[]{menuContainer, headerBar, titleBar, footerBar});
        }
        ((Canvas) ScreenManager.getInstance()).repaint();
    }

    public final int getCount() {
        return contacts.size();
    }

    /**
     * Answers for leftItem, which the carousel keeps bound to its selected row.
     */
    public final boolean isSelectable(int index) {
        return leftItem.isActionable();
    }

    public final Component getCurrent() {
        return leftItem;
    }

    public final Component getLast() {
        return rightItem;
    }

    /**
     * true binds the contact to leftItem, the selected renderer; false binds it to rightItem,
     * reused for each other row.
     */
    public final void setSelected(int whichItem, boolean type) {
        (type ? leftItem : rightItem).bind((Contact2)contacts.elementAt(whichItem), type);
    }
}

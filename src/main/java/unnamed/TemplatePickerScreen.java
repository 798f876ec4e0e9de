/*
 * Lists the user's message templates as dialog items in titleBar and hands the chosen text back to
 * the screen that opened the list. The constructor swaps in a Select/Menu soft-key bar and keeps
 * the previous one. It then builds the header and fills the list through loadItems, which has the
 * user's community prepare and return the templates. onResult handles three events: "EDIT" opens
 * an edit screen with the template's index and text, "OK" returns to the previous screen and
 * inserts the text, and "BACK" returns without text. A pointer press or drag on an
 * already-selected item acts as "OK".
 */
package unnamed;

import java.util.Hashtable;

public final class TemplatePickerScreen extends BaseScreen implements ResultListener {
    /**
     * One entry per template, in getTemplates order, so titleBar's selected index also indexes
     * this array.
     */
    private DialogScreen[] items;
    private BaseScreen returnScreen;
    /**
     * Soft-key bar set up by the base constructor, put back when a template is chosen with "OK".
     */
    private SoftKeyBar savedScreen;


    public TemplatePickerScreen(int userId, BaseScreen previousScreen) {
        super(userId, null);
        returnScreen = previousScreen;


        // Saved before being replaced; the new Select key carries an "OK" result action and Menu
        // opens ContactMenuTask 10.
        savedScreen = softKeys;
        softKeys = new SoftKeyBar(
                new Link(Strings.forUser(userId, Strings.SOFTKEY_SELECT), new ResultAction("OK")),
                new Link(Strings.forUser(userId, Strings.SOFTKEY_MENU), new ContactMenuTask(10, userId)));


        headerBar.setComponents(new Component[]{showHeaderBar ? new HeaderBar(userId) : null,
                                        new TitleLabel(userId, Strings.forUser(userId, Strings.TITLE_TEMPLATES))});

        refresh();
        loadItems();
    }

    public final void onTransition(BaseScreen2 screen, boolean appearing,int index) {

        // Reloads only when coming back from EditScreen while appearing with index 0 or 1; the
        // selection is read first and put back, so the edited template stays selected after
        // loadItems rebuilds the list.
        if (ScreenManager.getInstance().getPreviousForm() instanceof EditScreen) {         //returning from EDIT screen (left from its menu on a QWERTY phone)
            if (appearing && (index == 0 || index == 1)) {

                int templateIndex = titleBar.getSelectedIndex();
                loadItems();
                titleBar.setSelectedIndex(templateIndex);
            }
        }
    }

    public final void onResult(Object event) {

        // The item's label is the template text; in both "EDIT" and "OK", the empty-template
        // placeholder becomes an empty string before it is edited or inserted.
        String label = items[titleBar.getSelectedIndex()].getLabel();// get the text from the button

        if (event.equals("EDIT")) {
            Hashtable arguments = new Hashtable();

            if (label.equals(Strings.get(Strings.EMPTY_TEMPLATE))) {
                label = "";
            }

            // The edit screen, NavigationTask id 14, receives the template's position and text
            // under these two keys.
            arguments.put("index", new Integer(titleBar.getSelectedIndex()));
            arguments.put("text", label);

            AppController.getInstance().pushScreenObject((BaseScreen) new NavigationTask().createScreen(userId, 14, arguments));
            AppController.getInstance().refresh();
        } else if (event.equals("OK")) {
            if (label.equals(Strings.get(Strings.EMPTY_TEMPLATE))) {
                label = "";
            }

            // Restores the original soft keys before returning, then hands the text to whichever
            // of the three known screen types opened the list; any other type gets no text.
            softKeys = savedScreen;
            AppController.getInstance().pushScreenObject(returnScreen);
            AppController.getInstance().refresh();

            //  return to appropriate screen and insert template
            if (returnScreen instanceof ConversationScreen) {
                ((ConversationScreen) returnScreen).setInputText(label);
            } else if (returnScreen instanceof ChatScreen) {
                ((ChatScreen) returnScreen).setInputText(label);
            } else if (returnScreen instanceof SendToManyScreen) {
                ((SendToManyScreen) returnScreen).insertText(label);
            }

            NotificationManager.getInstance().clearSlot(userId, false);

        } else if (event.equals("BACK")) {
            AppController.getInstance().pushScreenObject(returnScreen);
            AppController.getInstance().refresh();
            NotificationManager.getInstance().clearSlot(userId, false);
        }
    }

    private void loadItems() {
        AppController.getInstance().getCommunity(userId).prepareTemplates();

        String[] templates = AppController.getInstance().getCommunity(userId).getTemplates();
        new StringBuffer().append("################my strings -templates :").append(templates[0]).toString();

        items = new DialogScreen[templates.length];

        for (int i = 0; i < templates.length; i++) {
            // Every item fires "OK", so activating any item works the same as Select.
            items[i] = new DialogScreen(new ResultAction("OK"), templates[i]);
            items[i].updateSoftKeys(0);
        }

        titleBar.setItems(items);


        titleBar.setBackground(new ScreenBackground(userId, 3));
        setFocus(titleBar);

        rootLayer.layout();
    }

    public final boolean handlePointerPress(int touchX, int touchY, int px, int py) {
        // Inclusive bounds check against the list; presses outside it go straight to the base
        // handling.
        if ((px >= titleBar.getX()) && (px <= (titleBar.getX() + titleBar.getWidth())) &&
                (py >= titleBar.getY()) && (py <= (titleBar.getY() + titleBar.getHeight()))) {


            int previousState = titleBar.getSelectedIndex();
            boolean handled = super.handlePointerPress(touchX, touchY, px, py);
            int currentState = titleBar.getSelectedIndex();

            // A handled tap that leaves the selection unchanged, meaning it hit the item already
            // selected, counts as choosing it; a tap that moves the selection only selects.
            if (handled && previousState == currentState) {

                onResult("OK");
            }
            return handled;

        }
        return super.handlePointerPress(touchX, touchY, px, py);
    }

    public final boolean handlePointerDrag(int touchX, int touchY, int px, int py) {
        int previousState = titleBar.getSelectedIndex();
        boolean handled = super.handlePointerDrag(touchX, touchY, px, py);
        int currentState = titleBar.getSelectedIndex();

        // Same rule for drags: a handled drag that keeps the selection confirms it.
        if (handled && previousState == currentState) {
            onResult("OK");
        }
        return handled;
    }

   
}

package unnamed;

/**
 * Rebuilds the contact tree for one account in the background.
 */
final class ReloadThread extends Thread {
    private ReloadThread(DisplayManager2 displayManager2Ref, int _id) {
        owner = displayManager2Ref;
        forceReload = false;
        accountIndex = _id;
    }

    ReloadThread(DisplayManager2 displayManager2Ref, int _componentId, boolean _forceReload) {
        this(displayManager2Ref, _componentId);
        forceReload = _forceReload;
    }

    public final void run() {
        byte loadState = DisplayManager2.getMessenger(accountIndex).getLoadState();
        // Runs only when the messenger load state is 2; otherwise the thread does nothing.
        if (loadState == 2) {
            DisplayManager2.getInstance();
            Session component = DisplayManager2.getSession(accountIndex);
            DisplayManager2.getInstance();
            component.setContactTree(DisplayManager2
                                .getMessenger(accountIndex).buildContactTree(false, forceReload));
        }
    }

    private int accountIndex;

    private boolean forceReload;

    private final DisplayManager2 owner;
}

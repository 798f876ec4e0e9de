/*
 * Runs a presence update for one account on its own thread. It acts only when the account's
 * connection state is 2. updatePresence is called with the forceReload flag, and the id it returns
 * is stored as the community's transaction id.
 */
package unnamed;

/**
 * Signs one account out in the background.
 */
final class ReloadThread extends Thread {
    private ReloadThread(AppController displayManager2Ref, int _id) {
        owner = displayManager2Ref;
        // The two-argument constructor leaves forceReload false; the public one overrides it.
        forceReload = false;
        accountIndex = _id;
    }

    ReloadThread(AppController displayManager2Ref, int _componentId, boolean _forceReload) {
        this(displayManager2Ref, _componentId);
        forceReload = _forceReload;
    }

    public final void run() {
        byte loadState = AppController.getCommunityData(accountIndex).getConnectionState();
        if (loadState == 2) {
            CommunityController component = AppController.getCommunity(accountIndex);
            component.setTransactionId(AppController
                                .getCommunityData(accountIndex).updatePresence(false, forceReload));
        }
    }

    private int accountIndex;

    private boolean forceReload;

    private final AppController owner;
}

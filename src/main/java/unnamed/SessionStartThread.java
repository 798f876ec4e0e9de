/*
 * Waits for the communities' connections to settle and then shuts the app down. It marks the
 * overlay visible, and only when some community is active does it save settings and poll every
 * community's connection state every 2 seconds. Each poll starts a ReloadThread for each community
 * in state 2. When no community is active, the thread goes straight to destroyApp.
 */
package unnamed;

final class SessionStartThread extends Thread {
    private final AppController session;
    private final boolean forceRefresh;

    /**
     * The flag is handed unchanged to every ReloadThread this thread starts.
     */
    SessionStartThread(AppController session, boolean flag) {
        this.session = session;
        forceRefresh = flag;
    }

    public final void run() {
        AppController.markOverlayVisible(session, true);

        int activeCount = session.countActive();

        if (activeCount > 0) {
            session.saveSettings();
            int count = AppController.communityCount;
            boolean done = false;
            // repeat until no community reports state 1 or 2
            while (!done) {
                done = true;
                for (int i = 0; i < count; i++) {
                    int state;
                    CommunityUIHandler handler = AppController.getCommunityData(i);
                    state = handler.getConnectionState();

                    switch (state) {
                        case 1:
                            done = false;
                            break;
                        case 2:
                            // A new ReloadThread starts on every pass while the community stays in
                            // state 2, so one is started about every 2 seconds.
                            ReloadThread t = new ReloadThread(session, i, forceRefresh);
                            t.start();
                            done = false;
                            break;
                        default:
                            break;
                    }
                }
                if (!done) {
                    try {
                        // Pauses 2000 ms between polls; an interruption only ends the pause early.
                        Thread.sleep(2000);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        AppController.destroyApp();
    }
}

package unnamed;

/**
 * Loads communities for a list after a configurable delay, 500 ms by default.
 */
final class CommunitiesLoaderThread extends Thread {
    private int listId;

    public CommunitiesLoaderThread(ServiceSelectScreen ProServiceSelectScreen, int listId) {
        this.listId = listId;
    }

    public final void run() {
        try {
            int loaderSleepTime;
            Thread.sleep(loaderSleepTime = ConfigManager.getInstance().getInt("communitiesLoaderSleepTime", 500));
        } catch (Exception e) {
        }
        // A listId of -1 only waits. The manager is initialized first if startup is still before
        // stage 2.
        if (listId != -1) {
            if (DisplayManager2.startupStage < 2)
                DisplayManager2.getInstance().initialize();
            DisplayManager2.getInstance();
            DisplayManager2.loadCommunities(listId);
            DisplayManager2.getInstance().showScreen(listId, 1);
        }
    }
}

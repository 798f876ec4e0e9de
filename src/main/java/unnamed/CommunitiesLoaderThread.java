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
        // A listId of -1 only waits. With fewer than two communities they were not loaded at
        // start-up, so they are loaded first.
        if (listId != -1) {
            if (AppController.communityCount < 2)
                AppController.getInstance().reloadCommunities();
            AppController.setCurrentIndex(listId);
            AppController.getInstance().refreshScreen(listId, 1);
        }
    }
}

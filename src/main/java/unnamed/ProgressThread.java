/*
 * Background worker that keeps loading images around the owner's current index while new load
 * requests keep arriving, then marks the cache worker as inactive.
 */
package unnamed;

final class ProgressThread extends Thread {
    private int lastValue;
    private final IdleGcThread host;

    ProgressThread(IdleGcThread host) {
        this.host = host;
        lastValue = ImageCache.getLoadCount(IdleGcThread.getOwner(this.host));
    }

    public final void run() {
        boolean doingWork = true;
        while (doingWork) {
            ImageCache.loadAround(IdleGcThread.getOwner(this.host), IdleGcThread.getOwner(this.host).currentIndex);
            // Subtracts the count seen on the previous pass, so the loop ends on the first pass
            // that finds no increase.
            ImageCache.setLoadCount(IdleGcThread.getOwner(this.host), ImageCache.getLoadCount(IdleGcThread.getOwner(this.host)) - lastValue);
            if (0 == ImageCache.getLoadCount(IdleGcThread.getOwner(this.host)))
                doingWork = false;

            lastValue = ImageCache.getLoadCount(IdleGcThread.getOwner(this.host));
        }
        ImageCache.setWorkerActive(IdleGcThread.getOwner(this.host), false);
    }
}

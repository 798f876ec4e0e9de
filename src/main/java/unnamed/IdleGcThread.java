/*
 * Background loop for an ImageCache. It sleeps on the ImageCache.instance monitor until the owner
 * is marked dirty, then loads the next item and may start a ProgressThread. If woken while the
 * owner is ready, or when interrupted, it runs garbage collection and exits.
 */
package unnamed;

final class IdleGcThread extends Thread {

    private final ImageCache owner;

    IdleGcThread(ImageCache seed) {
        this.owner = seed;
    }

    public final void run() {
        while(ImageCache.instance != null) {
            while(!this.owner.dirty) {
                synchronized(ImageCache.instance) {
                    try {
                        ImageCache.instance.wait();
                    } catch (InterruptedException e) {
                        Runtime.getRuntime().gc();
                        return;
                    }
                }
                if(this.owner.ready){
                    Runtime.getRuntime().gc();
                    return;
                }
            }
            ImageCache.nextLoad(this.owner);
            this.owner.dirty = false;
            // The worker flag is set before the thread starts, so a later pass cannot start a
            // second ProgressThread.
            if (this.owner.currentIndex >= 0
                      && !ImageCache.isWorkerActive(owner) && this.owner.getCount() > 0) {
                ImageCache.setWorkerActive(owner, true);
                new ProgressThread(this).start();
            }
        }
    }

    static ImageCache getOwner(IdleGcThread thread) {
        return thread.owner;
    }
}

/*
 * Timer task that wakes every thread waiting on the owner's pending-sound queue.
 */
package unnamed;

import java.util.TimerTask;

final class WakeupTask extends TimerTask {
    private final SoundPlayer owner;

    WakeupTask(SoundPlayer owner) {
        this.owner = owner;
    }

    public final void run() {
        synchronized (SoundPlayer.getPendingSounds(owner)) {
            SoundPlayer.getPendingSounds(owner).notifyAll();
        }
    }
}

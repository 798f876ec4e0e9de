/*
 * A TimerTask that asks its CameraController to start the preview on each run. Security and media
 * exceptions are printed and caught inside `run` rather than thrown out of it.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.media.MediaException;

final class PeriodicTaskRunner extends TimerTask {
    private final CameraController controller;
    PeriodicTaskRunner(final CameraController controller) {
        this.controller = controller;
    }
    public final void run() {
        try {
            controller.startPreview();
        } catch(final SecurityException se) {
            se.printStackTrace();
        } catch (final MediaException e) {
            e.printStackTrace();
        }
    }
}

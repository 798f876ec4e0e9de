package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera view: a live preview of the phone camera (MMAPI "capture://video") shown in the image
 * viewer of a community, and the picture taken from it.
 */
public final class CameraController {
    private static CameraController instance;

    private Timer timer = new Timer();
    private int communityId;
    private Player player;
    private VideoControl videoControl;
    /** The camera view is open. */
    private boolean available;
    private boolean previewActive;
    private boolean restart;
    /** When the last picture was taken. */
    private long lastUsed;

    public static CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * Prepares the camera view for a community; active marks the view as open.
     */
    public final void open(int communityId, boolean active) {
        this.communityId = communityId;
        this.available = active;
    }

    public final void prepare(int communityId, boolean active) {
        open(communityId, active);
    }

    /**
     * Shows the image viewer and starts the preview on the timer thread. Throws an Exception with
     * the message "CAMERA_USAGE_DELAY" while CameraUsageDelay ms have not passed since the last
     * picture.
     */
    public final void start() throws Exception {
        if (getElapsed() < ConfigManager.getInstance().getInt("CameraUsageDelay", 30000)) {
            throw new Exception("CAMERA_USAGE_DELAY");
        }
        ImageViewer.setCurrentScreen(AppController.getCurrentScreen());
        AppController.pushScreenObject(ImageViewer.getInstance(communityId));
        AppController.getInstance().refreshScreen(communityId, 0);
        timer.schedule(new PeriodicTaskRunner(this), 0);
    }

    /**
     * Opens the camera player and shows its video in the viewer.
     */
    public final void startPreview() throws MediaException {
        ImageViewer viewer = ImageViewer.getInstance(communityId);
        try {
            player = Manager.createPlayer("capture://" + ConfigManager.getVideoType());
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        player.realize();
        videoControl = (VideoControl) player.getControl("VideoControl");
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, ScreenManager.getInstance());
        videoControl.setVisible(true);
        player.start();
        viewer.setPlayer(player);
        viewer.setVideoControl(videoControl);
        viewer.setActive(false);
        previewActive = true;
        AppController.getInstance().refreshScreen(communityId, 0);
    }

    /**
     * Takes the picture, closes the preview and shows the picture in the viewer.
     */
    public final void capture() {
        ImageViewer viewer = ImageViewer.getInstance(communityId);
        byte[] data = viewer.takeSnapshot(null);
        lastUsed = System.currentTimeMillis();
        closePlayer();
        viewer.setActive(true);
        viewer.loadImage(data, 1);
        AppController.getInstance().refreshScreen(communityId, 0);
    }

    /**
     * Starts the preview again for another picture.
     */
    public final void retry() {
        timer.schedule(new PeriodicTaskRunner(this), 0);
    }

    /**
     * Starts a running preview over when a restart was asked for.
     */
    public final void restart() {
        if (restart) {
            restart = false;
            closePlayer();
            retry();
        }
    }

    public final void setRestart(boolean restart) {
        this.restart = restart;
    }

    public final boolean isPreviewActive() {
        return previewActive;
    }

    public final boolean isAvailable() {
        return available;
    }

    public final boolean isActive() {
        return isAvailable();
    }

    public final void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Stops and closes the camera player; closeView also marks the camera view as closed.
     */
    public final void release(boolean closeView) throws MediaException {
        if (player != null) {
            player.stop();
        }
        closePlayer();
        if (closeView) {
            available = false;
        }
    }

    private void closePlayer() {
        if (player != null) {
            player.close();
        }
        player = null;
        videoControl = null;
        previewActive = false;
    }

    /**
     * Shows the video again when the viewer is refreshed during a preview.
     */
    public final void toggleTorch() {
        if (videoControl != null) {
            videoControl.setVisible(previewActive);
        }
    }

    public final long getElapsed() {
        return System.currentTimeMillis() - lastUsed;
    }

    public final long getTimeSinceLastCapture() {
        return getElapsed();
    }

    public final long getLastUsed() {
        return lastUsed;
    }

    /**
     * The file extension of the pictures: snapshots are taken in the default PNG format.
     */
    public final String getEncoding() {
        return "png";
    }
}

/*
 * Plays alert sounds one at a time on its own singleton thread. playSound maps the alert-volume
 * setting to a level, reads the sound resource and queues its filename once, storing the player
 * arguments in pendingSounds under that filename. It then wakes the thread by notifying on the
 * instance. run takes the head of the queue, closes the previous player and calls playAlert, which
 * blocks on pendingSounds until playerUpdate notifies it. Only then is the head removed. The
 * queue, pendingSounds and instance monitors guard the state the caller threads and this thread
 * share.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ui.Main;

public final class SoundPlayer extends Thread implements PlayerListener {

    private static SoundPlayer instance = null;
    /**
     * Maps each queued filename to {filename, mime type, sound bytes, Integer volume}.
     */
    private Hashtable pendingSounds;
    /**
     * Filenames in play order. The head stays here while it plays, so duplicates of it are
     * rejected.
     */
    private Vector queue;
    private Player player;
    private final Timer timer = new Timer();
    private static boolean retryEnabled = true;
    private SoundPlayer() {
        pendingSounds = new Hashtable();
        queue = new Vector();
        player = null;
    }
    
    /**
     * The first call both creates the instance and starts its thread.
     */
    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
            instance.start();
        }
        return instance;
    }
    public final void run() {
        while (true) {
            //wait for items to be added to the queue
            if (queue.size() == 0) {
                // Sleeps until playSound notifies after queueing.
                synchronized (instance) {
                    try {
                        instance.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //get the sound for the first item in the queue
            Object[] entry = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    entry = (Object[]) pendingSounds.get(queue.elementAt(0));
                }
            }
            if (entry != null) {
                // Releases the previous player before a new one is made, ignoring any error from
                // it.
                if (player != null) {
                    try {
                        player.deallocate();
                        player.close();
                    } catch (Throwable ex) {
                    }
                }
                String nId = (String) entry[0];
                playAlert(nId,
                        (String) entry[1],
                        (byte[]) entry[2], ((Integer) entry[3]).intValue());
            }
            //remove the first item in the queue
            synchronized (queue) {
                // Removal happens only after playAlert returns, which keeps the sound in the queue
                // while it plays.
                if (queue.size() > 0) {
                    pendingSounds.remove(queue.elementAt(0));
                    queue.removeElementAt(0);
                }
            }
        }
    }

    // starts the sound and blocks until the player listener wakes this thread
    private void playAlert(String nId, String mime, byte[] soundBytes, int volumeLevel) {
        synchronized (pendingSounds) {
            new StringBuffer().append("util.SoundPlayer: playAlert [").append(nId).append("]").toString();
            // When createPlayer fails, player is null and this returns without blocking.
            if (soundBytes != null) {
                player = createPlayer(soundBytes, mime, volumeLevel);
            }
            if (player != null) {
                try {
                    player.start();
                    pendingSounds.wait();
                } catch (Throwable t) {
                    // A start or wait failure falls back to a 1.5 s vibration.
                    vibrate2(1500);
                }
            }
        }
    }

    /**
     * Any failure in creating, realizing or prefetching the player, or in setting its volume, is
     * caught and yields null.
     */
    private final Player createPlayer(byte[] soundBytes, String mimeType, int volumeLevel) {
        Player p = null;
        try {
            InputStream stream = new ByteArrayInputStream(soundBytes);
            p = Manager.createPlayer(stream, mimeType);
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            Controllable c = p;
            VolumeControl vc = (VolumeControl) c.getControl("VolumeControl");
            vc.setLevel(volumeLevel);
        } catch (Throwable t) {
            p = null;
        }
        return p;
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        // End of media closes the current player.
        if (player != null && p != null && event != null && event.equals(PlayerListener.END_OF_MEDIA)) {
            player.close();
        }
        // While retry is on, every event schedules a WakeupTask 500 ms later on the shared timer.
        // The direct notify below runs only when retry is off.
        if (retryEnabled) {
            Timer t = timer;
            TimerTask tt = new WakeupTask(this);
            t.schedule(tt, 500);
        }
        if (player != null && p != null && event != null && event.equals(PlayerListener.CLOSED) && !retryEnabled) {
            synchronized (pendingSounds) {
                //player gives controle to the calling object...
                pendingSounds.notifyAll();
            }
        }
    }

    /**
     * The path is the config path for index -1 followed by the configured message sound file name.
     */
    public final void playPrimaryAlert() {
        playSound(new StringBuffer()
                .append(ConfigManager.getConfigPath(-1))
                .append(ConfigManager.getInstance().getMsgSoundFile()).toString(),
                ConfigManager.getInstance().getMimeType());
    }

    public final void playSecondaryAlert() {
        playSound(new StringBuffer()
                .append(ConfigManager.getConfigPath(-1))
                .append(ConfigManager.getInstance().getContactSoundFile()).toString(),
                ConfigManager.getInstance().getMimeType());
    }

    /**
     * Sleeps for the same duration as the vibration, so the caller blocks until it ends.
     */
    public static void vibrate2(int duration) {
        Display.getDisplay(Main.instance).vibrate(duration);
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    private void playSound(String filename, String mime) {
        try {
            int alertVolume = 0;
            // Settings map to levels as 0 to 100, 1 to 30, 2 to 0 (silent), 3 to a 1 s vibration
            // with -1, and anything else to 0. Only a level above 0 gets queued, so setting 1
            // queues at 30.
            switch (AppController.getInstance().getAlertVolume()) {
                case 0:
                    alertVolume = 100;
                    break;
                case 1:
                    alertVolume = 30;
                    break;
                case 2:
                    alertVolume = 0;
                    break;
                case 3:
                    alertVolume = -1;
                    vibrate2(1000);
                    break;
                default:
                    break;
            }
            if (alertVolume > 0) {
                InputStream in = getClass().getResourceAsStream(filename);
                // The buffer is sized from available() and filled by a single read.
                byte[] soundBytes = new byte[in.available()];
                in.read(soundBytes);
                boolean newRequest = true;
                synchronized (queue) {
                    // A filename already queued, including the one playing, is not added again.
                    // This also stops its pendingSounds entry from being overwritten.
                    for (int y = 0; y < queue.size(); y++) {
                        if (((String) queue.elementAt(y)).equals(filename)) {
                            newRequest = false;
                            new StringBuffer().append("util.SoundPlayer: playAlert [").append(filename).append("] - sound already played").toString();
                            break;
                        }
                    }

                    if (newRequest) {
                        Object[] a = new Object[4];
                        a[0] = filename;
                        a[1] = mime;
                        a[2] = soundBytes;
                        a[3] = new Integer(alertVolume);
                        pendingSounds.put(filename, a);
                        queue.addElement(filename);
                        synchronized (instance) {
                            instance.notifyAll();
                        }
                    }
                }
                new StringBuffer().append("playSound ").append(filename).toString();

            }
        } catch (IOException ioe) {
            // On an IOException while reading, the user gets a 1 s vibration instead of the sound.
            new StringBuffer().append("SoundPlayer.playSound ").append(ioe).toString();
            ioe.printStackTrace();
            vibrate2(1000);
        }
    }

    /**
     * Lets other classes in the package, such as the wakeup task, use the pendingSounds monitor.
     */
    static Hashtable getPendingSounds(SoundPlayer soundPlayer) {
        return soundPlayer.pendingSounds;
    }
}

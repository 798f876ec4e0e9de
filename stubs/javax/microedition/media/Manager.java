/*
 * Stand-in for MMAPI's Manager, shadowing MicroEmulator's own one on the class path (stubs are
 * compiled ahead of it): MicroEmulator has no camera, its createPlayer(locator) answers null for
 * "capture://video". This one hands out a camera there, a Player whose VideoControl snapshot is a
 * small real PNG it draws (each shot a little different), and builds the sound players just as
 * MicroEmulator's Manager does. Only the members this application calls.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://video")) {
            return new Camera();
        }
        return null;
    }

    /** As MicroEmulator's: sampled audio and MIDI players, null for other types. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** The phone camera: realized, started and closed like a player; its video shows nowhere. */
    static final class Camera implements Player, VideoControl {

        private static int shots;

        private int state = UNREALIZED;

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setVisible(boolean visible) {
        }

        /** A 64x48 PNG: a coloured frame with a square whose place moves with each shot. */
        public byte[] getSnapshot(String imageType) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(40, 120, 200));
            g.fillRect(0, 0, 64, 48);
            g.setColor(Color.ORANGE);
            g.fillRect(4 + (shots++ % 5) * 10, 14, 16, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                return null;
            }
            return out.toByteArray();
        }

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-raw";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the images and other resources bundled with the application, and reads, lists and
 * writes files in the phone's file system through FileStore.
 */
public final class ResourceStore
{
    private static ResourceStore instance;

    private ResourceStore() {
    }

    public static ResourceStore getInstance() {
        if (instance == null) {
            instance = new ResourceStore();
        }
        return instance;
    }

    /**
     * Returns the bytes of a bundled resource, for example "/GENERAL/info.png", or null when
     * there is none or it cannot be read.
     */
    public final byte[] readBytes(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the bytes of a file in the file system; throws when it cannot be read.
     */
    public static byte[] readBytes(String folder, String name) throws IOException {
        return FileStore.getInstance().readFile(folder, name);
    }

    /**
     * Returns the folders and the files of a folder (see FileStore.listFiles); both lists are
     * empty when the phone has no file system access.
     */
    public static Vector[] readVectors(String folder) {
        try {
            return FileStore.getInstance().listFiles(folder);
        } catch (IOException e) {
            return new Vector[] { new Vector(), new Vector() };
        }
    }

    public static void writeBytes(String folder, String name, byte[] bytes) throws IOException {
        FileStore.getInstance().saveFile(folder, name, bytes);
    }
}

package unnamed;

import ui.Main;

/**
 * Version of the saved records. Every record store header is a name followed by
 * getVersionTag(), "_v" and the MIDlet version; a record saved by another version is not read
 * as it is (RmsPersistence calls tryReadState instead).
 */
public final class VersionController
{
    /** Separates the name from the version in a record header. */
    public static final String versionPrefix = "_v";

    private static VersionController instance;
    private static String version;

    private VersionController() {
    }

    public static VersionController getInstance() {
        if (instance == null) {
            instance = new VersionController();
        }
        return instance;
    }

    /**
     * Returns versionPrefix followed by the MIDlet version, for example "_v1.0.0".
     */
    public static String getVersionTag() {
        if (version == null) {
            version = Main.instance.getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "1.0.0";
            }
        }
        return versionPrefix + version;
    }
}

package unnamed;

/**
 * Key map for text input.
 * <p>
 * Each {@code KeyMap} associates a code with a set of character
 * strings assigned to individual key indices. Repeated presses of a
 * key cycle through the characters of its string.
 * </p>
 */
public final class KeyMap {

    /** Number of keys in a QWERTY key map.
     * <p>
     * This value is read from the configuration
     * ("qwertyNumberOfChars") during class initialization. */
    public static final int CHAR_COUNT = ConfigManager.getInstance().getInt("qwertyNumberOfChars", 95);
    // The key map code
    private String code = "";
    /** Array of character strings for each key. */
    private String[] keys;
    /** Key map without keys, labelled with the input mode name. */
    public static KeyMap baseKeyMap;

    /** The configured key maps ("defaultLatin", "defaultLatinCapital", ...). */
    public static KeyMap latin;

    public static KeyMap latinCapital;

    public static KeyMap numeric;

    public static KeyMap numbersOnly;

    /** The letter maps of ordinary text fields; user name and password fields keep latin. */
    public static KeyMap currentLatin;

    public static KeyMap currentLatinCapital;

    public static KeyMap qwertyLatin;

    public static KeyMap currentQwerty;

    public static KeyMap qwertyNumbersOnly;


    /** Key map with a code and no keys. */
    public KeyMap(String code) {
        this.code = code;
        this.keys = null;
    }

    /** Key map with 11 keys or {@link #CHAR_COUNT} keys; the code is cut to its first 3 characters. */
    public KeyMap(String code, String[] keys) {
        // Only complete maps are accepted: 11 keys for a keypad or CHAR_COUNT keys for QWERTY.
        if (keys.length != 11 && keys.length != KeyMap.CHAR_COUNT)
            throw new IllegalArgumentException("KeyMap should have all keys mapped.");
        this.keys = keys;
        // Codes shorter than 3 characters throw StringIndexOutOfBoundsException.
        this.code = code.substring(0, 3);
    }


    public final String getCode() {
        return this.code;
    }

    /** First two characters of the code. */
    public final String getShortCode() {
        KeyMap keyMap = this;
        // The code must have at least 2 characters; maps built with the one-argument constructor
        // may hold any length.
        return keyMap.code.substring(0, 2);
    }

    public final char charAt2(int index, int n) {
        String key;
        // Index n wraps around the key's characters: a key "abc" with n = 4 gives 'b'. An empty
        // key string throws on the modulo.
        return (key = this.keys[index]).charAt(n % key.length());
    }

    public final int getKeyCount(int index) {
        return this.keys[index].length();
    }

    /**
     * Whether a key types a character.
     */
    public static boolean isCharacterKey(int keyCode) {
        return UiSettings.isInputKey(keyCode);
    }
}

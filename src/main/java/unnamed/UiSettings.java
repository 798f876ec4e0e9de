/*
 * Holds static input settings: text-field mode values and the key codes treated specially. It also
 * classifies keys in a way that depends on whether QWERTY input is enabled in configuration.
 */
package unnamed;

public final class UiSettings
{
    /**
     * 35 and 42 are the character codes of '#' and '*'.
     */
    public static int symbolKeyCode = 35;
    public static int starKeyCode = 42;
    public static int inputMode;
    public static int passwordMode;
    public static int textMode;
    public static int phoneMode;
    public static int numericMode;

    static
    {
        ConfigManager.getInstance().getBoolean("qwertyOnLandscape", true);
    }

    /**
     * The mode fields stay 0 until this runs, and it also restores both key codes.
     */
    public static void resetInputModes()
    {
        inputMode = 1;
        passwordMode = 65536;
        textMode = 0;
        phoneMode = 3;
        numericMode = 2;
        symbolKeyCode = 35;
        starKeyCode = 42;
    }

    public static boolean isInputKey(int keyCode)
    {
        // printable characters on QWERTY devices, except '!'
        if (UiSettings.isQwertyEnabled() && keyCode >= 32 && keyCode <= 32 + KeyMap.CHAR_COUNT - 1 && keyCode != 33)
        {
            return true;
        }
        else if (keyCode >= 48 && keyCode <= 57 || keyCode == UiSettings.starKeyCode)
        {
            return true;
        }
        return false;
    }

    public static boolean isQwertyEnabled()
    {
        return ConfigManager.getInstance().isQwertyEnabled();
    }

    public static boolean isTextKey(int keyCode)
    {
        return isInputKey(keyCode);
    }

    /**
     * Symbols are typed from a menu only on QWERTY devices.
     */
    public static boolean supportsSymbols()
    {
        return isQwertyEnabled();
    }
}

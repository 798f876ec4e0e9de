package unnamed;

/**
 * Phone-side helpers of the input and send screens: the text direction of the device language,
 * the input mode label, symbol insertion, and SMS sending.
 */
public final class DeviceInfo
{
    /** String id of the input mode name ("abc"). */
    public static final int modeLabelKey = Strings.LABEL_KEYMAP;

    private DeviceInfo() {
    }

    public static String getLocalizedString(int id) {
        return Strings.get(id);
    }

    /**
     * Whether the device language is written right to left.
     */
    public static boolean isRtl() {
        String language = StringUtil.language;
        return "ar".equals(language) || "he".equals(language) || "iw".equals(language)
                || "fa".equals(language) || "ur".equals(language);
    }

    /**
     * Adds the symbol picked in the symbol popup, which is on top, to the end of the field's text
     * when the field has the focus, and goes back to the form. Returns whether it did.
     */
    public static boolean insertSymbol(UsernameForm field) {
        if (field == null || !field.isFocused()) {
            return false;
        }
        String symbol = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
        ScreenManager.getInstance().returnToForm();
        field.setInputText(field.getInputText() + symbol);
        return true;
    }

    /**
     * Whether an address may not be chatted with: the user's own address in the current
     * community.
     */
    public static boolean isRestrictedAddress(String address) {
        int community = AppController.getCurrentIndex();
        return StringUtil.isSameContact(address,
                AppController.getCommunityData(community).getCurrentContact().getId(), community);
    }

    /**
     * Sends a text message to a phone number in the background.
     */
    public static void sendMessage(String number, String text) {
        new SmsSendThread("sms://" + number, text).start();
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * Static text helpers: fields of separated lists, placeholders, URL and Base64 coding, contact
 * key comparison, time formats, text wrapping, and the device and locale values sent in the
 * HTTP headers.
 */
public final class StringUtil
{
    /** Two-letter language of the device locale, or null when the device reports none. */
    public static String language;
    /** Country of the device locale, "" when the locale has none. */
    public static String country = "";
    /** Language whose texts are always typed with the phone's own predictive editor. */
    public static String t9Language = "zh";
    /** Language of the loaded key maps; set by ConfigManager.loadKeyMaps. */
    public static String keyMapLanguage;
    /** The microedition.platform property. */
    public static String platform = "";
    /** The MIDlet version, appended to a ClientId that ends with '/'. */
    public static String versionSuffix = "";
    /** The client version of the bundled configuration. */
    public static String clientVersion = "";
    public static String imei = "";
    public static String imsi = "";

    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private StringUtil() {
    }

    /**
     * Reads the locale, platform, version and device ids. Runs once at start-up, before the key
     * maps are loaded.
     */
    public static void prepare() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            language = locale.substring(0, 2).toLowerCase();
            country = locale.length() > 3 ? locale.substring(3) : "";
        }
        platform = firstProperty(new String[] { "microedition.platform" });
        versionSuffix = ConfigManager.getInstance().getString("MIDlet-Version", "");
        clientVersion = ConfigManager.getInstance().getClientVersion();
        imei = firstProperty(new String[] { "com.nokia.mid.imei", "com.sonyericsson.imei",
                "com.samsung.imei", "com.motorola.IMEI", "phone.imei", "IMEI" });
        imsi = firstProperty(new String[] { "com.nokia.mid.imsi", "com.sonyericsson.imsi",
                "com.samsung.imsi", "com.motorola.IMSI", "phone.imsi", "IMSI" });
    }

    private static String firstProperty(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the locale code for the key map file names, for example "pt-BR", or just the
     * language when the locale has no country.
     */
    public static String getLanguageCode() {
        return country.length() > 0 ? language + "-" + country : language;
    }

    /**
     * Returns the language without its country part: "pt-BR" gives "pt".
     */
    public static String getBaseLanguage(String lang) {
        int end = lang.indexOf('-');
        if (end == -1) {
            end = lang.indexOf('_');
        }
        return end == -1 ? lang : lang.substring(0, end);
    }

    /**
     * Returns the language for the agent header, the configured default when it is unknown.
     */
    public static String normalizeLanguage(String lang) {
        if (lang == null) {
            return ConfigManager.getInstance().getString("defaultLang", "en");
        }
        return getBaseLanguage(lang).toLowerCase();
    }

    public static String formatLanguage(String lang) {
        return normalizeLanguage(lang);
    }

    /**
     * Returns the help folder name of a language.
     */
    public static String toFolderName(String lang) {
        return lang.toLowerCase();
    }

    /**
     * Whether the device language needs the phone's own predictive editor.
     */
    public static boolean isT9Required() {
        return "ja".equals(language) || "ko".equals(language);
    }

    /**
     * Returns the device model of a platform string: "Nokia6300/05.00" gives "Nokia6300".
     */
    public static String getPlatformCode(String platform) {
        int end = platform.indexOf('/');
        return end == -1 ? platform : platform.substring(0, end);
    }

    /**
     * Registers the push connection of the descriptor's MIDlet-Push-1 entry, so the phone starts
     * the application by itself.
     */
    public static void enableAutoStart() {
        String push = Main.instance.getAppProperty("MIDlet-Push-1");
        if (push != null) {
            try {
                PushRegistry.registerConnection(getToken(push, ',', 1).trim(),
                        getToken(push, ',', 2).trim(), getToken(push, ',', 3).trim());
            } catch (Exception e) {
            }
        }
    }

    public static void disableAutoStart() {
        String push = Main.instance.getAppProperty("MIDlet-Push-1");
        if (push != null) {
            PushRegistry.unregisterConnection(getToken(push, ',', 1).trim());
        }
    }

    public static void autoStart() {
        enableAutoStart();
    }

    /**
     * Puts the symbol picked in the symbol popup into a field.
     */
    public static void focus(UsernameForm field) {
        DeviceInfo.insertSymbol(field);
    }

    // ---- separated fields

    /**
     * Returns the number of fields of a list separated by sep; 0 for an empty list.
     */
    public static int countTokens(String s, char sep) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int count = 1;
        for (int i = s.indexOf(sep); i != -1; i = s.indexOf(sep, i + 1)) {
            count++;
        }
        return count;
    }

    public static int countFields(String s, char sep) {
        return countTokens(s, sep);
    }

    /**
     * Returns field n of a list separated by sep; the first field is 1.
     */
    public static String getToken(String s, char sep, int n) {
        int start = 0;
        for (int i = 1; i < n; i++) {
            start = s.indexOf(sep, start) + 1;
            if (start == 0) {
                return "";
            }
        }
        int end = s.indexOf(sep, start);
        return end == -1 ? s.substring(start) : s.substring(start, end);
    }

    public static String field(String s, char sep, int n) {
        return getToken(s, sep, n);
    }

    public static String splitField(String s, char sep, int n) {
        return getToken(s, sep, n);
    }

    public static String tokenAt(String s, char sep, int n) {
        return getToken(s, sep, n);
    }

    // ---- replacing

    /**
     * Replaces the first occurrence of token by value.
     */
    public static String replace(String s, String token, String value) {
        int index = s.indexOf(token);
        if (index == -1) {
            return s;
        }
        return s.substring(0, index) + value + s.substring(index + token.length());
    }

    public static String replacePlaceholder(String s, String token, String value) {
        return replace(s, token, value);
    }

    /**
     * Resolves the backslash escapes of config texts: \n, \t, \\, \" and \\uXXXX.
     */
    public static String unescape(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---- URL and Base64 coding

    /**
     * Decodes %xx sequences as UTF-8 bytes.
     */
    public static String urlDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = utf8(String.valueOf(c));
                out.write(bytes, 0, bytes.length);
            }
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    /**
     * Encodes the characters of a URL that may not appear in one (spaces, non-ASCII) as %xx of
     * their UTF-8 bytes. The URL's own delimiters are kept.
     */
    public static String encodeUrl(String s) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = utf8(s);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.~:/?#[]@!$&'()*+,;=%".indexOf(b) != -1) {
                out.append((char) b);
            } else {
                out.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return out.toString();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * Base64 form of a text, for HTTP basic authentication.
     */
    public static String encodeBase64(String s) {
        byte[] data = utf8(s);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(BASE64.charAt((n >> 18) & 63));
            out.append(BASE64.charAt((n >> 12) & 63));
            out.append(i + 1 < data.length ? BASE64.charAt((n >> 6) & 63) : '=');
            out.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Decodes Base64 text; characters outside the alphabet are skipped.
     */
    public static byte[] decodeBytes(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            int v = BASE64.indexOf((char) data[i]);
            if (v == -1) {
                continue;
            }
            n = (n << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    // ---- text tests

    /**
     * True when the text is not null and not empty.
     */
    public static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNotEmpty(String s) {
        return hasText(s);
    }

    /**
     * Whether the text is a web address to open in the browser.
     */
    public static boolean isLink(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("www."));
    }

    public static boolean hasHttpLink(String s) {
        return s.indexOf("http:") != -1;
    }

    /**
     * Returns the start of the community's picture server address (ContentServerURL up to its
     * first %sen/%rec placeholder), or "" when none is configured.
     */
    private static String pictureServer(int community) {
        String server = ConfigManager.getInstance().getString(community, "ContentServerURL", "");
        int end = server.indexOf('%');
        return end == -1 ? server : server.substring(0, end);
    }

    /**
     * Whether the text holds a link to a picture on the community's content server.
     */
    public static boolean containsUrl(int community, String s) {
        String server = pictureServer(community);
        return server.length() > 0 && s.indexOf(server) != -1;
    }

    public static boolean isUrlAllowed(int community, String s) {
        return containsUrl(community, s);
    }

    public static boolean isCommandText(int community, String s) {
        return containsUrl(community, s);
    }

    /**
     * Returns the index of the first web address between from and to, or -1.
     */
    public static int indexOfSelectable(String s, int from, int to) {
        int result = -1;
        String[] starts = { "http://", "https://", "www." };
        for (int k = 0; k < starts.length; k++) {
            int i = s.indexOf(starts[k], from);
            if (i != -1 && i < to && (result == -1 || i < result)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Looks for a phone number (at least 7 digits, optionally after '+') between from and to.
     * Returns {0, start, end} when one is found and {-1, -1, -1} otherwise.
     */
    public static int[] findPhoneNumber(String s, int from, int to) {
        int i = from;
        while (i < to) {
            int start = i;
            if (s.charAt(i) == '+') {
                i++;
            }
            int digits = i;
            while (i < to && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                i++;
            }
            if (i - digits >= 7) {
                return new int[] { 0, start, i };
            }
            if (i == start) {
                i++;
            }
        }
        return new int[] { -1, -1, -1 };
    }

    /**
     * Returns the first phone number of a text, or null.
     */
    public static String extractPhoneNumber(String s) {
        int[] found = findPhoneNumber(s, 0, s.length());
        return found[0] == 0 ? s.substring(found[1], found[2]) : null;
    }

    /**
     * Whether a user name is acceptable: it may not contain spaces.
     */
    public static boolean isValidName(String name, int community) {
        return name.indexOf(' ') == -1;
    }

    // ---- contact keys

    /**
     * Returns the key a contact, group or room address is stored under: without its "wv:" prefix
     * and in lower case.
     */
    public static String normalizeKey(String key, int community) {
        if (key == null) {
            return null;
        }
        return WvProtocolHandler.stripWvPrefix(key).toLowerCase();
    }

    public static String normalizeName(String key, int community) {
        return normalizeKey(key, community);
    }

    public static String normalizeContact(String key, int community) {
        return normalizeKey(key, community);
    }

    public static String normalizeId(String key, int community) {
        return normalizeKey(key, community);
    }

    /**
     * Whether two addresses name the same contact; false when either is null.
     */
    public static boolean isSameContact(String a, String b, int community) {
        if (a == null || b == null) {
            return false;
        }
        return normalizeKey(a, community).equals(normalizeKey(b, community));
    }

    public static boolean isSameId(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    public static boolean matches(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    public static boolean matchesName(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    public static boolean matchesPair(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    public static boolean matchesSession(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    public static boolean sameKey(String a, String b, int community) {
        return isSameContact(a, b, community);
    }

    /**
     * Returns a new Vector of the contacts sorted by display name, ignoring case.
     */
    public static Vector sortVector(Vector contacts) {
        Vector sorted = new Vector(contacts.size());
        for (int i = 0; i < contacts.size(); i++) {
            Contact2 contact = (Contact2) contacts.elementAt(i);
            String name = sortName(contact);
            int at = sorted.size();
            while (at > 0 && sortName((Contact2) sorted.elementAt(at - 1)).compareTo(name) > 0) {
                at--;
            }
            sorted.insertElementAt(contact, at);
        }
        return sorted;
    }

    /**
     * A contact's display name, or its id when it has none.
     */
    public static String displayName(Contact2 contact) {
        String name = contact.getDisplayName();
        return hasText(name) ? name : contact.getId();
    }

    private static String sortName(Contact2 contact) {
        return displayName(contact).toLowerCase();
    }

    /**
     * Returns a token for an upload file name, in base 36.
     */
    public static String generateToken(long seed, long time) {
        return Long.toString(Math.abs(seed ^ time), 36);
    }

    // ---- numbers

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Wraps an index into 0..count-1, so -1 gives count-1 and count gives 0.
     */
    public static int wrapIndex(int index, int count) {
        return count == 0 ? 0 : ((index % count) + count) % count;
    }

    public static int clamp(int index, int count) {
        return wrapIndex(index, count);
    }

    /**
     * Integer division; a zero divisor leaves the dividend unchanged.
     */
    public static int divide(int a, int b) {
        return b == 0 ? a : a / b;
    }

    public static int ratio(int a, int b) {
        return divide(a, b);
    }

    public static int scale(int a, int b) {
        return divide(a, b);
    }

    /**
     * Returns {width, height} of an image scaled down to fit a box, keeping its aspect ratio.
     */
    public static int[] fitSize(int boxWidth, int boxHeight, int width, int height) {
        if (width <= boxWidth && height <= boxHeight) {
            return new int[] { width, height };
        }
        if (width * boxHeight > height * boxWidth) {
            return new int[] { boxWidth, divide(height * boxWidth, width) };
        }
        return new int[] { divide(width * boxHeight, height), boxHeight };
    }

    /**
     * The index among SupportedImageTypes of the file type an image link names (the text after the
     * last '.' before any query), e.g. that of "png" for "http://h/content/a.png?size=9"; 0 when
     * the type is not listed.
     */
    public static int parseInt(String s) {
        int end = s.indexOf('?') == -1 ? s.length() : s.indexOf('?');
        int index = ImageViewer.indexOfType(s.substring(s.lastIndexOf('.', end) + 1, end));
        return index == -1 ? 0 : index;
    }

    // ---- dates

    /**
     * Formats a time: style 0 "HH:MM" for display, 1 "DD/MM/YYYY HH:MM" for file dates, 2
     * "YYYYMMDD_HHMMSS" for file names. Returns null when the time is not set (0 or less).
     */
    public static String formatTime(long time, int style) {
        if (time <= 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        String hm = two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
        if (style == 0) {
            return hm;
        }
        if (style == 1) {
            return two(c.get(Calendar.DAY_OF_MONTH)) + "/" + two(c.get(Calendar.MONTH) + 1) + "/"
                    + c.get(Calendar.YEAR) + " " + hm;
        }
        return c.get(Calendar.YEAR) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.DAY_OF_MONTH))
                + "_" + two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE))
                + two(c.get(Calendar.SECOND));
    }

    public static String formatDate(long time, int style) {
        return formatTime(time, style);
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Replaces the characters a file system may refuse in a name by '_'.
     */
    public static String toFileName(String name) {
        StringBuffer out = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            out.append("\\/:*?\"<>|".indexOf(c) == -1 ? c : '_');
        }
        return out.toString();
    }

    // ---- text wrapping

    /**
     * Breaks a text into lines no wider than width. Each line is an array of pieces; a piece's
     * Metrics hold its type (weight: 1 text, 2 emoticon, 3 web address, 4 phone number, 6
     * picture link), start and end offsets in the text (width, height), width in pixels
     * (maxHeight), x in the line (minWidth), line index (minHeight) and drawn height. Only with
     * parse are addresses, numbers, emoticons and picture links picked out; otherwise all is text.
     */
    public static Metrics[][] wrapText(int community, String text, Font font, int width, boolean parse) {
        Vector lines = new Vector();
        Vector line = new Vector();
        int x = 0;
        String[] codes = parse ? Emoticons.getInstance(community).getCodes() : null;
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            char c = text.charAt(pos);
            if (c == '\n') {
                lines.addElement(line);
                line = new Vector();
                x = 0;
                pos++;
                continue;
            }
            int type = 1;
            int end = -1;
            Image image = null;
            if (parse) {
                String code = emoticonAt(codes, text, pos);
                if (code != null) {
                    type = 2;
                    end = pos + code.length();
                    image = Emoticons.getInstance(community).loadImage(code);
                } else if (isLinkStart(text, pos)) {
                    end = linkEnd(text, pos);
                    if (containsUrl(community, text.substring(pos, end))) {
                        type = 6;
                        image = Emoticons.getIcon(false);
                    } else {
                        type = 3;
                    }
                } else if (wordStart(text, pos)) {
                    int[] number = findPhoneNumber(text, pos, linkEnd(text, pos));
                    if (number[0] == 0 && number[1] == pos) {
                        type = 4;
                        end = number[2];
                    }
                }
            }
            if (end == -1) {
                // plain text runs to the next space (kept with the word) or special piece
                end = pos + 1;
                while (end < length && text.charAt(end - 1) != ' ' && text.charAt(end) != '\n'
                        && !(parse && (emoticonAt(codes, text, end) != null || isLinkStart(text, end)))) {
                    end++;
                }
            }
            if (image != null) {
                // inline images are never split
                int w = image.getWidth();
                if (x + w > width && x > 0) {
                    lines.addElement(line);
                    line = new Vector();
                    x = 0;
                }
                line.addElement(piece(type, pos, end, w, x, image.getHeight()));
                x += w;
                pos = end;
                continue;
            }
            int w = font.substringWidth(text, pos, end - pos);
            if (x + w > width && x > 0) {
                lines.addElement(line);
                line = new Vector();
                x = 0;
            }
            // a piece wider than a whole line is cut where the line is full
            int cut = end;
            while (w > width - x && cut - pos > 1) {
                cut--;
                w = font.substringWidth(text, pos, cut - pos);
            }
            line.addElement(piece(type, pos, cut, w, x, font.getHeight()));
            x += w;
            if (cut < end) {
                lines.addElement(line);
                line = new Vector();
                x = 0;
                if (type != 1) {
                    // the rest of a cut address or number stays of its type
                    w = font.substringWidth(text, cut, end - cut);
                    line.addElement(piece(type, cut, end, w, x, font.getHeight()));
                    x += w;
                    pos = end;
                    continue;
                }
            }
            pos = cut;
        }
        lines.addElement(line);

        Metrics[][] result = new Metrics[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            Vector pieces = (Vector) lines.elementAt(i);
            result[i] = new Metrics[pieces.size()];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = (Metrics) pieces.elementAt(j);
                result[i][j].setMinHeight(i);
            }
        }
        return result;
    }

    private static Metrics piece(int type, int start, int end, int pixelWidth, int x, int height) {
        Metrics m = new Metrics(start, end, type);
        m.setMaxHeight(pixelWidth);
        m.setMinWidth(x);
        m.setDrawHeight(height);
        return m;
    }

    private static String emoticonAt(String[] codes, String text, int pos) {
        for (int i = 0; i < codes.length; i++) {
            if (text.startsWith(codes[i], pos)) {
                return codes[i];
            }
        }
        return null;
    }

    private static boolean wordStart(String text, int pos) {
        return pos == 0 || text.charAt(pos - 1) == ' ' || text.charAt(pos - 1) == '\n';
    }

    private static boolean isLinkStart(String text, int pos) {
        return wordStart(text, pos) && isLink(text.substring(pos, Math.min(text.length(), pos + 8)));
    }

    private static int linkEnd(String text, int pos) {
        int end = pos;
        while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
            end++;
        }
        return end;
    }

    /**
     * Returns the drawn height of the tallest piece of the lines.
     */
    public static int maxElementHeight(Metrics[][] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].length; j++) {
                max = Math.max(max, lines[i][j].getDrawHeight());
            }
        }
        return max;
    }
}

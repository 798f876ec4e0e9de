/*
 * Keeps the application's look as static state: fonts, screen size, a colour table, spacing and
 * layout constants, and a cache of decoded images. The static initializer builds the fonts from
 * configured size indexes, reads the full canvas size and creates the cache. initialize() must
 * then run to set mode, the base image path, the default colour row and the layout constants; it
 * ends by forcing setScreenSize so the orientation-dependent popup and menu values are applied.
 * reloadStyles() later extends the colour table and image paths with one entry per community,
 * counted by AppController.communityCount. Image lookups join a directory from imagePaths with a
 * file name, read the bytes through ResourceStore and keep decoded images in imageCache.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StyleManager
{
    /**
     * Chooses between two sets of layout constants. initialize sets it to 1 before any branch
     * reads it, and AlertPanel checks it before creating an alert icon.
     */
    public static int mode;
    public static int maxAlpha;
    public static int colorNotification;
    /**
     * Seven colours per row, with the row index equal to the community index plus one. As filled
     * by reloadStyles, the columns are background, foreground, contact background, focused
     * contact, popup foreground, popup background and focused menu colour. initialize fills only
     * columns 0 and 1 of row 0.
     */
    private static int[][] colorTable;
    private static ConfigManager settings;
    /**
     * Maps a configured size index 0, 1 or 2 to the MIDP Font size constants SIZE_SMALL (8),
     * SIZE_MEDIUM (0) and SIZE_LARGE (16). An index outside 0..2 makes class initialization fail.
     */
    private static final int fontSizes[] = { 8, 0, 16 };
    public static Font fontSmall;
    public static Font fontSmallBold;
    public static Font fontMedium;
    public static Font fontMediumBold;
    public static Font fontMediumItalic;
    /**
     * Starts as the full canvas size and is changed afterwards only through setScreenSize.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static boolean landscape;
    public final static int noneMode;
    public static int[][] contactPaddingA;
    public static int[][] contactPaddingB;
    public static int[][] contactMarginA;
    public static int[][] contactMarginB;
    public static int listSlotCount;
    public static int[][] fadeLeft;
    public static int[][] fadeRight;
    public static int halfSteps;
    public static int totalSteps;
    public static int[][] stepOffsetsA;
    public static int[][] stepOffsetsB;
    public static int trackLength;
    public static int trackHalf;
    public static int sideSlotWidth;
    public static int[][] iconGridA;
    public static int[][] iconGridB;
    public static int iconCount;
    public static int iconSpan;
    public static int iconOffsetLeft;
    public static int iconOffsetRight;
    public static int[] contactItemSize;
    public static int[] contactItemOffset;
    public static int[] contactItemInset;
    public static int groupSpacerLeft;
    public static int groupSpacerRight;
    public static int spacerOne;
    public static int[] spacerTop;
    public static int[] spacerMiddle;
    public static int[] spacerBottom;
    public static int colorPrimary;
    public static int colorSecondary;
    public static int groupOffsetH;
    public static int itemOuterLeft;
    public static int itemOuterRight;
    public static int itemOuterTop;
    public static int itemOuterBottom;
    public static int itemInnerLeft;
    public static int itemInnerRight;
    public static int itemInnerTop;
    public static int itemInnerBottom;
    public static int separatorH;
    public static int separatorV;
    public static int heightOneLine;
    public static int heightTwoLines;
    public static int slotLeftWidth;
    public static int slotRightWidth;
    public static int colorAccent;
    public static int colorBackgroundLight;
    public static int colorBackgroundAlt;
    public static Font[] fontArray;
    public static Font fontDefault;
    public static int presenceW;
    public static int presenceH;
    public static int[] avatarDimensions;
    public static int toggleW;
    public static int toggleH;
    public static int itemLeft;
    public static int barExpandedHeight;
    public static int barSpacing;
    public static int itemTop;
    public static int itemTopAlt;
    public static int itemBottom;
    public static Font fontBar;
    public static int barColorA;
    public static int barColorB;
    public static int barPadding;
    public static int barFillColor;
    public static int barPaddingLeft;
    public static int barPaddingTop;
    public static int barPaddingRight;
    public static int barPaddingBottom;
    public static Font fontTitle;
    public static int titleColorA;
    public static int titleColorB;
    public static int titleMarginLeft;
    public static int titleMarginTop;
    public static int titleMarginRight;
    public static int titleMarginBottom;
    public static int titleSpacerA;
    public static int titleSpacerB;
    public static int titleSpacerC;
    public static int titleSpacerD;
    public static Font fontIcon;
    public static int iconSpacerA;
    public static int iconSpacerB;
    public static int iconBigH;
    public static int iconBigW;
    public static int iconSmallH;
    public static int iconSmallW;
    public static int cmdMarginExternal;
    public static int cmdMarginInternal;
    public static int cmdMarginV;
    public static Font fontCmd;
    public static int colorCmdA;
    public static int colorCmdB;
    public static int[] softKeyColors;
    public static int softKeyBackground;
    /**
     * These popup values are read by AlertPanel on every layout. setScreenSize recomputes them
     * from configuration, so they are always derived from the configured values and never from
     * their previous state.
     */
    public static int popupLinesNewMessage;
    public static int popupLinesNotification;
    public static int popupMarginH;
    public static int popupHeaderMarginV;
    public static int popupBodyMarginV;
    public static int popupBorder;
    public static int[] popupIconsA;
    public static int[] popupIconsB;
    public static int[] popupOffsetsA;
    public static int[] popupOffsetsB;
    public static int[] popupWidthsA;
    public static int[] popupWidthsB;
    public static int[] menuColorsA;
    public static int[] menuColorsB;
    public static int[] menuColorsC;
    public static int[][] menuColors;
    public static Font[] menuFonts;
    public static int[] menuMaxEntries;
    public static int menuLayoutMode;
    public static int menuColor;
    public static int menuMarginH1;
    public static int menuMarginH2;
    public static int menuMarginV;
    public static Font fontMenuA;
    public static Font fontMenuB;
    public static int menuZero;
    public static Font fontSetA;
    public static int setSpacerTop;
    public static int setSpacerMiddle;
    public static int setSpacerBottom;
    public static int setSlotPresenceW;
    public static int setSlotPresenceH;
    public static Font fontSetB;
    public static int textEntryMarginInner;
    public static Font fontTextEntry;
    public static int checkboxSize;
    public static int checkboxSpacerH;
    public static int checkboxSpacerVTop;
    public static int checkboxSpacerVBottom;
    public static Font fontCheckbox;
    public static int symbolWidth;
    public static int underlineUrl;
    private static int contactLeftEdge;
    /**
     * Index 0 is the base directory from getConfigPath(-1). After reloadStyles, index k + 1 is the
     * directory of community k. Every entry has backslashes replaced by '/', so it can be joined
     * directly with a file name.
     */
    private static String[] imagePaths;
    /**
     * Keyed by the directory and file name joined into one string, so the same file name under
     * different directories is cached separately.
     */
    private static Hashtable imageCache;
    
    // Row 0 holds the default colours, the rows after it one per community.
    public static int getColor(final int n, final int n2) {
        // For example, getColor(-1, 0) reads the default background in row 0, and getColor(2, 4)
        // reads community 2's popup foreground in row 3. A community index without a row throws
        // ArrayIndexOutOfBoundsException.
        return StyleManager.colorTable[n + 1][n2];
    }
    
    static {
        // Cached for initialize and setScreenSize, which both read many settings through it.
        StyleManager.settings = ConfigManager.getInstance();
        // Face 64 is Font.FACE_PROPORTIONAL, and styles 0, 1 and 2 are plain, bold and italic.
        // With the default indexes, the small fonts use SIZE_SMALL and the medium fonts use
        // SIZE_MEDIUM.
        StyleManager.fontSmall = Font.getFont(64, 0, StyleManager.fontSizes[ConfigManager.getInstance().getInt("FontSizeSmall", 0)]);
        StyleManager.fontSmallBold = Font.getFont(64, 1, StyleManager.fontSizes[ConfigManager.getInstance().getInt("FontSizeSmall", 0)]);
        StyleManager.fontMedium = Font.getFont(64, 0, StyleManager.fontSizes[ConfigManager.getInstance().getInt("FontSizeMedium", 1)]);
        StyleManager.fontMediumBold = Font.getFont(64, 1, StyleManager.fontSizes[ConfigManager.getInstance().getInt("FontSizeMedium", 1)]);
        StyleManager.fontMediumItalic = Font.getFont(64, 2, StyleManager.fontSizes[ConfigManager.getInstance().getInt("FontSizeMedium", 1)]);
        StyleManager.screenWidth = ConfigManager.getFullCanvasWidth();
        StyleManager.screenHeight = ConfigManager.getFullCanvasHeight();
        noneMode = 0;
        // The cache exists from class load, but imagePaths does not exist until initialize, so no
        // image lookup may run before initialize.
        StyleManager.imageCache = new Hashtable();
    }
    
    public static void initialize() {
        // Must be set before the branches below, which all test it.
        StyleManager.mode = 1;
        StyleManager.imagePaths = new String[1];
        // Normalizing the separators here lets getLocalImage join the path and a file name by
        // plain concatenation.
        StyleManager.imagePaths[0] = ConfigManager.getConfigPath(-1);
        StyleManager.imagePaths[0] = StyleManager.imagePaths[0].replace('\\', '/');
        // Sized for the communities known now, but only row 0 is filled here; reloadStyles
        // replaces the table and keeps this row.
        StyleManager.colorTable = new int[AppController.communityCount + 1][7];
        StyleManager.maxAlpha = 127;
        StyleManager.colorNotification = ConfigManager.getInstance().getIntHex("colorNotification", "e90000");
        StyleManager.colorTable[0][0] = ConfigManager.getInstance().getIntHex("colorBackground", "FFFFFF");
        StyleManager.colorTable[0][1] = ConfigManager.getInstance().getIntHex("colorForeground", "000000");
        // Strictly wider than high counts as landscape, so a square screen counts as portrait.
        StyleManager.landscape = (StyleManager.screenWidth > StyleManager.screenHeight);
        if (StyleManager.mode == 0) {
            if (StyleManager.screenWidth == 176) {
                StyleManager.contactPaddingA = new int[][] { { 0, 0, 0, 0 }, { 4, 2, 1, 1 } };
                StyleManager.contactPaddingB = new int[][] { { 0, 2, 3, 3 }, { 4, 2, 1, 1 } };
                StyleManager.contactMarginA = new int[][] { { 0, 0, 0, 0 }, { 1, 1, 2, 4 } };
                StyleManager.contactMarginB = new int[][] { { 3, 3, 2, 0 }, { 1, 1, 2, 4 } };
                StyleManager.listSlotCount = 4;
            }
            else {
                StyleManager.contactPaddingA = new int[][] { { 0, 0, 0, 0, 0 }, { 5, 3, 2, 1, 1 } };
                StyleManager.contactPaddingB = new int[][] { { 0, 2, 3, 4, 4 }, { 5, 3, 2, 1, 1 } };
                StyleManager.contactMarginA = new int[][] { { 0, 0, 0, 0, 0 }, { 1, 1, 2, 3, 5 } };
                StyleManager.contactMarginB = new int[][] { { 4, 4, 3, 2, 0 }, { 1, 1, 2, 3, 5 } };
                StyleManager.listSlotCount = 5;
            }
        }
        // Only a width of exactly 176 gets the 8-step tables; any other width gets 10 steps. In
        // each case halfSteps and trackHalf are half of totalSteps, and the fade rows are
        // symmetric.
        if (StyleManager.screenWidth == 176) {
            StyleManager.fadeLeft = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 2, 3, 4, 4, 3, 2, 1 } };
            StyleManager.fadeRight = new int[][] { { 3, 2, 1, 0, 0, 1, 2, 3 }, { 1, 2, 3, 4, 4, 3, 2, 1 } };
            StyleManager.halfSteps = 4;
            StyleManager.totalSteps = 8;
            // Row 1 of stepOffsetsA is 2 * (halfSteps - i); at width 176 and i = 1 that gives 6.
            // stepOffsetsB holds the same rows in reverse order.
            StyleManager.stepOffsetsA = new int[][] { { 0, 1, 2, 3 }, { 8, 6, 4, 2 } };
            StyleManager.stepOffsetsB = new int[][] { { 3, 2, 1, 0 }, { 2, 4, 6, 8 } };
            StyleManager.trackLength = 8;
            StyleManager.trackHalf = 4;
        }
        else {
            StyleManager.fadeLeft = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 2, 3, 4, 5, 5, 4, 3, 2, 1 } };
            StyleManager.fadeRight = new int[][] { { 4, 3, 2, 1, 0, 0, 1, 2, 3, 4 }, { 1, 2, 3, 4, 5, 5, 4, 3, 2, 1 } };
            StyleManager.halfSteps = 5;
            StyleManager.totalSteps = 10;
            StyleManager.stepOffsetsA = new int[][] { { 0, 1, 2, 3, 4 }, { 10, 8, 6, 4, 2 } };
            StyleManager.stepOffsetsB = new int[][] { { 4, 3, 2, 1, 0 }, { 2, 4, 6, 8, 10 } };
            StyleManager.trackLength = 10;
            StyleManager.trackHalf = 5;
        }
        if (StyleManager.mode == 0) {
            if (StyleManager.screenWidth == 176) {
                StyleManager.sideSlotWidth = 6;
                StyleManager.iconGridA = new int[][] { { 4, 2, 1, 1 }, { 2, 4, 5, 5 } };
                StyleManager.iconGridB = new int[][] { { 1, 1, 2, 4 }, { 5, 5, 4, 2 } };
                StyleManager.iconCount = 4;
                // At width 176 this is 4 * 2 + 8 = 16; the other branch gives 5 * 2 + 10 = 20.
                StyleManager.iconSpan = (StyleManager.iconCount << 1) + 8;
            }
            else {
                StyleManager.sideSlotWidth = 8;
                StyleManager.iconGridA = new int[][] { { 5, 3, 2, 1, 1 }, { 3, 5, 6, 7, 7 } };
                StyleManager.iconGridB = new int[][] { { 1, 1, 2, 3, 5 }, { 7, 7, 6, 5, 3 } };
                StyleManager.iconCount = 5;
                StyleManager.iconSpan = (StyleManager.iconCount << 1) + 10;
            }
        }
        // Contact-list spacing comes from configuration, with the literal defaults used when a key
        // is absent.
        StyleManager.groupOffsetH = StyleManager.settings.getInt("contactListItemGroupHoffset", 8);
        StyleManager.itemOuterLeft = StyleManager.settings.getInt("contactListItemOuterLeft", 0);
        StyleManager.itemOuterRight = StyleManager.settings.getInt("contactListItemOuterRight", 0);
        StyleManager.itemOuterTop = StyleManager.settings.getInt("contactListItemOuterTop", 0);
        StyleManager.itemOuterBottom = StyleManager.settings.getInt("contactListItemOuterBottom", 0);
        StyleManager.itemInnerLeft = StyleManager.settings.getInt("contactListItemInnerLeft", 4);
        StyleManager.itemInnerRight = StyleManager.settings.getInt("contactListItemInnerRight", 4);
        StyleManager.itemInnerTop = StyleManager.settings.getInt("contactListItemInnerTop", 3);
        StyleManager.itemInnerBottom = StyleManager.settings.getInt("contactListItemInnerBottom", 3);
        StyleManager.separatorH = StyleManager.settings.getInt("contactListItemSeparatorH", 6);
        StyleManager.separatorV = StyleManager.settings.getInt("contactListItemSeparatorV", 0);
        StyleManager.heightOneLine = StyleManager.settings.getInt("contactListItemHeightOneLine", 18);
        StyleManager.heightTwoLines = StyleManager.settings.getInt("contactListItemHeightTwoLines", 34);
        StyleManager.slotLeftWidth = StyleManager.settings.getInt("contactListItemWidthSlotLeft", 22);
        StyleManager.slotRightWidth = StyleManager.settings.getInt("contactListItemWidthSlotRight", 16);
        StyleManager.iconOffsetLeft = StyleManager.settings.getInt("ConversationScreenIconOffsetLeft", 0);
        StyleManager.iconOffsetRight = StyleManager.settings.getInt("ConversationScreenIconOffsetRight", 0);
        // A width of exactly 176 gets the smaller contact-item sizes; every other width shares the
        // larger set.
        if (StyleManager.screenWidth == 176) {
            StyleManager.contactItemSize = new int[] { 9, 7 };
            StyleManager.contactItemOffset = new int[] { 4, 6 };
            StyleManager.contactItemInset = new int[] { 6, 6 };
            StyleManager.groupSpacerLeft = 3;
            StyleManager.groupSpacerRight = 4;
        }
        else {
            final int screenWidth = StyleManager.screenWidth;
            StyleManager.contactItemSize = new int[] { 12, 7 };
            StyleManager.contactItemOffset = new int[] { 6, 6 };
            StyleManager.contactItemInset = new int[] { 8, 6 };
            StyleManager.groupSpacerLeft = 4;
            StyleManager.groupSpacerRight = 4;
        }
        StyleManager.spacerOne = 1;
        // Each spacer pair combines a contact-item key with a second key, so the two entries can
        // be configured separately.
        StyleManager.spacerTop = new int[] { StyleManager.settings.getInt("contactitemSpacerV1_1", 5),
                StyleManager.settings.getInt("userBarSpacingTop", 8) };
        StyleManager.spacerMiddle = new int[] { StyleManager.settings.getInt("contactitemSpacerV3_1", 5),
                StyleManager.settings.getInt("contactitemSpacerV3_2", 8) };
        StyleManager.spacerBottom = new int[] { StyleManager.settings.getInt("contactitemSpacerV4_1", 5),
                StyleManager.settings.getInt("userBarSpacingBottom", 14) };
        if (StyleManager.mode == 1) {
            StyleManager.colorPrimary = 0;
            StyleManager.colorSecondary = 0;
        }
        else {
            StyleManager.colorPrimary = 0;
            StyleManager.colorSecondary = 8421504;
        }
        // These are references to the fonts built at class load, so they change only if those base
        // fonts are rebuilt before initialize runs.
        StyleManager.fontBar = StyleManager.fontMedium;
        StyleManager.fontDefault = StyleManager.fontMedium;
        StyleManager.fontIcon = StyleManager.fontMedium;
        StyleManager.fontTitle = StyleManager.fontMediumBold;
        StyleManager.fontMenuA = StyleManager.fontMedium;
        StyleManager.fontMenuB = StyleManager.fontMedium;
        StyleManager.fontSetA = StyleManager.fontSmall;
        StyleManager.fontSetB = StyleManager.fontMedium;
        StyleManager.fontCmd = StyleManager.fontMedium;
        StyleManager.fontTextEntry = StyleManager.fontMedium;
        StyleManager.fontCheckbox = StyleManager.fontSmall;
        final int mode = StyleManager.mode;
        StyleManager.colorAccent = 10066329;
        StyleManager.fontArray = new Font[] { StyleManager.fontMedium, StyleManager.fontMediumBold };
        StyleManager.colorBackgroundLight = 12632256;
        StyleManager.colorBackgroundAlt = 12632256;
        StyleManager.presenceW = StyleManager.settings.getInt("contactItemSlotPresenceW", 22);
        StyleManager.presenceH = StyleManager.settings.getInt("contactItemSlotPresenceH", 22);
        final String string = StyleManager.settings.getString("avatarPreferredDimensions", "34x34");
        // The text before the first 'x' is the width and the text after it is the height, so
        // "48x40" gives {48, 40}. A value without 'x' or with non-digits throws here and stops
        // initialize.
        StyleManager.avatarDimensions = new int[] { Integer.valueOf(string.substring(0, string.indexOf("x"))), Integer.valueOf(string.substring(string.indexOf("x") + 1, string.length())) };
        StyleManager.toggleW = StyleManager.settings.getInt("contactItemSlotToggleW", 16);
        StyleManager.toggleH = StyleManager.settings.getInt("contactItemSlotToggleH", 16);
        StyleManager.itemLeft = StyleManager.contactItemSize[0];
        // With the defaults this is 9 + 22 + 4 = 35 at width 176, and 12 + 22 + 6 = 40 otherwise.
        StyleManager.contactLeftEdge = StyleManager.contactItemSize[0] + StyleManager.presenceW + StyleManager.contactItemOffset[0];
        StyleManager.barExpandedHeight = StyleManager.settings.getInt("conversationbarBarExpandedH", 24);
        StyleManager.barSpacing = 3;
        StyleManager.itemTop = StyleManager.itemLeft;
        if (StyleManager.mode == 1) {
            StyleManager.itemTopAlt = StyleManager.itemLeft;
            // With the defaults, width 176 gives 9 + 4 + 8 = 21; any other width gives 12 + 5 + 8
            // = 25.
            StyleManager.itemBottom = StyleManager.itemTop + StyleManager.halfSteps + 8;
        }
        else {
            StyleManager.itemTopAlt = StyleManager.contactLeftEdge;
            StyleManager.itemBottom = StyleManager.contactLeftEdge;
        }
        StyleManager.barPadding = 4;
        if (StyleManager.mode == 1) {
            StyleManager.barColorA = 0;
            StyleManager.barColorB = 0;
        }
        else {
            StyleManager.barColorA = 16777215;
            StyleManager.barColorB = 16777215;
        }
        StyleManager.barFillColor = 15269888;
        if (StyleManager.screenWidth == 176) {
            StyleManager.barPaddingLeft = 3;
            StyleManager.barPaddingTop = 3;
            StyleManager.barPaddingRight = 3;
            StyleManager.barPaddingBottom = 3;
        }
        else {
            StyleManager.barPaddingLeft = 4;
            StyleManager.barPaddingTop = 4;
            StyleManager.barPaddingRight = 4;
            StyleManager.barPaddingBottom = 4;
        }
        StyleManager.titleColorA = 0;
        StyleManager.titleColorB = 16777215;
        // Mode 1 has a configurable left margin and fixed margins of 6, 4 and 6; the other mode
        // uses 3 on every side at width 176 and 4 otherwise.
        if (StyleManager.mode == 1) {
            StyleManager.titleMarginLeft = StyleManager.settings.getInt("TitleBarMarginLeft", 4);
            StyleManager.titleMarginTop = 6;
            StyleManager.titleMarginRight = 4;
            StyleManager.titleMarginBottom = 6;
        }
        else if (StyleManager.screenWidth == 176) {
            StyleManager.titleMarginLeft = StyleManager.settings.getInt("TitleBarMarginLeft", 3);
            StyleManager.titleMarginTop = 3;
            StyleManager.titleMarginRight = 3;
            StyleManager.titleMarginBottom = 3;
        }
        else {
            StyleManager.titleMarginLeft = StyleManager.settings.getInt("TitleBarMarginLeft", 4);
            StyleManager.titleMarginTop = 4;
            StyleManager.titleMarginRight = 4;
            StyleManager.titleMarginBottom = 4;
        }
        StyleManager.titleSpacerA = 4;
        StyleManager.titleSpacerB = 0;
        StyleManager.titleSpacerC = 4;
        StyleManager.titleSpacerD = 6;
        StyleManager.iconSpacerA = 3;
        StyleManager.iconSpacerB = 4;
        StyleManager.iconBigH = StyleManager.settings.getInt("iconBarSlotImageBigH", 45);
        StyleManager.iconBigW = StyleManager.settings.getInt("iconBarSlotImageBigW", 45);
        StyleManager.iconSmallH = StyleManager.settings.getInt("iconBarSlotImageSmallH", 22);
        StyleManager.iconSmallW = StyleManager.settings.getInt("iconBarSlotImageSmallW", 22);
        StyleManager.cmdMarginExternal = StyleManager.settings.getInt("cmdlineMarginHExternal", 8);
        StyleManager.cmdMarginInternal = StyleManager.settings.getInt("cmdlineMarginHInternal", 8);
        StyleManager.cmdMarginV = StyleManager.settings.getInt("cmdlineMarginV", 4);
        if (StyleManager.mode == 1) {
            StyleManager.colorCmdA = 2904179;
            StyleManager.colorCmdB = 3426136;
            // Mode 1 fills only this two-colour array and the other mode fills only
            // softKeyBackground, so a reader must follow the same mode to find a value.
            StyleManager.softKeyColors = new int[] { ConfigManager.getInstance().getIntHex("colorSKBG", "FFFFFF"), ConfigManager.getInstance().getIntHex("colorSKGradient", "e0e0e0") };
        }
        else {
            StyleManager.colorCmdA = 12632256;
            StyleManager.colorCmdB = 8421504;
            StyleManager.softKeyBackground = ConfigManager.getInstance().getIntHex("colorSKBG", "FFFFFF");
        }
        // These are the portrait values; the forced setScreenSize call at the end replaces some of
        // them when the screen is landscape. popupLinesNewMessage has no landscape variant.
        StyleManager.popupLinesNewMessage = StyleManager.settings.getInt("popupLinesNewMessage", 3);
        StyleManager.popupLinesNotification = StyleManager.settings.getInt("popupLinesNotification", 5);
        StyleManager.popupMarginH = StyleManager.settings.getInt("popupMarginH", 8);
        StyleManager.popupHeaderMarginV = StyleManager.settings.getInt("popupHeaderMarginV", 4);
        StyleManager.popupBodyMarginV = StyleManager.settings.getInt("popupBodyMarginV", 8);
        // Mode 1 uses a one-pixel border; otherwise it is 2 at width 176 and 3 at other widths.
        StyleManager.popupBorder = ((StyleManager.mode == 1) ? 1 : ((StyleManager.screenWidth == 176) ? 2 : 3));
        StyleManager.popupIconsA = new int[] { 4, 6 };
        StyleManager.popupIconsB = new int[] { 0, 2 };
        StyleManager.popupOffsetsA = new int[] { 4, 6 };
        StyleManager.popupOffsetsB = new int[] { 4, 0 };
        StyleManager.popupWidthsA = new int[] { 6, 7 };
        StyleManager.popupWidthsB = new int[] { 6, 7 };
        StyleManager.menuColorsA = new int[] { 11053224, 11053224 };
        StyleManager.menuColorsB = new int[] { 16777215, 5263440 };
        StyleManager.menuColorsC = new int[] { 0, 16777215 };
        // Row 0 is deliberately empty, and only row 1 holds colours.
        StyleManager.menuColors = new int[][] { new int[0], { 16777215, 10066329 } };
        StyleManager.menuFonts = new Font[] { StyleManager.fontMedium, StyleManager.fontMedium };
        final int int7 = StyleManager.settings.getInt("menuMaxentries_1", 7);
        final int int8 = StyleManager.settings.getInt("menuMaxentries_2", 7);
        // These initial counts are overwritten by the forced setScreenSize call below, which
        // applies the landscape reduction.
        StyleManager.menuMaxEntries = new int[] { int7, int8 };
        StyleManager.menuMarginH1 = StyleManager.settings.getInt("menuMarginH1", 8);
        StyleManager.menuMarginH2 = StyleManager.settings.getInt("menuMarginH2", 16);
        StyleManager.menuMarginV = StyleManager.settings.getInt("menuMarginV", 4);
        if (StyleManager.mode == 1) {
            StyleManager.menuLayoutMode = 1;
            StyleManager.menuColor = 3364212;
        }
        else {
            // Outside mode 1, the layout mode depends only on whether the width is exactly 176.
            StyleManager.menuLayoutMode = ((StyleManager.screenWidth == 176) ? 2 : 3);
            StyleManager.menuColor = 0;
        }
        StyleManager.menuZero = 0;
        StyleManager.setSpacerTop = StyleManager.settings.getInt("setSpacerVTop", 4);
        StyleManager.setSpacerMiddle = StyleManager.settings.getInt("setSpacerVMiddle", 4);
        StyleManager.setSpacerBottom = StyleManager.settings.getInt("setSpacerVBottom", 4);
        StyleManager.setSlotPresenceW = StyleManager.settings.getInt("setSlotPresenceW", 22);
        StyleManager.setSlotPresenceH = StyleManager.settings.getInt("setSlotPresenceH", 22);
        StyleManager.textEntryMarginInner = StyleManager.settings.getInt("textentryMarginInner", 4);
        StyleManager.checkboxSize = StyleManager.settings.getInt("checkboxSize", 20);
        StyleManager.checkboxSpacerH = StyleManager.settings.getInt("checkboxSpacerH", 6);
        StyleManager.checkboxSpacerVTop = StyleManager.settings.getInt("checkboxSpacerVTop", 4);
        StyleManager.checkboxSpacerVBottom = StyleManager.settings.getInt("checkboxSpacerVBottom", 4);
        StyleManager.symbolWidth = StyleManager.settings.getInt("symbolWidth", 8);
        StyleManager.underlineUrl = StyleManager.settings.getInt("UnderLineURL", 0);
        final int int9 = StyleManager.settings.getInt("gprsIconSpacer", 0);
        // force is true so the orientation-dependent values are computed even though the width
        // equals the stored one.
        setScreenSize(StyleManager.screenWidth, StyleManager.screenHeight, true);
    }
    
    public static void reloadStyles() {
        // Row 0 holds the defaults from initialize and is carried into the new table.
        final int[] array = StyleManager.colorTable[0];
        // At least two rows are kept, so row 1 exists even with no communities.
        StyleManager.colorTable = new int[Math.max(2, 1 + AppController.communityCount)][7];
        StyleManager.colorTable[0] = array;
        if (AppController.communityCount == 0) {
            // Row 1 shares the same array as row 0, so getColor(0, ...) returns the defaults and a
            // write to either row appears in both.
            StyleManager.colorTable[1] = StyleManager.colorTable[0];
        }
        for (int i = 0; i < AppController.communityCount; ++i) {
            StyleManager.colorTable[i + 1][0] = ConfigManager.getInstance().getIntHex(i, "colorBackground", "FFFFFF");
            StyleManager.colorTable[i + 1][1] = ConfigManager.getInstance().getIntHex(i, "colorForeground", "000000");
            StyleManager.colorTable[i + 1][2] = ConfigManager.getInstance().getIntHex(i, "colorContactBG", "ffffff");
            StyleManager.colorTable[i + 1][3] = ConfigManager.getInstance().getIntHex(i, "colorContactFocused", "ffffff");
            // The popup colours fall back to the community's own foreground and background, so
            // those two columns must be filled before this point.
            StyleManager.colorTable[i + 1][4] = ConfigManager.getInstance().getIntHex(i, "colorPopupFG", Integer.toHexString(StyleManager.colorTable[i + 1][1]));
            StyleManager.colorTable[i + 1][5] = ConfigManager.getInstance().getIntHex(i, "colorPopupBG", Integer.toHexString(StyleManager.colorTable[i + 1][0]));
            StyleManager.colorTable[i + 1][6] = ConfigManager.getInstance().getIntHex(i, "menuColorFocused", "a4ccef");
        }
        final String s = StyleManager.imagePaths[0];
        // The array is rebuilt with one directory per community, and the base directory stays at
        // index 0.
        StyleManager.imagePaths = new String[1 + AppController.communityCount];
        StyleManager.imagePaths[0] = s;
        for (int j = 0; j < StyleManager.imagePaths.length - 1; ++j) {
            StyleManager.imagePaths[j + 1] = ConfigManager.getConfigPath(j);
            StyleManager.imagePaths[j + 1] = StyleManager.imagePaths[j + 1].replace('\\', '/');
        }
    }
    
    public static boolean setScreenSize(final int screenWidth, final int screenHeight, final boolean force) {
        // Only the width is compared, so a change in height alone is ignored unless force is true.
        // For example, going from 240x320 to 240x400 without force returns false and keeps the old
        // height.
        if (StyleManager.screenWidth != screenWidth || force) {
            StyleManager.screenWidth = screenWidth;
            StyleManager.screenHeight = screenHeight;
            StyleManager.landscape = (screenWidth > screenHeight);
            // Any applied size change resets the idle timer and leaves idle mode.
            IdleTimerThread.resetIdleTimer();
            IdleTimerThread.exitIdleMode();
            if (StyleManager.landscape) {
                // With the defaults, landscape gives 3 notification lines, a horizontal margin of
                // 6, a header margin of 3 and a body margin of 6.
                StyleManager.popupLinesNotification = StyleManager.settings.getInt("popupLinesNotification", 5) - 2;
                StyleManager.popupMarginH = StyleManager.settings.getInt("popupMarginH", 8) - 2;
                StyleManager.popupHeaderMarginV = StyleManager.settings.getInt("popupHeaderMarginV", 4) - 1;
                StyleManager.popupBodyMarginV = StyleManager.settings.getInt("popupBodyMarginV", 8) - 2;
            }
            else {
                // Portrait reloads the configured values instead of adding back the reductions, so
                // repeated orientation changes never drift.
                StyleManager.popupLinesNotification = StyleManager.settings.getInt("popupLinesNotification", 5);
                StyleManager.popupMarginH = StyleManager.settings.getInt("popupMarginH", 8);
                StyleManager.popupHeaderMarginV = StyleManager.settings.getInt("popupHeaderMarginV", 4);
                StyleManager.popupBodyMarginV = StyleManager.settings.getInt("popupBodyMarginV", 8);
            }
            final boolean landscape = StyleManager.landscape;
            // Like the popup values, the menu reductions apply only in landscape. With the
            // default of 7, a landscape menu shows at most 4 entries.
            final int n = StyleManager.settings.getInt("menuMaxentries_1", 7) - (landscape ? 3 : 0);
            final int n2 = StyleManager.settings.getInt("menuMaxentries_2", 7) - (landscape ? 3 : 0);
            StyleManager.menuMaxEntries = new int[] { n, n2 };
            StyleManager.menuMarginH1 = StyleManager.settings.getInt("menuMarginH1", 8) - (landscape ? 2 : 0);
            StyleManager.menuMarginV = StyleManager.settings.getInt("menuMarginV", 4) - (landscape ? 1 : 0);
            // true tells the caller the layout values were recomputed, which lets screens such as
            // AlertPanel run refresh.
            return true;
        }
        return false;
    }
    
    public static boolean isSplitCmdLine() {
        // Needs both the SplitCmdLineLandscape setting, which defaults to true, and a landscape
        // screen.
        return ConfigManager.getInstance().getBoolean("SplitCmdLineLandscape", true) && StyleManager.landscape;
    }
    
    public static Image getImage(final String s) {
        return getCachedImage(s, true);
    }
    
    public static Image getCachedImage(final String s, final boolean b) {
        // The flag is ignored: lookups always use the base directory and always cache.
        return getLocalImage(StyleManager.imagePaths[0], s, true);
    }
    
    public static Image getIndexedImage(final int n, final String s) {
        // n = -1 gives the base directory, the same as getImage. n >= 0 needs reloadStyles to have
        // created entry n + 1.
        return getLocalImage(StyleManager.imagePaths[n + 1], s, true);
    }
    
    public static Image loadImage(final String s, final String s2, final boolean b) {
        // 46 is the character code of '.'. A name with no dot, such as "icon", returns null, and
        // so does an extension that ImageViewer does not recognise.
        final int lastIndex = s2.lastIndexOf(46);
        if (lastIndex == -1) {
            return null;
        }
        final String substring = s2.substring(lastIndex + 1);
        if (ImageViewer.indexOfType(substring) == -1) {
            return null;
        }
        final String string = new StringBuffer().append(s).append(s2).toString();
        Image image = (Image)StyleManager.imageCache.get(string);
        if (image == null) {
            try {
                ResourceStore.getInstance();
                final byte[] bytes;
                if ((bytes = ResourceStore.readBytes(s, s2)) != null) {
                    image = Image.createImage(bytes, 0, bytes.length);
                }
            }
            catch (Throwable t) {
                new StringBuffer().append("ERROR In createImage see printStackTrace (").append(t.getMessage()).append(")").toString();
                t.printStackTrace();
                return null;
            }
        }
        return image;
    }
    
    public static byte[] loadBytes(final String s, final String s2) {
        byte[] bytes = null;
        // The loop body runs once: both the normal path and the catch break out, and any Throwable
        // gives null.
        while (true) {
            try {
                ResourceStore.getInstance();
                bytes = ResourceStore.readBytes(s, s2);
            }
            catch (Throwable t) {
                bytes = null;
                break;
            }
            break;
        }
        return bytes;
    }
    
    private static Image getLocalImage(final String s, final String s2, final boolean b) {
        Image image = null;
        // The directory and file name are joined directly, so the directory must end with '/'. For
        // example, "res/" and "info.png" give "res/info.png".
        final String string = new StringBuffer().append(s).append(s2).toString();
        Image image2;
        if ((image2 = (Image)StyleManager.imageCache.get(string)) == null) {
            final byte[] bytes;
            // Uses the instance readBytes with the joined path, while loadImage and loadBytes pass
            // directory and name separately. A decode failure from Image.createImage is not caught
            // here and reaches the caller.
            if ((bytes = ResourceStore.getInstance().readBytes(string)) != null) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
            else {
                final String string2 = new StringBuffer().append("ERROR while loading [").append(string).append("]").toString();
                final String string3 = " at StyleManager.getLocalImage()";
                new StringBuffer().append(string2).append(string3).toString();
            }
            image2 = image;
            // Only successfully decoded images are stored, and only when caching is requested.
            if (b && image != null) {
                final String s3 = string;
                StyleManager.imageCache.put(s3, image);
                image2 = image;
            }
        }
        return image2;
    }
    
    public static byte[] loadResource(final String s, final String s2) {
        // Same result as loadBytes: the bytes, or null on any failure.
        return loadBytes(s, s2);
    }
    
    public static Vector[] loadVectors(final String s) {
        ResourceStore.getInstance();
        // Delegates to ResourceStore; the structure of the returned vectors is defined there.
        return ResourceStore.readVectors(s);
    }
    
    public static void saveResource(final String s, final String s2, final byte[] array) throws IOException {
        ResourceStore.getInstance();
        // Unlike the readers, a write failure is not caught and reaches the caller as IOException.
        ResourceStore.writeBytes(s, s2, array);
    }
}

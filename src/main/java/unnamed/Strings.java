package unnamed;

import java.util.Hashtable;

/**
 * The string table. Every user-visible text has an int id; the texts are read from
 * /GENERAL/strings.txt, and a community may override any of them in /&lt;ID&gt;/strings.txt.
 * Both files use the "key:value" format of the config files, with the id as the key.
 * Every constant name the code uses has its own id; several ids may carry the same text.
 */
public final class Strings
{
    /** Number of preset quick texts; their ids start at SETTINGS_KEY_BASE. */
    public static final int SETTINGS_COUNT = 10;
    public static final int SETTINGS_KEY_BASE = 600;
    /** Id of the name of status 0; status s has the id STATUS_BASE + s. */
    private static final int STATUS_BASE = 500;

    private static Strings instance;
    private static Hashtable general;
    private static Hashtable[] communities;

    // AboutScreen
    public static final int aboutLeftCommand = 0;
    public static final int aboutTitle = 1;
    public static final int versionText = 2;

    // IdlePanel
    public static final int aboutText = 3;

    // ActionTask
    public static final int AddContactEmptyContactIdError = 4;
    public static final int AddContacts = 5;
    public static final int AddingContact = 6;
    public static final int Already = 7;
    public static final int AppName = 8;
    public static final int AreYouSureLogout = 9;
    public static final int AreYouSureMove = 10;
    public static final int AuthListsTitle = 11;
    public static final int AuthorizationRequest = 12;
    public static final int Block = 13;
    public static final int BlockedContactText = 14;
    public static final int BrowseTitle = 15;
    public static final int CallTitle = 16;
    public static final int CameraDelaySeconds = 17;
    public static final int CameraUnavailable = 18;
    public static final int CancellingLogin = 19;
    public static final int CannotSendIM = 20;
    public static final int ChargesApplyMsg = 21;
    public static final int CmdBack = 22;
    public static final int CmdCancel = 23;
    public static final int CmdNo = 24;
    public static final int CmdOk = 25;
    public static final int CmdYes = 26;
    public static final int ConfigUpdating = 27;
    public static final int ConfirmClearContact = 28;
    public static final int ConfirmClearTitle = 29;
    public static final int ContactSettingsOK = 30;
    public static final int ContactText = 31;
    public static final int ConversationLimitText = 32;
    public static final int ConversationLimitTitle = 33;
    public static final int DeletingContact = 34;
    public static final int EditPictureName = 35;
    public static final int Emoticons = 36;
    public static final int EmptyFileName = 37;
    public static final int ExitConfirmText = 38;
    public static final int ExitingMsg = 39;
    public static final int FileTransferInProgress = 40;
    public static final int From = 41;
    public static final int GettingGroupMembers = 42;
    public static final int ImageRequestPending = 43;
    public static final int InAll = 44;
    public static final int Information = 45;
    public static final int LogOut = 46;
    public static final int MmsTitle = 47;
    public static final int MoveToList = 48;
    public static final int MovingToList = 49;
    public static final int MovingToStored = 50;
    public static final int NetIconCaption2 = 51;
    public static final int NoContactSelected = 52;
    public static final int NoMemory = 53;
    public static final int NoSdCard_u = 54;
    public static final int Other = 55;
    public static final int RemovingFromList = 56;
    public static final int RemovingFromStored = 57;
    public static final int RequestingImage = 58;
    public static final int SavePicture = 59;
    public static final int SavingContact = 60;
    public static final int ScrLoggingIn = 61;
    public static final int ScrLoggingTo = 62;
    public static final int SendingImage = 63;
    public static final int SendingOfflineNotification = 64;
    public static final int SmileyListCaption = 65;
    public static final int SmsTitle = 66;
    public static final int Unblock = 67;
    public static final int UnblockParagraph1 = 68;
    public static final int UnblockParagraph2 = 69;

    // AlertPanel
    public static final int confirmCheckboxText = 70;

    // AppController
    public static final int REBIND_LINK_LABEL = 71;
    public static final int REBIND_MESSAGE = 72;

    // BillingManager
    public static final int BILLING_ACTION_LABEL = 73;
    public static final int BILLING_BUBBLE_TEXT = 74;
    public static final int BILLING_ERROR_TEXT = 75;
    public static final int BILLING_PROGRESS = 76;
    public static final int BILLING_TITLE = 77;
    public static final int COMMUNITY_BILLING_TITLE = 78;
    public static final int CONFIRM_LABEL = 79;
    public static final int SENDING_MESSAGES = 80;

    // CallLogScreen
    public static final int be = 81;
    public static final int dg = 82;
    public static final int dh = 83;
    public static final int di = 84;
    public static final int ep = 85;
    public static final int gf = 86;
    public static final int gg = 87;
    public static final int k = 88;
    public static final int S = 89;

    // ChatController
    public static final int EMOTE_FORMAT = 90;
    public static final int ERROR_TEXT = 91;
    public static final int ERROR_TITLE = 92;
    public static final int LIMIT_TEXT = 93;
    public static final int OK_LABEL = 94;
    public static final int SENDING_TEXT = 95;
    public static final int TEXT = 96;
    public static final int TITLE = 97;

    // ChatListItem
    public static final int GROUP_NOT_IN_LIST = 98;
    public static final int GROUP_OFFLINE = 99;
    public static final int GROUP_RECENT = 100;

    // ChatScreen
    public static final int CMD_BACK = 101;
    public static final int CMD_EMOTICONS = 102;
    public static final int CMD_END = 103;
    public static final int CMD_INVITE = 104;
    public static final int CMD_INVITE_NOW = 105;
    public static final int CMD_MENU = 106;
    public static final int CMD_MORE = 107;
    public static final int CMD_OPEN_LINK = 108;
    public static final int CMD_OPTIONS = 109;
    public static final int CMD_PARTICIPANTS = 110;
    public static final int CMD_QUICK_TEXT = 111;
    public static final int CMD_SEND = 112;
    public static final int LAST_MESSAGE_TIME = 113;
    public static final int NO_PARTICIPANTS_NOTICE = 114;
    public static final int NOTICE_TITLE = 115;
    public static final int ROOM_EMPTY_NOTICE = 116;
    public static final int USER_JOINED = 117;
    public static final int USER_LEFT = 118;
    public static final int YOU = 119;

    // CommunityController
    public static final int APN_SETTINGS_HINT = 120;
    public static final int APN_SETTINGS_NAME = 121;
    public static final int BROADCAST_TEXT = 122;
    public static final int COMMUNITY_NAME = 123;
    public static final int CONTACT_ACCEPTED_TEXT = 124;
    public static final int CONTACT_ADDED_SUFFIX = 125;
    public static final int CONTACT_ADDED_TITLE = 126;
    public static final int CONTACT_BLOCKED_ON_SERVER_SUFFIX = 127;
    public static final int CONTACT_BLOCKED_SUFFIX = 128;
    public static final int CONTACT_BLOCKED_TITLE = 129;
    public static final int CONTACT_REMOVED_SUFFIX = 130;
    public static final int CONTACT_REMOVED_TITLE = 131;
    public static final int CONTACT_UNBLOCKED_ON_SERVER_SUFFIX = 132;
    public static final int CONTACT_UNBLOCKED_ON_SERVER_TITLE = 133;
    public static final int CONTACT_UNBLOCKED_SUFFIX = 134;
    public static final int CONTACT_UNBLOCKED_TITLE = 135;
    public static final int DOWNLOAD_FAILED_TEXT = 136;
    public static final int DOWNLOAD_UNAVAILABLE_TEXT = 137;
    public static final int FILE_NOT_DISPLAYABLE_TEXT = 138;
    public static final int FILE_TOO_LARGE_TEXT = 139;
    public static final int IMPORT_ADDRESS_BOOK_TEXT = 140;
    public static final int LABEL_DECLINE = 141;
    public static final int LABEL_LATER = 142;
    public static final int LABEL_NO = 143;
    public static final int LABEL_OK = 144;
    public static final int LABEL_YES = 145;
    public static final int MAX_CONTACTS_ON_ADD_TEXT = 146;
    public static final int MAX_CONTACTS_TEXT = 147;
    public static final int MAX_CONTACTS_TITLE = 148;
    public static final int NO_PENDING_TEXT = 149;
    public static final int PENDING_COUNT_SUFFIX = 150;
    public static final int REQUEST_ID_CALL_LOG = 151;
    public static final int REQUEST_ID_EDIT = 152;
    public static final int REQUEST_ID_PREFERENCES = 153;
    public static final int ROOM_ALIAS_TEXT = 154;
    public static final int ROOM_CLOSED_TEXT = 155;
    public static final int ROOM_INVITATION_TEXT = 156;
    public static final int ROOM_INVITATION_TITLE = 157;
    public static final int SEARCH_NO_GROUP_RESULTS = 158;
    public static final int SEARCH_NO_RESULTS = 159;
    public static final int SEARCH_NO_ROOM_RESULTS = 160;
    public static final int SELF_UPGRADE_TEXT = 161;
    public static final int SESSION_LOST_TEXT = 162;
    public static final int SIGN_IN_FAILED_TEXT = 163;
    public static final int SIGNING_IN_TEXT = 164;
    public static final int STATE_CONNECTED_TEXT = 165;
    public static final int STATE_CONNECTING_TEXT = 166;
    public static final int STATE_FINISHING_TEXT = 167;
    public static final int STATE_LOADING_TEXT = 168;
    public static final int TRANSFER_FAILED_TEXT = 169;
    public static final int UPGRADE_LINK_TEXT = 170;
    public static final int UPGRADE_REQUIRED_TEXT = 171;
    public static final int UPGRADE_TITLE = 172;

    // CommunityUIHandler
    public static final int INVITED_CONTACTS = 173;

    // ConfigManager
    public static final int LABEL_1 = 174;
    public static final int LABEL_2 = 175;
    public static final int LABEL_3 = 176;
    public static final int LABEL_4 = 177;
    public static final int LABEL_KEYMAP = 178;

    // ConfirmScreen
    public static final int DONT_SHOW_AGAIN = 179;
    public static final int NOTICE_SUBJECT = 180;
    public static final int NOTICE_TEXT = 181;
    public static final int OK = 182;

    // ContactCarouselScreen
    public static final int BACK = 183;
    public static final int CAROUSEL_TITLE = 184;
    public static final int CONTACTS = 185;
    public static final int NO_CONTACTS = 186;

    // ContactDetailsScreen
    public static final int aliasLabel = 187;
    public static final int clientTypeHint = 188;
    public static final int contactStatusText = 189;
    public static final int identityLabelText = 190;
    public static final int msisdnLabelText = 191;
    public static final int nameLabel = 192;
    public static final int notAllowedText = 193;
    public static final int okLabel = 194;
    public static final int ownContactText = 195;
    public static final int publicIdentityLabel = 196;
    public static final int secondIdentityLabel = 197;
    public static final int userIdLabel = 198;

    // ContactMenu
    public static final int cancellingText = 199;
    public static final int cmdCancel = 200;
    public static final int cmdOk = 201;
    public static final int contactSuffix = 202;
    public static final int labelAccept = 203;
    public static final int labelDecline = 204;
    public static final int labelFirst = 205;
    public static final int labelFourth = 206;
    public static final int labelLeave = 207;
    public static final int labelSecond = 208;
    public static final int labelThird = 209;
    public static final int progressText = 210;
    public static final int textAuthorize = 211;
    public static final int titleError = 212;
    public static final int titleName = 213;

    // ContactMenuTask
    public static final int ABOUT = 214;
    public static final int ACCEPT = 215;
    public static final int ADD = 216;
    public static final int ADD_BY_MESSENGER_ID = 217;
    public static final int ADD_BY_MOBILE_NUMBER = 218;
    public static final int ADD_CONTACT = 219;
    public static final int ADD_TO_LIST = 220;
    public static final int ALLOW = 221;
    public static final int BLOCK = 222;
    public static final int BLOCKED_CONTACTS = 223;
    public static final int BROWSE_PICTURES = 224;
    public static final int CALL = 225;
    public static final int CAPTURE_PHOTO = 226;
    public static final int CHAT = 227;
    public static final int CLEAR_AFTER_USE = 228;
    public static final int CLOSE = 229;
    public static final int CONTACT_OPTIONS = 230;
    public static final int CONTACT_STATUS = 231;
    public static final int DELETE = 232;
    public static final int DELETE_CONTACT = 233;
    public static final int DENY = 234;
    public static final int EDIT = 235;
    public static final int EDIT_PROFILE = 236;
    public static final int FILE_TRANSFER = 237;
    public static final int GROUP_CHAT = 238;
    public static final int HELP = 239;
    public static final int HELP_ADD = 240;
    public static final int HELP_MAIN_MENU = 241;
    public static final int HELP_USER_MENU = 242;
    public static final int IGNORE = 243;
    public static final int IMPORT_ADDRESS_BOOK = 244;
    public static final int INVITATIONS_HISTORY = 245;
    public static final int JOIN = 246;
    public static final int MAIN_MENU = 247;
    public static final int MARK_ALL_READ = 248;
    public static final int MY_PROFILE = 249;
    public static final int OPEN_URL = 250;
    public static final int OPTIONS = 251;
    public static final int PASTE = 252;
    public static final int POPULAR_CHATS = 253;
    public static final int PREDICTIVE_OFF = 254;
    public static final int PREDICTIVE_ON = 255;
    public static final int PRIVATE_CHAT = 256;
    public static final int PUBLIC_CHATS = 257;
    public static final int PUBLIC_IDENTITY = 258;
    public static final int QUICK_TEXT = 259;
    public static final int REGISTER = 260;
    public static final int RENAME = 261;
    public static final int REPLY = 262;
    public static final int SAVE = 263;
    public static final int SEARCH = 264;
    public static final int SEARCH_CHATS = 265;
    public static final int SEARCH_CONTACTS = 266;
    public static final int SELECT = 267;
    public static final int SEND = 268;
    public static final int SEND_MESSAGE_TO = 269;
    public static final int SEND_PICTURE = 270;
    public static final int SEND_SMS = 271;
    public static final int SEND_TO_MANY = 272;
    public static final int SIGN_IN = 273;
    public static final int START_CHAT = 274;
    public static final int STATUS_TEXT = 275;
    public static final int TEMPORARY_DATA = 276;
    public static final int TOOLS = 277;
    public static final int UNBLOCK = 278;
    public static final int UNREGISTER = 279;
    public static final int USER_OPTIONS = 280;
    public static final int USER_STATUS = 281;

    // ContactModel
    public static final int CONVERSATIONS_GROUP = 282;
    public static final int OFFLINE_GROUP = 283;
    public static final int ONLINE_GROUP = 284;

    // ConversationPanel
    public static final int noUnread = 285;
    public static final int unreadCountPlural = 286;
    public static final int unreadCountSingular = 287;
    public static final int unreadPlural = 288;
    public static final int unreadSingular = 289;

    // ConversationScreen
    public static final int BLOCK_AND_DELETE = 290;
    public static final int CAMERA = 291;
    public static final int CAMERA_DELAY_SECONDS = 292;
    public static final int CAMERA_UNAVAILABLE = 293;
    public static final int CONTACT_BLOCKED = 294;
    public static final int CONTACT_OFFLINE = 295;
    public static final int EMOTICONS = 296;
    public static final int END_CONVERSATION = 297;
    public static final int ME = 298;
    public static final int MENU = 299;
    public static final int NOT_CONNECTED = 300;
    public static final int SENDER_NAME_SUFFIX = 301;
    public static final int SYMBOLS = 302;
    public static final int VIEW_TEXT = 303;

    // EditScreen
    public static final int ADD_CONTACT_MENU_TITLE = 304;
    public static final int ADD_CONTACT_TITLE = 305;
    public static final int ADD_EMAIL_CONTACT_TITLE = 306;
    public static final int ADD_LABEL = 307;
    public static final int ADD_PHONE_CONTACT_TITLE = 308;
    public static final int ALIAS_LABEL = 309;
    public static final int BACK_LABEL = 310;
    public static final int CANCEL_LABEL = 311;
    public static final int CANCELLING_TEXT = 312;
    public static final int CHAT_TITLE = 313;
    public static final int CHAT_UNAVAILABLE_TEXT = 314;
    public static final int DEFAULT_TEMPLATE = 315;
    public static final int DISPLAY_NAME_LABEL = 316;
    public static final int DOMAIN_LABEL = 317;
    public static final int EMPTY_NAME_TEXT = 318;
    public static final int FIRST_LOGIN_SAVE_LABEL = 319;
    public static final int FIRST_NAME_LABEL = 320;
    public static final int FIXED_ALIAS_LABEL = 321;
    public static final int FULL_ADDRESS_LABEL = 322;
    public static final int GLOBAL_BILLING_TITLE = 323;
    public static final int GLOBAL_CANCEL_LABEL = 324;
    public static final int GLOBAL_OK_LABEL = 325;
    public static final int ICON_COMMAND_LABEL = 326;
    public static final int INVALID_CHAT_TARGET_TEXT = 327;
    public static final int INVALID_USERNAME_TEXT = 328;
    public static final int JOIN_LABEL = 329;
    public static final int JOIN_ROOM_TITLE = 330;
    public static final int LAST_NAME_LABEL = 331;
    public static final int NICKNAME_LABEL = 332;
    public static final int PHONE_NUMBER_LABEL = 333;
    public static final int PROFILE_TITLE = 334;
    public static final int RECIPIENT_CONFIRM_PROMPT = 335;
    public static final int RECIPIENT_CONFIRM_TITLE = 336;
    public static final int RECIPIENT_PROMPT = 337;
    public static final int RENAME_LABEL = 338;
    public static final int RENAME_PROMPT = 339;
    public static final int RENAME_TITLE = 340;
    public static final int SAVE_LABEL = 341;
    public static final int SEND_LABEL = 342;
    public static final int SEND_MESSAGE_TITLE = 343;
    public static final int START_CHAT_LABEL = 344;
    public static final int STATUS_TEXT_TITLE = 345;
    public static final int USER_TEMPLATE_TITLE = 346;
    public static final int USERNAME_LABEL = 347;

    // ImageViewer
    public static final int LABEL_BACK = 348;
    public static final int LABEL_OPTION_A = 349;
    public static final int LABEL_OPTION_B = 350;
    public static final int LABEL_OPTION_C = 351;
    public static final int LABEL_OPTION_D = 352;
    public static final int LABEL_OPTIONS = 353;
    public static final int LABEL_SAVE_PICTURE = 354;
    public static final int MESSAGE_LOADING = 355;
    public static final int MESSAGE_SAVING = 356;
    public static final int TITLE_MENU = 357;

    // Link
    public static final int FIRST_LINK_LABEL = 358;
    public static final int SECOND_LINK_LABEL = 359;

    // MessageListScreen
    public static final int back = 360;
    public static final int listTitle = 361;
    public static final int noMessages = 362;
    public static final int options = 363;
    public static final int select = 364;

    // MessageProcessor
    public static final int NICK_CHANGED = 365;
    public static final int ROOM_INFO = 366;
    public static final int ROOM_JOINED = 367;
    public static final int USERS_JOINED = 368;
    public static final int USERS_LEFT = 369;

    // NavigationTask
    public static final int BACK_COMMAND = 370;
    public static final int DEFAULT_CANCEL_COMMAND = 371;
    public static final int DEFAULT_OK_COMMAND = 372;
    public static final int INFO_TITLE = 373;
    public static final int LOGIN_ALERT_SECOND_TEXT = 374;
    public static final int LOGIN_ALERT_TEXT = 375;
    public static final int LOGIN_ALERT_TITLE = 376;
    public static final int OK_COMMAND = 377;
    public static final int PHOTO_FOLDER_TEXT = 378;
    public static final int PHOTO_FOLDER_TITLE = 379;
    public static final int PROFILE_TEXT = 380;
    public static final int SEAMLESS_LOGIN_COMMAND = 381;
    public static final int SEAMLESS_LOGIN_SECOND_COMMAND = 382;
    public static final int SEAMLESS_LOGIN_TEXT = 383;
    public static final int SIGN_IN_TERMS_TEXT = 384;
    public static final int SIGN_IN_TERMS_TITLE = 385;
    public static final int SYSTEM_ACTION_TEXT = 386;
    public static final int SYSTEM_CONFIRM_TEXT = 387;
    public static final int SYSTEM_NOTICE_TEXT = 388;
    public static final int SYSTEM_TITLE = 389;
    public static final int TERMS_TEXT = 390;
    public static final int TERMS_TITLE = 391;

    // NotificationManager
    public static final int labelAdd = 392;
    public static final int labelEdit = 393;
    public static final int labelFrom = 394;
    public static final int labelMore = 395;
    public static final int requestKeyword = 396;
    public static final int suffixCaption = 397;
    public static final int titleMessage = 398;

    // OptionDialog
    public static final int cancel = 399;
    public static final int cancelBilling = 400;
    public static final int cancelBillingForCommunity = 401;
    public static final int cancelForCommunity = 402;
    public static final int generalTitle = 403;
    public static final int ok = 404;
    public static final int okForCommunity = 405;
    public static final int title = 406;

    // PhotoPanel
    public static final int messageText = 407;
    public static final int textKey = 408;

    // PreferencesScreen
    public static final int ASK_AUTHORIZATION = 409;
    public static final int ASK_AUTHORIZATION_HELP = 410;
    public static final int ASK_AUTHORIZATION_OFF = 411;
    public static final int ASK_AUTHORIZATION_ON = 412;
    public static final int AUTO_START = 413;
    public static final int CHANGE = 414;
    public static final int CONTACTS_SECTION = 415;
    public static final int DISPLAY_NAME = 416;
    public static final int DISPLAY_NAME_HINT = 417;
    public static final int GROUPS_MODE = 418;
    public static final int HISTORY_SECTION = 419;
    public static final int NOTIFY_MESSAGE = 420;
    public static final int NOTIFY_ONLINE = 421;
    public static final int NUDGE_VIBRATION = 422;
    public static final int PHONE_SECTION = 423;
    public static final int PICTURES_SECTION = 424;
    public static final int PREFERENCES_TITLE = 425;
    public static final int PRESENCE = 426;
    public static final int SAVE_PICTURES = 427;
    public static final int SHARING = 428;
    public static final int SHARING_HELP = 429;
    public static final int SHOW_OFFLINE = 430;

    // RequestBuilder
    public static final int privatePrefix = 431;

    // ResponseParser
    public static final int SEND_FAILED = 432;
    public static final int SERVER_ERROR = 433;

    // RoomListScreen
    public static final int backLabel = 434;
    public static final int joinLabel = 435;

    // SearchFormScreen
    public static final int displayNameLabel = 436;
    public static final int emptySearchText = 437;
    public static final int firstNameLabel = 438;
    public static final int lastNameLabel = 439;
    public static final int roomNameLabel = 440;
    public static final int roomTopicLabel = 441;
    public static final int searchLabel = 442;
    public static final int searchTitle = 443;
    public static final int searchTitleAlt = 444;

    // SearchResultsScreen
    public static final int contactOptions = 445;
    public static final int contactsTitle = 446;
    public static final int roomsLimitFormat = 447;
    public static final int roomsTitle = 448;

    // SendToManyScreen
    public static final int INVITATIONS_SENT = 449;
    public static final int INVITE = 450;
    public static final int MESSAGE_ALL_TITLE = 451;
    public static final int MESSAGE_SENT = 452;
    public static final int NONE_SELECTED = 453;
    public static final int SEND_TO_MANY_TITLE = 454;
    public static final int TOO_MANY_SELECTED = 455;

    // ServiceSelectScreen
    public static final int COMMUNITY_AIM = 456;
    public static final int COMMUNITY_DISABLED = 457;
    public static final int COMMUNITY_ICQ = 458;
    public static final int COMMUNITY_MSN = 459;
    public static final int COMMUNITY_OC = 460;
    public static final int COMMUNITY_YAHOO = 461;
    public static final int LEFT_SOFT_KEY = 462;
    public static final int RIGHT_SOFT_KEY = 463;

    // SignInScreen
    public static final int ACCEPT_TERMS = 464;
    public static final int ALT_SIGN_IN = 465;
    public static final int AUTO_SIGN_IN = 466;
    public static final int DOMAIN = 467;
    public static final int FIELD_EMPTY = 468;
    public static final int FULL_USERNAME = 469;
    public static final int PASSWORD = 470;
    public static final int PASSWORD_PROMPT = 471;
    public static final int PASSWORD_TOO_SHORT = 472;
    public static final int SAVE_PASSWORD = 473;
    public static final int STATUS = 474;
    public static final int TERMS_OF_USE = 475;
    public static final int USERNAME = 476;
    public static final int USERNAME_PROMPT = 477;
    public static final int USERNAME_TOO_SHORT = 478;

    // SignInScreen2
    public static final int checkBoxLabel = 479;
    public static final int statusLabel = 480;

    // SoftKeyBar
    public static final int cancelLabel = 481;

    // T9TextInput
    public static final int TEXT_BOX_CANCEL = 482;
    public static final int TEXT_BOX_OK = 483;
    public static final int TITLE_CONVERSATION = 484;
    public static final int TITLE_DEFAULT = 485;

    // TemplatePickerScreen
    public static final int EMPTY_TEMPLATE = 486;
    public static final int SOFTKEY_MENU = 487;
    public static final int SOFTKEY_SELECT = 488;
    public static final int TITLE_TEMPLATES = 489;

    // UsernameForm
    public static final int CANCEL_COMMAND = 490;

    private Strings() {
    }

    public static Strings getInstance() {
        if (instance == null) {
            instance = new Strings();
        }
        return instance;
    }

    /**
     * Loads the general table and one override table per community. Runs after
     * AppController.initServiceIndexes, which sets the community count and indexes.
     */
    public final void init() {
        general = ConfigManager.loadConfigFile(ConfigManager.getConfigPath(-1) + "strings.txt");
        if (general == null) {
            general = new Hashtable();
        }
        communities = new Hashtable[AppController.communityCount];
        for (int i = 0; i < communities.length; i++) {
            communities[i] = ConfigManager.loadConfigFile(ConfigManager.getConfigPath(i) + "strings.txt");
        }
    }

    /**
     * Reads the tables again, after a configuration update may have changed the communities.
     */
    public final void reload() {
        init();
    }

    /**
     * Returns the general text of an id, or "" for an unknown id. Static fields may ask before
     * init() has run, so the tables are loaded on first use.
     */
    public static String get(int id) {
        if (general == null) {
            getInstance().init();
        }
        String text = text(general, id);
        return text == null ? "" : text;
    }

    /**
     * Returns the text of an id in a table, or null. As with the key map texts of the config
     * files, one pair of surrounding double quotes is dropped, so a text can keep edge spaces.
     */
    private static String text(Hashtable table, int id) {
        String text = (String) table.get(String.valueOf(id));
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Returns the text of an id for a community: its own text if it has one, otherwise the
     * general one. Community -1 is the general table.
     */
    public static String get(int community, int id) {
        if (general == null) {
            getInstance().init();
        }
        if (community >= 0 && community < communities.length && communities[community] != null) {
            String text = text(communities[community], id);
            if (text != null) {
                return text;
            }
        }
        return get(id);
    }

    /**
     * Returns the name of a presence status (1 online, 2 offline, 5 invisible, ...). The same
     * names serve the compact and the full layout.
     */
    public static String get(int community, int status, boolean compact) {
        return get(community, STATUS_BASE + status);
    }

    /**
     * Returns a text with its first '%' replaced by value.
     */
    public static String format(int community, int id, String value) {
        return StringUtil.replace(get(community, id), "%", value);
    }

    /**
     * Returns a text with its first two '%' replaced by first and second, in that order.
     */
    public static String format(int community, int id, String first, String second) {
        return StringUtil.replace(format(community, id, first), "%", second);
    }

    /**
     * Returns the display form of a message time.
     */
    public static String formatTime(long time) {
        return StringUtil.formatTime(time, 0);
    }

    public static String getString(int id) {
        return get(id);
    }

    public static String getString(int community, int id) {
        return get(community, id);
    }

    public static String getString(int community, int status, boolean compact) {
        return get(community, status, compact);
    }

    /**
     * Returns a text with its first '%' replaced by a number, such as an unread count.
     */
    public static String getString(int community, int id, int number) {
        return format(community, id, String.valueOf(number));
    }

    public static String getGlobal(int id) {
        return get(id);
    }

    public static String getDefault(int id) {
        return get(id);
    }

    public static String getForCommunity(int community, int id) {
        return get(community, id);
    }

    public static String getForConversation(int community, int id) {
        return get(community, id);
    }

    public static String getForScreen(int community, int id) {
        return get(community, id);
    }

    public static String forUser(int community, int id) {
        return get(community, id);
    }

    public static String lookupString(int community, int id) {
        return get(community, id);
    }

    public static String getLabel(int community, int id) {
        return get(community, id);
    }

    public static String getLabel(int community, int status, boolean compact) {
        return get(community, status, compact);
    }

    public static String getStatusName(int community, int status, boolean compact) {
        return get(community, status, compact);
    }

    public static String getStatusLabel(int community, int status, boolean compact) {
        return get(community, status, compact);
    }

    public static String getFormattedString(int community, int id, String value) {
        return format(community, id, value);
    }

    public static String getFormattedString(int community, int id, String first, String second) {
        return format(community, id, first, second);
    }
}

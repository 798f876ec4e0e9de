/*
 * An Action that, when run, either shows an alert when its screen id is -1 or replaces and
 * refreshes the screen for that id, passing along its screen type, params and position.
 * createScreen is a separate factory that maps a numeric screen type plus an optional Hashtable of
 * arguments to a BaseScreen, reading type-specific keys from the table. It records the last type
 * built for each id other than -1 in a static array shared by all instances. Types without a case,
 * such as 21, 26 and 43, yield null.
 */
package unnamed;

import java.util.Hashtable;

public final class NavigationTask extends Action{
    /**
     * Value -1 sends run down the alert path instead of screen replacement.
     */
    private int screenId;

    private int screenType;

    /**
     * Handed unchanged to AppController by run; may be null.
     */
    private Hashtable params;

    /**
     * Passed to refreshScreen; stays 0 unless setPosition is called before run.
     */
    private int position;

    // Last screen type created for each screen id
    private static int[] screenTypes = new int[ConfigManager.getEnabledCommunityCount()];

    /**
     * Leaves screen id and type at 0 and params null.
     */
    public NavigationTask(){
        super(false);
    }

    public NavigationTask(int screenId, int screenType){
        this(screenId, screenType, null);
    }

    public NavigationTask(int screenId, int screenType, Hashtable params){
        super(false);
        this.screenType = screenType;
        this.screenId = screenId;
        this.params = params;
        this.position = 0;
    }

    public final void setPosition(int position){
        this.position = position;
    }

    public final void run(){
        // With id -1 the screen type and params go to showAlertWithData and position is not used.
        if(this.screenId == -1){
            AppController.getInstance().showAlertWithData(this.screenType, this.params, 1);
        }else{
            AppController.getInstance().replaceScreen(this.screenId, this.screenType, this.params);
            // Refresh comes after the replacement and uses the stored position, 0 by default.
            AppController.getInstance().refreshScreen(this.screenId, this.position);
        }
    }

    public final BaseScreen2 createScreen(int screenId, int screenType){
        return this.createScreen(screenId, screenType, null);
    }

    /**
     * Builds the screen for screenType, reading arguments from hashtable when it is non-null;
     * text, title, mode and softKeyBar start as empty string, empty string, 0 and null and are
     * used as-is when the table lacks them.
     */
    public final BaseScreen2 createScreen(int screenId, int screenType, Hashtable hashtable){
        BaseScreen screen = null;
        String text = "";
        String title = "";
        int mode = 0;
        int i;
        SoftKeyBar softKeyBar = null;

        switch(screenType){
        case 1:
            screen = new TermsDialog(screenId, Strings.get(Strings.TERMS_TITLE), Strings.get(Strings.TERMS_TEXT), false);
            break;

        case 2:
            // Seamless login needs both config flags true; then a SignInScreen2 with two soft keys
            // is built and the hashtable is ignored.
            boolean enableSeamlessLogin = ConfigManager.getInstance().getBoolean(screenId, "enableSeamlessLogin", false);
            boolean seamlessLogin = ConfigManager.getInstance().getBoolean(screenId, "seamlessLogin", false);

            if(enableSeamlessLogin && seamlessLogin){
                softKeyBar = new SoftKeyBar(
                        new Link(Strings.get(screenId, Strings.SEAMLESS_LOGIN_COMMAND), new ResultAction("SEAMLESS_LOGIN")),
                        new Link(Strings.get(screenId, Strings.SEAMLESS_LOGIN_SECOND_COMMAND), new ActionTask(screenId, 73)));

                screen = new SignInScreen2(screenId, "", Strings.get(screenId, Strings.SEAMLESS_LOGIN_TEXT), softKeyBar, true, 2);
                break;
            }

            if(hashtable != null){
                // The table must hold a Boolean under termsAccepted, since unboxing a missing
                // entry throws NullPointerException.
                boolean termsAccepted = ((Boolean) hashtable.get("termsAccepted")).booleanValue();

                screen = new SignInScreen(screenId, termsAccepted, true);
            }else{
                screen = new SignInScreen(screenId);
            }
            break;

        case 3:
            // Without a table no dialog is built and the method returns null.
            if(hashtable != null){
                boolean backToSignInScreen = ((Boolean) hashtable.get("backToSignInScreen")).booleanValue();

                screen = new TermsDialog(screenId, Strings.get(screenId, Strings.SIGN_IN_TERMS_TITLE), Strings.get(screenId, Strings.SIGN_IN_TERMS_TEXT), backToSignInScreen);
            }
            break;

        case 4:
            if(hashtable != null){
                text = (String) hashtable.get("messageText");

                mode = ((Integer) hashtable.get("progressMode")).intValue();
                softKeyBar = (SoftKeyBar) hashtable.get("commandLine");
            }

            // With no table the progress screen gets empty text, mode 0 and no soft keys.
            screen = new ProgressScreen(screenId, text, mode, softKeyBar);
            break;

        case 5:
            // Obtained through getInstance rather than constructed, unlike the other cases.
            screen = CallLogScreen.getInstance(screenId);
            break;

        case 6:
            // A null table leaves screen null.
            if(hashtable != null){
                Contact2 contact = (Contact2) hashtable.get("contact");

                screen = new ConversationScreen(screenId, contact);
            }
            break;

        case 7:
            screen = new EditScreen(screenId, EditScreen.MODE_ADD_CONTACT);
            break;

        case 8:
            screen = new EditScreen(screenId, EditScreen.MODE_START_CHAT);
            break;

        case 9:
            screen = new AboutScreen(screenId);
            break;

        case 10:
            screen = new PreferencesScreen(screenId);
            break;

        case 11:
            if(hashtable != null){
                text = (String) hashtable.get("messageText");
                title = (String) hashtable.get("messageTitle");
                softKeyBar = (SoftKeyBar) hashtable.get("commandLine");
            }
            screen = new SignInScreen2(screenId, title, text, softKeyBar, false);
            break;

        case 12:
            if(hashtable != null){
                text = (String) hashtable.get("text");
            }
            screen = new EditScreen(screenId, EditScreen.MODE_STATUS_TEXT, text);
            break;

        case 13:
            // The table is read without a null check here, so callers must pass one holding a
            // contact entry.
            Contact2 contact2 = (Contact2) hashtable.get("contact");

            screen = new ContactDetailsScreen(screenId, contact2, "About.png");
            break;

        case 14:
            // Index stays -1 when no table is given.
            int index = -1;
            if(hashtable != null){
                text = (String) hashtable.get("text");

                index = ((Integer) hashtable.get("index")).intValue();
            }
            screen = new EditScreen(screenId, EditScreen.MODE_USER_TEMPLATE, text, index);
            break;

        case 15:
            int id = screenId;

            // The current index is set only for a real id; the mere presence of an isPopup entry,
            // whatever its value, finishes the notice for this id.
            if(id != -1){
                AppController.getInstance().setCurrentIndex(id);
            }

            if(hashtable != null){
                if(hashtable.get("isPopup") != null){
                    NotificationManager.getInstance().finishNotice(screenId);
                }
            }
            screen = new ContactMenu(screenId, hashtable);
            break;

        case 16:
            title = Strings.get(screenId, Strings.NOTICE_TITLE);
            // Defaults to -1, which selects the fallback back link below.
            int previousScreenID = -1;

            if(hashtable != null){
                text = (String) hashtable.get("text");

                if(hashtable.get("mode") != null){
                    mode = ((Integer) hashtable.get("mode")).intValue();
                }

                if(hashtable.get("previousScreenID") != null){
                    previousScreenID = ((Integer) hashtable.get("previousScreenID")).intValue();
                }

                // The back link's NavigationTask receives previousScreenID as its screen type; for
                // example previousScreenID 9 gives NavigationTask(screenId, 9).
                softKeyBar = new SoftKeyBar(
                        null,
                        new Link(Strings.get(screenId, Strings.BACK_COMMAND), new NavigationTask(screenId, previousScreenID)));
            }

            // Runs when there was no table or no previousScreenID entry, replacing any bar built
            // above with a back link to ActionTask 99.
            if(previousScreenID == -1){
                softKeyBar = new SoftKeyBar(null,
                        new Link(Strings.get(screenId, Strings.BACK_COMMAND), new ActionTask(screenId, 99)));
            }

            screen = new SignInScreen2(screenId, title, text, softKeyBar, false, mode);
            break;

        case 17:
            screen = new ContactCarouselScreen(screenId);
            break;

        case 18:
            // The table must be non-null and hold the conversation screen under convScreen.
            screen = new TemplatePickerScreen(screenId, (BaseScreen) hashtable.get("convScreen"));
            break;

        case 19:
            softKeyBar = new SoftKeyBar(new Link(Strings.get(screenId, Strings.OK_COMMAND), new ActionTask(screenId, 99)), null);

            screen = new SignInScreen2(screenId, Strings.get(screenId, Strings.LOGIN_ALERT_TITLE), Strings.get(screenId, Strings.LOGIN_ALERT_TEXT), softKeyBar, true);
            break;

        case 20:
            softKeyBar = new SoftKeyBar(new Link(Strings.get(screenId, Strings.OK_COMMAND), new ActionTask(screenId, 99)), null);

            screen = new SignInScreen2(screenId, Strings.get(screenId, Strings.LOGIN_ALERT_TITLE), Strings.get(screenId, Strings.LOGIN_ALERT_SECOND_TEXT), softKeyBar, true);
            break;

        case 22:
            // The recipient limit comes from config with default 5; cases 22, 38 and 39 differ in
            // the third SendToManyScreen argument (0, 1, 2) and case 22 passes no table.
            i = ConfigManager.getInstance().getInt(screenId, "maxMultipileRecepients", 5);
            screen = new SendToManyScreen(screenId, i, 0, null);
            break;

        case 23:
            ChatMessage chatMessage = null;

            if(hashtable != null){
                chatMessage = (ChatMessage) hashtable.get("message");
            }

            screen = new OptionDialog(screenId, chatMessage);
            break;

        case 24:
            EditScreen screen2 = null;
            if(hashtable != null){
                text = (String) hashtable.get("text");
            }

            screen2 = new EditScreen(screenId, EditScreen.MODE_BILLING, text, 0, hashtable);
            screen = screen2;
            break;

        case 25:
            BaseScreen2 current = AppController.getCurrentScreen();
            // If the current screen is a ProgressScreen or its userId differs from screenId, the
            // screen from peekScreen(screenId) is handed to ImageViewer instead.
            if((current instanceof ProgressScreen) || (current.userId != screenId)){
                current = AppController.getInstance().peekScreen(screenId);
            }

            ImageViewer imageViewer = ImageViewer.getInstance(screenId);
            boolean show = false;

            // Set before loading, so it is updated even when no table is given and null is
            // returned.
            ImageViewer.setCurrentScreen(current);

            if(hashtable != null){
                byte[] buff = (byte[])hashtable.get("imageData");
                String str = (String)hashtable.get("source");
                String key = (String)hashtable.get("key");

                // The source arrives as a decimal string; a non-numeric value throws
                // NumberFormatException.
                int source = Integer.valueOf(str).intValue();

                show = imageViewer.loadImage(buff, source);
                imageViewer.setImageKey(key);
           }

            // The viewer is returned only when loadImage succeeded; with no table show stays false
            // and the result is null.
            if(show){
                screen = imageViewer;
            }else{
                screen = null;
            }
            break;

        case 27:
            screen = new ProfileInfo(screenId);
            break;

        case 28:
            screen = new SearchFormScreen(screenId, 0);
            break;

        case 29:
            screen = new SearchFormScreen(screenId, 1);
            break;

        case 30:
            screen = new SearchResultsScreen(screenId, 0, hashtable);
            break;

        case 31:
            screen = new SearchResultsScreen(screenId, 1, hashtable);
            break;

        case 32:
            screen = new EditScreen(screenId, EditScreen.MODE_JOIN_ROOM, "", 0, hashtable);
            break;

        case 33:
            screen = new EditScreen(screenId, EditScreen.MODE_RENAME, "", 0, hashtable);
            break;

        case 34:
            screen = new EditScreen(screenId, EditScreen.MODE_ADD_PHONE_CONTACT);
            break;

        case 35:
            screen = new EditScreen(screenId, EditScreen.MODE_ADD_CONTACT);
            break;

        case 36:
            String contactID = (String) hashtable.get("ID");
            ChatController.getInstance();
            // The table must hold an ID string; the chat screen gets whatever findContact returns
            // for it and screenId.
            ChatRoomData contact3 = ChatController.findContact(contactID, screenId);

            screen = new ChatScreen(screenId, contact3);
            break;

        case 37:
            String photoPath = FileStore.getPhotoFolder();

            // With the photo folder still at the default path, a notice of type 16 is posted with
            // its own table instead of opening the folder, and the current form is returned as the
            // screen.
            if(FileStore.defaultPath.equals(photoPath)){
                hashtable = new Hashtable();

                hashtable.put("title", Strings.get(screenId, Strings.PHOTO_FOLDER_TITLE));
                hashtable.put("text", Strings.get(screenId, Strings.PHOTO_FOLDER_TEXT));

                softKeyBar = new SoftKeyBar(new Link(Strings.get(screenId, Strings.OK_COMMAND), new ActionTask(screenId, 98)), null);

                hashtable.put("cmdLine", softKeyBar);
                NotificationManager.getInstance().postNoticeNow(screenId, 16, hashtable);

                screen = ScreenManager.getInstance().getCurrentForm();
            }else{
                ImageCache imageCache = ImageCache.getInstance();
                // The image cache is pointed at the current screen before the new list screen is
                // created and pushed onto it.
                imageCache.setScreen(AppController.getCurrentScreen());
                screen = new MessageListScreen(screenId, FileStore.getPhotoFolder());
                ImageCache.getInstance().push((MessageListScreen) screen);
            }

            break;

        case 38:
            i = ConfigManager.getInstance().getInt(screenId, "maxInvitationsNumber", 5);
            screen = new SendToManyScreen(screenId, i, 1, hashtable);
            break;

        case 39:
            i = ConfigManager.getInstance().getInt(screenId, "maxMultipileRecepients", 5);
            screen = new SendToManyScreen(screenId, i, 2, hashtable);
            break;

        case 40:
            title = Strings.get(screenId, Strings.PROFILE_TEXT);

            // A null table triggers finishNotice for this id; the PROFILE_TEXT string is passed
            // where other EditScreen cases pass their text.
            if(hashtable == null){
                NotificationManager.getInstance().finishNotice(screenId);
            }

            screen = new EditScreen(screenId, EditScreen.MODE_PROFILE, title, 0, hashtable);
            break;

        case 41:
            screen = new EditScreen(screenId, EditScreen.MODE_RECIPIENT_CONFIRM, "", 0, hashtable);
            break;

        case 42:
            screen = new EditScreen(screenId, EditScreen.MODE_ADD_EMAIL_CONTACT);
            break;

        case 44:
            // Falls back to the phone number when no contact key is given
            if(hashtable != null && (text = (String) hashtable.get("contactKey")) == null){
                text = (String) hashtable.get("phoneNumber");
            }
            // With no table, text stays the empty string.
            screen = new EditScreen(screenId, EditScreen.MODE_SEND_MESSAGE, text);
            break;

        case 45:
            screen = new EditScreen(screenId, EditScreen.MODE_RECIPIENT_SEND, "", 0, hashtable);
            break;

        case 46:
            screen = new RoomListScreen(screenId);
            break;

        case 47:
            if(hashtable != null){
                // This case reads the upper-case key TEXT, not text.
                String value = (String) hashtable.get("TEXT");

                text = value;
            }

            // Uses the default string set rather than the per-id strings.
            screen = new SignInScreen2(screenId, Strings.get(Strings.INFO_TITLE), text, new SoftKeyBar(new Link(Strings.get(Strings.DEFAULT_OK_COMMAND), new DeferredAction(4)), null), false);
            break;

        case 48:
            screen = new ServiceSelectScreen();
            break;

        case 49:
            screen = new SearchResultsScreen(screenId, 2, hashtable);
            break;

        case 51:
            // Cases 51, 52 and 53 build system dialogs with user id -1 whatever screenId is,
            // differing in text and in the action behind OK.
            softKeyBar = new SoftKeyBar(
                    new Link(Strings.get(Strings.DEFAULT_OK_COMMAND), new ActionTask(-1, 70)),
                    new Link(Strings.get(Strings.DEFAULT_CANCEL_COMMAND), new DeferredAction(4)));

            screen = new SignInScreen2(-1, Strings.get(Strings.SYSTEM_TITLE), Strings.get(Strings.SYSTEM_CONFIRM_TEXT), softKeyBar, false);
            break;

        case 50:
            screen = new ConfirmScreen(screenId);
            break;

        case 52:
            softKeyBar = new SoftKeyBar(new Link(Strings.get(Strings.DEFAULT_OK_COMMAND), new DeferredAction(4)), null);

            screen = new SignInScreen2(-1, Strings.get(Strings.SYSTEM_TITLE), Strings.get(Strings.SYSTEM_NOTICE_TEXT), softKeyBar, false);
            break;

        case 53:
            softKeyBar = new SoftKeyBar(new Link(Strings.get(Strings.DEFAULT_OK_COMMAND), new ActionTask(-1, 71)), null);

            screen = new SignInScreen2(-1, Strings.get(Strings.SYSTEM_TITLE), Strings.get(Strings.SYSTEM_ACTION_TEXT), softKeyBar, false);
            break;

        }


        // The type is recorded for every id other than -1, even when screen is null; for example
        // createScreen(2, 21) stores 21 at index 2 and returns null.
        if(screenId != -1){
            NavigationTask.screenTypes[screenId] = screenType;
        }
        return screen;
    }
}

/*
 * Runs one numbered UI action for one community: the constructor stores a community index, an
 * action code and an optional payload, and run() switches on the code to start a community
 * request, change screens or post notices. Codes that need a confirmation run twice. The first
 * pass builds a Yes/No notice whose Yes key holds a copy of the task with dirty set. The second
 * pass does the work. Most request codes store the returned transaction id on the community
 * controller and show a progress screen whose Back or Cancel key runs code 18, which finishes that
 * transaction and restores the previous screen. All instances share the static appCore singleton.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;

import ui.Main;

/**
 * Handles all actions to be performed when the user selects items from menu or hits soft keys.
 */
public final class ActionTask extends Action {

  /**
   * Community index used in every AppController, Strings, ConfigManager and NotificationManager
   * lookup. The task that code 63 dispatches carries -1, and code 10 skips setting the current
   * index when it is -1.
   */
  private int accountIndex;
  /**
   * Action code that run() switches on. checkApnAlert overwrites it with 63 before running the
   * task again, so it is not fixed after construction.
   */
  private int value;
  /**
   * Argument whose type depends on the code. It is a Contact2 for codes 6, 7, 9, 10 and 28, a
   * String for 14, 24, 48–51 and 58–61, an Integer for 11, a Hashtable for 29, 30 and 57, and an
   * Action for 98. A wrong type fails at the cast in that branch.
   */
  private Object payload;
  /**
   * Contact id taken from the payload in the constructor. showConfirmDialog copies it to the
   * confirmed task, so the Yes pass acts on the same id.
   */
  private String targetId;
  /**
   * False on a new task and true only on the task behind a confirm dialog's Yes key, so that task
   * performs the action instead of asking again. resetPending and codes 12 and 15 clear it, and
   * code 12 forces it on when no chat entries exist.
   */
  private boolean dirty;
  /**
   * One shared controller reference used by every instance and by the static helpers
   * showMessageScreen and openScreen.
   */
  private static AppController appCore = AppController.getInstance();

  /**
   * A Contact2 payload gives targetId its id and a String payload becomes targetId as is. Any
   * other payload, or null, leaves targetId null. The community parameter is stored as
   * accountIndex.
   */
  public ActionTask(int community, int value, Object payload) {
    super(false);
    this.accountIndex = community;
    this.value = value;
    this.payload = payload;
    if (payload != null && payload instanceof Contact2) {
      this.targetId = ((Contact2) payload).getId();
    } else if (payload != null && payload instanceof String) {
      this.targetId = (String) payload;
    }
  }


  /**
   * For codes that need no argument, so both payload and targetId stay null.
   */
  public ActionTask(int community, int value) {
    this(community, value, null);
  }

  /**
   * Shows the general terms alert when it is enabled and the terms were not accepted yet. Otherwise
   * it goes straight to general billing for the community.
   */
  private void checkTerms() {
    // This mirrors code -2, which reloads styles itself only when there are two or more
    // communities, so every path through startup reloads them once.
    if (AppController.communityCount < 2) {
      StyleManager.reloadStyles();
    }

    boolean terms = ConfigManager.getInstance()
        .getBoolean("displayGeneralTerms", false);

    // Accepted terms are never shown again, even when displayGeneralTerms is on.
    if (!appCore.isAvailible() && terms) {
      // On the terms path the current community index is cleared before alert 1 is posted, and
      // auto-start is called only here, never on the billing path.
      AppController.setCurrentIndex(-1);
      appCore.showAlert(1, 1);

      if (appCore.isAutoStartOn()) {
        StringUtil.autoStart();
      }
    } else {
      // When this runs from the task that code 63 dispatches, accountIndex is -1, so billing is
      // looked up for community -1.
      BillingManager.forCommunity(accountIndex).startGeneralBilling();
    }
  }

  /**
   * Alert 50 is posted only when both the APNAlertOn config flag and the controller's own flag are
   * on. Otherwise the code is rewritten to 63 and this same task is executed again, so startup
   * code -2 and code 71 continue into the configuration-reload step.
   */
  private void checkApnAlert() {
    boolean enableApnAlert = ConfigManager.getInstance().getBoolean("APNAlertOn", false);
    if (enableApnAlert && appCore.isApnAlertOn()) {
      appCore.showAlertWithData(50, null, 1);
    } else {
      value = 63;
      execute();
    }
  }

  /**
   * Called by code 2 with false and by code 33 with true. The progress screen goes up before any
   * connect call, and its Cancel key runs code 5 to abandon the login.
   */
  private void showProgress(boolean isAutoSign) {
    String progressText;
    boolean uniformTextInProgressScreen = ConfigManager.getInstance()
        .getBoolean(accountIndex, "uniformTextInProgressScreen", false);
    // With a non-zero StyleManager.mode and the uniform flag off, the plain ScrLoggingIn text is
    // used. Otherwise the first "$" in ScrLoggingTo is replaced by the Information text, and a
    // space plus the community's name is appended.
    if (StyleManager.mode != 0 && !uniformTextInProgressScreen) {
      progressText = Strings.get(accountIndex, Strings.ScrLoggingIn);
    } else {
      String tmp = Strings.get(accountIndex, Strings.ScrLoggingTo);
      tmp = StringUtil.replace(tmp, "$",
          Strings.get(accountIndex, Strings.Information));
      progressText = tmp + " "
          + AppController.getCommunity(accountIndex).getName();
    }

    SoftKeyBar cmdLine = new SoftKeyBar(null, new Link(
        Strings.get(accountIndex, Strings.CmdCancel), new ActionTask(accountIndex, 5)));

    // the progress screen is opened at once unless the login was started with another payload
    ActionTask.showMessageScreen(accountIndex, progressText,
        0, cmdLine, payload == null || payload.equals(Main.instance));

    // An auto sign-in marks the community as having a nickname and calls resetAndConnect. A normal
    // login only calls connectSession.
    if (isAutoSign) {
      AppController.getCommunity(accountIndex).setHasNickname(true);
      AppController.getCommunity(accountIndex).resetAndConnect();
    } else {
      AppController.getCommunity(accountIndex).connectSession();
    }
  }

  /**
   * Shared by most request codes. The text, progress mode and soft keys go into the "messageText",
   * "progressMode" and "commandLine" keys, and the community's screen is replaced with screen type
   * 4. With show false the screen is replaced but not refreshed.
   */
  public static void showMessageScreen(int community, String text,
      int progressType, SoftKeyBar commandLine, boolean show) {
    Hashtable params = new Hashtable();
    params.put("messageText", text);
    params.put("progressMode", new Integer(progressType));
    params.put("commandLine", commandLine);
    appCore.replaceScreen(community, 4, params);

    // openScreen only calls refreshScreen(community, 0), so the replaced screen is drawn here.
    if (show) {
      openScreen(community);
    }
  }

  /**
   * Calls deleteContact for targetId, with stored false from code 7 and true from code 9, and
   * records the returned transaction id. It then shows a progress screen whose Back key is code
   * 18.
   */
  private void sendMessage(boolean stored) {
    AppController.getCommunity(accountIndex).setTransactionId(
        AppController.getCommunityData(accountIndex).deleteContact(targetId, stored));

    ScreenManager.getInstance();
    ConfigManager cManager = ConfigManager.getInstance();
    boolean closeConversationWhenBlocking =
        cManager.getBoolean(accountIndex, "closeConversationWhenBlocking", false);

    // remove conversation
    if (stored || closeConversationWhenBlocking) {
      Contact2 contact = (Contact2) payload;
      ChatController.getInstance().removeConversation(accountIndex, contact);
    }

    // RemovingFromStored is used when stored is true, and RemovingFromList otherwise.
    String message = Strings.get(accountIndex, Strings.RemovingFromList);
    if (stored) {
      message = Strings.get(accountIndex, Strings.RemovingFromStored);
    }

    SoftKeyBar cmdLine = new SoftKeyBar(null, new Link(
      Strings.get(accountIndex, Strings.CmdBack), new ActionTask(accountIndex, 18)));
    ActionTask.showMessageScreen(accountIndex, message,
        0, cmdLine, true);
  }

  /**
   * Calls subscribeContact for targetId: code 8 passes false and code 19 passes true. The progress
   * text is MovingToList when add is true and MovingToStored otherwise, and Back runs code 18.
   */
  private void sendStoredMessage(boolean add) {
    AppController.getCommunity(accountIndex).setTransactionId(
        AppController.getCommunityData(accountIndex).subscribeContact(targetId, add));

    String message = Strings.get(accountIndex, Strings.MovingToStored);
    if (add) {
      message = Strings.get(accountIndex, Strings.MovingToList);
    }

    SoftKeyBar cmdLine = new SoftKeyBar(null, new Link(
      Strings.get(accountIndex, Strings.CmdBack), new ActionTask(accountIndex, 18)));
    ActionTask.showMessageScreen(accountIndex, message,
        0, cmdLine, true);
  }

  /**
   * Code 17 calls this with rename false, which adds the contact, and code 28 calls it with rename
   * true, which updates it. Both use the user value from getUser() as the group name.
   */
  private void addContact(Contact2 contact, boolean rename) {
    CommunityUIHandler appData = AppController.getCommunityData(accountIndex);
    String groupName =  appData.getUser();
    String userId = contact.getId();

    // A null nickname becomes "". The id replaces it only when sendEmptyNickName is false. For
    // example, with a null nickname, the flag false and id "abc", the name sent is "abc". With the
    // default true, "" is sent.
    String displayName = contact.getNickname() == null ? "" : contact.getNickname();
    if (displayName.equals("") && !ConfigManager.getInstance()
        .getBoolean(accountIndex, "sendEmptyNickName", true)) {
      displayName = userId;
    }
    if (rename) {
      AppController.getCommunity(accountIndex).setTransactionId(
          appData.updateGroup(userId, displayName, groupName));
    } else {
      AppController.getCommunity(accountIndex).setTransactionId(
          appData.addContactToGroup(userId, displayName, groupName));
    }
    // A transaction id of -1 counts as a failed request and opens the error pop-up. Any other id
    // shows the AddingContact progress screen.
    if (AppController.getCommunity(accountIndex).getTransactionId() == -1) {
      showErrorDialog(userId, displayName);
    } else {
      ActionTask action = new ActionTask(accountIndex, 18);
      SoftKeyBar cmdLine = new SoftKeyBar(null, new Link(
          Strings.get(accountIndex, Strings.CmdBack), action));
      ActionTask.showMessageScreen(accountIndex, Strings.get(accountIndex, Strings.AddingContact),
          0, cmdLine, true);
    }
  }
  /**
   * Shows an error pop-up with the last error reported by the community.
   */
  private void showErrorDialog(String compundId, String charData) {
    // The value returned by getErrorCount(-1) is used as the error code, and it is both shown and
    // used as the key for getErrorText.
    int code = AppController.getCommunityData(accountIndex).getErrorCount(-1);
    String errorStr =
        "Error key from CORE: [" + code + "]";
    errorStr =
        "Error description from CORE: ["
            + AppController.getCommunityData(accountIndex).getErrorText(code) + "]";

    Hashtable params = new Hashtable();
    String tmp = AppController.getCommunityData(accountIndex).getErrorText(code);
    // For the contacts-limit code, "%" is first filled with maxContactsNumber, which defaults to
    // 150. For any other code, an empty contact id swaps in the AddContactEmptyContactIdError text
    // instead of the community's text.
    if (code == ErrorCodes.ADD_CONTACT_CONTACTS_LIMIT_STATUS) {
      int limit = ConfigManager.getInstance().getInt(accountIndex, "maxContactsNumber", 150);
      if (tmp.indexOf('%') != -1) {
        tmp = StringUtil.replace(tmp, "%", String.valueOf(limit));
      }
    } else if (compundId.equals("")) {
      tmp = Strings.get(accountIndex, Strings.AddContactEmptyContactIdError);
    }
    params.put("title", Strings.get(accountIndex, Strings.Information));
    // Any "%" still left after that is filled with the display name, for example "% was not added"
    // with name "Ann" gives "Ann was not added".
    if (tmp.indexOf('%') != -1) {
      tmp = StringUtil.replace(tmp, "%", charData);
    }
    // Only codes above 99 get a line with the number appended. Code 120 adds "\n(code: 120)", and
    // code 99 adds nothing.
    if (code > 99) {
      String desc = "\n(code: " + code + ")";
      tmp += desc;
    }
    params.put("text", tmp);
    // OK runs code 98, which clears the pending state and finishes the notice.
    params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(accountIndex, Strings.CmdOk),
        new ActionTask(accountIndex, 98)), null));
    NotificationManager.getInstance().postNoticeNow(accountIndex, 16, params);
  }

  /**
   * Builds a title and message for the given code and posts a Yes/No notice. Yes holds a dirty
   * copy of this task and No runs code 98. Callers pass their own value, so the copy reruns the
   * same code.
   */
  private void showConfirmDialog(int actionType) {
    String heading = "";
    String msg = "";
    String alias = "";

    // An alias is built only for codes 6, 7 and 9 with a payload, which must be a Contact2. The
    // nickname is used, or the id when the nickname is null or empty. Anything from
    // WvProtocolHandler.delimiter onward is cut off.
    if ((actionType == 6 || actionType == 7 ||
        actionType == 9) && payload != null) {
      if ((alias = ((Contact2) payload).getNickname()) == null ||
          alias.length() < 1) {
        alias = ((Contact2) payload).getId();
      }
      int wvAddressDelimiterIdx =
          alias.indexOf(WvProtocolHandler.delimiter);
      if (wvAddressDelimiterIdx != -1) {
        alias = alias.substring(0, wvAddressDelimiterIdx);
      }
    }

    // Codes with no case here post a notice with an empty title and message.
    switch (actionType) {
      case 6:
        heading = Strings.get(accountIndex, Strings.MoveToList);
        msg = Strings.get(accountIndex, Strings.AreYouSureMove)
            + " " + Strings.get(accountIndex, Strings.ContactText)
            + " " + alias
            + " " + Strings.get(accountIndex, Strings.From)
            + "?";
        break;
      case 7:
        heading = Strings.get(accountIndex, Strings.Unblock);
        msg = Strings.get(accountIndex, Strings.AreYouSureMove)
            + " " + Strings.get(accountIndex, Strings.BlockedContactText)
            + " " + alias
            + "? " + Strings.get(accountIndex, Strings.UnblockParagraph1)
            + " " + alias + " " + Strings.get(accountIndex, Strings.UnblockParagraph2);
        break;
      case 9:
        heading = Strings.get(accountIndex, Strings.Block);
        msg = Strings.get(accountIndex, Strings.AreYouSureMove)
            + " " + Strings.get(accountIndex, Strings.BlockedContactText)
            + " " + Strings.get(accountIndex, Strings.InAll)
            + " " + Strings.get(accountIndex, Strings.ContactText)
            + " " + alias + " " + Strings.get(accountIndex, Strings.From)
            + "? " + Strings.get(accountIndex, Strings.UnblockParagraph1)
            + " " + alias + " " + Strings.get(accountIndex, Strings.UnblockParagraph2);
        break;
      case 12:
        heading = Strings.get(accountIndex, Strings.AppName);
        msg = Strings.get(accountIndex, Strings.AreYouSureLogout);
        break;
      case 15:
        heading = Strings.get(accountIndex, Strings.ConfirmClearTitle);
        msg = Strings.get(accountIndex, Strings.ConfirmClearContact);
        break;
      // ExitConfirmText must contain "$1", "$2" and "$3" in that order, or a substring call
      // throws. For example "A$1 B $2 C $3 D" becomes the NetIconCaption2 text, then " B ", the
      // AppName text, " C ", the AppName text and " D". Text before "$1" is dropped.
      case 26: {
        heading = Strings.get(accountIndex, Strings.AuthListsTitle);
        String layerText = Strings.get(accountIndex, Strings.ExitConfirmText);
        // fill the $1, $2 and $3 placeholders of the text
        String part1 = Strings.get(Strings.NetIconCaption2)
            + layerText.substring(layerText.indexOf("$1") + 2, layerText.length());
        String part2 = part1.substring(0, part1.indexOf("$2"))
            + Strings.get(accountIndex, Strings.AppName)
            + part1.substring(part1.indexOf("$2") + 2, part1.length());
        msg = part2.substring(0, part2.indexOf("$3"))
            + Strings.get(accountIndex, Strings.AppName)
            + part2.substring(part2.indexOf("$3") + 2, part2.length());
        break;
      }
      case 49:
        heading = Strings.get(accountIndex, Strings.CallTitle);
        msg = Strings.get(accountIndex, Strings.ChargesApplyMsg);
        break;
      case 50:
        heading = Strings.get(accountIndex, Strings.SmsTitle);
        msg = Strings.get(accountIndex, Strings.ChargesApplyMsg);
        break;
      case 51:
        heading = Strings.get(accountIndex, Strings.BrowseTitle);
        msg = Strings.get(accountIndex, Strings.ChargesApplyMsg);
        break;
      case 68:
        heading = Strings.get(accountIndex, Strings.MmsTitle);
        msg = Strings.get(accountIndex, Strings.ChargesApplyMsg);
        break;
      case 73:
        heading = Strings.get(accountIndex, Strings.AppName) + " - "
            + Strings.get(accountIndex, Strings.LogOut);
        msg = Strings.get(accountIndex, Strings.AreYouSureLogout);
        break;
      default:
        break;
    }

    Hashtable params = new Hashtable();
    params.put("text", msg);
    params.put("title", heading);
    // The copy shares payload and targetId and has dirty set, so in run() the same code skips this
    // dialog and does the work.
    ActionTask confirmAction = new ActionTask(accountIndex, value);
    confirmAction.dirty = true;
    confirmAction.payload = payload;
    confirmAction.targetId = targetId;
    params.put("cmdLine", new SoftKeyBar(new Link(
        Strings.get(accountIndex, Strings.CmdYes), confirmAction), new Link(
        Strings.get(accountIndex, Strings.CmdNo),
        new ActionTask(accountIndex, 98))));

    // Code 26 is posted as notice type 128, and every other code as type 8. Both use the same
    // Yes/No soft keys.
    if (actionType == 26) {
      NotificationManager.getInstance().postNoticeFull(accountIndex, 128, true, params, true);
    } else {
      NotificationManager.getInstance().postNoticeFull(accountIndex, 8, true, params, true);
    }
  }

  /**
   * Performs the action identified by the action code.
   */
  public final void run() {
    switch (value) {
      // Startup. The pause is 500 ms, plus 1000 ms when there are fewer than two communities. One
      // community gives a 1500 ms pause, and three give 500 ms.
      case -2: {
        boolean showSplashScreen = ConfigManager.getInstance()
            .getBoolean("displaySplashScreen", false);

        int sleepTimeout = 500;
        if (AppController.communityCount < 2) {
          sleepTimeout += 1000;
        }

        if (showSplashScreen) {
          ImageViewer splashImage = ImageViewer.getInstance(-1);
          splashImage.setImage(StyleManager
              .getImage(StyleManager.landscape ? "splash_long.png"
                  : "splash.png"));
          ScreenManager.getInstance().setScreen(splashImage);
        }

        StringUtil.prepare();
        ConfigManager.getInstance().loadKeyMaps();

        // Failures in the input-mode reset and in the sleep are ignored, so startup always goes on
        // to the community reload.
        try {
          UiSettings.resetInputModes();
        } catch (Exception e) {
        }
        try {
          Thread.sleep(sleepTimeout);
        } catch (Exception e) {
        }

        // With two or more communities, styles and communities are reloaded here. The
        // single-community style reload happens later in checkTerms.
        if (AppController.communityCount >= 2) {
          StyleManager.reloadStyles();

          appCore.reloadCommunities();
        }

        boolean enableSubscriptionSMS =
            ConfigManager.getInstance().getBoolean("enableSubscriptionSms", false);
        // When subscription SMS is enabled and the user is not subscribed, alert 51 is shown and
        // the APN check is skipped.
        if (enableSubscriptionSMS && !appCore.isSubscribed()) {
          AppController.getInstance().showAlert(51, 1);
          break;
        }
        checkApnAlert();
        break;
      }
      // Service indexes, strings and key maps are reloaded first. Any exception is swallowed, so
      // checkTerms runs in every case, just as it does for code 0.
      case -1:
        try {
          AppController.initServiceIndexes();
          Strings.getInstance().reload();
          ConfigManager.getInstance().loadKeyMaps();
        } catch (Exception e) {
        }
        checkTerms();
        break;
      case 0:
        checkTerms();
        break;
      // The community selector alert 48 is shown when it is enabled, there is more than one
      // community or selector entry, and either the hide flag is on or nothing is pending. For
      // example, with one community, two selector entries, pending true and the hide flag false,
      // communities are reloaded instead.
      case 1: {
        boolean commSelScreen = ConfigManager.getInstance().getBoolean("CommSelScreen", true);
        boolean commSelScreenOnResumeHide = ConfigManager.getInstance()
            .getBoolean("CommSelScreenOnResumeHide", true);
        boolean pending = appCore.isPending();
        int selectorCount = ConfigManager.getSelectionCommunityCount();
        if (commSelScreen &&
            (AppController.communityCount > 1 || selectorCount > 1)
            && (commSelScreenOnResumeHide || !pending)) {
          appCore.showAlert(48, 1);
        } else {
          appCore.reloadCommunities();
        }
        // Both branches then clear the pending state and save settings.
        appCore.clearPending(false);
        appCore.saveSettings();
        break;
      }
      case 2:
        showProgress(false);
        break;
      case 3:
        appCore.showScreen(accountIndex, 5);
        openScreen(accountIndex);
        break;
      // Cancels a login. The pending transaction is passed to changeStatus with false, where code
      // 18 passes true, and the id is reset to -1. The progress screen here has no soft keys.
      case 5:
        ActionTask.showMessageScreen(accountIndex,
            Strings.get(accountIndex, Strings.CancellingLogin), 0,
            new SoftKeyBar(null, null), true);
        AppController.getCommunityData(accountIndex).changeStatus(
            AppController.getCommunity(accountIndex).getTransactionId(), false);
        AppController.getCommunity(accountIndex).setTransactionId(-1);
        break;
      // Removes a contact on the confirmed pass. The first branch applies when removing from all
      // groups is off, the current form is a CallLogScreen, and its last selected name is a
      // non-default group that the contact is in: the contact is renamed out of that group.
      case 6: {
        if (!this.dirty) {
          showConfirmDialog(6);
          break;
        }
        resetPending();

        CommunityUIHandler appData =
            AppController.getCommunityData(accountIndex);

        boolean success = false;
        boolean enableRemoveContactFormAllGroups =
            ConfigManager.getInstance().getBoolean(
            accountIndex, "EnableRemoveContactFormAllGroups", true);

        String groupName = null;

        BaseScreen screen = ScreenManager.getInstance().getCurrentForm();

        if (!enableRemoveContactFormAllGroups && screen instanceof CallLogScreen) {
          groupName = ((CallLogScreen) screen).getLastSelectedName();
          Contact2 contactImpl = appData.getContact(targetId);
          if (!StringUtil.matches(groupName, ContactGroup.defaultName,
              accountIndex) && contactImpl.isInGroup(groupName, accountIndex)) {
            success = true;
          }
        }

        if (success) {
          AppController.getCommunity(accountIndex).setTransactionId(
              appData.renameContact(targetId, groupName));
        } else if (enableRemoveContactFormAllGroups) {
          ChatController.getInstance();
          Contact2 contact = ChatController
              .findOrCreateConversation(targetId, accountIndex);

          String userName = appData.getUser();
          Vector groups;
          if (contact != null && (groups = contact.getGroups()) != null
              && groups.size() > 0) {
            userName = (String) groups.elementAt(0);
          }

          AppController.getCommunity(accountIndex).setTransactionId(
              AppController.getCommunityData(accountIndex).renameContact(
              targetId, userName));
        } else {
          AppController.getCommunity(accountIndex).setTransactionId(
              appData.removeContact(targetId));
        }

        // All three branches end on the same DeletingContact progress screen, with Back on code
        // 18.
        ActionTask action = new ActionTask(accountIndex, 18);
        SoftKeyBar cmdLine = new SoftKeyBar(null, new Link(
            Strings.get(accountIndex, Strings.CmdBack), action));
        ActionTask.showMessageScreen(accountIndex, Strings.get(accountIndex,
            Strings.DeletingContact), 0, cmdLine,
            true);
        break;
      }
      case 7:
        if (!this.dirty) {
          showConfirmDialog(7);
          break;
        }
        resetPending();
        sendMessage(false);
        break;
      case 8:
        sendStoredMessage(false);
        break;
      // Blocks a contact on the confirmed pass through sendMessage(true). When
      // closeConversationWhenBlocking is on and the current form is a ConversationScreen, that
      // screen is also sent the result "BACK".
      case 9:
        if (!this.dirty) {
          showConfirmDialog(9);
          break;
        }
        resetPending();
        sendMessage(true);
        if (payload instanceof Contact2) {
          Contact2 contact = (Contact2) payload;
          boolean closeConversationWhenBlocking = ConfigManager.getInstance()
              .getBoolean(accountIndex, "closeConversationWhenBlocking", false);

          //remove conversation
          if (closeConversationWhenBlocking) {
            ChatController.getInstance().removeConversation(accountIndex,
                contact);
            if (ScreenManager.getInstance().getCurrentForm() instanceof ConversationScreen) {
              ((ConversationScreen) ScreenManager.getInstance().getCurrentForm())
                  .onResult((Object) "BACK");
            }
          }
        }
        break;
      // Opens a chat with the Contact2 payload. The current community index is read before it is
      // switched to accountIndex, and it is that earlier index whose notice is finished at the
      // end.
      case 10: {
        int currentCommId = AppController.getCurrentIndex();

        if (accountIndex != -1) {
          AppController.setCurrentIndex(accountIndex);
        }

        // If sending while invisible is not allowed and the contact's presence is null, a notice
        // is shown instead. The first '%' in CannotSendIM is replaced by string 5, so "x % y"
        // becomes "x ", that string and " y".
        if (!ChatController.isSendingWhenInvisibleAllowed(accountIndex) &&
            ((Contact2) payload).getPresence() == null) {
          Hashtable params = new Hashtable();
          params.put("title", Strings.get(accountIndex, Strings.Information));
          String msg = Strings.get(accountIndex, Strings.CannotSendIM);
          if (msg.indexOf('%') != -1) {
            msg = msg.substring(0, msg.indexOf('%'))
                + Strings.get(accountIndex, 5, false)
                + msg.substring(msg.indexOf('%') + 1, msg.length());
          }
          params.put("text", msg);
          NotificationManager.getInstance().postNotice(accountIndex, 16, true, params);
          break;
        }

        ChatController.getInstance().ensureConversation((Contact2) payload, accountIndex);
        NotificationManager.getInstance().finishNotice(currentCommId);
        break;
      }
      case 11: {
        // The payload must be an Integer holding the new own status; the status text is kept.
        int cId1 = ((Integer) payload).intValue();
        AppController.getCommunityData(accountIndex).acceptInvitation(cId1,
            AppController.getCommunityData(accountIndex).getCurrentContact().getStatusText());

        ScreenManager.getInstance().resetLayers();
        break;
      }
      // Signs out one community. With no chat entries, dirty is forced on so no confirmation is
      // asked for. After confirmation the session is cleared, settings are saved, an offline
      // status is published as the new transaction, and a progress screen with no keys is shown.
      case 12: {
        ChatController.getInstance();
        if (ChatController.countEntries(accountIndex) == 0) {
          dirty = true;
        }
        if (!this.dirty) {
          showConfirmDialog(12);
          break;
        }
        this.dirty = false;
        clearSession();
        NotificationManager.getInstance().dismiss(accountIndex);

        AppController.savedState = "UserControllerAction.signOut()";
        AppController.getInstance().saveSettings();

        NotificationManager.getInstance().tryLock(accountIndex);
        AppController.getCommunity(accountIndex).setTransactionId(
            AppController.getCommunityData(accountIndex).publishStatus(false));
        String message = Strings.get(accountIndex, Strings.SendingOfflineNotification);
        ActionTask.showMessageScreen(accountIndex, message, 0,
            new SoftKeyBar(null, null), true);
        break;
      }
      // Replaces screen type 13 with one built from the payload under the "contact" key and asks
      // for a refresh.
      case 13: {
        Hashtable params = new Hashtable();
        params.put("contact", payload);

        appCore.replaceScreen(accountIndex, 13, params);
        appCore.postRefresh();
        break;
      }
      // The payload is the group id. Its member request becomes the pending transaction, and
      // Cancel on the progress screen runs code 18.
      case 14: {
        String id = (String) payload;

        AppController.getCommunity(accountIndex).setTransactionId(
            AppController.getCommunityData(accountIndex).getGroupMembers(id));
        String message = Strings.get(accountIndex, Strings.GettingGroupMembers);

        SoftKeyBar cmdLine1 = new SoftKeyBar(null, new Link(
            Strings.get(accountIndex, Strings.CmdCancel), new ActionTask(accountIndex,
            18)));
        ActionTask.showMessageScreen(accountIndex, message,
            0, cmdLine1, true);
        break;
      }
      // Clears the session only on the confirmed pass. It neither signs out nor saves settings.
      case 15:
        if (!this.dirty) {
          showConfirmDialog(15);
          break;
        }
        this.dirty = false;
        clearSession();
        break;
      case 16:
        ScreenManager.getInstance().resetLayers();
        break;
      // A Contact2 payload is added on its own. A ProfileInfo payload supplies its getEventKey
      // vector. Anything else is cast to Vector, and null ends in the NoContactSelected notice
      // inside addContacts.
      case 17:
        if (payload instanceof Contact2) {
          addContact((Contact2) payload, false);
          break;
        }
        // the phone book's ticked entries, as they are when Add is picked
        addContacts(payload instanceof ProfileInfo ? ((ProfileInfo) payload).getEventKey() : (Vector) payload);
        break;
      // The Back or Cancel target of the progress screens. changeStatus(transaction, true) is
      // called, the id is cleared, and the notice slot is cleared before the screen is restored.
      case 18:
        AppController.getCommunityData(accountIndex).changeStatus(
            AppController.getCommunity(accountIndex).getTransactionId(), true);
        AppController.getCommunity(accountIndex).setTransactionId(-1);
        // The progress screen's lock on the notice slot goes with it; a form shown again locks anew.
        NotificationManager.getInstance().clearSlot(accountIndex, false);
        // When the screen underneath is a ContactMenu, closeChat restores the screen and also
        // posts a refresh. Both paths then refresh screen 0.
        if (appCore.peekScreen(accountIndex) instanceof ContactMenu) {
          closeChat();
        } else {
          appCore.restoreScreen(accountIndex);
        }
        appCore.refreshScreen(accountIndex, 0);
        break;
      case 19:
        sendStoredMessage(true);
        break;
      case 20:
        CameraController.getInstance().capture();
        break;
      // Retakes a picture. The viewer is cleared and memory collected. If the preview is still
      // active the camera is restarted, and otherwise retry is called.
      case 21:
        ImageViewer.getInstance(accountIndex).clear();
        System.gc();
        if (CameraController.getInstance().isPreviewActive()) {
          CameraController.getInstance().setRestart(true);
          CameraController.getInstance().restart();
          break;
        }
        CameraController.getInstance().retry();
        break;
      // Sends an image to the contact of the current screen. When ImageCache is active, a file is
      // read from its folder and title, with the current time as lastUsed. Otherwise the camera's
      // captured bytes are used and fileName stays null.
      case 22: {
        ScreenManager.getInstance().resetLayers();

        String extension = "";
        String fileName = null;
        InputStream image = null;
        long length = 0L;
        BaseScreen2 screen1;
        long lastUsed;

        if (ImageCache.getInstance().isActive()) {
          screen1 = ImageCache.getInstance().getScreen();
          fileName = ImageCache.getInstance().getTitle();
          String path = ImageCache.getInstance().getCurrentTitle() + fileName;
          // If opening the file fails, the stack trace is printed and image stays null with length
          // 0.
          try {
            FileConnection f = (FileConnection) Connector.open(path,
                Connector.READ);
            image = f.openInputStream();
            length = f.fileSize();
          } catch (Exception e) {
            e.printStackTrace();
          }
          lastUsed = System.currentTimeMillis();
          // The extension is whatever follows the last dot: "a.jpg" gives "jpg". A name ending in
          // "." keeps "", and a name with no dot gives idx3 = -1, so the whole name becomes the
          // extension.
          int idx3 = fileName.lastIndexOf('.');
          if (idx3 + 1 < fileName.length()) {
            extension = fileName.substring(idx3 + 1);
          }
          ImageCache.getInstance().reset();
        } else {
          // In the camera path the notice slot is cleared and the chat closed before the camera is
          // released. A MediaException on release is ignored, and the camera's encoding serves as
          // the extension.
          NotificationManager.getInstance().clearSlot(accountIndex, false);
          closeChat();
          CameraController icapt = CameraController.getInstance();

          try {
            icapt.release(true);
          } catch (MediaException e) {
          }
          extension = icapt.getEncoding();
          ImageViewer.getInstance(accountIndex);
          byte[] imgData = ImageViewer.getImageData();

          image = new ByteArrayInputStream(imgData);
          length = imgData.length;
          lastUsed = icapt.getLastUsed();
          screen1 = AppController.getCurrentScreen();
        }

        // The recipient comes from the call log's selected entry, whose conversation is then
        // ensured and whose screen becomes screen1, or from an open ConversationScreen. Any other
        // screen returns without sending.
        Contact2 contact1 = null;
        if (screen1 instanceof CallLogScreen) {
          contact1 = (Contact2) CallLogScreen.getInstance(accountIndex).getSelectedEntry();
          ChatController.getInstance().ensureConversation(contact1, accountIndex);
          screen1 = AppController.getCurrentScreen();
        } else if (screen1 instanceof ConversationScreen) {
          contact1 = ((ConversationScreen) screen1).getContact();
        }
        if (contact1 == null) {
          return;
        }

        String recipient = contact1.getId();
        // A new conversation is refused when the count has reached maxConversationsNumber and the
        // recipient has no conversation yet. With the default -1 the comparison holds for any
        // count, so the lookup always runs.
        if (AppController.getCommunityData(accountIndex).getConversationCount()
            >= ConfigManager.getInstance().getInt(accountIndex, "maxConversationsNumber", -1)) {
          ChatController.getInstance();
          if (ChatController.findConversation(accountIndex, recipient) == null) {
            Hashtable params = new Hashtable();
            params.put("currentOpenConversations",
                new Integer(AppController.getCommunityData(accountIndex).getConversationCount()));
            params.put("title", Strings.get(accountIndex, Strings.ConversationLimitTitle));
            params.put("text", Strings.get(accountIndex, Strings.ConversationLimitText));
            params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(accountIndex, Strings.CmdOk),
                new NavigationTask(accountIndex, 5)), null));
            NotificationManager.getInstance().postNoticeNow(accountIndex, 16, params);
            return;
          }
        }

        // The screen is pushed and refreshed before the transfer check, so a busy transfer still
        // leaves screen1 showing with its status text.
        AppController.pushScreenObject((BaseScreen) screen1);
        appCore.postRefresh();
        if (AppController.getCommunityData(accountIndex).isTransferring(contact1.getId())) {
          ((ConversationScreen) screen1).setStatusText(
              Strings.get(accountIndex, Strings.FileTransferInProgress));
          return;
        }
        if (screen1 instanceof ConversationScreen) {
          ((ConversationScreen) screen1).setStatusText(
              Strings.get(accountIndex, Strings.SendingImage));
        }
        // An id without "@" gets "@" and the contact's domain when the domain is non-empty, so
        // "bob" with domain "d" becomes "bob@d".
        if (recipient.indexOf("@") == -1) {
          if (!contact1.getDomain().equals("")) {
            recipient = recipient + "@" + contact1.getDomain();
          } else if (recipient.indexOf("@") == recipient.length() - 1) {
            recipient = recipient + contact1.getDomain();
          }
        }
        // The viewer's image is released and memory collected before the upload. The MIME type is
        // "image/" plus the extension, for example "image/jpg".
        ImageViewer.getInstance(accountIndex);
        ImageViewer.releaseImage();
        System.gc();
        AppController.getCommunity(accountIndex).uploadFile(fileName, image, lastUsed,
            "image/" + extension, recipient, length);
        return;
      }
      // With a camera available, it is released and the viewer cleared, and any failure marks the
      // camera unavailable. The finally block releases the viewer image on both outcomes, and
      // without a camera only that release runs.
      case 23:
        if (CameraController.getInstance().isAvailable()) {
          try {
            CameraController.getInstance().release(true);
            ImageViewer.getInstance(accountIndex).clear();
          } catch (Exception e) {
            CameraController.getInstance().setAvailable(false);
          } finally {
            ImageViewer.getInstance(accountIndex);
            ImageViewer.releaseImage();
          }
          break;
        }
        ImageViewer.getInstance(accountIndex);
        ImageViewer.releaseImage();
        break;
      // Opens an image by its String key. A cached path is split after its last '/', so
      // "/a/b/c.png" loads "c.png" from "/a/b/", and the bytes are shown on screen 25 with source
      // "4". Any exception falls through to requesting the image.
      case 24:
        if (payload != null && payload instanceof String) {
          try {
            ImageViewer.getInstance(accountIndex);
            String path;
            int nameStart;
            byte[] imageData;
            if ((path = ImageViewer.getCachedPath((String) payload)) != null
                && (imageData = StyleManager.loadResource(
                    path.substring(0, nameStart = path.lastIndexOf('/') + 1),
                    path.substring(nameStart))) != null) {
              Hashtable params = new Hashtable();
              params.put("source", String.valueOf(4));
              params.put("imageData", imageData);
              appCore.replaceScreen(accountIndex, 25, params);
              appCore.postRefresh();
              return;
            }
          } catch (Exception e) {
          }
          NotificationManager.getInstance().tryLock(accountIndex);
          NotificationManager.getInstance().finishNotice(accountIndex);
          // Only one image request runs at a time. When an upload is already in progress, the
          // current screen, cast to ConversationScreen, shows ImageRequestPending instead.
          if (!AppController.getCommunity(accountIndex).isUploadInProgress()) {
            AppController.getCommunity(accountIndex).setTransactionId(
                AppController.getCommunity(accountIndex).startFileUpload((String) payload));
            ActionTask.showMessageScreen(accountIndex,
                Strings.get(accountIndex, Strings.RequestingImage), 1,
                new SoftKeyBar(null, new Link(Strings.get(accountIndex, Strings.CmdCancel),
                new ActionTask(accountIndex, 18))), true);
            return;
          }
          ((ConversationScreen) AppController.getScreen(accountIndex)).setStatusText(
              Strings.get(accountIndex, Strings.ImageRequestPending));
          return;
        }
        break;
      case 25:
        appCore.restoreScreen(accountIndex);
        break;
      case 26: {
        if (!this.dirty) {
          int count = appCore.getActiveCommunityCount();
          // Sign-out is confirmed only when someone is signed in and a chat is open. With nobody
          // signed in, finishSignOut runs straight away.
          if (count > 0 && AppController.hasActiveMessages()) {
            showConfirmDialog(26);
            break;
          }
          if (count > 0) {
            NotificationManager.getInstance().finishNotice(accountIndex);
            NotificationManager.getInstance().tryLock(accountIndex);
            ActionTask.showMessageScreen(accountIndex,
                Strings.get(accountIndex, Strings.ExitingMsg), 1,
                new SoftKeyBar(null, null), true);
            appCore.saveSettings();
            appCore.signOutAll(true);
          }
          appCore.finishSignOut();
          return;
        }
        // The confirmed pass repeats the signed-in branch: the exit progress screen is shown,
        // settings saved, and signOutAll(true) called before finishSignOut.
        NotificationManager.getInstance().finishNotice(accountIndex);
        NotificationManager.getInstance().tryLock(accountIndex);
        ActionTask.showMessageScreen(accountIndex,
            Strings.get(accountIndex, Strings.ExitingMsg), 1,
            new SoftKeyBar(null, null), true);
        appCore.saveSettings();
        appCore.signOutAll(true);
        appCore.finishSignOut();
        return;
      }
      // Codes 27 and 56 both finish billing with false.
      case 27:
        BillingManager.forCommunity(accountIndex).finishBilling(false);
        break;
      case 28:
        addContact((Contact2) payload, true);
        break;
      // The payload is a Hashtable with "firstName", "lastName" and "displayName" keys. A missing
      // key passes null, and a null payload passes three empty strings.
      case 29: {
        String firstName = "";
        String lastName = "";
        String displayName = "";
        if (payload != null) {
          Hashtable details = (Hashtable) payload;
          firstName = (String) details.get("firstName");
          lastName = (String) details.get("lastName");
          displayName = (String) details.get("displayName");
        }
        AppController.getCommunity(accountIndex).setTransactionId(
            AppController.getCommunityData(accountIndex).setContactDetails(firstName,
            lastName, displayName));
        String message = Strings.get(accountIndex, Strings.ContactSettingsOK);

        // The Cancel key runs code 36, which drops the late search result and then closes the chat
        // screen.
        SoftKeyBar cmdLine1 = new SoftKeyBar(null, new Link(
            Strings.get(accountIndex, Strings.CmdCancel), new ActionTask(accountIndex,
            36)));
        ActionTask.showMessageScreen(accountIndex, message,
            0, cmdLine1, true);
        break;
      }
      // Room name and topic come from the "roomName" and "roomTopic" keys. The setGroupName result
      // is not stored as a transaction id.
      case 30: {
        String name = "";
        String topic = "";
        if (payload != null) {
          Hashtable details = (Hashtable) payload;
          name = (String) details.get("roomName");
          topic = (String) details.get("roomTopic");
        }
        AppController.getCommunityData(accountIndex).setGroupName(name, topic);
        String message = Strings.get(accountIndex, Strings.ContactSettingsOK);

        SoftKeyBar cmdLine2 = new SoftKeyBar(null, new Link(
            Strings.get(accountIndex, Strings.CmdCancel), new ActionTask(accountIndex,
            36)));
        ActionTask.showMessageScreen(accountIndex, message,
            0, cmdLine2, true);
        break;
      }
      case 31: {
        NavigationTask action1 = new NavigationTask(accountIndex, 27);
        Action.dispatch(action1);
        NotificationManager.getInstance().finishNotice(accountIndex);
        break;
      }
      // Stops at once when checkConversationLimit returns true. Otherwise the lookup uses the
      // user's own nickname, and the progress screen appears only when a transaction id other than
      // -1 came back.
      case 32: {
        final ChatController chatController2 =
            ChatController.getInstance();
        if (chatController2.checkConversationLimit(accountIndex, null)) {
          return;
        }

        CommunityUIHandler appData1 =
            AppController.getCommunityData(accountIndex);
        String me =
            appData1.getCurrentContact().getNickname();
        int transactionId =
            AppController.getCommunityData(accountIndex).getContactsByFlagOrIndex(me);

        AppController.getCommunity(accountIndex).setTransactionId(
            transactionId);
        if (transactionId != -1) {
          SoftKeyBar cmdLine3 = new SoftKeyBar(null, new Link(
              Strings.get(accountIndex, Strings.CmdBack), new ActionTask(accountIndex,
              18)));
          ActionTask.showMessageScreen(
              accountIndex,
              Strings.get(accountIndex,
              Strings.ContactSettingsOK),
              0, cmdLine3, true);
        }
        break;
      }
      case 33:
        showProgress(true);
        break;
      // Saves the current contact by calling updateContact on the user's own id with true. The
      // notice is finished before the SavingContact progress screen replaces the screen.
      case 34: {
        CommunityUIHandler appData = AppController.getCommunityData(accountIndex);
        String id = appData.getCurrentContact().getId();
        appData.updateContact(id, true);
        NotificationManager.getInstance().finishNotice(accountIndex);
        ActionTask.showMessageScreen(accountIndex,
            Strings.get(accountIndex, Strings.SavingContact), 0,
            new SoftKeyBar(null, new Link(Strings.get(accountIndex, Strings.CmdCancel),
            new ActionTask(accountIndex, 18))), true);
        break;
      }
      // markSuppressNext is called on the community, and then code 99 is dispatched to close the
      // chat screen.
      case 36:
        AppController.getCommunity(accountIndex).markSuppressNext();
        Action.dispatch(new ActionTask(accountIndex, 99));
        break;
      // The OK target of code 38's name dialog. A non-empty name is saved with the viewer's
      // extension, and an empty one posts EmptyFileName. Away from that dialog, an image is saved
      // under a time-formatted name when image data exists.
      case 37: {
        BaseScreen2 top = ScreenManager.getInstance().getTopScreen();
        if (top instanceof FieldEditScreen) {
          String name = ((FieldEditScreen) top).getValue();
          if (name != null && !"".equals(name)) {
            saveFile(name, ImageViewer.getInstance(accountIndex).getExtension());
            return;
          }
          Hashtable params = new Hashtable();
          params.put("title", Strings.get(accountIndex, Strings.Information));
          params.put("text", Strings.get(accountIndex, Strings.EmptyFileName));
          params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(accountIndex, Strings.CmdOk),
              new ActionTask(accountIndex, 98)), null));
          NotificationManager.getInstance().postNotice(accountIndex, 16, true, params);
          break;
        }
        ImageViewer.getInstance(accountIndex);
        if (ImageViewer.getImageData() != null) {
          saveFile(StringUtil.formatTime(System.currentTimeMillis(), 2),
              ImageViewer.getInstance(accountIndex).getExtension());
          return;
        }
        break;
      }
      // The name dialog is prefilled with the current time formatted by StringUtil.formatTime.
      // setMasked follows the enableEditPictureName flag, which also picks the title. OK runs 37
      // and Back runs 98.
      case 38: {
        ScreenManager.getInstance().resetLayers();
        boolean editable = ConfigManager.getInstance().getBoolean("enableEditPictureName", false);
        String title;
        if (editable) {
          title = Strings.get(accountIndex, Strings.EditPictureName);
        } else {
          title = Strings.get(accountIndex, Strings.SavePicture);
        }
        FieldEditScreen dialog = new FieldEditScreen(accountIndex, title,
            new SoftKeyBar(new Link(Strings.get(accountIndex, Strings.CmdOk),
            new ActionTask(accountIndex, 37)),
            new Link(Strings.get(accountIndex, Strings.CmdBack),
            new ActionTask(accountIndex, 98))));
        dialog.setValue(StringUtil.formatTime(System.currentTimeMillis(), 2));
        dialog.setMasked(editable);
        ScreenManager.getInstance().setScreenTransition(dialog, 5);
        break;
      }
      // Opens the camera, locks the notice slot and starts capture. A CAMERA_USAGE_DELAY failure
      // shows the seconds left: with the default 30000 and 12000 ms elapsed, 18000 / 1000 = 18 is
      // followed by the CameraDelaySeconds text after its '$'.
      case 39:
        try {
          CameraController capturer = CameraController.getInstance();
          capturer.open(accountIndex, true);
          NotificationManager.getInstance().tryLock(accountIndex);
          capturer.start();
          return;
        } catch (Exception e) {
          long elapsed = CameraController.getInstance().getElapsed();
          if (e.getMessage().equals("CAMERA_USAGE_DELAY")) {
            NotificationManager.getInstance().dismiss(accountIndex);
            long remaining = ConfigManager.getInstance().getInt("CameraUsageDelay", 30000) - elapsed;
            Hashtable params = new Hashtable();
            String delayText = Strings.get(accountIndex, Strings.CameraDelaySeconds);
            String seconds = ((int) remaining / 1000)
                + delayText.substring(delayText.indexOf('$') + 1, delayText.length());
            String text = Strings.get(accountIndex, Strings.CameraUnavailable) + ", " + seconds;
            params.put("title", Strings.get(accountIndex, Strings.Information));
            params.put("text", text);
            NotificationManager.getInstance().postNoticeNow(accountIndex, 32, params);
            break;
          }
          // Any other failure shows CameraUnavailable alone. Both failure notices are posted as
          // type 32 after the current notice is dismissed.
          NotificationManager.getInstance().dismiss(accountIndex);
          Hashtable params = new Hashtable();
          params.put("title", Strings.get(accountIndex, Strings.Information));
          params.put("text", Strings.get(accountIndex, Strings.CameraUnavailable));
          NotificationManager.getInstance().postNoticeNow(accountIndex, 32, params);
          return;
        }
      // Codes 40 to 45 only forward to ImageCache or ImageViewer.
      case 40:
        ImageCache.getInstance().browse();
        break;
      case 41:
        ImageCache.getInstance().select();
        break;
      case 42:
        ImageViewer.getInstance(accountIndex).showNext();
        break;
      case 43:
        ImageViewer.getInstance(accountIndex).showPrevious();
        break;
      case 44:
        ImageViewer.getInstance(accountIndex).toggleFullScreen();
        break;
      case 45:
        ImageCache.getInstance().cancel();
        break;
      // Code 46 calls requestAuthorization for targetId with false, and code 47 calls it with
      // true.
      case 46:
        setContactBlocked(true);
        break;
      case 47:
        setContactBlocked(false);
        break;
      // Enters a room by its String key when the room is already joined or the conversation limit
      // is not hit. A room that requires an alias goes to navigation 32 with the key. The alias is
      // not editable when a saved alias exists and enableUniqueChatAlias is on.
      case 48:
        if (payload != null) {
          String roomKey = (String) payload;
          CommunityUIHandler appData = AppController.getCommunityData(accountIndex);
          if (appData.isRoomJoined(roomKey)
              || !ChatController.getInstance().checkConversationLimit(accountIndex, null)) {
            String chatAlias = appData.getChatAlias();
            ChatRoomData room = appData.getChatRoom(roomKey, true);
            if (room.requiresAlias()) {
              Hashtable params = new Hashtable();
              params.put("roomKey", roomKey);
              if (chatAlias != null && !"".equals(chatAlias)
                  && ConfigManager.getInstance().getBoolean(accountIndex, "enableUniqueChatAlias", false)
                  || !room.requiresAlias()) {
                params.put("isAliasEditable", new Boolean(false));
              } else {
                params.put("isAliasEditable", new Boolean(true));
              }
              Action.dispatch(new NavigationTask(accountIndex, 32, params));
              break;
            }
            ChatController chatController = ChatController.getInstance();
            CommunityUIHandler roomData = AppController.getCommunityData(accountIndex);
            ChatRoomData chatRoom = roomData.getChatRoom(roomKey, true);
            String nick;
            // Without the alias step, the room opens under the chat alias if the room requires
            // one, and otherwise under the user's own nickname.
            if (chatRoom.requiresAlias()) {
              nick = roomData.getChatAlias();
            } else {
              nick = roomData.getCurrentContact().getNickname();
            }
            chatController.openChatRoom(accountIndex, roomKey, nick);
          }
          return;
        }
        break;
      // After confirmation the payload is dialled as "tel:" plus the number, so "123" becomes
      // "tel:123".
      case 49:
        if (!this.dirty) {
          showConfirmDialog(49);
          break;
        }
        resetPending();
        Action.dispatch(new PlatformRequest("tel:" + (String) payload));
        break;
      // Sends the payload as "phoneNumber" to navigation 44 after confirmation.
      case 50: {
        if (!this.dirty) {
          showConfirmDialog(50);
          break;
        }
        resetPending();
        Hashtable params = new Hashtable();
        params.put("phoneNumber", (String) payload);
        Action.dispatch(new NavigationTask(accountIndex, 44, params));
        break;
      }
      // The payload is handed to PlatformRequest as is, after the charges confirmation.
      case 51:
        if (!this.dirty) {
          showConfirmDialog(51);
          break;
        }
        resetPending();
        Action.dispatch(new PlatformRequest((String) payload));
        break;
      // Codes 52 and 53 mark a ProfileInfo payload selected and unselected, and any other payload
      // is ignored.
      case 52:
        if (payload != null && payload instanceof ProfileInfo) {
          ((ProfileInfo) payload).setSelected(true);
        }
        break;
      case 53:
        if (payload != null && payload instanceof ProfileInfo) {
          ((ProfileInfo) payload).setSelected(false);
        }
        break;
      // Flips T9 input and saves settings so the choice persists.
      case 54:
        T9TextInput.setT9Enabled(!T9TextInput.isT9Enabled());
        appCore.saveSettings();
        ScreenManager.getInstance().resetLayers();
        break;
      // The emoticon popup reports back through ResultAction "EMOTICON_OK" or "EMOTICON_CANCEL",
      // and the layers are reset after it is set.
      case 55: {
        SoftKeyBar emoticonCmdLine = new SoftKeyBar(
            new Link(Strings.get(accountIndex, Strings.CmdOk), new ResultAction("EMOTICON_OK")),
            new Link(Strings.get(accountIndex, Strings.CmdCancel), new ResultAction("EMOTICON_CANCEL")));
        ScreenManager.getInstance().setScreenTransition(new EmoticonPopup(
            Strings.get(accountIndex, Strings.Emoticons), accountIndex, emoticonCmdLine), 5);
        ScreenManager.getInstance().resetLayers();
        break;
      }
      case 56:
        BillingManager.forCommunity(accountIndex).finishBilling(false);
        break;
      case 57:
        ChatController.getInstance().processRequest(accountIndex, (Hashtable) payload);
        break;
      // Accepts an authorization request. On failure only the contacts-limit error is reported,
      // with the limit defaulting to 150 and the code appended when above 99. Other failures just
      // stop.
      case 58: {
        String contactId = (String) payload;
        AppController.getCommunityData(accountIndex).removePendingRequest(contactId);
        CommunityController community = AppController.getCommunity(accountIndex);
        community.setTransactionId(
            AppController.getCommunityData(accountIndex).replyAuthorization(contactId, true));
        if (AppController.getCommunity(accountIndex).getTransactionId() == -1) {
          int code = AppController.getCommunityData(accountIndex).getErrorCount(-1);
          Hashtable params = new Hashtable();
          String errorText = AppController.getCommunityData(accountIndex).getErrorText(code);
          if (code == ErrorCodes.ADD_CONTACT_CONTACTS_LIMIT_STATUS) {
            CallLogScreen.getInstance(accountIndex).setPending(false);
            String text = StringUtil.replace(errorText, "%", String.valueOf(
                ConfigManager.getInstance().getInt(accountIndex, "maxContactsNumber", 150)));
            params.put("title", Strings.get(accountIndex, Strings.Information));
            if (code > 99) {
              text += "\n(code: " + code + ")";
            }
            params.put("text", text);
            params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(accountIndex, Strings.CmdOk),
                new ActionTask(accountIndex, 98)), null));
            NotificationManager.getInstance().postNoticeNow(accountIndex, 32, params);
            ScreenManager.getInstance().resetLayers();
          }
          break;
        }
        // On success the progress screen is built here with the same keys that showMessageScreen
        // uses, but it is shown through postRefresh rather than refreshScreen.
        new Hashtable();
        Hashtable params = new Hashtable();
        params.put("messageText", Strings.get(accountIndex, Strings.AddingContact));
        params.put("progressMode", new Integer(0));
        params.put("commandLine", new SoftKeyBar(null, new Link(
            Strings.get(accountIndex, Strings.CmdCancel), new ActionTask(accountIndex, 18))));
        AppController.getInstance().replaceScreen(accountIndex, 4, params);
        AppController.getInstance().postRefresh();
        return;
      }
      // Rejects a request. The reply's transaction id is not kept. A ContactMenu screen is closed
      // with code 99, and otherwise code 98 finishes the notice.
      case 59: {
        String contactId = (String) payload;
        AppController.getCommunityData(accountIndex).removePendingRequest(contactId);
        AppController.getCommunityData(accountIndex).replyAuthorization(contactId, false);
        NotificationManager.getInstance().dismiss(accountIndex);
        CallLogScreen.getInstance(accountIndex).setPending(false);
        if (AppController.getCurrentScreen() instanceof ContactMenu) {
          Action.dispatch(new ActionTask(accountIndex, 99));
          break;
        }
        Action.dispatch(new ActionTask(accountIndex, 98));
        break;
      }
      // With ignoreAuthorizationRequest on, the user is asked. The left key, Yes, runs 47 and the
      // right key, No, runs 46. With the flag off the contact is blocked straight away through 46.
      case 60: {
        String contactId = (String) payload;
        AppController.getCommunityData(accountIndex).removePendingRequest(contactId);
        if (ConfigManager.getInstance().getBoolean(accountIndex,
            "ignoreAuthorizationRequest", false)) {
          String title = Strings.get(accountIndex, Strings.Information);
          String message = Strings.get(accountIndex,
              Strings.AuthorizationRequest);
          String negativeText = Strings.get(accountIndex, Strings.CmdNo);
          String positiveText = Strings.get(accountIndex, Strings.CmdYes);
          Hashtable params = new Hashtable();
          params.put("title", title);
          params.put("text", message);

          ActionTask a1 = new ActionTask(accountIndex, 46, contactId);
          ActionTask a2 = new ActionTask(accountIndex, 47, contactId);

          Link negativeBtn = new Link(negativeText, a1);
          Link positiveBtn = new Link(positiveText, a2);

          params.put("cmdLine", new SoftKeyBar(positiveBtn, negativeBtn));

          NotificationManager.getInstance().postNotice(accountIndex,
              8, true, params);
          break;
        }
        Action.dispatch(new ActionTask(accountIndex, 46, contactId));
        break;
      }
      // Code 47 runs at once through execute rather than being dispatched, and the notice is
      // dismissed afterwards.
      case 61: {
        String contactId = (String) payload;
        AppController.getCommunityData(accountIndex).removePendingRequest(contactId);
        new ActionTask(accountIndex, 47, contactId).execute();
        NotificationManager.getInstance().dismiss(accountIndex);
        break;
      }
      case 62:
        BillingManager.forCommunity(accountIndex).showBilling();
        break;
      // When the configuration needs a reload, a progress screen for community -1 is shown and
      // run() returns. Otherwise ActionTask(-1, 0) is dispatched, which leads into checkTerms.
      case 63:
        if (ConfigManager.getInstance().needsReload()) {
          ScreenManager.getInstance().setScreen(new ProgressScreen(-1,
              Strings.get(Strings.ConfigUpdating), 0, new SoftKeyBar(null, null)));
          ConfigManager.getInstance().reload();
          return;
        }
        Action.dispatch(new ActionTask(-1, 0));
        break;
      case 64:
        AppController.getCommunity(accountIndex).setTransactionId(
            AppController.getCommunityData(accountIndex).requestContactList());
        ActionTask.showMessageScreen(accountIndex,
            Strings.get(accountIndex, Strings.ContactSettingsOK), 0,
            new SoftKeyBar(null, new Link(Strings.get(accountIndex, Strings.CmdBack),
            new ActionTask(accountIndex, 18))), true);
        break;
      case 65:
        ChatController.getInstance().closeAll();
        break;
      // The payload URL opens only after the chat closes. The request's confirm mode follows
      // askBeforeBrowsingToLargeFiles, and it is executed directly.
      case 66: {
        String scrollUpUrl = (String) this.payload;
        closeChat();
        PlatformRequest pe = new PlatformRequest(scrollUpUrl, false);
        pe.setConfirmMode(ConfigManager.getInstance().getBoolean(
            "askBeforeBrowsingToLargeFiles", false), accountIndex);
        pe.execute();
        break;
      }
      case 67:
        IdleTimerThread.exitIdleMode();
        appCore.postRefresh();
        break;
      case 68: {
        if (!this.dirty) {
          showConfirmDialog(68);
          break;
        }
        resetPending();
        // The scheme defaults to "mms", so payload "123" becomes "mms:123".
        String scheme =
            ConfigManager.getInstance().getString(
            "MMSConnection", "mms");
        Action.dispatch(new PlatformRequest(scheme + ":" + (String) payload));
        break;
      }
      // The current index is cleared before subscribing by SMS, as on the terms path.
      case 70:
        AppController.setCurrentIndex(-1);
        appCore.subscribeSms();
        break;
      case 71:
        checkApnAlert();
        break;
      // OK returns "SYMBOL_OK" as a result, and Cancel runs DeferredAction(3).
      case 72: {
        Link yesCmd2 = new Link(Strings.get(accountIndex, Strings.CmdOk),
            new ResultAction("SYMBOL_OK"));
        Link noCmd2 = new Link(Strings.get(accountIndex, Strings.CmdCancel),
            new DeferredAction(3));
        SoftKeyBar cmdLine5 = new SoftKeyBar(yesCmd2, noCmd2);
        ScreenManager.getInstance().setScreen(
            new EmoticonPopup(1,
            Strings.get(Strings.SmileyListCaption),
            accountIndex, cmdLine5));
        break;
      }
      // Works like code 26 but calls signOutAll(false) and shows SendingOfflineNotification. It
      // asks first only when someone is signed in and chats are active.
      case 73: {
        if (!this.dirty) {
          int count = appCore.getActiveCommunityCount();
          if (count > 0 && AppController.hasActiveMessages()) {
            showConfirmDialog(73);
            break;
          }
          if (count > 0) {
            NotificationManager.getInstance().finishNotice(accountIndex);
            NotificationManager.getInstance().tryLock(accountIndex);
            ActionTask.showMessageScreen(accountIndex,
                Strings.get(accountIndex, Strings.SendingOfflineNotification), 1,
                new SoftKeyBar(null, null), true);
            appCore.saveSettings();
            appCore.signOutAll(false);
          }
          appCore.finishSignOut();
          return;
        }
        NotificationManager.getInstance().finishNotice(accountIndex);
        NotificationManager.getInstance().tryLock(accountIndex);
        ActionTask.showMessageScreen(accountIndex,
            Strings.get(accountIndex, Strings.SendingOfflineNotification), 1,
            new SoftKeyBar(null, null), true);
        appCore.saveSettings();
        appCore.signOutAll(false);
        appCore.finishSignOut();
        return;
      }
      // Generic dismiss target. It clears the pending state and then executes the payload when it
      // is an Action.
      case 98:
        resetPending();
        if (payload != null && payload instanceof Action) {
          ((Action) payload).execute();
        }
        break;
      case 99:
        closeChat();
        break;
      case 100:
        closeChat();
        resetPending();
        break;
      default:
        break;
    }
  }

  /**
   * Restores the community's previous screen and asks for a redraw.
   */
  private void closeChat() {
    appCore.restoreScreen(accountIndex);
    appCore.postRefresh();
  }


  /**
   * Every confirmed action calls this first, so the dirty flag is back to false and the confirm
   * notice is finished before the work begins.
   */
  private void resetPending() {
    this.dirty = false;
    NotificationManager.getInstance().finishNotice(accountIndex);
  }


  /*
   * Save the current image to the photo folder
   */
  private void saveFile(String name, String extension) {
    try {
      // A photo folder equal to FileStore.defaultPath is treated as having no card: NoSdCard is
      // shown and nothing is written.
      String photoDir = FileStore.getPhotoFolder();
      if (FileStore.defaultPath.equals(photoDir)) {
        Hashtable params = new Hashtable();
        params.put("title",
            Strings.get(accountIndex, Strings.Information));
        params.put("text",
            Strings.get(accountIndex, Strings.NoSdCard_u));
        params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(
            accountIndex, Strings.CmdOk), new ActionTask(accountIndex,
            98)), null));

        NotificationManager.getInstance().postNoticeNow(accountIndex,
            16, params);
      } else {
        // The name and extension are joined with a dot, so "pic" and "jpg" give "pic.jpg". When
        // the image has a key, that key is cached against the saved path.
        String full = name + "." + extension;
        ImageViewer.getInstance(accountIndex);
        StyleManager.saveResource(photoDir, full, ImageViewer.getImageData());

        if (ImageViewer.getInstance(accountIndex).getImageKey() != null) {
          ImageViewer.getInstance(accountIndex);
          ImageViewer.putCached(ImageViewer.getInstance(accountIndex).getImageKey(),
              photoDir + name + "." + extension);
        }

        ScreenManager.getInstance().clearLayer(0);
      }

      // This runs after both the write and the no-card notice, but not after an IOException.
      ImageViewer.getInstance(accountIndex).onFocusChanged(true);
    } catch (IOException e) {
      // The exception message picks the text: "FILE_ALREADY_EXISTS" gives Already, "MEMORY FULL"
      // gives NoMemory, and anything else gives Other. Each notice has OK bound to code 98.
      String errorMessage = e.getMessage();
      if (errorMessage.equals("FILE_ALREADY_EXISTS")) {
        Hashtable params = new Hashtable();
        params.put("title",
            Strings.get(accountIndex, Strings.Information));
        params.put("text", Strings.get(accountIndex, Strings.Already));
        params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(
            accountIndex, Strings.CmdOk), new ActionTask(accountIndex,
            98)), null));
        NotificationManager.getInstance().postNotice(accountIndex,
            16, true, params);
      } else if (e.getMessage().equals("MEMORY FULL")) {
        Hashtable params = new Hashtable();
        params.put("title",
            Strings.get(accountIndex, Strings.Information));
        params.put("text", Strings.get(accountIndex, Strings.NoMemory));
        params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(
            accountIndex, Strings.CmdOk), new ActionTask(accountIndex,
            98)), null));
        NotificationManager.getInstance().postNotice(accountIndex,
            16, true, params);
      } else {
        Hashtable params = new Hashtable();
        params.put("title",
            Strings.get(accountIndex, Strings.Information));
        params.put("text", Strings.get(accountIndex, Strings.Other));
        params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(
            accountIndex, Strings.CmdOk), new ActionTask(accountIndex,
            98)), null));

        NotificationManager.getInstance().postNotice(accountIndex,
            16, true, params);
      }
    }
  }

  /**
   * Clears the current community's session data.
   */
  private void clearSession() {
    ConversationPanel.getInstance(accountIndex).setHidden(false);
    ChatController.getInstance();
    // For each open conversation, field index 1 is read as the contact's id and passed to
    // isContactAvailable. The avatar cache is cleared only when the conversation vector exists.
    Vector chatting =
        ChatController.getContacts(accountIndex);

    CommunityUIHandler appData = AppController.getCommunityData(accountIndex);

    if (chatting != null) {
      int size = chatting.size();
      for (int i = 0; i < size; i++) {
        String contactCompoundId =
            (String) ((Conversation) chatting.elementAt(i))
                .getFields().elementAt(1);

        appData.isContactAvailable(contactCompoundId);
      }
      AppController.getCommunity(accountIndex).clearAvatarCache();
    }

    chatting = appData.getCurrentList();
    // The current list holds the last search's results: rooms only for list kinds 1 and 3.
    if (chatting != null && (appData.getGroupCount() == 1 || appData.getGroupCount() == 3)) {
      for (int i = 0, size = chatting.size(); i < size; i++) {
        ChatController.clearCache(accountIndex, ((ChatRoomData) chatting.elementAt(i)).getKey());
      }
    }
    // Community caches and rooms are reset, and the conversation panel reselected. The call log is
    // marked pending, the notice dismissed and a refresh posted.
    appData.resetCache();
    appData.resetRooms();
    ConversationPanel.getInstance(accountIndex).onSelect(true);
    CallLogScreen.getInstance(accountIndex).setPending(true);
    NotificationManager.getInstance().dismiss(accountIndex);

    appCore.postRefresh();
  }

  /**
   * Used by showMessageScreen and code 3 to draw the replaced screen through refreshScreen with 0.
   */
  private static void openScreen(int cId) {
    appCore.refreshScreen(cId, 0);
  }

  /**
   * Blocking passes false to requestAuthorization and unblocking passes true. The previous screen
   * is restored before the request, and closeChat restores it again at the end.
   */
  private void setContactBlocked(boolean flag) {
    AppController.getInstance().restoreScreen(accountIndex);
    AppController.getInstance().postRefresh();

    if (flag) {
      AppController.getCommunityData(accountIndex).requestAuthorization(targetId, false);
    } else {
      AppController.getCommunityData(accountIndex).requestAuthorization(targetId, true);
    }

    NotificationManager.getInstance().dismiss(accountIndex);
    CallLogScreen.getInstance(accountIndex).setPending(false);
    closeChat();
  }
  /**
   * Add multiple contacts to the contact list
   */
  private void addContacts(Vector contacts) {
    // Each element is a String[] with the nickname at [0] and the id at [1]. For example
    // {"Ann","a1"} and {"Bo","b2"} give ids {"a1","b2"} and nicks {"Ann","Bo"}, and all are sent
    // in one request.
    if (contacts != null && contacts.size() > 0) {
      String[] ids = new String[contacts.size()];
      String[] nicks = new String[contacts.size()];
      for (int i = 0; i < contacts.size(); i++) {
        ids[i] = ((String[]) contacts.elementAt(i))[1];
        nicks[i] = ((String[]) contacts.elementAt(i))[0];
      }
      CommunityUIHandler appData = AppController.getCommunityData(accountIndex);
      String name = appData.getUser();
      CommunityController controller = AppController.getCommunity(accountIndex);
      int transId = appData.addContacts(ids, nicks, name);
      controller.setTransactionId(transId);

      if (AppController.getCommunity(accountIndex).getTransactionId() != -1) {
        ActionTask loginAction = new ActionTask(accountIndex, 18);
        String message = Strings.get(accountIndex, Strings.AddContacts);
        SoftKeyBar cmd1 = new SoftKeyBar(null, new Link(Strings.get(
            accountIndex, Strings.CmdCancel), loginAction));
        ActionTask.showMessageScreen(accountIndex, message,
            0, cmd1, true);
      } else {
        // A failed request is reported with the first entry's id and nickname only.
        showErrorDialog(ids[0], nicks[0]);
      }
    } else {
      // A null or empty vector posts NoContactSelected and sends nothing.
      Hashtable params = new Hashtable();
      params.put("title",
          Strings.get(accountIndex, Strings.Information));
      params.put("text",
          Strings.get(accountIndex, Strings.NoContactSelected));
      params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(
          accountIndex, Strings.CmdOk), new ActionTask(accountIndex,
          98)), null));

      NotificationManager.getInstance().postNotice(accountIndex,
          16, true, params);
    }
  }
}

/*
 * Drives a chat room conversation: a header with the room title, category and member count plus
 * the conversation panel, a scrolling message list in titleBar, and a text input in footerBar.
 * loadMessages pulls messages from the room's Conversation, either as a full reload or as an
 * append. onFocusChanged wraps that load with a header update, trimming to the configured maximum
 * and scrolling to the bottom. requestRefresh either resyncs at once or sets pendingRefresh, which
 * the next onFocusChanged consumes. Commands built with this screen as listener report to onResult
 * as string keys that send, open participants or invites, and leave the room.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Chat room screen.
 */
public final class ChatScreen extends BaseScreen implements ResultListener {

   /**
    * The room being shown; its Conversation (getSettings) is the message source, and getName3 is
    * the identifier passed when sending, closing and inviting.
    */
   private ChatRoomData room;

   private DialogScreen sendCommand;

   private DialogScreen emoticonCommand;

   private DialogScreen quickTextCommand;

   private DialogScreen endCommand;

   private DialogScreen backCommand;

   /**
    * Kept as a field so getCommands can compare it with the right soft key and leave the duplicate
    * back command out of the menu.
    */
   private Link backAction;

   private DialogScreen inviteCommand;

   private DialogScreen participantsCommand;

   private DialogScreen textActivatedCommand;

   private DialogScreen moreCommand;

   private DialogScreen optionsCommand;

   private T9TextInput inputField;

   private CheckListItem header;

   /**
    * Set by requestRefresh when a refresh cannot run at once; onFocusChanged reads and clears it,
    * so several deferred requests collapse into one resync.
    */
   private boolean pendingRefresh = false;

   /**
    * Whether the list was at its end, or not scrollable, before the latest load; it decides
    * whether onFocusChanged scrolls to the newest message afterwards.
    */
   private boolean atBottom;

   /**
    * Upper bound on rows kept in the message list, read from config with a default of 30;
    * onFocusChanged drops the oldest rows beyond it.
    */
   private int maxMessages;

   private TitleLabel lastTimeLabel;

   private boolean supportLastMessageTime = false;

   /**
    * True while lastTimeLabel sits in the footer above the input field; loadMessages uses it to
    * add or remove the label only when its presence changes.
    */
   private boolean hasLastTimeItem = false;

   /**
    * Constructor.
    */

   public ChatScreen(int userId, ChatRoomData room) {
      super(userId);

      this.maxMessages = ConfigManager.getInstance().getInt(userId, "maxMsgsNumber", 30);
      
      this.room = room;
      // Only the ResultActions built with this screen as listener report their key to onResult
      // here.
      sendCommand = new DialogScreen(new ResultAction("SEND", this), Strings.get(userId, Strings.CMD_SEND));
      emoticonCommand = new DialogScreen(new ActionTask(userId, 55), Strings.get(userId, Strings.CMD_EMOTICONS));
      quickTextCommand = new DialogScreen(new ResultAction("QUICK_TEXT", this), Strings.get(userId, Strings.CMD_QUICK_TEXT));
      endCommand = new DialogScreen(new ResultAction("END", this), Strings.get(userId, Strings.CMD_END));

      backAction = new Link(Strings.get(userId, Strings.CMD_BACK), new ResultAction("BACK"));
      backCommand = new DialogScreen(new ResultAction("BACK"), Strings.get(userId, Strings.CMD_BACK));
      inviteCommand = new DialogScreen(new ResultAction("INVITE"), Strings.get(userId, Strings.CMD_INVITE));
      participantsCommand = new DialogScreen(new ResultAction("ROOMPARTICIPANTS"), Strings.get(userId, Strings.CMD_PARTICIPANTS));
      textActivatedCommand = new DialogScreen(new ResultAction("TEXT_ACTIVATED", this), Strings.get(userId, Strings.CMD_OPEN_LINK));
      optionsCommand = new DialogScreen(new ActionTask(userId, 12), Strings.get(userId, Strings.CMD_OPTIONS));
      moreCommand = new DialogScreen(new ActionTask(userId, 73), Strings.get(userId, Strings.CMD_MORE));

      softKeys = new SoftKeyBar(new Link(Strings.get(userId, Strings.CMD_MENU), new ContactMenuTask(23, userId)),
            backAction);

      refresh();

      header = new CheckListItem(userId, CheckListItem.TYPE_STATIC);
      header.setLabelsWithCount(room.getTitle(), room.getCategory(), room.getMemberCount());
      header.setIcon(StyleManager.getIndexedImage(userId, "RoomIcon.png"));

      if (header != null) {
         if (StyleManager.mode == 1 && userId == -1)
            header.setPadding(StyleManager.titleSpacerA, 0, StyleManager.titleSpacerC + StyleManager.iconOffsetRight, StyleManager.titleSpacerD);
         else
            header.setPadding(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight + StyleManager.iconOffsetRight,
                  StyleManager.titleMarginBottom);
      }

      ConversationPanel.getInstance(userId);
      if (!ConversationPanel.isFirstLoad()) {
         ConversationPanel.getInstance(userId).setHidden(true);
      }

      headerBar.setItems(new Component[] { header, //
            ConversationPanel.getInstance(userId)
            });

      titleBar.setLineHeight(ConversationItem.getListHeight());
      titleBar.setItems(new Component[] {});

      inputField = new WrappedTextBox(userId, ConfigManager.getInstance().getInt(userId, "maxCharactersPerOutgoingMessage", 200), 0, 0);

      footerBar.setItems(new Component[] { //
            inputField //
            });

      // The last-message-time label is created only when the config flag is on; loadMessages adds
      // it to the footer on demand, so the footer starts with the input field alone.
      supportLastMessageTime = ConfigManager.getInstance().getBoolean(userId, "supportLastMessageTime", false);
      if(supportLastMessageTime){
    	  lastTimeLabel = new TitleLabel(userId, "");
    	  lastTimeLabel.setFont(StyleManager.fontSmallBold);
    	  lastTimeLabel.setTextColor(StyleManager.colorCmdB);
    	  lastTimeLabel.setBackgroundColor(StyleManager.softKeyBackground);
    	  lastTimeLabel.setAlignment(1, 0);
    	  lastTimeLabel.setOpaque(true);
    	  lastTimeLabel.setSingleLine(true);
      }
      hasLastTimeItem = false;
      
      setFocus(footerBar);
      rootLayer.layout();
      // Marks a pending refresh rather than loading now, so the first onFocusChanged call finds
      // the list empty and does a full load scrolled to the bottom.
      requestRefresh(false);
   }

   /**
    * Builds a plain message row; status carries the message size code, or -2 for error rows.
    */
   private ConversationItem createMessageItem(String text, int status) {
	   return new ConversationItem(userId, text, status);
   }
   

   /**
    * A deferred refresh is flushed and the panel synced when entering with direction 0 or 1, or
    * when the target is a ContentScreen such as EmoticonPopup.
    */
   public void onTransition(BaseScreen2 target, boolean incoming, int direction) {
      if (//
      incoming && (direction == 0 || direction == 1) //
            || target instanceof ContentScreen) {
         // temporary force a sync before we clear the focus of the panels
         onFocusChanged(false);
         ConversationPanel.getInstance(userId).refresh(false);
      }

      if (incoming && direction == 0 || //
            direction == 2 && !ScreenManager.getInstance().isDialogOpen() //
            || direction == 3 //
            || target instanceof ContentScreen) {
         // Notifications and the community update run on incoming direction 0, on direction 2
         // while no dialog is open, on any direction 3, or for a ContentScreen target.
         NotificationManager.getInstance().showNext(userId);
         AppController.getInstance().getCommunity(userId).update();
      }

      // A disabled, empty room posts an immediate notice when entered from direction 0 or 2, but
      // not when the target is a ContentScreen.
      if (!room.isEnabled() && incoming && !(target instanceof ContentScreen) && (direction == 2 || direction == 0)) {
         if (!room.isEnabled() && room.isEmpty()) {
            Hashtable params;
            (params = new Hashtable()).put("title", Strings.get(userId, Strings.NOTICE_TITLE));
            params.put("text", Strings.get(userId, Strings.ROOM_EMPTY_NOTICE));
            NotificationManager.getInstance().postNoticeNow(userId, 16, params);
         }
      }

      // The room is marked synced on every transition, whichever branches above ran.
      room.markSynced(true);
   }

   public void onFocusChanged(boolean wake) {

      // wake up from sleep
      boolean doResync = pendingRefresh || wake;
      // A deferred request or a wake both trigger a resync; the flag is cleared first, so requests
      // made during the reload stay pending for next time.
      pendingRefresh = false;

	   if (doResync) {
		   // this is not invoked often so we can update the header here without a
		   // check
		   String header_id = room.getTitle();

         this.header.setLabelsWithCount(header_id, room.getCategory(), room.getMemberCount());

		   // don't scroll down if we're passing a notice etc
		   atBottom = titleBar.isScrolledToEnd() || !titleBar.isScrollable();

		   // A non-empty list is appended to as a resync, while an empty one is filled from the
		   // start of the conversation.
		   if (titleBar.getItems().length > 0) {
			   loadMessages(true);
		   } else {
			   // first load always scrolls down
			   atBottom = true;
			   loadMessages(false);
		   }

         // keep only the newest messages
         Component[] items = titleBar.getItems(); // this is before we get replaced
         boolean updated = false;

         // Example: with maxMessages 30 and 35 rows, rows 5 to 34 are kept and the heights of rows
         // 0 to 4 are taken off the scroll offset, so the visible messages stay in place when not
         // at the bottom.
         if (items.length > this.maxMessages) {
            // also remove some height
            int heightPos = titleBar.getScrollY();
            Component[] updatedItems = new Component[this.maxMessages];

            int j = 0;
            for (int i = items.length - this.maxMessages; i < items.length; i++) {
               updatedItems[j] = items[i];
               j++;
            }
            // save off amount to subtract
            for (int i = 0; i < (items.length - this.maxMessages); i++) {
               heightPos -= items[i].getHeight();
            }
            titleBar.setItems(updatedItems);
            titleBar.layout();

            if (!atBottom && titleBar.isScrollable()) {
               titleBar.setScrollY(heightPos);
            }
            updated = true;
         }

         // Layout still runs when nothing was trimmed, so newly added rows get their positions.
         if (!updated) {
            titleBar.layout();
         }

         // scroll to bottom?
         if (atBottom) {
            // Scrolling to Integer.MAX_VALUE jumps to the end and may move the selection, so the
            // previous selection is restored when the list had focus.
            int lastSelected = -1;
            if (getFocused() == titleBar) {
               lastSelected = titleBar.getSelectedIndex();
            }
            this.titleBar.setScrollY(Integer.MAX_VALUE);
            if (lastSelected > -1) {
               // reselect what was selected
               this.titleBar.setSelectedIndex(lastSelected);
            }
         }
      }

   }

   /**
    * Action listener.
    * 
    * @param result
    *           the action key
    */

   public void onResult(Object result) {
      if (result.equals("QUICK_TEXT")) {
         Hashtable params;
         (params = new Hashtable()).put("convScreen", this);
         // Replaces this screen with screen 18, passing this screen under "convScreen".
         AppController.getInstance().replaceScreen(userId, 18, params);
         AppController.getInstance().refresh();
      } else if (result.equals("EMOTICON_OK")) {
         // add text at current carat
         String emoticon = ((EmoticonPopup) ScreenManager.getInstance().getCurrentScreen()).getSelectedText();
         ScreenManager.getInstance().returnToForm();
         inputField.appendString(emoticon);
      } else if (result.equals("EMOTICON_CANCEL")) {
         // just remove screen
         ScreenManager.getInstance().returnToForm();
      } else if (result.equals("SEND")) {
         ScreenManager.getInstance().resetLayers();

         String text = inputField.getText();

         // Empty input sends nothing; otherwise the field is cleared before sending, and
         // onFocusChanged(true) resyncs the list to show the new message.
         if (!text.equals("")) {
            inputField.insertText("", true);
            AppController.getInstance().getCommunityData(userId).sendRoomMessage(room.getName3(), text);
            onFocusChanged(true);
         }
         // nobody else in the room: show the participants notice
         if (room.getMemberList().size() == 0) {
            // This check runs even when nothing was sent.
            this.onResult("ROOMPARTICIPANTS");
         }
      } else if (result.equals("BACK")) {
         // Leaving clears the call log's pending state, unregisters this screen from
         // ChatController, unfocuses the panel and shows screen 5.
         ScreenManager.getInstance().resetLayers();
         CallLogScreen.getInstance(userId).setPending(false);
         ChatController.getInstance().setScreen(userId, null);
         ConversationPanel.getInstance(userId).setFocused(false);
         AppController.getInstance().showScreen(userId, 5);
         AppController.getInstance().refresh();
      } else if (result.equals("END")) {
         // clear typed string
         inputField.setText("");
         // END closes the room's contact screen in ChatController and then reuses the BACK path.
         ChatController.getInstance().closeContactScreen(userId, room.getName3());
         onResult("BACK");

      } else if (result.equals("INVITE")) {
         NotificationManager.getInstance().finishNotice(userId);
         Hashtable params;
         (params = new Hashtable()).put("ID", room.getName3());
         Action.dispatch(new NavigationTask(userId, 38, params));
      } else if (result.equals("ROOMPARTICIPANTS")) {
    	  Hashtable params = new Hashtable();
          // With members present it opens the participants screen for this room and returns;
          // otherwise it posts a notice whose only command re-enters onResult with INVITE.
          if (room.getMemberList().size() != 0) {
           params.put("ID", room.getName3());
           Action.dispatch(new NavigationTask(userId, 39, params));
           return;
          } else {
        	  // no participants: offer to invite someone
              params.put("title", Strings.get(userId, Strings.NOTICE_TITLE));
              params.put("text", Strings.get(userId, Strings.NO_PARTICIPANTS_NOTICE));
              SoftKeyBar cmdLine = new SoftKeyBar(new Link(Strings.get(userId, Strings.CMD_INVITE_NOW), new ResultAction("INVITE", this)), null);
              params.put("cmdLine", cmdLine);
              NotificationManager.getInstance().postNotice(userId, 16, true, params);
           }
      } else if (result.equals("TEXT_ACTIVATED")) {
         // Relies on getCommands having offered this command only when the selected row is a
         // ConversationItem with a link.
         Component item = titleBar.getItems()[titleBar.getSelectedIndex()];
         Hashtable params;
         (params = new Hashtable()).put("text", ((ConversationItem) item).getLink());
         params.put("style", new Integer(1));
         Action.dispatch(new ContactMenuTask(26, params, userId));
      }
   }

   /**
    * Builds the options menu fresh each time; null entries are left-out slots, here the link
    * command unless the selected row carries a link, and the back command when the right soft key
    * is already backAction.
    */
   public MenuLayer getCommands() {
      boolean linkActivated = false;
      // heightPos holds the selected row index here, -1 when nothing is selected.
      int heightPos = titleBar.getSelectedIndex();

      // offer the link command when the selected message has a link
      if (titleBar.getItems().length > 0 && heightPos > -1) {
         Component item = titleBar.getItems()[heightPos];
         if (item != null) {
            if (item instanceof ConversationItem) {
               if (((ConversationItem) item).getLink() != null) {
                  linkActivated = true;
               }
            }
         }
      }

      return new MenuLayer(new DialogScreen[] { linkActivated ? textActivatedCommand : null, sendCommand, inviteCommand, //
            participantsCommand, emoticonCommand, quickTextCommand, //
         softKeys.rightCommand != backAction ? backCommand : null, //
            endCommand, optionsCommand, moreCommand});
   }

   /**
    * Returns false without touching the list when the room has no conversation; otherwise it
    * returns true after loading.
    */
   private boolean loadMessages(boolean resync) {
      Conversation conv = room.getSettings();
      // show or hide the last message time above the input field
      if(supportLastMessageTime){
    	  String lastMessageTime;
	      if (conv != null &&
	    	  (lastMessageTime = StringUtil.formatTime(conv.getLastIncomingTime(), 0))!=null ) {
	          	
	              lastTimeLabel.setText(Strings.format(userId, Strings.LAST_MESSAGE_TIME, lastMessageTime));
	              // Adding the label changes footer and root layout, so the method restarts once
	              // with hasLastTimeItem now set; that second pass leaves the footer alone while a
	              // time is still available.
	              if (!hasLastTimeItem) {
	                 footerBar
	                       .setItemsWithFocus(new Component[] { lastTimeLabel, inputField }, 1);
	                 hasLastTimeItem = true;
	                 if (getFocused().equals(footerBar)) {
	                    setFocus(footerBar);
	                 }
	                 rootLayer.layout();
	                 return loadMessages(resync);
	              }
	           } else {
	              // Likewise, when no time can be shown the label is removed and the load restarts
	              // with the flag cleared.
	              if (hasLastTimeItem) {
	                 footerBar.setItems(new Component[] { inputField });
	                 hasLastTimeItem = false;
	                 footerBar.layout();
	                 return loadMessages(resync);
	              }
	           }
      }
     
         // add old messages

	      if (conv != null) {
	         // A full load empties the list and rewinds the conversation so every message is read
	         // again; a resync continues from the conversation's current position and appends only
	         // what follows.
	         if (!resync) 
	        {
	        	 // clear list
		         titleBar.setItems(new Component[] {});
		         conv.rewind();
	         }
             
             
             ChatMessage msg;
             ConversationItem existing;
             while ((msg = conv.nextMessage()) != null) {
	
	            // During a resync, messages without the visible flag are skipped.
	            if (resync && !msg.isVisibleFlag()) {
	            continue;
	            }
             
             
	            // The size field picks the row kind: 16 is an error row whose sender holds a
	            // numeric error code, 512 and 8 are member events, and any other value is an
	            // ordinary message showing the sender text.
	            if (msg.getSize() == 16) {
	               int errorCode = Integer.parseInt(msg.getSender());
	               System.currentTimeMillis();
					existing = createMessageItem(
	                     ErrorCodes.getMessage(errorCode, userId),
								-2);
	            } else if (msg.getSize() == 512
	                  || msg.getSize() == 8) {
	
		            // For member events the body is looked up as the contact, and the sender field
		            // becomes the row text.
		            Contact2 person = ChatController.getInstance().findOrCreateConversation(msg.getBody(), userId);
		            
		            long timeStamp = msg.getTimestamp();
		            String body = msg.getSender();
		            int size = msg.getSize();
		            
		            // A contact other than the current user shows their own nick; no contact, or
		            // the current user, shows the localized "you", or the room owner in style mode
		            // 1.
		            boolean isUs;
		            String nick;
		            {
	
		               // if profile is missing, assume we are the one who changed
		               // it
                     if (person != null
                           && !person.getId().equals(AppController.getInstance().getCommunityData(userId).getCurrentUser()
     											.getId())) {
		                  nick = person.getNick();
		                  isUs = false;
		               } else {
		                  // set the localized 'you' note
		                  if (StyleManager.mode == 1) {
		                     nick = room.getOwner();
		                  } else {
                           nick = Strings.get(userId, Strings.YOU);
		                  }
		                  isUs = true;
		               }
		
		               // fall back to the contact id if the name is empty
		               if (!StringUtil.hasText(nick)) {
		                  // An empty nick falls back to an id, using the current user's when no
		                  // contact was found.
		                  if (person == null) {
                           person = AppController.getInstance().getCommunityData(userId).getCurrentUser();
		                  }
		                  nick = person.getId();
		               }
		
		            }
		
		            // In style mode 1 the nick gets a suffix: the left template for size 8, the
		            // joined template otherwise.
		            if (StyleManager.mode == 1) {
		               String template = "";
		
		               if (size == 8) {
                        template = Strings.get(userId, Strings.USER_LEFT);
		               } else {
                        template = Strings.get(userId, Strings.USER_JOINED);
		               }
		
		               nick = new StringBuffer().append(nick).append(" ").append(
		                     template).toString();
               }
               
               existing = new ConversationItem(userId, nick, isUs, timeStamp, body, size);
            } else {
               existing = createMessageItem(msg.getSender(), msg.getSize());
            }
            titleBar.addItem(existing);
         }

         ChatController.getInstance();
         // After the loop the conversation's text goes to updateLastMessage, and this room becomes
         // the active room for sending.
         AppController.getInstance().getCommunityData(userId).updateLastMessage(conv.takeText());
         // remember where we were sending from
         AppController.getInstance().getCommunityData(userId).setActiveRoom(room.getName3());

         // show correct status
         ConversationPanel.getInstance(userId).onSelect(true);
         // clear any black status since we have manually pulled the archive
         // messages in
         room.setPinned(false);
         return true;
      }

      return false;
   }

   /**
    * Only a forced request while this screen is on top resyncs and repaints at once; anything else
    * is deferred through pendingRefresh.
    */
   public void requestRefresh(boolean force) {
      if (force && (ScreenManager.getInstance().getCurrentScreen() == this)) {
         onFocusChanged(true);
         ScreenManager.getInstance().requestRepaint();
      } else {
         pendingRefresh = true;
      }
   }

   public ChatRoomData getRoom() {
      return room;
   }

   /**
    * Appends rather than replaces, so the text is added to whatever the user has typed.
    */
   public void setInputText(String text) {
      inputField.appendString(text);
   }

   /**
    * Input keys always go to handleTextKey; otherwise the base class gets the key first, and if it
    * declines while no carousel overlay shows, keys -3 and -4 step the conversation list back or
    * forward; true means consumed.
    */
   public boolean handleKey(int sysCode) {
      boolean displayCode = true;

      // text input keys go to the input field
      if (UiSettings.isInputKey(sysCode)) {
         return handleTextKey(sysCode);
      } else if (super.handleKey(sysCode)) {
         displayCode = false;
      } else if (!overlayCarousel) {
         boolean strip = false;
         int heightPos = 0;
         if (sysCode == -3) {
            strip = ConversationPanel.getInstance(userId).getConversationList().movePrevious();
            heightPos = 2;
         } else if (sysCode == -4) {
            strip = ConversationPanel.getInstance(userId).getConversationList().moveNext();
            heightPos = 1;
         }
         // The conversation data moves by 2 after movePrevious and by 1 after moveNext, and only
         // when the list actually moved.
         if (strip) {
            ConversationPanel.getInstance(userId).getConversationData().moveBy(heightPos);
            ConversationPanel.getInstance(userId).getConversationList().canSelect();
            displayCode = false;
         }
      }

      return !displayCode;
   }

   /**
    * Returns the conversation strip only while overlayCarousel is set, null otherwise.
    */
   public ThumbnailStrip getBottomView() {
      if (overlayCarousel) {
         return ConversationPanel.getInstance(userId)
               .getConversationList().getParentStrip();
      } else {
         return null;
      }

   }

   /**
    * Only forward navigation unhides the panel and calls the base onShow; the panel is activated
    * only when ChatController has entries for this user.
    */
   public void onShow(BaseScreen2 previous, boolean goingForward) {
      if (goingForward) {
         ConversationPanel.getInstance(userId).setHidden(false);
         if (ChatController.getInstance().countAllEntries(userId) > 0) {
            ConversationPanel.getInstance(userId).setActive(true);
         }

         super.onShow(previous, goingForward);
      }
   }

   /**
    * A typed key while the list or panel has focus first moves focus to the input field, forcing a
    * refresh and scrolling to the end, so the key lands in the text box.
    */
   public boolean handleTextKey(int sysCode) {
      // defer text input till specified, so we don't focus on first item
      if (getFocused() != footerBar) {
         if (ConversationPanel.getInstance(userId).isFocused()) {

            ConversationPanel.getInstance(userId).setFocused(false);
         }

         requestRefresh(true);
         // assume we are at the end
         this.titleBar.setScrollY(Integer.MAX_VALUE);

         setFocus(footerBar);
      }

      // The result is whatever the input field reports for this key.
      return inputField.isAvailable(sysCode);
   }
}

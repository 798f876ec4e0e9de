/*
 * Collects search terms in one of two modes: mode 0 asks for first, last and display name, and any
 * other mode asks for a room name and topic. The search soft key carries a ResultAction with the
 * code SEARCH, which onResult handles. An all-empty form posts notice 16 with an empty-search
 * text; otherwise the field texts go into a Hashtable that is dispatched as ActionTask 29 for
 * people or 30 for rooms. The header and bottom views come from the overlay carousel or the alert
 * manager, depending on configuration.
 */
package unnamed;

import java.util.Hashtable;

public final class SearchFormScreen extends BaseScreen implements ResultListener{
  private UsernameForm firstNameField;
  private UsernameForm lastNameField;
  private UsernameForm displayNameField;
  private Link searchButton;
  private Link cancelButton;
  /**
   * 0 means a people search; every other value means a room search.
   */
  private int mode = 0;
  /**
   * Read from per-user configuration with a default of 64 and passed to each input field.
   */
  private int usernameCapacity;
  public SearchFormScreen(int userId, int mode) {
    super(userId, new SoftKeyBar(null, null));
    this.mode = mode;
    usernameCapacity = ConfigManager.getInstance().getInt(userId, "usernameCapacity", 64);
    
    searchButton = new Link(Strings.getString(userId, Strings.searchLabel), new ResultAction("SEARCH"));
    cancelButton = new Link(Strings.getString(userId, Strings.back), new NavigationTask(userId, 5));

    softKeys = new SoftKeyBar(searchButton, cancelButton);

    refresh();

    String titleText = null;
    if (mode == 0) {
      titleText = Strings.getString(userId, Strings.searchTitle);
    } else {
      titleText = Strings.getString(userId, Strings.searchTitleAlt);
    }
    
    TitleLabel titleBarItem = new TitleLabel(userId, titleText);
    // The hotspot slot is null when DisplayHeaderBar is false.
    Component hotspot = showHeaderBar ? new HeaderBar(userId) : null ;
    headerBar.setItems(new Component[] { 
        hotspot,
        titleBarItem });
    // Style mode 1 with user id -1 uses the alternate title spacers; both branches add the right
    // icon offset to the right margin.
    if(StyleManager.mode == 1 && userId == -1) {
      titleBarItem.setMargins(StyleManager.titleSpacerA, 0, StyleManager.titleSpacerC +  StyleManager.iconOffsetRight, StyleManager.titleSpacerD);
    } else {
      titleBarItem.setMargins(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight +  StyleManager.iconOffsetRight, StyleManager.titleMarginBottom);
    }

    if (mode == 0) {
      // Every field starts with empty input, so an untouched form fails the emptiness check in
      // onResult.
      firstNameField = new UsernameForm(userId, 262144, usernameCapacity, "", Strings.getString(userId, Strings.firstNameLabel) + ":", "", UiSettings.textMode);
      lastNameField = new UsernameForm(userId, 262144, usernameCapacity, "", Strings.getString(userId, Strings.lastNameLabel) + ":", "", UiSettings.textMode);
      displayNameField = new UsernameForm(userId, 262144, usernameCapacity, "", Strings.getString(userId, Strings.displayNameLabel) + ":", "", UiSettings.textMode);

      titleBar.setItems(new Component[] { firstNameField, lastNameField, displayNameField });
    } else {
      firstNameField = new UsernameForm(userId, 262144, usernameCapacity, "", Strings.getString(userId, Strings.roomNameLabel) + ":", "", UiSettings.textMode);
      lastNameField = new UsernameForm(userId, 262144, usernameCapacity, "", Strings.getString(userId, Strings.roomTopicLabel) + ":", "", UiSettings.textMode);

      titleBar.setItems(new Component[] { firstNameField, lastNameField });
    }

    // The background is appended after the fields, and the root is laid out before focusing the
    // title bar so the fields already have positions.
    titleBar.addItem(new ScreenBackground(userId, 3));
    rootLayer.layout();
    setFocus(titleBar);

  }

  /**
   * Only the SEARCH code is acted on. Emptiness is an exact comparison with "", so whitespace
   * counts as input. Example: first name "Ann" with the other two empty passes and sends firstName
   * "Ann", lastName "" and displayName "".
   */
  public final void onResult(Object code) {
    if (code.equals("SEARCH")) {
      if(mode == 0) {
        if (firstNameField.getInputText().equals("") 
            && lastNameField.getInputText().equals("") 
            && displayNameField.getInputText().equals("")) {
          Hashtable params = new Hashtable();
          params.put("text", Strings.getString(userId, Strings.emptySearchText));
          params.put("title", Strings.getString(userId, Strings.title));
          NotificationManager.getInstance().postNoticeNow(userId, 16,  params);
          return;
        }        
        Hashtable params = new Hashtable();
        
        params.put("firstName", firstNameField.getInputText());
        params.put("lastName", lastNameField.getInputText());
        params.put("displayName", displayNameField.getInputText());
        titleBar.selectIndex(titleBar.getSelectedIndex());
        Action.dispatch(new ActionTask(userId, 29, params));
      } else {
        if (firstNameField.getInputText().equals("") 
            && lastNameField.getInputText().equals("") ) {
          Hashtable params = new Hashtable();
          params.put("text", Strings.getString(userId, Strings.emptySearchText));
          params.put("title", Strings.getString(userId, Strings.title));
          NotificationManager.getInstance().postNoticeNow(userId, 16,  params);
          return;
        }
        Hashtable params = new Hashtable();
        
        // In room mode the first field becomes roomName and the second roomTopic.
        params.put("roomName", firstNameField.getInputText());
        params.put("roomTopic", lastNameField.getInputText());
        Action.dispatch(new ActionTask(userId, 30, params));
      }
      
    }

  }
  /**
   * Notice 16 is shown only if no notice is visible for this user, but tryLock runs on every
   * transition.
   */
  public final void onTransition(BaseScreen2 from, boolean pop, int type) {
    if ( !NotificationManager.getInstance().isVisible(userId)) {
      NotificationManager.getInstance().showNotice(userId, 16);
    }
    NotificationManager.getInstance().tryLock(userId);

  }
  /**
   * DisplayOverlayCarousel, true by default, selects the overlay; otherwise the alert manager is
   * returned.
   */
  public final PermissionChecker getHeaderView(){
    if(overlayCarousel) {
      return AppController.getInstance().getOverlay();
    } else {
      return AppController.getInstance().getAlertManager() ;
    }
  }

  /**
   * Without the overlay carousel there is no bottom view.
   */
  public final ThumbnailStrip getBottomView() { 
    if(overlayCarousel) {
      return AppController.getInstance().getOverlay().getParentStrip();
    } else {
      return null ;
    }
  }

}

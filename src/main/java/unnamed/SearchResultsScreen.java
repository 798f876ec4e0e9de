/*
 * Shows search results in a carousel list that draws with two reusable panels: setSelected binds a
 * result index into the primary panel for the selected row or into the secondary panel for the
 * others. Mode 0 shows Contact2 results through ContactItem, and modes 1 and 2 show ChatRoomData
 * results through CheckListItem. The results start as the Vector under "results" in params, and in
 * modes 1 and 2 each refresh reloads them from the community groups. Soft keys and timers end in
 * onResult, whose codes are JOIN, CONTACT_OPTIONS and BACK.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class SearchResultsScreen extends BaseScreen implements SelectableList, ResultListener {
  /**
   * Holds Contact2 elements in mode 0 and ChatRoomData elements in modes 1 and 2; getCount and
   * setSelected index into it directly.
   */
  private Vector results;
  /**
   * Paints the selected row and listens for its events; the secondary panel paints the others.
   */
  private Component primaryPanel;
  private Component secondaryPanel;
  private Link actionButton;
  private CarouselList list;
  private int mode;

  public SearchResultsScreen(int userId, int mode, Hashtable params) {
    super(userId, new SoftKeyBar(null, new Link(Strings.getString(userId, Strings.back), new ResultAction("BACK"))));
    this.mode = mode;
    if(this.mode == 0) {
      actionButton = new Link(Strings.getString(userId, Strings.contactOptions), new ResultAction("CONTACT_OPTIONS"));
      primaryPanel = new ContactItem(userId, 5);
      primaryPanel.setId(0);
      primaryPanel.setListener(this);
      secondaryPanel = new ContactItem(userId, 5);
    } else if (this.mode == 1 || this.mode == 2) {
      // In modes 1 and 2 the action button opens ContactMenuTask 19 directly instead of going
      // through onResult.
      actionButton = new Link(Strings.getString(userId, Strings.contactOptions), new ContactMenuTask(19, userId));

      primaryPanel = new CheckListItem(userId, CheckListItem.TYPE_BUTTON);
      primaryPanel.setId(0);
      primaryPanel.setListener(this);
      secondaryPanel = new CheckListItem(userId, CheckListItem.TYPE_BUTTON);
    }
        
    softKeys =  new SoftKeyBar(actionButton, new Link(Strings.getString(userId, Strings.back), new ResultAction("BACK")));
    String headerTitle = "";
    // The contacts title is used for modes 0 and 1 and the rooms title for mode 2.
    if (this.mode == 0 
        || this.mode == 1) {
      headerTitle = Strings.getString(userId, Strings.contactsTitle);
    } else if (this.mode == 2) {
      headerTitle = Strings.getString(userId, Strings.roomsTitle);
    }
    headerBar.setItems(new Component[] { (showHeaderBar ? new HeaderBar(userId) : null), new TitleLabel(userId, headerTitle) });
    results = (Vector) params.get("results");
    if (mode == 0) {
      list = new CarouselList(this, new ScreenBackground(userId, 1));
      list.setAlignMode(2);

      list.refreshItems(0);
      list.layout();
      titleBar.setItems(new Component[] { list });
      // The list takes the title bar's slot in the root, keeping the order menu, header, list,
      // footer.
      rootLayer.setItems(new Component[] { menuContainer, headerBar, list, footerBar });
      setFocus(list);
    } else if (this.mode == 1 
        || this.mode == 2) {
      list = new CarouselList(this, new ScreenBackground(userId, 1));
      list.setAlignMode(2);
      list.refreshItems(0);
      list.layout();
      titleBar.setItems(new Component[] { list });
      rootLayer.setItems(new Component[] { menuContainer, headerBar, list, footerBar });
      setFocus(list);
    }
    // Example: 20 results with the default limit of 20 shows the limit text with "$" replaced by
    // "20" in the footer.
    int resultLimit = ConfigManager.getInstance().getInt(userId, "roomsListItemsLimit", 20);
    
    if(results.size() >= resultLimit) {
      String resultLimitFormat = Strings.getString(userId, Strings.roomsLimitFormat);
      resultLimitFormat = StringUtil.replace(resultLimitFormat, "$", "" + resultLimit);
    	footerBar.setItems(new Component[] { new TitleLabel(userId, resultLimitFormat) });
    }
    rootLayer.layout();
  }

  /**
   * Refreshes when popped back with navigation type 0 or 1, or when arriving from a ContentScreen
   * that is not a MenuLayer, and then shows notice 1.
   */
  public final void onTransition(BaseScreen2 from, boolean popped, int navType) {
    if ((popped && (navType == 0 || navType == 1)) 
        || (from instanceof ContentScreen && !(from instanceof MenuLayer))) {
      refreshResults();
      NotificationManager.getInstance().showNotice(userId, 1);
    }
  }

  public final void refreshResults() {
    // The selection is saved before reloading and restored only when an item was selected.
    int focusedIndex = list.getSelectedIndex();
    // In modes 1 and 2 a refresh reloads the results from the community groups; mode 0 keeps its contacts.
    if (mode == 1 || mode == 2) {
      results = AppController.getInstance().getCommunityData(userId).getGroups();
    }
    list.refreshItems(0);
    if (focusedIndex >= 0) {
      list.selectIndex(focusedIndex);
    }
    list.layout();
    rootLayer.layout();
    ((Canvas) ScreenManager.getInstance()).repaint();
  }

  public final void onResult(Object code) {
    if (code.equals("JOIN")) {
      // The room key is the selected room's getName3 value. Joining stops when the room is not
      // saved and the conversation limit check returns true.
      String roomName = ((ChatRoomData) results.elementAt(list.getSelectedIndex())).getName3();
      CommunityUIHandler communityData = AppController.getInstance().getCommunityData(userId);
      if (!communityData.isSaved(roomName) 
          && ChatController.getInstance().checkConversationLimit(userId, (Contact2) null)) {     
        return;
      }
      Hashtable params = new Hashtable();
      params.put("roomKey", roomName);
      String sessionId = communityData.getChatAlias();
      // The alias is only locked when a non-empty alias exists and unique aliases are on.
      if(sessionId != null && !"".equals(sessionId)
          && ConfigManager.getInstance().getBoolean(userId, "enableUniqueChatAlias", false)) {
        params.put("isAliasEditable", new Boolean(false));
      } else {
        params.put("isAliasEditable", new Boolean(true));
      }
      Action.dispatch(new NavigationTask(userId, 32, params));
    } else if (code.equals("CONTACT_OPTIONS")) {
      // A fresh options link is built for the selected contact and its target is dispatched at
      // once.
      Contact2 contact = (Contact2) results.elementAt(list.getSelectedIndex());
      actionButton = new Link(Strings.getString(userId, Strings.contactOptions), new ContactMenuTask(18, contact, userId));
      Action.dispatch(actionButton.getTarget());
    } else if (code.equals("BACK")) {
      // Mode 0 goes back through ActionTask 99; modes 1 and 2 navigate with NavigationTask 5.
      if(mode == 0) {      
        Action.dispatch(new ActionTask(userId, 99));
      } else if (mode == 1 || mode == 2) {
        Action.dispatch(new NavigationTask(userId, 5));
      }
    }
  }

  public final int getCount() {
    return results.size();

  }

  /**
   * In modes 1 and 2 this call also joins the selected room through onResult("JOIN") and returns
   * true; mode 0 asks the contact panel.
   */
  public final boolean isSelectable(int index) {
    if (mode == 0) {
      return (((ContactItem) primaryPanel).isSelectable());
    }
    else if(mode == 1 || mode == 2){
      onResult("JOIN");
      return true;
    }
    else return false;
  }

  public final Component getCurrent() {
    return primaryPanel;
  }

  public final Component getLast() {
    return secondaryPanel;
  }

  /**
   * Room rows get the title, category, member count and the room icon; contact rows are bound
   * along with the selected flag.
   */
  public final void setSelected(int index, boolean selected) {
    
    Component c = selected ? primaryPanel : secondaryPanel;
    
    if(mode == 1 || mode == 2) {
      ChatRoomData cr = ((ChatRoomData) results.elementAt(index));
      ((CheckListItem)c).setLabelsWithCount(cr.getTitle(), cr.getCategory(), cr.getMemberCount());
      ((CheckListItem)c).setIcon(StyleManager.getIndexedImage(userId, "chatroom-search.png"));
    }
    else
      ((ContactItem) c).bind((Contact2) results.elementAt(index), selected);
  }

  /**
   * Timer 0 on interval 5 runs isSelectable on the current index, which in modes 1 and 2 joins
   * that room.
   */
  public final void onTimer(long id, int intervalId) {
    if (id == 0 && intervalId == 5) {
    	isSelectable(list.getSelectedIndex());
    }
  }
}

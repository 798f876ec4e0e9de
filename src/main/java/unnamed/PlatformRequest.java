package unnamed;

import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

import ui.Main;

/**
 * Hands a URL (web page, "tel:", "mms:", upgrade link) to the phone through
 * MIDlet.platformRequest, and closes the application when the phone needs that first or when
 * asked to.
 */
public final class PlatformRequest extends Action {
  private final String url;
  private final boolean exitAfter;
  private boolean confirm;
  private int community;

  public PlatformRequest(String url) {
    this(url, false);
  }

  /**
   * exitAfter closes the application once the request is handed over, as for an upgrade.
   */
  public PlatformRequest(String url, boolean exitAfter) {
    super(false);
    this.url = url;
    this.exitAfter = exitAfter;
  }

  /**
   * With ask set, the request first asks in the community's notice whether to open the link.
   */
  public final void setConfirmMode(boolean ask, int community) {
    this.confirm = ask;
    this.community = community;
  }

  public final void run() {
    if (confirm) {
      confirm = false;
      Hashtable params = new Hashtable();
      params.put("title", Strings.get(community, Strings.BrowseTitle));
      params.put("text", Strings.get(community, Strings.ChargesApplyMsg));
      params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(community, Strings.CmdYes), this),
          new Link(Strings.get(community, Strings.CmdNo), new ActionTask(community, 98))));
      NotificationManager.getInstance().postNotice(community, 8, true, params);
      return;
    }
    try {
      if (Main.instance.platformRequest(url) || exitAfter) {
        AppController.destroyApp();
      }
    } catch (ConnectionNotFoundException e) {
    }
  }
}

package unnamed;

import ui.Main;

/*
 * This is an initial activity screen where the client decides
 * which service to enter from a few possible choices.
 */
public final class ServiceSelectScreen extends BaseScreen
    implements ResultListener
{
  ///////////////////////////////////////////////
  // ATTRIBUTES
  ///////////////////////////////////////////////

  private IconTextItem buttons[];
  private int buttonConversationIds[];
  private int buttonCount;

  /** Flag indicating loader thread is active
   */
  private boolean busy = false;

  ///////////////////////////////////////////////
  // CONSTRUCTOR
  ///////////////////////////////////////////////

  public ServiceSelectScreen()
  {
    // -1 marks the screen as having no conversation.
    super(-1);

    Link skip = null;
    // The left soft key is only offered when at least one community exists; it posts "OK", which
    // onResult turns into fire.
    if (AppController.communityCount > 0)
    {
      skip = new Link(Strings.get(Strings.LEFT_SOFT_KEY),
          new ResultAction("OK"));
    }

    softKeys = new SoftKeyBar(skip,
        new Link(Strings.get(Strings.RIGHT_SOFT_KEY), new DeferredAction(0)));

    menuContainer.setChildren(new Component[] { softKeys.createMenu() });


    // Prepare the select buttons
    final String buffer = ConfigManager.getSelectionCommunities();
    buttonCount = ConfigManager.getSelectionCommunityCount();
    buttons = new IconTextItem[buttonCount];
    // CREATE COMPONENTS
    headerBar.setChildren(new Component[] {new HeaderBar(userId)});

    // List of enabled communities
    final String enabledCommunities = ConfigManager.getEnabledCommunities();

    buttonConversationIds = new int[buttonCount];
    for (int i = 0; i < buttons.length; i++)
    {
      // Fields of the comma list are counted from one.
      final String buffer2 = StringUtil.field(buffer, ',', i + 1);

      // Unknown names keep -1 and are passed to Strings.get unchanged.
      int string = -1;
      if (Main.equalsIgnoreCase(buffer2, "OC"))
        string = Strings.COMMUNITY_OC;
      else if (Main.equalsIgnoreCase(buffer2, "MSN"))
        string = Strings.COMMUNITY_MSN;
      else if (Main.equalsIgnoreCase(buffer2, "YAHOO"))
        string = Strings.COMMUNITY_YAHOO;
      else if (Main.equalsIgnoreCase(buffer2, "ICQ"))
        string = Strings.COMMUNITY_ICQ;
      else if (Main.equalsIgnoreCase(buffer2, "AIM"))
        string = Strings.COMMUNITY_AIM;

      buttons[i] = new IconTextItem(
          0,
          Strings.get(string),
          StyleManager.getImage("comm_select_" + buffer2 + ".png"),
          24);
      buttons[i].setFocusable(true);

      // Disable the communities that are not enabled
      if (enabledCommunities.indexOf(buffer2) == -1)
      {
        buttons[i].focus(false);
        buttons[i].setSubLabel(Strings.get(Strings.COMMUNITY_DISABLED));
        buttons[i].setFocusable(false);
        // Disabled buttons get -1; enabled ones their place in the enabled list (the program's
        // community index), which the selection list may name in another order, or fewer.
        buttonConversationIds[i] = -1;
      } else
      {
        for (int j = 0; j < ConfigManager.getEnabledCommunityCount(); j++)
          if (Main.equalsIgnoreCase(StringUtil.field(enabledCommunities, ',', j + 1), buffer2))
            buttonConversationIds[i] = j;
      }

      buttons[i].setFont(StyleManager.fontMediumBold);
    }

    titleBar.setItemsFocusing(buttons, 0);
    titleBar.setFooter(new ScreenBackground(userId, 9));
    titleBar.setDirection(0);
    setFocus(titleBar);
    rootLayer.relayout();
  }


  ///////////////////////////////////////////////
  // METHODS
  ///////////////////////////////////////////////  

  public final boolean handleKey(final int keyCode)
  {
    // Ignores all keys while a loader thread runs; busy is never reset here.
    if (busy)
      return true;

    if ((keyCode == -5) ||
        (keyCode == 10))
    {
      // A disabled selection passes -1 to the loader.
      final CommunitiesLoaderThread loader =
          new CommunitiesLoaderThread(this,
              buttonConversationIds[titleBar.getIndex()]);
      loader.start();
      busy = true;
    }
    boolean handled = super.handleKey(keyCode);

    // Retry with an offset on the list if the key was not handled
    if (!handled && ((keyCode == -2) || (keyCode == -1)))
    {
      final int selectedIndex = titleBar.getIndex();
      // With offset 10 the key is tried again, then the offset and selection are restored.
      titleBar.setOffset(10);
      handled = super.handleKey(keyCode);
      titleBar.setOffset(0);
      titleBar.setIndex(selectedIndex);
    }

    return handled;
  }

  /**
   * Called when a result is sent. The "OK" result selects the current
   * community.
   *
   * @param o      The result.
   */
  public final void onResult(final Object o)
  {
    // The skip button result
    if (o.equals("OK"))
      handleKey(-5);
  }


  public final boolean handlePointerPress(final int fx, final int fy,
                                          final int mx, final int my)
  {
    boolean consumed = super.handlePointerPress(fx, fy, mx, my);
    if (busy)
      return consumed;
    CommunitiesLoaderThread loader;
    // The count is reread from ConfigManager and must not exceed the buttons array built in the
    // constructor.
    buttonCount = ConfigManager.getSelectionCommunityCount();
    for (int i = 0; i < buttonCount; i++)
    {
      if (((mx) >= buttons[i].getX()) &&
          ((mx) <= (buttons[i].getX() + buttons[i].getWidth())) &&
          ((my) >= buttons[i].getY()) &&
          ((my) <= (buttons[i].getY() + buttons[i].getHeight())))
        //if one of the button is pressed
      {
        // The pressed button loads only if it is already selected, so the first tap just selects.
        if (titleBar.getIndex() == i)
        {
          loader =
              new CommunitiesLoaderThread(this, buttonConversationIds[i]);
          loader.start();
          busy = true;
          consumed = true;
        }
      }
    }
    return consumed;
  }

  public final boolean handlePointerRelease(final int fx, final int fy,
                                            final int mx, final int my)
  {
    if (busy)
      return false;

    boolean consumed = false;
    buttonCount = ConfigManager.getSelectionCommunityCount();

    CommunitiesLoaderThread loader;
    for (int i = 0; i < buttonCount; i++)
    {
      // Bounds are inclusive on all four edges, so a point on a shared edge matches both buttons.
      if (((mx) >= buttons[i].getX()) &&
          ((mx) <= (buttons[i].getX() + buttons[i].getWidth())) &&
          ((my) >= buttons[i].getY()) &&
          ((my) <= (buttons[i].getY() + buttons[i].getHeight())))
      {
        loader =
            new CommunitiesLoaderThread(this, buttonConversationIds[i]);
        loader.start();
        busy = true;
        consumed = true;
      }
    }
    return consumed;
  }
}

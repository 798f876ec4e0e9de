package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/*
 * Text input field with multitap input for keypads. Predictive (T9) input is
 * done in a native TextBox which is opened on demand.
 */
public abstract class T9TextInput extends Component implements PermissionChecker,
    CommandListener, ResultListener
{
  ///////////////////////////////////////////////
  // ATTRIBUTES
  ///////////////////////////////////////////////

  // FINAL STATIC ATTRIBUTES
  protected static final int cursorBlinkDelay =
      ConfigManager.getInstance().getInt("cursorBlinkDelay", 500);

  protected StringBuffer text;

  protected boolean      active; // whether the field is accepting input

  protected boolean         autoCommit;
  private int  inputMode;
  int index;
  protected KeyMap[] dictionaries;
  protected int dictIndex;
  protected int flags;

  // COMMANDS & DISPLAYABLES
  protected Command confirmCommand;
  private Command backCommand = new Command("Back", Command.BACK, 2);
  private Command clearCommand;
  private TextBox textBox;
  protected Link menu;

  /**
   * System-wide flag determining whether or not T9 input is allowed at all
   */
  private static boolean   t9Enabled;
  /**
   * The flag is computed while the field initializers run, so a later enableT9 call does not
   * change it for an existing field; it is only true for MultiTapTextField instances created
   * before enableT9.
   */
  private boolean   t9ConversationOnly =
                          (!initialized &&
                           (this instanceof MultiTapTextField) &&
                           ConfigManager.getInstance().getBoolean("T9InConversationOnly", true));
  /**
   * Only WrappedTextBox instances can allow left and right keys on an empty field to fall through
   * instead of moving the cursor.
   */
  private boolean conversationSwitchAllowed = (this instanceof WrappedTextBox) &&
                                                    ConfigManager.getInstance().getBoolean("supportedConversationSwitchOnMultiLine", false);

  private boolean         inputEnabled;
  protected int   maxLength;

  // FLAGS & VALUES
  protected boolean   dirty;
  protected int conversationId;

  protected boolean         autoSend;

  /**
   * Set from the style bit 0x10000.
   */
  private boolean          fullScreen;

  /**
   * Flags whether or not a key has been pressed
   */
  protected boolean          keyPressed;
  protected int   lastKeyCode;

  /** Flags whether the native text box is open and awaiting a command
   */
  private boolean        awaitingCommand;
  private boolean        noDictionary;
  private boolean commandsAdded = false;

  /**
   * Press counts of the keys
   */
  protected int[]   keyCounts = new int[UiSettings.isQwertyEnabled() ? KeyMap.CHAR_COUNT : 11];

  protected boolean          pendingReset;
  protected long   lastKeyTime;

  /**
   * Whether the blinking cursor is drawn in the current blink phase
   */
  protected boolean          cursorOn;

  private static boolean autoStartNative = ConfigManager.getInstance().getBoolean("autoStartNative", false);
  private boolean pendingT9Pass;
  private static boolean           initialized;

  ///////////////////////////////////////////////
  // METHODS
  ///////////////////////////////////////////////

  /**
   * Constructs a new T9 Text input. The style determines the operation
   * characteristics of the text field: bit 0x10000 sets the full screen flag
   * and bit 0x20000 disables the automatic commit. A null dictionary stands
   * for predictive input.
   *
   * @param style See description above.
   * @param inputMode The input constraints as used by TextBox
   * @param initialDictionaries Multiple dictionaries for quick switching between input sets
   */
  protected T9TextInput(
      final int        style,
      final int        inputMode,
      final KeyMap initialDictionaries[])
  {
    // Stored first and overwritten below once the full screen bit has been checked.
    this.inputMode = inputMode;

    // Calculate the various styles
    fullScreen = ((style & 0x10000) == 0x10000);
    // Full screen fields add UiSettings.passwordMode to the constraints handed to the native
    // TextBox.
    final int actualEditMode = fullScreen ? inputMode | UiSettings.passwordMode : inputMode;

    // Construct a vector of the dictionaries
    final Vector vector = new Vector();
    // Null entries in the argument are dropped here; a null slot is only added below to stand for
    // predictive input.
    for (int i = 0; i < initialDictionaries.length; i++)
      if (initialDictionaries[i] != null)
        vector.addElement(initialDictionaries[i]);

    // For conversation-only fields neither the predictive slot nor the default key map is added,
    // so the dictionary array can end up empty.
    if (!t9ConversationOnly)
    {
      // This local shadows the static t9Enabled, so reading the setting does not change the
      // system-wide flag.
      boolean t9Enabled;
      if ((t9Enabled = ConfigManager.getInstance().getBoolean("PredictiveTextEnabled", true)))
        vector.addElement(null);

      // Falls back to the default key map so at least one dictionary exists.
      if (!t9ConversationOnly && vector.size() == 0)
        vector.addElement(KeyMap.baseKeyMap);
    }

    final KeyMap buffer[] = new KeyMap[vector.size()];
    dictionaries = buffer;
    for (int i = 0; i < vector.size(); i++)
      buffer[i] = (KeyMap) vector.elementAt(i);
    this.inputMode = actualEditMode;

    fullScreen = ((style & 0x10000) == 0x10000);
    autoCommit = ((style & 0x20000) != 0x20000);
    awaitingCommand = false;

    // With an empty dictionary array this index access throws ArrayIndexOutOfBoundsException.
    noDictionary = (dictionaries[dictIndex] == null);
    inputEnabled = true;
  }

  public void commandAction(
      final Command command,
      final Displayable displayable)
  {
    // Releases the notification lock taken in openTextBox, once per opened box.
    if (commandsAdded)
    {
      NotificationManager.getInstance().dismiss(conversationId);
      commandsAdded = false;
    }

    // If they pressed ok, then we take the text from the text box
    boolean commit = false;
    // Cancel and Back discard the text box content; the last key is only cleared when it was
    // passed into the native box.
    if (command == clearCommand)
    {
      // Determine if the key should be passed to the T9 text
      final boolean passPreference =
          ConfigManager.getInstance().getBoolean("enablePassLastKeyToT9", false);
      if (passPreference && pendingT9Pass)
      {
        handleClear();
        pendingT9Pass = false;
      }
    } else if (command == backCommand)
    {
      // Determine if the key should be passed to the T9 text
      final boolean passPreference =
          ConfigManager.getInstance().getBoolean("enablePassLastKeyToT9", false);
      if (passPreference && pendingT9Pass)
      {
        handleClear();
        pendingT9Pass = false;
      }
    } else if (command == confirmCommand)
    {
      // The text is read before resetInput drops the reference to the text box.
      final String result = textBox.getString();
      // Reset meta-flags of the widget
      resetInput();

      // Set the resulting text into the field
      insertText(result, true);
      commit = true;

      // Commit the textfield result (inform listener)
      if (this.listener != null)
        listener.onTimer(id, 5);
    }

    // Clean up the Text box commands, unlock and notify
    // Restore the canvas
    awaitingCommand = false;
    // With native auto start the field is deactivated each time the box closes.
    if (autoStartNative)
      setInputActive(false);
    // Clearing these references lets the next openTextBox build a fresh box and commands.
    clearCommand = confirmCommand = null;
    textBox = null;
    IdleTimerThread.resumeIdleCheck();
    ScreenManager.getInstance().showCanvas();

    final BaseScreen         view = ScreenManager.getInstance().getCurrentForm();
    // Only a confirmed entry triggers a send on a messaging screen.
    if (commit)
      sendIfMessaging(view);

    NotificationManager.getInstance().showNext(this.conversationId);
  }

  /**
   * {@inheritDoc}
   */
  public final void onResult(final Object data)
  {
    // Forwards the result to the current screen as the clear key code, -8.
    ScreenManager.getInstance().getCurrentScreen().handleKey(-8);
  }

  /**
   * Resets the dirty flag, the native text box with its commands and the
   * key counts.
   */
  protected void resetInput()
  {
    dirty = false;
    confirmCommand = null;
    clearCommand = null;
    textBox = null;
    clearKeyCounts();
  }

  /**
   * Clear the input keys counts.
   */
  protected final void clearKeyCounts()
  {
    // Only the first eleven counts are reset, even when the QWERTY array is larger.
    for (int i = 0; i < 11; i++)
      keyCounts[i] = 0;
  }

  /**
   * Insert an entire String of text.
   *
   * @param text        The string which is to be inserted.
   * @param autoCommit  If set to true, this input will commit automatically.
   */
  public abstract void insertText(String text, boolean autoCommit);

  /**
   * Set entire String of text.
   */
  public final void setText(final String text)
  {
    insertText(text, true);
  }

  public final void setText(final String text, final boolean autoCommit)
  {
    insertText(text, autoCommit);
  }

  public final void setContent(final String text)
  {
    setText(text);
  }

  public final boolean insertText(final String string)
  {
    return appendString(string);
  }

  /**
   * Set whether T9 is accessible or not
   *
   * @param enable            Whether T9 is accessible
   */
  public static void setT9Enabled(final boolean enable)
  {
    t9Enabled = enable;
  }

  public static boolean isT9Enabled()
  {
    return t9Enabled;
  }

  public final boolean isT9Active()
  {
    // False whenever T9 is disabled globally or the field is limited to conversations.
    return (!t9Enabled || t9ConversationOnly) ? false : true;
  }

  /**
   * Opens a TextBox with which to input the text.
   *
   * @param title       The title to be displayed for the input mode.
   */
  public final void openTextBox(final String title)
  {
    // While set, isAvailable consumes every key so the canvas field does not act on it.
    awaitingCommand = true;
    if (!commandsAdded)
    {
      // The lock is taken only once until commandAction releases it.
      NotificationManager.getInstance().tryLock(conversationId);
      commandsAdded = true;
    }

    // Lock the screen and display the T9 box
    IdleTimerThread.suspendIdleCheck();
    // getText is inclusive, so the whole buffer goes into the box; maxLength must be positive for
    // TextBox.
    textBox = new TextBox(title, getText(), maxLength, inputMode);

    // Create the commands
    confirmCommand =
              new Command(Strings.getForConversation(this.conversationId, Strings.TEXT_BOX_OK), Command.OK, 1);
    clearCommand =
        new Command(Strings.getForConversation(this.conversationId, Strings.TEXT_BOX_CANCEL), Command.CANCEL, 2);
    textBox.addCommand(confirmCommand);
    textBox.addCommand(clearCommand);
    textBox.setCommandListener(this);

    // Push to front
    ScreenManager.getInstance().setDisplayable(textBox);
  }

  public String getText()
  {
    // The end index is inclusive, so length - 1 covers the whole buffer.
    return text == null ? "" : getSubstring(0, text.length() - 1);
  }

  public final String getMessageText()
  {
    return getText();
  }

  /**
   * Returns the characters from startIndex to endIndex, both inclusive.
   */
  protected String getSubstring(final int startIndex, final int endIndex)
  {
    // Empty or null text always gives an empty string, whatever the indices.
    if ((text == null) || text.length() == 0)
      return "";

    // endIndex equal to length passes this check but then reads past the end in the loop.
    if (startIndex >= 0 && endIndex <= text.length())
    {
      // Both ends are inclusive: startIndex 2 and endIndex 4 give three characters.
      final char[] substring = new char[endIndex - startIndex + 1];
      for (int i = startIndex; i <= endIndex; i++)
        substring[i - startIndex] = text.charAt(i);
      return "" + new String(substring);
    } else
      throw new IllegalArgumentException(
        "Illegal arguments. Debug:\n" + "startIndex = " + startIndex + "\n" + "endIndex = " + endIndex +
        "\n" + "buffer.size() = " + text.length());
  }

  /**
   * Append a string to the given text field. If the string is empty or the
   * resulting text would be too long for the current field according to the
   * maximum size, then no text is entered and a false is returned.
   *
   * @param string      The string is to be appended.
   * @return  <code>true</code> on a successful append.
   */
  public final boolean appendString(final String string)
  {
    final int length = string.length();
    // Rejects the whole string rather than truncating; with maxLength 10, text of 8 and a string
    // of 3 nothing is appended.
    if (length == 0 || length + text.length() > maxLength)
      return false;

    for (int i = 0; i < length; i++)
      appendChar(string.charAt(i));

    invalidate();
    return true;
  }

  /**
   * Appends the character to the current position in the text field.
   *
   * @param charac      The character entered by the user
   * @return  <code>true</code> on a successful append.
   */
  protected abstract boolean appendChar(final char charac);

  /**
   * Looks up the title for the current conversation
   * @param dirty
   */
  protected final void updateTitle(final boolean dirty)
  {
    // Get the component title
    String title = (this.conversationId == -1) ?  Strings.get(Strings.TITLE_DEFAULT) :
        Strings.getForConversation(this.conversationId, Strings.TITLE_CONVERSATION);

    final BaseScreen2 currentform = ScreenManager.getInstance().getCurrentScreen();
    if (currentform == null)
      return;
  }

  /**
   * Check whether the text box is accepting input or not
   * @return  <code>false</code> only if the field commits automatically and is not active
   */
  public final boolean isInputActive()
  {
    // Fields without auto commit always count as active.
    return autoCommit && !active ? false : true;
  }

  public final boolean isDeactivated()
  {
    return isInputActive();
  }

  /**
   * Check if the field is empty by verifying the character length is zero.
   *
   * @return  <code>true</code> iff the  length is zero.
   */
  public final boolean isEmpty()
  {
    return text.length() == 0 ? true : false;
  }

  /**
   * Rotate to the next dictionary. The current key counts are also cleared.
   *
   * @return <code>false</code> if T9 has been enabled once and for all.
   */
  protected final boolean nextDictionary()
  {
    // Once enableT9 has run, the dictionary can no longer be rotated.
    if (initialized)
      return false;

    dictIndex++;
    // Wraps back to the first dictionary after the last one.
    if (dictIndex >= dictionaries.length)
      dictIndex = 0;
    clearKeyCounts();
    // A null entry marks the predictive slot.
    noDictionary = (dictionaries[dictIndex] == null);

    // Entering the predictive slot turns T9 on; leaving it while T9 is on turns T9 off.
    if (noDictionary)
      Action.dispatch(new ActionTask(conversationId, 54));

    else if (isT9Active())
      Action.dispatch(new ActionTask(conversationId, 54));
    return true;
  }

  /**
   * Set whether the text field is active, i.e. accepting input, or not.
   *
   * @param on          Whether the field should be accepting input
   */
  protected final void setInputActive(final boolean on)
  {
    this.active = on;
    if (!on)
    {
      updateTitle(false);
      pendingReset = false;
    } else
      updateTitle(dirty);
  }

  /**
   * Sends the message if the given screen is a messaging screen
   */
  private static boolean sendIfMessaging(final BaseScreen view)
  {
    boolean sent = false;
    if (view instanceof ConversationScreen)
    {
      sent = true;
      ((ConversationScreen) view).onResult("SEND");
    } else if (view instanceof SendToManyScreen)
    {
      sent = true;
      ((SendToManyScreen) view).onResult("SEND");
    } else if (view instanceof ChatScreen)
    {
      sent = true;
      ((ChatScreen) view).onResult("SEND");
    }
    return sent;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAvailable(int key)
  {
    // The key is recorded even when it is consumed without further handling.
    this.lastKeyCode = key;
    // Keys are swallowed while the native box is open or input is disabled.
    if (awaitingCommand || !inputEnabled)
      return true;
    // Fire and enter toggle the field
    if (((key == -5) || (key == 10)) && this.autoCommit)
    {
      // Fire or enter toggles an auto-commit field between active and inactive.
      setInputActive(!isInputActive());
      if (autoStartNative && initialized && t9Enabled)
      {
        openTextBox("");
      }
      return true;
    }
    pendingReset = false;
    if (UiSettings.isInputKey(key))
    {
      if (isT9Active())
      {
        // Marks that the pressed key may have to be undone if the box is cancelled.
        this.pendingT9Pass = true;
        // Commit the text first
        insertText(getText(), true);

        // Determine if the key should be passed to the T9 text
        final boolean passPreference =
            ConfigManager.getInstance().getBoolean("enablePassLastKeyToT9", false);
        if (passPreference)
        {
          // The star key maps to slot 10; digit keys map to 0 to 9 by their character codes.
          if (key == UiSettings.starKeyCode)
            handleDigit(10);
          else
            handleDigit(key - '0');
        }

        // Open the T9 text input
        openTextBox("");
        return true;
      }

      if (autoCommit)
        setInputActive(true);

      // Append the key based on the selected dictionary
      if (key == UiSettings.starKeyCode)
        return handleDigit(10);

      else if (UiSettings.isQwertyEnabled() &&
               ((flags & 0x80000) == 0))
        return handleDigit(key - 32);

      return handleDigit(key - '0');
    } else
    {
      if (isInputActive())
      {
        final BaseScreen view = ScreenManager.getInstance().getCurrentForm();

        // Disable scrolling routine
        this.lastKeyTime = 0;

        // See if it was a clear code request
        if (key == -8)
          return handleClear();

        else if (key == -3 && !isT9Active())
        {
          // Go left
          // DO NOT move the cursor while the popup is open
          if (!ScreenManager.getInstance().isDialogOpen() &&
              (conversationSwitchAllowed == false || !isEmpty()))
          {
            // Cursor keys are left to T9 fields and to empty fields that allow conversation
            // switching.
            this.moveCursor(-1);
            return true;
          }

        } else if (key == -4 && !isT9Active())
        {
          // Go right
          // DO NOT move the cursor while the popup is open
          if (!ScreenManager.getInstance().isDialogOpen() &&
              (conversationSwitchAllowed == false || !isEmpty()))
          {
            this.moveCursor(1);
            return true;
          }

        } else if (key == UiSettings.symbolKeyCode)
        {
          // On an empty OkForm the symbol key is not consumed.
          if ((this instanceof OkForm) && isEmpty())
            return false;
          return this.nextDictionary();

        } else if (key == -5 || key == -10 ||
                   key == 10)
        {
          // Fire or enter sends only on messaging screens; elsewhere the key is passed on.
          if (sendIfMessaging(view))
            return true;
        }
        else if (key == -2)
          return onSelectChanged(false);
        else if (key == -1)
          return onSelectChanged(true);
      }
      // Returns false when the field is inactive or the key is not handled, so the caller keeps
      // it.
      return false;
    }
  }

  public final boolean handleKey(final int key)
  {
    return isAvailable(key);
  }

  /**
   * {@inheritDoc}
   */
  public abstract boolean isBlocked(int keyCode);

  protected abstract boolean handleDigit(final int key);

  protected abstract boolean handleClear();

  protected abstract boolean moveCursor(final int direction);

  protected boolean onSelectChanged(final boolean up)
  {
    return false;
  }

  /**
   * Handles a focus change of the field.
   *
   * @param gained      Whether the event is a focus gain or loss.
   */
  public final void setFocused(final boolean gained)
  {
    super.setFocused(gained);

    // The title shows the dirty state only while focused.
    updateTitle(gained && dirty);
    pendingReset = false;

    // Deactivate if the auto commit is set and the focus is lost
    if (!autoCommit || gained)
      return;

    // Losing focus deactivates auto-commit fields.
    setInputActive(false);
  }

  /**
   * Get the index of the field
   * @return  The index
   */
  public final int getIndex()
  {
    return index;
  }

  /**
   * Paints the field in the default context.
   *
   * @param graphics    Graphical context
   */
  public void paint(final Graphics graphics)
  {
    paint(graphics, 0);
  }

  /**
   * Paints the field.
   *
   * @param graphics    Graphical context
   * @param contextId   Which context to use to paint the component
   */
  public abstract void paint(Graphics graphics, int contextId);

  /**
   * Check whether the field is configured to fill the screen
   * @return  Whether the field is full screen
   */
  public final boolean isFullScreen()
  {
    return fullScreen;
  }

  /**
   * @return  The font used for text entry
   */
  public Font getFont()
  {
    return StyleManager.fontTextEntry;
  }

  public final boolean isFalse()
  {
    return false;
  }

  /**
   * Enables the T9 function once and for all
   */
  public static void enableT9()
  {
    // Setting initialized freezes nextDictionary; the local enabled is unused.
    initialized = true;
    boolean enabled = true;
    t9Enabled = true;
  }

  /**
   * Check whether the current dictionary is the predictive (null) one
   * @return  The noDictionary flag for the field
   */
  public final boolean isNoDictionary()
  {
    return noDictionary;
  }

  /**
   * Sets whether the text field accepts input or not
   *
   * @param enabled     Whether the field is accepting input
   */
  public final void setInputEnabled(final boolean enabled)
  {
    inputEnabled = enabled;
  }

  public final void setMasked(final boolean enabled)
  {
    setInputEnabled(enabled);
  }

  /**
   * @return  Whether the field holds text entered since the last reset
   */
  public final boolean isDirty()
  {
    return dirty;
  }

  /**
   * @return  Whether the native text box is opened automatically
   */
  protected static boolean isAutoStartNative()
  {
    return T9TextInput.autoStartNative;
  }

  /**
   * Activates the field and opens the native text box unless the field
   * should not open it.
   */
  public boolean onPointerReleased(final int fx, final int fy,
                                       final int mx, final int my)
  {
    boolean consumed = false;
    if (!active)
    {
      setInputActive(true);
      consumed = true;
    }

    // In portrait the native box opens on every release unless auto start is fully enabled; in
    // that case it also opens below.
    if (!StyleManager.landscape && (!autoStartNative || !initialized || !t9Enabled))
    {
      openTextBox("");
      return true;
    }
    // We don't want to open the T9 for this field...
    else if (!autoStartNative || !initialized || !t9Enabled)
      return consumed;
    // Open T9 if it is started automatically and enabled
    else
      openTextBox("");

    return true;
  }

  public boolean isFocusable()
  {
    return true;
  }
}

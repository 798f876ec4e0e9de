/*
 * Shows a sign-in form for one account and prefills it from that account's CommunityController.
 * The form has user name and password fields, optional domain and presence choices, an optional
 * Terms of Use link and check box, and auto-sign-in and save-password check boxes. Key, pointer
 * and timer handlers keep the two check boxes consistent and clear the form when the user name
 * changes. onResult validates minimum lengths on sign-in, stores the login parameters on the
 * community, and then opens screen 3 or dispatches action 2. It also relabels the user name field
 * when the domain changes. Static per-account reload flags, set from outside, make the next entry
 * move focus to the password field.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class SignInScreen extends BaseScreen implements ResultListener
{
    private UsernameForm usernameField;
    private UsernameForm passwordField;
    private OptionField domainChoice;
    private OptionField presenceChoice;
    private CheckBox autoSignInOption;
    private CheckBox savePasswordOption;
    private CheckBox touOption;
    private IconTextItem touLink;
    private int usernameCapacity;
    private int passwordCapacity;
    /**
     * Text captured while the field is not valid or on entry; a case-insensitive difference from
     * the current text clears the form.
     */
    private String lastUsername = "";
    /**
     * Domain index recorded on entry or on select in the domain field; a different selection
     * reported as DOMAIN_CHANGED clears the form.
     */
    private int lastDomainIndex;
    private Link cancelCommand;
    private Link altSignInCommand;
    private String[] domains;
    private CommunityController settings;
    private boolean touSelected;
    /**
     * Static: each constructor replaces it, and handleKey and handlePointerPress restore it as the
     * left soft key.
     */
    private static Link signInCommand;
    /**
     * Indexed by userId and sized from communityCount when the class loads, so every userId must
     * be below that count.
     */
    private static boolean[] reloadFlags = new boolean[AppController.communityCount];
    private boolean domainFieldShown;

    public SignInScreen(int accountId)
    {
        this(accountId, false,false);
    }

    public SignInScreen(int accountId, boolean selected, boolean filled)
    {
        // This Back-only bar is replaced by the sign-in/back bar a few lines below.
        super(accountId, new SoftKeyBar(new Link(Strings.get(accountId, Strings.BACK), new DeferredAction(0)), null));
        settings = AppController.getInstance().getCommunity(this.userId);

        if (UiSettings.isQwertyEnabled())
        {
            // Created only on QWERTY devices; handleKey selects it only when QWERTY is enabled.
            altSignInCommand = new Link(Strings.get(accountId, Strings.ALT_SIGN_IN), new ContactMenuTask(3,accountId));
            ((ContactMenuTask) altSignInCommand.getTarget()).setConditionFlag(true);
        }
        touSelected = selected;        
        signInCommand = new Link(Strings.get(accountId, Strings.SIGN_IN), new ResultAction("SIGNIN"));
        cancelCommand = new Link(Strings.get(accountId, Strings.BACK), new ActionTask(accountId, 73));
        softKeys = new SoftKeyBar(signInCommand, cancelCommand);

        if (softKeys != null)
        {
            menuContainer.setItems(new Component[]{softKeys.createMenu()});
            SoftKeyBar.layoutLabels();
        }

        // Capacities come from per-account configuration and default to 64 characters for the user
        // name and 20 for the password.
        usernameCapacity = ConfigManager.getInstance().getInt(accountId, "usernameCapacity", 64);
        passwordCapacity = ConfigManager.getInstance().getInt(accountId, "passwordCapacity", 20);
        // The first header item is null unless showHeaderBar is set, and the second is the bottom
        // view or the alert manager depending on overlayCarousel.
        headerBar.setItems(new Component[]{
                    showHeaderBar ? (Component)new HeaderBar(accountId) : null,
                    overlayCarousel ? AppController.getInstance().getBottomView() : AppController.getInstance().getAlertManager()});
        usernameField = new UsernameForm(accountId, 262144, usernameCapacity, "", Strings.get(accountId, Strings.USERNAME) + ":", Strings.get(accountId, Strings.USERNAME_PROMPT), UiSettings.inputMode);
        usernameField.setId(2);
        usernameField.addListener(this);
        // The masked and unmasked password fields differ only in the constraint value passed.
        boolean maskPassword  = ConfigManager.getInstance().getBoolean(accountId, "maskPassword", true);
       	if(maskPassword)
            passwordField = new UsernameForm(accountId, 65536, passwordCapacity, "", Strings.get(accountId, Strings.PASSWORD) + ":", Strings.get(accountId, Strings.PASSWORD_PROMPT), UiSettings.passwordMode);
        else
            passwordField = new UsernameForm(accountId, 262144, passwordCapacity, "", Strings.get(accountId, Strings.PASSWORD) + ":", Strings.get(accountId, Strings.PASSWORD_PROMPT), UiSettings.passwordMode);

        autoSignInOption = new CheckBox(accountId, false, Strings.get(accountId, Strings.AUTO_SIGN_IN));
        autoSignInOption.setId(0);
        autoSignInOption.addListener(this);
        savePasswordOption = new CheckBox(accountId, false, Strings.get(accountId, Strings.SAVE_PASSWORD));
        savePasswordOption.setId(1);
        savePasswordOption.addListener(this);
        // Terms of Use check box and link on the login screen
        boolean showTOUCheckbox = ConfigManager.getInstance().getBoolean(accountId,"loginScreenTOU",false);
        boolean isActive = AppController.getInstance().getCommunity(accountId).isActive();
        // The Terms of Use items are built only when loginScreenTOU is configured and either the
        // account is inactive or the user name is empty.
        if(showTOUCheckbox && (!isActive || "".equals(usernameField.getInputText())))
        {
            touOption = new CheckBox(accountId, touSelected,Strings.get(accountId, Strings.ACCEPT_TERMS));
            touLink = new IconTextItem(accountId, Strings.get(accountId, Strings.TERMS_OF_USE), null,32);
            touLink.setFocusable(true);
        }
        else
        {
            touOption = null;
            touLink = null;
        }
        domains = settings.getDomains();
        int selectionType = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
        domainFieldShown = ConfigManager.getInstance().getBoolean(accountId, "displayDomainsField", false);
        // domainChoice exists only when domains is non-null and displayDomainsField is true, and
        // every later domain step tests that same pair.
        if (domains != null && domainFieldShown)
        {
            domainChoice = new OptionField(accountId, new ResultAction("DOMAIN_CHANGED"), selectionType, domains, 0, Strings.get(accountId, Strings.DOMAIN) + ":", false);
        }
        boolean showPresence = ConfigManager.getInstance().getBoolean(accountId, "showPresenceSelect", false);
        
        if(showPresence)
        {
            // Labels and icons are built in parallel, so choice index i later maps to a status
            // code through indexOfCommunity.
            Vector statusItems = ContactMenuTask.getStatusItems(accountId);
            String[] presenceLabels = new String[statusItems.size()];
            for (int i=0; i<presenceLabels.length; i++)
            {
                presenceLabels[i] = ContactMenuTask.getOwnStatusItemText(accountId, i);
            }
            Image[] presenceIcons = new Image[presenceLabels.length];
            for (int i=0; i<presenceLabels.length; i++)
            {
                int statusCode = ((DialogScreen)statusItems.elementAt(i)).getScreenId();
                presenceIcons[i] = StyleManager.getIndexedImage(accountId,ConfigManager.getInstance().getStatusIconName(accountId,statusCode,true));
            }
            int status = AppController.getInstance().getCommunity(accountId).getStatusCode();
            // The initial selection is the index that configuration gives for the account's
            // current status code.
            presenceChoice = new OptionField(accountId,selectionType, presenceLabels, presenceIcons, ConfigManager.getInstance().findStatusIndex(this.userId, status), Strings.get(accountId, Strings.STATUS) + ":", false);
        }
        String name = settings.getUserKey();
            
       	// findRelevantInfo removes the "@..." part of the stored key when it matches a listed
       	// domain and selects that domain.
       	usernameField.setInputText(findRelevantInfo(usernameField,name));
        // The stored password is restored when hasNickname is true or the caller passed filled.
        if (settings.hasNickname() || filled)
        {
            passwordField.setInputText(settings.getPassword());
        }
        else
        {
            passwordField.setInputText("");
        }
        if (settings.hasNickname())
        {
            autoSignInOption.check();            
        }
        if (settings.isLoginPending())
        {
            savePasswordOption.check();
        }
        // An empty user name selects the first domain; otherwise the domain found in the stored
        // key is selected, or the last entry if none matches.
        if (domains != null && domainFieldShown)
        {
            if(usernameField.getInputText().equals(""))
                domainChoice.selectIndex(0);
            else
                domainChoice.selectIndex(findDomainIndex());
        }
        // Absent optional items (domain, presence, Terms of Use) are passed as null entries.
        titleBar.setItems(new Component[]{domainChoice, usernameField, passwordField, presenceChoice, touLink,touOption, autoSignInOption, savePasswordOption});
        titleBar.add(new ScreenBackground(accountId, 3));
    }

    // -5 and 10 are the select keys
    public final boolean handleKey(int key)
    {
        // Captures the text before the key is handled, so the check after super.handleKey can
        // detect a change.
        if (!usernameField.isValid())
        {
            lastUsername = usernameField.getInputText();
        }
        // Records the domain before the select key is processed, so DOMAIN_CHANGED can compare it
        // with the new selection.
        if ((key == -5 || key == 10) && (domains != null && domainFieldShown && domainChoice.isActive()))
        {
            lastDomainIndex = domainChoice.getSelectedIndex();
        }
        // The base handler runs first, so the check box states tested below already include this
        // key.
        boolean result = super.handleKey(key);
        boolean warningSavePassword = ConfigManager.getInstance().getBoolean(userId, "warningSavePassword", false);
        // With a select key the first match wins. Checked auto-sign-in with the warning enabled
        // shows screen 19, and unchecking auto-sign-in clears save-password. Checking
        // save-password forces auto-sign-in and shows screen 20 when warned. Unchecking Terms of
        // Use clears the saved key, and the Terms of Use link opens screen 3.
        if ((key == -5 || key == 10) && autoSignInOption.isActive() && autoSignInOption.isChecked() && warningSavePassword)
        {
            AppController.getInstance().showScreen(userId, 19);
            AppController.getInstance().refresh();
        }
        else
        {
            if ((key == -5 || key == 10) && autoSignInOption.isActive() && !autoSignInOption.isChecked())
            {
                savePasswordOption.setChecked(false);
            }
            else
            {
                if ((key == -5 || key == 10) && savePasswordOption.isActive() && savePasswordOption.isChecked())
                {
                    boolean displayAlert = false;
                    if (warningSavePassword)
                    {
                        displayAlert = true;
                    }
                    autoSignInOption.setChecked(true);
                    if (displayAlert)
                    {
                        AppController.getInstance().showScreen(userId, 20);
                        AppController.getInstance().refresh();
                    }
                }
                else
                {
                    if ((key == -5 || key == 10) && touOption != null && touOption.isActive() && !touOption.isChecked())
                    {
                        AppController.getInstance().getCommunity(userId).clearKeySaved();                        
                    }
                    // Terms of Use link on the login screen
                    else if ((key == -5 || key == 10) && touLink != null && touLink.isActive())
                    {
                        CommunityController community = AppController.getInstance().getCommunity(this.userId);
                        int status = community.getStatusCode();
                        if (presenceChoice != null)
                        {
                            status = indexOfCommunity(presenceChoice.getSelectedIndex());
                        }
                        // Stores what was entered so it is kept while screen 3 is open; the domain
                        // suffix is appended as on sign-in.
                        community.setLoginParams(usernameField.getInputText() + getDomainSuffix(), passwordField.getInputText(), autoSignInOption.isChecked(), savePasswordOption.isChecked(),status);
                        Hashtable params = new Hashtable();
                        params.put("backToSignInScreen", new Boolean(true));
                        AppController.getInstance().openScreen(userId, 3, params);
                        // Refreshes only when this account's screen is the current one.
                        if (userId == ScreenManager.getInstance().getCurrentScreen().userId)
                        {
                            AppController.getInstance().refresh();
                        }
                    }
                }
            }
        }
        // The comparison ignores case, so changing "Bob" to "bob" keeps the form but "Bob" to
        // "Rob" clears it.
        if (usernameField.isValid() && !Main.equalsIgnoreCase(lastUsername, usernameField.getInputText()))
        {
            clearForm();
        }
        // The alternative sign-in is offered on QWERTY devices while the password is focused, or
        // while the user name is focused for a non-primary community.
        softKeys.leftCommand = ((usernameField.isFocused() && userId != AppController.primaryCommunity) || passwordField.isFocused()) && UiSettings.isQwertyEnabled() ? altSignInCommand : signInCommand;
        return result;
    }

    /** Clears the password and the check boxes and resets the presence selection to its first entry. */
    private void clearForm()
    {
        passwordField.setInputText("");
        savePasswordOption.setChecked(false);
        autoSignInOption.setChecked(false);
        if (presenceChoice != null)
        {
            presenceChoice.selectIndex(0);
        }
        touSelected = false;
        // Also drops the account's saved key, just as unchecking Terms of Use does.
        AppController.getInstance().getCommunity(userId).clearKeySaved();
        boolean showTOUCheckbox = ConfigManager.getInstance().getBoolean(userId,"loginScreenTOU",false);
        if(showTOUCheckbox)
        {
            // The Terms of Use items may have been removed by onTransition; they are rebuilt
            // unchecked and the item list is reinstalled. Otherwise only the existing box is
            // unchecked.
            if(touLink == null)
            {
                touLink = new IconTextItem(userId, Strings.get(userId, Strings.TERMS_OF_USE), null,32);
                touLink.setFocusable(true);
                touOption = new CheckBox(userId, touSelected, Strings.get(userId, Strings.ACCEPT_TERMS));
                titleBar.setItems(new Component[]{domainChoice, usernameField, passwordField, presenceChoice, touLink,touOption, autoSignInOption, savePasswordOption});
                titleBar.refresh();
                return;
            }
            else
                touOption.setChecked(touSelected);
        }
    }

    public final void onResult(Object result)
    {
        if ("SIGNIN".equals(result))
        {
             // validate minimum lengths
                boolean valid = true;
                int usernameLength = usernameField.getInputText().length();
                int passlwordLength = passwordField.getInputText().length();
                
                String errorMsg = null;
                int minLength = -1;
                // The user name is checked first, so only one error is reported. An empty field
                // gives FIELD_EMPTY with no count; for example, with usernameMin 3, "ab" gives
                // USERNAME_TOO_SHORT with "%" later replaced by 3.
                if(usernameLength < ConfigManager.getInstance().getInt(userId,"usernameMin",0))
                {
                    valid = false;                    
                    if(usernameLength == 0)
                    {
                        errorMsg = Strings.get(userId,Strings.FIELD_EMPTY);
                    }
                    else
                    {
                        errorMsg = Strings.get(userId,Strings.USERNAME_TOO_SHORT);
                        minLength = ConfigManager.getInstance().getInt(userId, "usernameMin",0);
                    }
                }
                else if(passlwordLength < ConfigManager.getInstance().getInt(userId, "passwordMin",0))
                {
                    valid = false;                    
                    if(passlwordLength == 0)
                        errorMsg = Strings.get(userId,Strings.FIELD_EMPTY);
                    else
                    {
                        errorMsg = Strings.get(userId,Strings.PASSWORD_TOO_SHORT);
                        minLength = ConfigManager.getInstance().getInt(userId, "passwordMin",0);
                    }
                }                
                if(valid)
                {
                    CommunityController community = AppController.getInstance().getCommunity(this.userId);
                    int status = community.getStatusCode();
                    if (presenceChoice != null)
                    {
                        status = indexOfCommunity(presenceChoice.getSelectedIndex());
                    }
                    community.setLoginParams(usernameField.getInputText() + getDomainSuffix(), passwordField.getInputText(), autoSignInOption.isChecked(), savePasswordOption.isChecked(),status);
                    // Terms count as accepted when showTOU is configured false or the on-screen
                    // box is checked.
                    if(!ConfigManager.getInstance().getBoolean(userId,"showTOU",true) || (touOption!= null && touOption.isChecked()))
                    {
                        community.acceptTerms();
                    }
                    // An inactive account without a checked box goes to screen 3 with
                    // backToSignInScreen false; every other case dispatches action 2.
                    if(!community.isActive() && !(touOption != null && touOption.isChecked()))
                    {
                        Hashtable params = new Hashtable();
                        params.put("backToSignInScreen", new Boolean(false));
                        AppController.getInstance().openScreen(this.userId, 3, params);
                        if (userId == ScreenManager.getInstance().getCurrentScreen().userId)
                        {
                            AppController.getInstance().refresh();
                        }
                    }
                    else
                    {
                        Action.dispatch(new ActionTask(this.userId, 2));
                    }
                }
                else
                {
                    Hashtable params = new Hashtable();
                    // minLength is set only in the too-short branches, so FIELD_EMPTY messages are
                    // posted without substitution.
                    if((usernameLength != 0 || passlwordLength != 0) && minLength != -1)
                    {
                        errorMsg = StringUtil.replace(errorMsg,"%",String.valueOf(minLength));
                    }
                    params.put("text", errorMsg);
                    params.put("title", Strings.get(userId, Strings.COMMUNITY_NAME));
                    params.put("cmdLine", new SoftKeyBar(new Link(Strings.get(userId, Strings.OK),
                                                                 new ActionTask(userId, 98)), null));
                    NotificationManager.getInstance().postNotice(userId, 16, true, params);

                }
        }
        else if ("DOMAIN_CHANGED".equals(result) || "DOMAIN_CHANGED_ENTERING".equals(result))
        {
            // Without a shown domain field the form is never cleared here, but the label and caret
            // steps below still run.
            boolean domainsNeedUpdating = (domains != null && domainFieldShown);
            if (domainsNeedUpdating)
            {
                // The entering variant, sent from onTransition, only records the index; a user
                // change to a different index clears the form.
                if ("DOMAIN_CHANGED_ENTERING".equals(result))
                {
                    lastDomainIndex = domainChoice.getSelectedIndex();                    
                }
                else
                {
                    int selectedIndex = domainChoice.getSelectedIndex();
                    if (lastDomainIndex != selectedIndex)
                    {
                        clearForm();
                    }
                }
            }
            // The caret is saved before the field is relabelled and refreshed, and restored
            // afterwards.
            int caret = usernameField.getCaretPosition();
            // The last domain entry switches the label to the full-user-name text, and
            // getDomainSuffix appends nothing for it. With no domain field, domains is not read
            // because of short-circuiting.
            if(domainChoice == null || domainChoice.getSelectedIndex() != domains.length - 1)
            {
                usernameField.setLabel(Strings.get(userId, Strings.USERNAME)+":");
            }
            else
            {
                 usernameField.setLabel(Strings.get(userId, Strings.FULL_USERNAME)+":");
            }
            usernameField.handleKeyPressed();
            titleBar.refresh();
            usernameField.setCaret(caret);
        }
        else if (result.equals("SYMBOL_OK"))
        {
            if (usernameField.isFocused())
            {
                // Refocuses whichever text field held focus when the symbol choice was confirmed.
                StringUtil.focus(usernameField);
            }
            else if (passwordField.isFocused())
            {
                StringUtil.focus(passwordField);
            }
        }
    }

    private int indexOfCommunity(int commIndex)
    {
        // Turns a presence choice index into the status code that configuration lists at that
        // position.
        return ConfigManager.getInstance().getStatusCode(userId, commIndex);
    }

    /** Domain appended to the typed user name when a domain is selected and none was typed. */
    private String getDomainSuffix()
    {
        String suffix = "";
        // With domain entry d selected and no "@" typed, user name u is sent as u followed by d
        // verbatim.
        if (usernameField.getInputText().indexOf("@") == -1 && domains != null && domainFieldShown && domainChoice.getSelectedIndex() != domains.length - 1)
        {
            suffix = domains[domainChoice.getSelectedIndex()];
        }
        return suffix;
    }

    public final void onTransition(BaseScreen2 focusedItem, boolean direction, int reason)
    {
        String initialUsername = usernameField.getInputText();
        // userName keeps only the part before any "@", and it is used only to test the reload
        // condition when domains exist.
        String userName = usernameField.getInputText();
        if(initialUsername.indexOf("@")!= -1)
        {
            userName = initialUsername.substring(0,initialUsername.indexOf("@"));
        }
        boolean domainsNeedUpdating = false;
        boolean signInNeeded = false;
        if (domains != null)
        {
            domainsNeedUpdating = true;
            // A reload flag is consumed only when the password is empty and a name is present; the
            // flag then makes this entry focus the password field.
            if (reloadFlags[userId] && passwordField.getInputText().equals("") && !userName.equals(""))
            {
                reloadFlags[userId] = false;
                signInNeeded = true;
            }
        }
        else if (reloadFlags[userId] && passwordField.getInputText().equals("") && !usernameField.getInputText().equals(""))
        {
            reloadFlags[userId] = false;
            signInNeeded = true;
        }

        // Terms of Use link on the login screen
        boolean showTOUCheckbox = ConfigManager.getInstance().getBoolean(userId,"loginScreenTOU",false);
        boolean isActive = AppController.getInstance().getCommunity(userId).isActive();
        // Once the account is active and a user name is present, the Terms of Use items are
        // dropped, both fields lose focus and selection returns to the first item.
        if(touLink != null && showTOUCheckbox && isActive && !"".equals(usernameField.getInputText()))
        {
            touLink = null;
            touOption = null;
            titleBar.clear();
            passwordField.setFocused(false);
            usernameField.setFocused(false);
            titleBar.setItems(new Component[]{domainChoice, usernameField, passwordField, presenceChoice, autoSignInOption, savePasswordOption});
            titleBar.setSelected(0);
        }
        // Entering with reason 0 or 1 focuses the form when a reload is pending and the header
        // otherwise, then records the user name for change detection.
        if (direction && (reason == 0 || reason == 1))
        {
            if (signInNeeded)
            {
                setFocus(titleBar);
            }
            else
            {
                setFocus(headerBar);
            }
            rootLayer.relayout();
            lastUsername = usernameField.getInputText();
        }
        if (signInNeeded)
        {
            titleBar.setSelectedIndex(titleBar.indexOf(passwordField));
        }
        if (direction)
        {
            if (domainsNeedUpdating)
            {
                // Records the current domain on entry, so a later different selection clears the
                // form.
                onResult("DOMAIN_CHANGED_ENTERING");
            }
            // The caret goes one character before "@" or before the end; for example, both "bob"
            // and "bob@x" put it at 2.
            if( initialUsername.indexOf("@")!= -1)
            {
                usernameField.setCaret(initialUsername.indexOf("@")-1);
            }
            else
            {
                usernameField.setCaret(initialUsername.length()-1);
            }
        }
        // Because && binds tighter than ||, notifications are dismissed on entry with reason 0, on
        // reason 2 with no dialog open, or on reason 3, whatever the direction.
        if (direction && reason == 0 || (reason == 2 && !ScreenManager.getInstance().isDialogOpen()) || reason == 3)
        {
            NotificationManager.getInstance().dismiss(userId);
        }
    }



    public static void reloadFlag(int userId)
    {
        // Sets the flag only when the active screen belongs to that account, whereas markReload
        // sets it unconditionally.
        if (ScreenManager.getInstance().getActiveScreen().userId == userId)
        {
            reloadFlags[userId] = true;
        }
    }

    public static void markReloadIfCurrent(int userId)
    {
        reloadFlag(userId);
    }

    public static void markReload(int userId)
    {
    	reloadFlags[userId] = true;
    }

    private int findDomainIndex()
    {
        String name = settings.getUserKey();
        // Returns the first domain found anywhere in the stored key, or the last index when none
        // matches. For example, a key containing domains[1] gives 1.
        for (int i = 0; i < domains.length; i++)
        {
            if (name.indexOf(domains[i]) > -1)
            {
                return i;
            }
        }
        return domains.length - 1;
    }


    public final PermissionChecker getHeaderView()
    {
        if (overlayCarousel)
        {
            return AppController.getInstance().getBottomView();
        }
        return AppController.getInstance().getAlertManager();
    }

    public final ThumbnailStrip getBottomView()
    {
        if (overlayCarousel)
        {
            return AppController.getInstance().getBottomView().getParentStrip();
        }
        return null;
    }

    private String findRelevantInfo(UsernameForm usernameField2, String name)
    {
        String newName=name;
        if(domains!=null && name.indexOf("@") != -1 && domainFieldShown)
        {
            domainChoice.selectIndex(findDomainIndex());
            // The "@..." part is stripped only when a listed domain matched; a key that matches
            // none keeps its full text.
            if(findDomainIndex() != domains.length-1)
                newName = name.substring(0,name.indexOf("@"));
        }
        return newName;
    }

    public final void onTimer(long id, int selectedOption)
    {
        // Timer 0 option 0 shows screen 19 and option 1 unchecks save-password. Timer 1 option 0
        // forces auto-sign-in and may show screen 20. Timer 2 clears the form on a changed user
        // name; every call also reaches the base handler.
        if (id == 0)
        {
            if (selectedOption == 0)
            {
                AppController.getInstance().showScreen(userId, 19);
                AppController.getInstance().updateScreen(userId, 0);
                
            }
            else if (selectedOption == 1)
            {
                savePasswordOption.setChecked(false);
            }     
        }        
        else if (id == 1 && selectedOption == 0)
        {
            autoSignInOption.setChecked(true);         
            boolean displayAlert = ConfigManager.getInstance().getBoolean("showAutoSignInWarning", true);
            if (displayAlert)
            {
                AppController.getInstance().showScreen(userId, 20);
                AppController.getInstance().updateScreen(userId, 0);
            }
        }
        else if (id == 2 && usernameField.isValid() && !Main.equalsIgnoreCase(lastUsername, usernameField.getInputText()))
        {
            clearForm();
        } 
        super.onTimer(id, selectedOption);
    }

    public final boolean handlePointerPress(int ignore, int ignore2, int x, int y)
    {
        if (!usernameField.isValid())
        {
            lastUsername = usernameField.getInputText();
        }
        boolean result;
        // The hit test includes the link's edges and follows the same path as selecting the link
        // by key.
        if (touLink != null && touLink.isActive() && x >= touLink.getX() &&
            x <= touLink.getX() + touLink.getWidth() && y >= touLink.getY() &&
            y <= touLink.getY() + touLink.getHeight())
        {
            CommunityController community = AppController.getInstance().getCommunity(this.userId);
            int status = community.getStatusCode();
            if (presenceChoice != null)
            {
                status = indexOfCommunity(presenceChoice.getSelectedIndex());
            }
            community.setLoginParams(usernameField.getInputText() + getDomainSuffix(), passwordField.getInputText(), autoSignInOption.isChecked(), savePasswordOption.isChecked(),status);
            Hashtable params = new Hashtable();
            params.put("backToSignInScreen", new Boolean(true));
            AppController.getInstance().openScreen(userId, 3, params);
            if (userId == ScreenManager.getInstance().getCurrentScreen().userId)
            {
                AppController.getInstance().refresh();
            }
            result = true;
        }
        else
            result = super.handlePointerPress(ignore, ignore2, x, y);
        // The left soft key returns to sign-in when neither text field holds focus after the
        // press.
        if(!usernameField.isFocused() && !passwordField.isFocused())
        {
            softKeys.leftCommand = signInCommand;
        }
        return result;
    }
}

/*
 * Shows a read-only details page for one contact: a title giving the viewer's relation to the
 * contact, then label and value rows for name, user id, optional identity fields, MSISDN, status,
 * alias and client type, and a photo. The constructor fixes the title and only marks the rows
 * stale. onFocusChanged builds the rows when the screen gains focus or a refresh is pending.
 * setRefreshNeeded either rebuilds at once, when this screen is current, or defers the rebuild to
 * the next focus change. onTransition asks the community controller for the contact's avatar, and
 * the OK soft key ends in onResult.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactDetailsScreen extends BaseScreen implements ResultListener {
    private Contact2 contact;
    /**
     * Set by setRefreshNeeded when a rebuild cannot run at once; onFocusChanged reads it and
     * clears it.
     */
    private boolean refreshNeeded = false;
    /**
     * True only when the contact's id matches the current contact's id; it hides the client type
     * row.
     */
    private boolean isOwnContact;
    /**
     * Name of the indexed image used when no avatar image is available.
     */
    private String photoName;
    /**
     * The row views are rebuilt on each refresh. Optional rows stay null when their data or config
     * flag is missing, and the nulls go into titleBar's item array as they are.
     */
    private RichTextView msisdnValue;
    private RichTextView msisdnLabel;
    private RichTextView firstLabel;
    private RichTextView firstValue;
    private RichTextView identityLabel;
    private RichTextView identityValue;
    private RichTextView secondIdLabel;
    private RichTextView secondIdValue;
    private RichTextView thirdLabel;
    private RichTextView extraLabel;
    private RichTextView extraValue;
    private RichTextView numberLabel;
    private RichTextView numberValue;

    public ContactDetailsScreen(int id, Contact2 contact, String photo) {
        // The OK soft key sends the string "OK", which onResult matches by equality.
        super(id, new SoftKeyBar(new Link(Strings.getString(id,  Strings.okLabel), new ResultAction("OK")), null));
        this.contact = contact;
        this.photoName = photo;

        String userRole = Strings.getString(id,  Strings.contactStatusText);
        CommunityUIHandler ds = AppController.getCommunityData(id);
        // The title is chosen in order: the contact's own entry first, then a contact absent from
        // the community data, and otherwise the default status text.
        if (StringUtil.matches(contact.getId(), ds.getCurrentContact().getId(), id)) {
        	userRole = Strings.getString(id,  Strings.ownContactText);
        	isOwnContact = true;
        }
        else if(!ds.hasContact(contact.getId())) {
        	userRole = Strings.getString(id,  Strings.notAllowedText);
        }

        headerBar.setItems(new Component[] {
                showHeaderBar == true ? new HeaderBar(id) : null,
                new TitleLabel(id, userRole)
            });

        // With false, the immediate-rebuild branch is skipped and only refreshNeeded is set, so
        // the first onFocusChanged builds the rows even without focus.
        setRefreshNeeded(false);

    }

    public final Contact2 getContact() {
        return contact;
    }

    public final void onTransition(BaseScreen2 oldScreen, boolean enteringScreen, int operation) {

        // For operations 0 and 1, onFocusChanged(false) rebuilds only if a refresh is pending,
        // before the title bar takes focus and the layout is redone.
        if (enteringScreen && (operation == 0 || operation == 1)) {
            onFocusChanged(false);
            super.setFocus(titleBar);
            rootLayer.relayout();
        }

        // The avatar is requested when entering with operation 0, on operation 2 with no dialog
        // open, on operation 3, or when coming back from a ContentScreen that is not an
        // AlertPanel.
        if (
            (enteringScreen && operation == 0) ||
            (operation == 2
            && !ScreenManager.getInstance().isDialogOpen()) ||
            operation == 3 ||
            (oldScreen instanceof ContentScreen && !(oldScreen instanceof AlertPanel))
        ){
            if (AppController.getCommunity(userId).isAvatarSupported()) {
                AppController.getCommunity(userId).onAvatarRequest(contact.getId(), false);
            }
        }
    }


    public final void onFocusChanged(boolean hasFocus) {

        //Recalculate?
        boolean forceRepaint = refreshNeeded;
        // The flag is cleared before the rebuild, so each pending request causes a single rebuild.
        refreshNeeded = false;
       
        if (forceRepaint || hasFocus) {

            // Retrieve the screen information
            CommunityController api = AppController.getCommunity(userId);
            String localPart = contact.getId();
            // The user id row shows only the text before the first delimiter; an id without the
            // delimiter is shown whole.
            int nIndex = contact.getId().indexOf(WvProtocolHandler.delimiter);
            if( nIndex != -1){
            	localPart = localPart.substring(0, nIndex);
            }

            numberLabel = createLabel(Strings.getString(userId, Strings.userIdLabel) + ":");
            numberValue = createValue(localPart);

            // The name falls back from the avatar name to the nickname, then to the local part;
            // null and empty both count as missing.
            String dname = api.getAvatarName(contact.getId());
            if (dname == null || dname.equals("")) {
                dname = contact.getNickname();
                if (dname == null || dname.equals("")) {
                    dname = localPart;
                }
            }

            // createValue returns null for an empty string, so an empty name leaves no value row.
            firstValue = createValue(dname);
            firstLabel = createLabel(Strings.getString(userId, Strings.nameLabel) + ":");

            boolean enableIdentityShow = ConfigManager.getInstance().getBoolean(userId,  "enablePublicIdentity",  false);
            // The rows are reset first, so identity rows from an earlier rebuild vanish when the
            // flag is off or the data is gone.
            identityLabel = identityValue = secondIdLabel = secondIdValue = null;
            // The flag defaults to false. When it is on, each pair is shown only if its status or
            // URL is non-empty.
            if(enableIdentityShow) {
                String status = api.getAvatarStatus(contact.getId()) ;
                String url    = api.getAvatarUrl(contact.getId()) ;
                if(status != null && !"".equals(status) ){
                    identityLabel = createLabel(Strings.getString(userId, Strings.publicIdentityLabel));
                    identityValue = createValue(status);
                 }

                if(url != null && !"".equals(url) ) {
                    secondIdLabel = createLabel(Strings.getString(userId, Strings.secondIdentityLabel));
                    secondIdValue = createValue(url);
                }
            }

            //Display status
            thirdLabel = createLabel(Strings.getString(userId, Strings.identityLabelText) + ":" );
            // The status text is looked up from the contact's status, with a flag that is true
            // when StyleManager.mode is 1.
            IconTextItem statusIndicator = new IconTextItem(userId,
                    Strings.getString(userId, contact.getStatus(), StyleManager.mode == 1),
                    StyleManager.getIndexedImage(userId, ConfigManager.getInstance().getStatusIcon(userId, contact.getStatus(), true)), 10, contact.getId());
            statusIndicator.setPadding(0, 0, 0, StyleManager.spacerTop[0]);

           //MSISDN display
            String msisdnTag = Strings.getString(userId, Strings.msisdnLabelText);
            String msimsdn = contact.getMsisdn();
            boolean msisdnEnabled = ConfigManager.getInstance().getBoolean(userId,  "enableShowMsisdnOnDetails",  false);
            // The rows are reset for the same reason as the identity rows.
            msisdnLabel = msisdnValue = extraLabel = extraValue = null;
            if(msisdnEnabled && msimsdn!=null && !msimsdn.equals("")){               
                 msisdnLabel = createLabel(msisdnTag);
                 msisdnValue = createValue(msimsdn);
            }

            // The alias row depends only on a non-empty display name, with no config flag.
            if(contact.getDisplayName()!=null && !contact.getDisplayName().equals("")){
                extraLabel = createLabel(Strings.getString(userId, Strings.aliasLabel) + ":");
                extraValue = createValue(contact.getDisplayName());
            }            


 //Client Type
        RichTextView clientTypeInfo = new RichTextView(userId);
        IconTextItem clientTypeIconitem = null ;
        boolean clientTypeEnabled = ConfigManager.getInstance().getBoolean(userId, "showClientTypeIcon" ,false);
        String clientTypeIcon = ConfigManager.getClientTypeIcon(userId, contact.getClientType()); 
        
        // The client type row is filled only for another user's contact whose status is not 2,
        // with the config flag on and an icon for its type. Otherwise the view is added empty and
        // the icon item stays null.
        if(!isOwnContact && contact.getStatus() != 2 && clientTypeEnabled &&  clientTypeIcon!=null ){
         String clientTypeText = Strings.getString(userId, Strings.clientTypeHint);
         clientTypeInfo.setFont(StyleManager.fontSetB);
          clientTypeInfo.setPadding(4, 4, 4, 4);
          clientTypeInfo.setOffset(0, 0);
          clientTypeInfo.enableSelection(true);
          clientTypeInfo.setText("\n" + clientTypeText + "\n");
        
          clientTypeIconitem = new IconTextItem(userId, "",StyleManager.getIndexedImage(userId, clientTypeIcon), 8);
        }



            Image icon = null;
            boolean thumbnail = false;
            // An avatar image is scaled to avatarDimensions. The photoName fallback is drawn at
            // its own size.
            if (api.isAvatarSupported()) icon = api.getAvatarImage(contact.getId());
            if (icon == null) {
                icon = StyleManager.getIndexedImage(userId, photoName);
                thumbnail = true;
            }

            int[] imageDimensions = StyleManager.avatarDimensions;
            Component photoItem;
            if(thumbnail==false){
                 photoItem= new AnimatedIcon(icon, imageDimensions[0], imageDimensions[1], 1);
            }else{
                 photoItem= new AnimatedIcon(icon);
            }
            photoItem.setFocusable(true);
            photoItem.setPadding(1,5,1,25);

            // firstLabel is always created, so its line height sets the row spacing.
            titleBar.setSpacing(firstLabel.getLineHeight());
            // The array order is the on-screen order; null entries stand for rows that are not
            // shown.
            titleBar.setItems(new Component[] {
                    firstLabel, firstValue,
                    numberLabel, numberValue,
                    identityLabel, identityValue, 
                    secondIdLabel, secondIdValue,
                    msisdnLabel, msisdnValue,
                    thirdLabel, statusIndicator,                    
                    extraLabel, extraValue, 
                    clientTypeInfo, clientTypeIconitem,
                    photoItem
                });
            titleBar.setPadding(StyleManager.contactItemSize[0], 0, 0, 0);
            rootLayer.relayout();
        }
    }

    public final void setRefreshNeeded(boolean forceRefresh) {
        // The rebuild runs at once only when forced and this screen is current, followed by a
        // repaint. Every other call just marks the rows stale.
        if (forceRefresh && ScreenManager.getInstance().getCurrentScreen() == this) {

            onFocusChanged(true);

            //force Repaint
            ScreenManager.getInstance().requestRepaint();
            return;
        }
        refreshNeeded = true;
    }


    public final void onResult(Object data) {
        if (data.equals("OK")) {
            NotificationManager.getInstance().dismiss(userId);
            Action.dispatch(new ActionTask(userId, 99));
            ChatController.getInstance();
            // The avatar is removed only when no chat contact list is found for this contact.
            if (ChatController.getContactList(userId, contact.getId()) == null) {
                CommunityController api = AppController.getCommunity(userId);
                api.removeAvatar(contact.getId());
            }
        }
    }

    /**
     * Unlike createValue, this always returns a view, even for empty text.
     */
    private RichTextView createLabel(String label){
        RichTextView view = ImageItem.createTextView(userId);
        view.setPadding(0, 0, 0, 0);
        view.setText(label);
        return view;
    }

    private RichTextView createValue(String value){
        RichTextView view = null;
        // An empty value yields null, which the caller places as an absent row.
        if(!("".equals(value))){
            view = new RichTextView(userId);
            view.setFont(StyleManager.fontSetA);
            view.setWrap(true);
            view.setPadding(0, 0, 0, StyleManager.spacerTop[0]);
            view.setOffset(0, 0);
            view.enableSelection(true);
            view.setText(value);
        }
        return view;
    }

}

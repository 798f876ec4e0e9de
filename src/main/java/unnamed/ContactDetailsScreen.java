package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactDetailsScreen extends BaseScreen implements ResultListener {
    private Contact2 contact;
    private boolean refreshNeeded = false;
    private boolean isOwnContact;
    private String photoName;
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
        super(id, new SoftKeyBar(new Link(Strings.getString(id,  Strings.okLabel), new ActionTask2("OK")), null));
        this.contact = contact;
        this.photoName = photo;

        String userRole = Strings.getString(id,  Strings.contactStatusText);
        AppController.getInstance();
        CommunityUIHandler ds = AppController.getCommunityData(id);
        // The detail screen for the signed-in user's own entry gets a different role text, and
        // isOwnContact is set, which hides the client type icon.
        if (StringUtil.matches(contact.getId(), ds.getCurrentContact().getId(), id)) {
        	userRole = Strings.getString(id,  Strings.ownContactText);
        	isOwnContact = true;
        }
        else if(!ds.hasContact(contact.getId())) {
        	userRole = Strings.getString(id,  Strings.notAllowedText);
        }

        headerBar.setItems(new Component[] {
                showHeaderBar == true ? new HeaderBar(id) : null,
                new TitleBar2(id, userRole)
            });

        setRefreshNeeded(false);

    }

    public final Contact2 getContact() {
        return contact;
    }

    public final void onTransition(BaseScreen2 oldScreen, boolean enteringScreen, int operation) {

        if (enteringScreen && (operation == 0 || operation == 1)) {
            onFocusChanged(false);
            super.setTitleContent(titleBar);
            rootLayer.relayout();
        }

        if (
            (enteringScreen && operation == 0) ||
            (operation == 2
            && !ScreenManager.getInstance().isDialogOpen()) ||
            operation == 3 ||
            (oldScreen instanceof ContentScreen && !(oldScreen instanceof AlertPanel))
        ){
            AppController.getInstance();
            if (AppController.getCommunity(screenId).isAvatarSupported()) {
                AppController.getInstance();
                AppController.getCommunity(screenId).onAvatarRequest(contact.getId(), false);
            }
        }
    }


    public final void onFocusChanged(boolean hasFocus) {

        //Recalculate?
        boolean forceRepaint = refreshNeeded;
        refreshNeeded = false;
       
        if (forceRepaint || hasFocus) {

            // Retrieve the screen information
            AppController.getInstance();
            CommunityController api = AppController.getCommunity(screenId);
            String localPart = contact.getId();
            // Only the part of the id before the protocol delimiter is shown as the user id.
            int nIndex = contact.getId().indexOf(WvProtocolHandler.delimiter);
            if( nIndex != -1){
            	localPart = localPart.substring(0, nIndex);
            }

            numberLabel = createLabel(Strings.getString(screenId, Strings.userIdLabel) + ":");
            numberValue = createValue(localPart);

            // Name fallback order: the avatar name first, then the nickname, then the user id.
            String dname = api.getAvatarName(contact.getId());
            if (dname == null || dname.equals("")) {
                dname = contact.getNickname();
                if (dname == null || dname.equals("")) {
                    dname = localPart;
                }
            }

            firstValue = createValue(dname);
            firstLabel = createLabel(Strings.getString(screenId, Strings.nameLabel) + ":");

            boolean enableIdentityShow = ConfigManager.getInstance().getBoolean(screenId,  "enablePublicIdentity",  false);
            if(enableIdentityShow) {
                String status = api.getAvatarStatus(contact.getId()) ;
                String url    = api.getAvatarUrl(contact.getId()) ;
                if(status != null && !"".equals(status) ){
                    identityLabel = createLabel(Strings.getString(screenId, Strings.publicIdentityLabel));
                    identityValue = createValue(status);
                 }

                if(url != null && !"".equals(url) ) {
                    secondIdLabel = createLabel(Strings.getString(screenId, Strings.secondIdentityLabel));
                    secondIdValue = createValue(url);
                }
            }

            //Display status
            thirdLabel = createLabel(Strings.getString(screenId, Strings.identityLabelText) + ":" );
            IconTextItem statusIndicator = new IconTextItem(screenId,
                    Strings.getString(screenId, contact.getStatus(), StyleManager.mode == 1),
                    StyleManager.getIndexedImage(screenId, ConfigManager.getInstance().getStatusIcon(screenId, contact.getStatus(), true)), 10, contact.getId());
            statusIndicator.setPadding(0, 0, 0, StyleManager.spacerTop[0]);

           //MSISDN display
            String msisdnTag = Strings.getString(screenId, Strings.msisdnLabelText);
            String msimsdn = contact.getMsisdn();
            boolean msisdnEnabled = ConfigManager.getInstance().getBoolean(screenId,  "enableShowMsisdnOnDetails",  false);
            if(msisdnEnabled && msimsdn!=null && !msimsdn.equals("")){               
                 msisdnLabel = createLabel(msisdnTag);
                 msisdnValue = createValue(msimsdn);
            }

            if(contact.getAlias()!=null && !contact.getAlias().equals("")){
                extraLabel = createLabel(Strings.getString(screenId, Strings.aliasLabel) + ":");
                extraValue = createValue(contact.getAlias());
            }            


 //Client Type
        RichTextView clientTypeInfo = new RichTextView(screenId);
        IconTextItem clientTypeIconitem = null ;
        boolean clientTypeEnabled = ConfigManager.getInstance().getBoolean(screenId, "showClientTypeIcon" ,false);
        String clientTypeIcon = ConfigManager.getClientTypeIcon(screenId, contact.getClientType()); 
        
        if(!isOwnContact && contact.getStatus() != 2 && clientTypeEnabled &&  clientTypeIcon!=null ){
         String clientTypeText = Strings.getString(screenId, Strings.clientTypeHint);
         clientTypeInfo.setFont(StyleManager.fontSetB);
          clientTypeInfo.setPadding(4, 4, 4, 4);
          clientTypeInfo.setOffset(0, 0);
          clientTypeInfo.setSelectable(true);
          clientTypeInfo.setText("\n" + clientTypeText + "\n");
        
          clientTypeIconitem = new IconTextItem(screenId, "",StyleManager.getIndexedImage(screenId, clientTypeIcon), 8);
        }



            Image icon = null;
            boolean thumbnail = false;
            // If there is no avatar image, the named photo is used as a plain thumbnail at its own
            // size. A real avatar is scaled to avatarDimensions.
            if (api.isAvatarSupported()) icon = api.getAvatarImage(contact.getId());
            if (icon == null) {
                icon = StyleManager.getIndexedImage(screenId, photoName);
                thumbnail = true;
            }

            int[] imageDimensions = StyleManager.avatarDimensions;
            Component photoItem;
            if(thumbnail==false){
                 photoItem= new AnimatedIcon(icon, imageDimensions[0], imageDimensions[1], 1);
            }else{
                 photoItem= new AnimatedIcon(icon);
            }
            photoItem.setSelectable(true);
            photoItem.setPadding(1,5,1,25);

            titleBar.setSpacing(firstLabel.getLineHeight());
            // Rows whose value was empty or disabled are passed as null pairs. The layout may need
            // to skip them.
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
        // A forced refresh rebuilds at once only while this screen is showing. Otherwise it waits
        // for the next focus change.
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
            NotificationManager.getInstance().dismiss(screenId);
            Action.dispatch(new ActionTask(screenId, 99));
            ChatController.getInstance();
            // The avatar is removed only when no chat is still open with this contact.
            if (ChatController.getContactList(screenId, contact.getId()) == null) {
                AppController.getInstance();
                CommunityController api = AppController.getCommunity(screenId);
                api.removeAvatar(contact.getId());
            }
        }
    }

    private RichTextView createLabel(String label){
        RichTextView view = ImageItem.createTextView(screenId);
        view.setPadding(0, 0, 0, 0);
        view.setText(label);
        return view;
    }

    private RichTextView createValue(String value){
        RichTextView view = null;
        // An empty value gives no view, so that row is left out of the layout.
        if(!("".equals(value))){
            view = new RichTextView(screenId);
            view.setFont(StyleManager.fontSetA);
            view.setPadding(0, 0, 0, StyleManager.spacerTop[0]);
            view.setOffset(0, 0);
            view.setSelectable(true);
            view.setText(value);
        }
        return view;
    }

}

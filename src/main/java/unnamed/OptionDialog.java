/*
 * Shows a message dialog built from a ChatMessage. The dialog holds the sender text in a multiline
 * view, an optional list of choices taken from the message's attachments, and OK/Cancel soft keys
 * whose wording depends on whether billing is active. The constructor fixes four flags from the
 * message (returnsCallback, hasText, isSpecial, hasOptions), and onResult later reads them to pick
 * one action. That action may open the extra text as a platform request, send a billing command,
 * send the body and the chosen option as messages, or finish billing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OptionDialog extends BaseScreen implements ResultListener {

    /**
     * Parallel arrays: entry j of each comes from attachment j, with the value at element 0 and
     * the label at element 1; option only holds the attachment being read.
     */
    private String[] optionValues;
    private String[] optionLabels;
    private String[] option;

    /**
     * Holds the message's extra text; isSpecial is set when StringUtil.isLink accepts it.
     */
    private String text = "";
    private boolean returnsCallback = false;
    private boolean hasText = false;
    private boolean isSpecial = false;
    private boolean hasOptions = false;

    private RichTextView textField;

    private ChatMessage message;
    private OptionField optionList;


    public OptionDialog(int screenId, ChatMessage pFlag) {
        super(screenId, null);

	    String strOK;
	    String strCancel;
	    String strCancelSpecial;

	    // With billing active, the labels come from the global strings; otherwise they are the
	    // community strings for this screen.
	    if (BillingManager.isBillingActive()) {
	        strOK =     Strings.get( Strings.ok);
	        strCancel = Strings.get( Strings.cancel);
	        strCancelSpecial = Strings.get( Strings.cancelBilling);
	    }
	    else {
	        strOK =     Strings.getForScreen(screenId, Strings.okForCommunity) ;
	        strCancel = Strings.getForScreen(screenId, Strings.cancelForCommunity) ;
	        strCancelSpecial = Strings.getForScreen(screenId, Strings.cancelBillingForCommunity);
	    }

        message = pFlag;
        text = pFlag.getExtra();
        isSpecial = StringUtil.isLink(this.text);
        // getExtra is dereferenced here, so the message must carry a non-null extra; hasText is
        // true only for a non-empty one.
        if(!(pFlag.getExtra().equals("")))
            hasText = true;

        // Options get OK plus plain Cancel, a link gets OK plus the billing-specific cancel, and
        // anything else gets only an OK key.
        if(pFlag.getAttachments() != null && pFlag.getAttachments().size()>0){

            hasOptions = true;
            softKeys = new SoftKeyBar(new Link(strOK, new ResultAction("OK")), new Link(strCancel, new ResultAction("CANCEL")));

        }else if( isSpecial){
            softKeys = new SoftKeyBar(new Link(strOK, new ResultAction("OK")), new Link(strCancelSpecial, new ResultAction("CANCEL")));
        }else{
            softKeys = new SoftKeyBar(new Link(strOK, new ResultAction("OK")), null);
        }
        returnsCallback = pFlag.isBubble();


        String titleStr;

        // The general title is used when billing is active or when the screen's
        // isGeneralBillingTitle setting is true, which is also its default.
        if(BillingManager.isBillingActive() ||
           ConfigManager.getInstance().getBoolean(screenId, "isGeneralBillingTitle", true)) {
            titleStr = Strings.get( Strings.generalTitle);
        } else {
            titleStr = Strings.getForScreen(screenId, Strings.title);
        }




        // The HeaderBar is left out only when showHeaderBar is false and billing is inactive; the
        // TitleLabel appears only when billing is inactive.
        headerBar.setComponents(new Component[] {
                (!showHeaderBar &&
                 !BillingManager.isBillingActive())
                        ? null
                        : new HeaderBar(screenId),
                !BillingManager.isBillingActive()
                        ? new TitleLabel(screenId, titleStr)
                        : null});


        textField = new RichTextView(screenId);
        textField.setFont(StyleManager.fontSetA);
        textField.setMultiline(true);
        textField.setText(pFlag.getSender());

        if (hasOptions)
        {
            optionLabels = new String[message.getAttachments().size()];
            optionValues = new String[message.getAttachments().size()];

            for(int j = 0; j < message.getAttachments().size(); j++)
            {
                // Each attachment element must be a String[] of at least two entries, or this cast
                // and the reads below fail.
                option = (String[])message.getAttachments().elementAt(j);

                optionValues[j] = option[0];
                optionLabels[j] = option[1];
            }

            // The list shows optionLabels, and its selected index is later used to look up the
            // matching entry in optionValues.
            optionList = new OptionField(screenId, 0, optionLabels, 0, "", false);

            titleBar.setComponents(new Component[] {textField, optionList});
        }
        else
        {
            titleBar.setComponents(new Component[] {textField});
        }

        titleBar.setBackground(new ScreenBackground(screenId, 3));
        setFocus(titleBar);
        rootLayer.relayout();
    }

    /**
     * "CANCEL" always finishes billing with false; "OK" splits first on returnsCallback, then on
     * the text flags. Any other event does nothing.
     */
    public final void onResult(Object paramEvent) {
        if (paramEvent.equals("OK"))
        {
            if(returnsCallback)
            {
                // In the callback case, a link is opened, other text is sent as billing command 24
                // with a table of text, message and chosen value, and no text sends the body plus
                // the chosen value.
                if (hasText || isSpecial)
                {
                    if (isSpecial)
                    {
                        Action.dispatch(new PlatformRequest(text));
                    }
                    else
                    {
                        Hashtable groupTxt =  new Hashtable();
                        groupTxt.put("text", message.getExtra());
                        groupTxt.put("message", message);
                        groupTxt.put("selectedOption", optionValues[optionList.getSelectedIndex()]);
                        BillingManager.sendBillingCommand(userId, 24, groupTxt, 1);
                    }
                }
                else
                {
                    Vector messageVector = new Vector();
                    messageVector.addElement(message.getBody());
                    messageVector.addElement(optionValues[optionList.getSelectedIndex()]);
                    BillingManager.forCommunity(userId).sendMessages(messageVector);
                }
            }
            else
            {
                // Without the callback, a link is opened, other text sends billing command 2, and
                // no text finishes billing.
                if(hasText)
                {
                    if (isSpecial)
                    {
                        Action.dispatch(new PlatformRequest(text));
                    }
                    else
                    {
                        BillingManager.sendBillingCommand(userId, 2, null, 1);
                    }
                }
                else
                {
                    BillingManager.forCommunity(userId).finishBilling(false);
                }
            }
        }
        else if (paramEvent.equals("CANCEL"))
        {
            BillingManager.forCommunity(userId).finishBilling(false);
        }
    }

    /**
     * The overlay's parent strip is shown below the dialog only while billing is inactive;
     * otherwise there is no bottom view.
     */
    public final ThumbnailStrip getBottomView() {

        if(!BillingManager.isBillingActive()){
            return AppController.getInstance().getOverlay().getParentStrip();
        }
        return null;
    }

    /**
     * Entering the screen shows the overlay and dismisses this user's notification.
     */
    public final void onTransition(BaseScreen2 screen, boolean transitionInitiator,int transitionMode) {
        AppController.getInstance().setOverlayVisible(true);
        NotificationManager.getInstance().dismiss(userId);
    }

}

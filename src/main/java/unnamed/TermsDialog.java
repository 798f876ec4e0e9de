package unnamed;

import java.util.Hashtable;

/**
 * Terms screen with accept and decline soft keys. Screen type 1 shows the general terms (user id
 * -1); type 3 shows the sign-in terms of a community.
 */
public final class TermsDialog extends BaseScreen implements ResultListener {

    private boolean backToSignInScreen;

    /**
     * backToSignInScreen is set when the terms were opened from the sign-in screen's link; the
     * answer then returns to that screen instead of signing in.
     */
    public TermsDialog(int userId, String title, String text, boolean backToSignInScreen) {
        super(userId, new SoftKeyBar(new Link(Strings.get(userId, Strings.ACCEPT), new ResultAction("ACCEPT")),
                new Link(Strings.get(userId, Strings.LABEL_DECLINE), new ResultAction("DECLINE"))));
        this.backToSignInScreen = backToSignInScreen;
        headerBar.setChildren(new Component[] { showHeaderBar ? new HeaderBar(userId) : null, new TitleLabel(userId, title) });

        RichTextView message = new RichTextView(userId);
        message.setFont(StyleManager.fontSetA);
        message.setWrap(true);
        message.setText(text);

        titleBar.setScrollStep(message.getLineHeight());
        titleBar.setChildren(new Component[] { message });
        titleBar.setBackground(new ScreenBackground(userId, 3));

        setFocus(titleBar);
        rootLayer.relayout();
    }

    public void onResult(Object result) {
        if (userId == -1) {
            if (result.equals("ACCEPT")) {
                // The general terms are accepted once and for all; start-up then goes on with the
                // terms check, which now passes.
                AppController.getInstance().setCommunityFlag(true);
                AppController.getInstance().saveSettings();
                Action.dispatch(new ActionTask(-1, 0));
            } else if (result.equals("DECLINE")) {
                Action.dispatch(new DeferredAction(4));
            }
            return;
        }

        if (result.equals("ACCEPT")) {
            AppController.getCommunity(userId).acceptTerms();
            if (!backToSignInScreen) {
                // Opened by the sign-in command: the sign-in goes on, as the seamless one (33) when
                // the community's sign-in screen is the seamless one (NavigationTask type 2).
                boolean seamless = ConfigManager.getInstance().getBoolean(userId, "enableSeamlessLogin", false)
                        && ConfigManager.getInstance().getBoolean(userId, "seamlessLogin", false);
                Action.dispatch(new ActionTask(userId, seamless ? 33 : 2));
                return;
            }
        }
        if (result.equals("ACCEPT") || result.equals("DECLINE")) {
            // The sign-in screen is rebuilt with its terms check box showing the answer.
            Hashtable params = new Hashtable();
            params.put("termsAccepted", new Boolean(result.equals("ACCEPT")));
            AppController.getInstance().openScreen(userId, 2, params);
            AppController.getInstance().refreshScreen(userId, 0);
        }
    }
}

/*
 * Shows a scrollable notice above a checkbox, with an OK soft key. Choosing OK sends "OK" to
 * onResult, which dispatches an action task, stores the inverse of the checkbox and saves
 * settings. Keys -5 and newline toggle the checkbox whatever has focus.
 */
package unnamed;

public final class ConfirmScreen extends BaseScreen implements ResultListener {
	
	private CheckBox optionToggle;

	public ConfirmScreen(int index) {
		// The OK soft key returns "OK" through the ResultListener, which onResult acts on.
		super(index, new SoftKeyBar(new Link(Strings.get(Strings.OK), new ResultAction("OK")), null));
		headerBar.setChildren(new Component[] { new HeaderBar(index), new TitleLabel(index, Strings.get(Strings.TITLE)) });
		
		RichTextView message = new RichTextView(index);
		message.setFont(StyleManager.fontSetA);
		message.setTransparent(true);
		String subject = Strings.get(Strings.NOTICE_SUBJECT);
		message.setText(Strings.format(-1, Strings.NOTICE_TEXT, subject));
		
		// Each scroll step moves the notice by one text line.
		titleBar.setScrollStep(message.getLineHeight());
		titleBar.setScrollable(true);
		titleBar.setChildren(new Component[] { message });
		titleBar.setBackground(new ScreenBackground(index, 3));
		titleBar.setFocusIndex(0);

		optionToggle = new CheckBox(index, false, Strings.get(Strings.DONT_SHOW_AGAIN));
		
		footerBar.setChildren(new Component[] { optionToggle });
		footerBar.setBackground(new ScreenBackground(index, 3));
		
		optionToggle.setFocused(true);
		
		setFocus(titleBar);
		rootLayer.layout();
	}

	public void onResult(Object result) {
		if (result.equals("OK")) {
			Action.dispatch(new ActionTask(-1, 0x3f));
			// A ticked box turns the alert off: isChecked true stores false.
			AppController.getInstance().setApnAlertOn(!optionToggle.isChecked());
			AppController.getInstance().saveSettings();
		}
	}

	public boolean handleKey(int key) {
		// These keys are consumed here, so BaseScreen never receives them; every other key falls
		// through to it.
		if (key == -5 || key == '\n') {
			optionToggle.setChecked(!optionToggle.isChecked());
			return true;
		}
		return super.handleKey(key);
	}

}

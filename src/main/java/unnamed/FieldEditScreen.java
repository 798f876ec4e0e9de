/*
 * Pops up a modal text entry pinned to the bottom of the screen, just above the soft key bar: a
 * coloured title label over one scrollable multi-tap editor. The constructor measures both heights
 * and then positions the two parts. setValue, getValue and setMasked pass straight through to the
 * editor.
 */
package unnamed;

public final class FieldEditScreen extends ContentScreen {
	private MultiTapTextField editor;
	private TitleLabel label;
    private int usedHeight;
    private int fieldY;

    private static int contentWidth = StyleManager.screenWidth;

	public FieldEditScreen(int screenId, String labelText, SoftKeyBar softKeys) {
		super(screenId, softKeys);
		int textHeight = 0;
        TitleLabel labelBar = null;

		// Create the label and set its appearance
		label = new TitleLabel(labelText);
		labelBar = label;

		labelBar.setPadding(StyleManager.popupMarginH, StyleManager.popupHeaderMarginV, StyleManager.popupMarginH, StyleManager.popupHeaderMarginV);
		labelBar.setFont(StyleManager.fontMedium);
		labelBar.setTextColor(16777215);
		labelBar.setColor(StyleManager.getColor(screenId, 2));

        editor = new MultiTapTextField(screenId, 64, 0, UiSettings.textMode);
        textHeight = editor.getHeight();

		ScrollableBag scrollArea = new ScrollableBag(new ScreenBackground(screenId, 4));

        usedHeight = labelBar.getHeight() + textHeight;

        //Calculate position and size
        fieldY = StyleManager.screenHeight - SoftKeyBar.barHeight - usedHeight;

		labelBar.setWidth(contentWidth);
		labelBar.setPosition(0, fieldY);

		scrollArea.setBounds(0, fieldY + labelBar.getHeight(), contentWidth, textHeight);
        scrollArea.setItems(new Component[] { editor });

		// Set the popup's fields up
		rootLayer = new Component();
		rootLayer.setItems(new Component[] { labelBar, scrollArea });
		setFocus(scrollArea);

		// Relayout the components
		rootLayer.relayout();
	}

    public final boolean isModal() {
        return true;
    }

    public final int getMenuKind() {
        return 0;
    }

    public final void setValue(String val1) {
    	editor.insertText(val1, true);
    }

	public final String getValue() {
		return ((T9TextInput)editor).getText();
	}

	public final void setMasked(boolean clear) {
        ((T9TextInput)editor).setMasked(clear);
	}

	public final void refresh() {
		
	}
}

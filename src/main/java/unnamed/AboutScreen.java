package unnamed;

/**
 * Screen displaying the application version.
 *
 * <p>The version string is retrieved from
 * {@link ConfigManager} using the {@code "MIDlet-Version"}
 * attribute key and inserted into a localized text.</p>
 *
 * @see TitleBar
 * @see SoftKeyBar
 */
public final class AboutScreen extends BaseScreen {

    public AboutScreen(int theme) {
        super(theme, new SoftKeyBar(null, null));

        // Action id 99 is passed to ActionTask for the left command.
        Link leftCommand = new Link(Strings.get(theme, Strings.aboutLeftCommand), new ActionTask(theme, 99));
        this.softKeys.leftCommand = leftCommand;
        // The header bar slot is null when showHeaderBar is off.
        this.headerBar.setChildren(new Component[] { this.showHeaderBar ? new HeaderBar(theme) : null, new TitleLabel(theme, Strings.get(theme, Strings.aboutTitle)) });
        RichTextView versionView = new RichTextView(theme);
        versionView.setFont(StyleManager.fontSetA);
        versionView.setOffset(1, 0);
        versionView.setWrap(true);
        if (StyleManager.mode == 1) {
            versionView.setPadding(0, 6, 0, 0);
        }
        // "1.0.0" is used when the version attribute is absent.
        String version = ConfigManager.getInstance().getString("MIDlet-Version", "1.0.0");
        versionView.setText(Strings.format(-1, Strings.versionText, version));
        this.titleBar.setHeight(versionView.getLineHeight());
        this.titleBar.setChildren(new Component[] { versionView });
        this.titleBar.addChild(new ScreenBackground(theme, 3));
        this.setFocus(this.titleBar);
        // Layout runs last, after every child has been attached.
        this.rootLayer.relayout();
    }
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Debug form with a back command
// Singleton; listens for the back command to restore the default view
public final class DebugForm implements CommandListener
{
	// Back navigation command
	private static Command backCommand = new Command("Back", Command.BACK, 1);

	// UI and state
	private static Form form = null;
	
	// Debug logging enabled flag — read from configuration
	private static boolean debugEnabled;
	
	// Singleton instance
	private static DebugForm instance;

	// Builds the form and reads the debug flag
	static
	{
		form = new Form("Debug");
		form.addCommand(backCommand);
		// The flag is read once, when the class loads.
		debugEnabled = ConfigManager.getInstance().getBoolean("ECMTDebug", false);
	}
	
	// Returns singleton
	public static DebugForm getInstance()
	{
		if (instance == null)
		{
			instance = new DebugForm();
			// The listener is attached only when the singleton is first created.
			form.setCommandListener(instance);
		}
		
		return instance;
	}
	
	// Shows the form
	public static void show()
	{
		ScreenManager.getInstance().setDisplayable(form);
	}
	
	public final void commandAction(Command cmd, Displayable disp)
	{
		if (cmd == backCommand) ScreenManager.getInstance().showCanvas();
	}
	
	// Error reporting hook; logs nothing
	public static void logError(Object owner, Throwable e, String remark)
	{
	}
}

package unnamed;

/**
 * Runs one of several application actions, selected by an integer code.
 * Extends {@link Action} with an integer code indicating which action to run.
 */
public final class DeferredAction extends Action {
	/** Action type code determining which operation to execute. */
	private int action;
	
	/**
	 * Creates a deferred action with the specified type code.
	 * 
	 * @param actionCode integer code indicating which action to perform
	 */
	public DeferredAction(int actionCode) {
		// The false argument goes to Action unchanged.
		super(false);
		action = actionCode;
	}
	
	/**
	 * Executes the deferred action based on the action code.
	 * 
	 * Action codes:
	 *   0: AppController.getInstance().startCommunities(), which signs out and exits
	 *   2: AppController.resumeScreen()
	 *   3: ScreenManager.getInstance().returnToForm()
	 *   4: AppController.destroyApp()
	 * Other codes do nothing.
	 */
	public final void run() {
		// Code 1 and any unknown code fall through to default and do nothing.
		switch (action) {
		case 0:
			AppController.getInstance().startCommunities();
			break;
			
		case 2:
			// The instance is not used; the static call follows.
			AppController.resumeScreen();
			break;
			
		case 3:
			ScreenManager.getInstance().returnToForm();
			break;
			
		case 4:
			AppController.destroyApp();
			break;
			
		default:
			break;
		}
	}
}

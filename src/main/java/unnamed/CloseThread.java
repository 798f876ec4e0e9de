package unnamed;

final class CloseThread extends Thread {
	/** CirManager */
	private final CirManager owner;
	
	CloseThread(CirManager owner) {
		this.owner = owner;
	}

	public final void run() {
		// The manager to shut down is looked up through CirManager.resolve rather than used
		// directly.
		CirManager mgr = CirManager.resolve(this.owner);
		mgr.shutdown();
	}	  
}

package unnamed;

final class CloseThread extends Thread {
	/** CirManager */
	private final CirManager owner;
	
	CloseThread(CirManager owner) {
		this.owner = owner;
	}

	public final void run() {
		// The SMS handler to shut down is looked up through CirManager.getCommunityRegistry rather
		// than used directly.
		SmsCirHandler mgr = CirManager.getCommunityRegistry(this.owner);
		mgr.shutdown();
	}	  
}

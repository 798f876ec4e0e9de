package unnamed;

/**
 * Shared polling configuration lives in static fields, so every new scheduler instance reloads it
 * from config.
 */
public abstract class PollScheduler extends WorkerThread {
	public static String status = "";
	/** Keep-alive interval (KeepAlive). */
	protected static int pollRate;
	
	/** Whether CIR over SMS is enabled (cirSMSEnabled). */
	public static boolean sound;
	
	/** TCP CIR reconnect rate (TCPCIRreconnectRate). */
	protected static long reconnectRate;
	
	protected static boolean paused;
	
	/** Whether CIR polling is enabled (cirPollingEnabled). */
	protected static boolean cirPollingEnabled;
	
	/**
	 * Returns the community count; the first call also caches the cirSMSEnabled setting.
	 */
	public static final int getMaxAttempts() {
		return loadMaxAttempts();
	}
	
	private static int loadMaxAttempts() {
		// A cached 0 is treated as not loaded, so it is reread from the community count on every
		// call.
		if (maxAttempts == 0) {
			maxAttempts = AppController.communityCount;
			sound = ConfigManager.getInstance().getBoolean("cirSMSEnabled", false);
		}
		return maxAttempts;
	}
	
	private static boolean cirEnabled[];
	/** Number of communities, loaded lazily. */
	protected static int maxAttempts;
	
	protected static int failures;
	
	/** Per-community cirTCPEnabled settings. */
	private static boolean tcpEnabled[];
	
	//--------------------------------------------------------------------
	// Poll variables
	protected static boolean cirPolling;
	
	protected static boolean fastPolling = true;
	
	/** whether the no poll state is enabled (NoPollStateEnabled) */
	protected static boolean noPollEnabled = true;
	
	/** whether setOverrideRate also replaces the normal poll rate */
	private static boolean overrideEnabled = true;
	
	//rates in milliseconds
	
	/** The fast Poll rate**/
	protected static long fastPollRate = 3000L;
	
	/** The normal Poll rate**/
	protected static long normalPollRate = 7000L;
	
	/** The amount of time necessary to be in fast polling state and transition to normal polling state  */
	protected static long fastNormalTransition = 20000L;
	
	/** The Check Point Poll rate**/
	protected static long circheckPointRate = 1800000L;
	
	/** The amount of time necessary to be in normal polling state and transition to no polling state*/
	protected static long normalNoPollTransition = 1800000L;
	
	/** Override for the normal poll rate, set by setOverrideRate */
	protected static long overrideRate = -1L;
	
	protected static String label = "";
	
	protected long currentDelay;
	protected long elapsed;
	protected boolean wakeRequested;
	protected boolean stopped;
	protected boolean ready;
	protected static WvProtocolHandler connection;
	protected String name;
	private static boolean readyMarked;
	
	//--------------------------------------------------------------------
	protected PollScheduler(WvProtocolHandler connection) {
		// Polling starts at the default fast rate; the config reads below change the field only
		// after this assignment.
		currentDelay = fastPollRate;
		elapsed = 0L;
		
		noPollEnabled = ConfigManager.getInstance().getBoolean("NoPollStateEnabled", false);
		fastPollRate = ConfigManager.getInstance().getInt("FastPollRate", (int) fastPollRate);
		normalPollRate = ConfigManager.getInstance().getInt("NormalPollRate", (int) normalPollRate);
		fastNormalTransition = ConfigManager.getInstance().getInt("FastNormalTransition", (int) fastNormalTransition);
		normalNoPollTransition = ConfigManager.getInstance().getInt("NormalNoPollTransition", (int) normalNoPollTransition);
		circheckPointRate = ConfigManager.getInstance().getLong("CIRCheckPointRate", circheckPointRate);
		// The returned value is discarded.
		ConfigManager.getInstance().getInt("reconnectAttemptsCount", 3);
		reconnectRate = ConfigManager.getInstance().getInt("TCPCIRreconnectRate", 0);
		cirPolling = ConfigManager.getInstance().getBoolean("cirPollingEnabled", true);
		PollScheduler.connection = connection;
		pollRate = ConfigManager.getInstance().getInt("KeepAlive", 180000);
		loadMaxAttempts();
	}
	
	public final void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * Restarts the cycle at the fast rate and wakes any thread waiting on this scheduler.
	 */
	protected final void resetDelay() {
		elapsed = 0L;
		currentDelay = fastPollRate;
		synchronized (this) {
			notifyAll();
		}
	}
	
	public final void wake() {
		stopPolling();
		wakeRequested = true;
	}
	
	/**
	 * A rate of -1 is stored as an override and, while overrideEnabled holds, also becomes the
	 * normal rate.
	 */
	public static final void setOverrideRate(long rate) {
		overrideRate = rate;
		if (overrideEnabled) {
			normalPollRate = overrideRate;
		}
	}
	
	public final void requestWake() {
		wakeRequested = true;
	}
	
	protected ProtocolPacket createMessage(int type) {
		int id = CirManager.getInstance().getCurrentIndex();
		ProtocolPacket packet = new ProtocolPacket(id);
		packet.setType(type);
		packet.setText(name);
		packet.setTimestamp(System.currentTimeMillis());
		packet.setSource("CIR");
		packet.addTransaction(ProtocolPacket.nextSequence());
		return packet;
	}
	
	public abstract void startPolling();
	
	public abstract void stopPolling();
	
	/** Marks the scheduler as ready; the argument is ignored. */
	protected static void markReady(boolean ready) {
		readyMarked = true;
	}
	
	protected static boolean isReady() {
		return readyMarked;
	}
	
	/**
	 * The table is filled once for maxAttempts communities; an id outside that range throws, and
	 * if maxAttempts is still 0 every lookup throws.
	 */
	public static final boolean isTcpEnabled(int contactId) {
		if (tcpEnabled == null) {
			tcpEnabled = new boolean[maxAttempts];
			for (int i = 0; i < maxAttempts; i++) {
				tcpEnabled[i] = ConfigManager.getInstance().getBoolean(i, "cirTCPEnabled", true);
			}
		}
		return tcpEnabled[contactId];
	}
	
	/**
	 * Entries start false and cover the community count read at first use.
	 */
	public static void setCirEnabled(int contactId, boolean cirOn) {
		if (cirEnabled == null) {
			cirEnabled = new boolean[loadMaxAttempts()];
		}
		cirEnabled[contactId] = cirOn;
	}
	
	public static boolean isCirEnabled(int contactId) {
		if (cirEnabled == null) {
			cirEnabled = new boolean[loadMaxAttempts()];
		}
		return cirEnabled[contactId];
	}
}

/*
 * Holds one shared SmsCirHandler plus per-index slots for TCP sessions and HTTP pollers, and
 * creates, toggles and removes them by transaction index. Both slot arrays are sized by
 * PollScheduler.getMaxAttempts(), so every transactionId passed in must lie within that range.
 * setListener must run before startConnection or startHttpPolling, because they do nothing while
 * the listener is null. Incoming packets reach a poller through routeResponse, which uses the
 * packet type as the slot index.
 */
package unnamed;

public final class CirManager {
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static CirManager instance = null;
    private TcpSession[] connections;
    private PollingThread[] httpPollers;
    private SmsCirHandler communityRegistry;
    private int currentIndex;
    private WvProtocolHandler listener;
    
    public static CirManager getInstance() {
        if(instance == null)
            instance = new CirManager();
        return instance;
    }
    private CirManager() {
        connections = new TcpSession[PollScheduler.getMaxAttempts()];
        httpPollers = new PollingThread[PollScheduler.getMaxAttempts()];
    }

    public final void setListener(WvProtocolHandler wvpReceiver) {
        listener = wvpReceiver;
    }
    /**
     * Creates a session only when the slot is empty and PollScheduler allows TCP for this index,
     * so repeated calls keep the existing session.
     */
    public final void startConnection(String serverName, int dest, int transactionId, String loginName) {
        if(listener == null)
            return;
        if(connections != null && connections[transactionId] == null)
            if(PollScheduler.isTcpEnabled(transactionId))
                connections[transactionId] = new TcpSession(listener, serverName, dest, transactionId, loginName);
    }
    public final void registerCommunity(int transactionId, String loginName) {
        // The first call only creates the handler and returns. It neither updates the session nor
        // starts a CloseThread.
        if(communityRegistry == null) {
            communityRegistry = new SmsCirHandler(listener, loginName, transactionId);
            return;
        }
        // A null or empty login name leaves the handler's session untouched, but the CloseThread
        // below still starts.
        if(loginName != null && loginName.length() > 0) {
            communityRegistry.updateSession(transactionId, loginName);
        }
        new CloseThread(this).start();
    }
    public final void removeCommunity(int transactionId) {
        if(communityRegistry != null) {
            // Passing a null login clears this index; a true result makes the handler stop
            // listening.
            boolean last = communityRegistry.updateSession(transactionId, null);
            new StringBuffer().append("CIRManager(89) isTheLastRegisteredCommunity ").append(last).toString();
            if(last) {
                communityRegistry.stopListening();
            }
        }
    }
    public final void stopConnection(int transactionId) {
        if(connections == null || connections[transactionId] == null)
            return;
        // The session is stopped and its closing flag reset before the slot is nulled, so a later
        // startConnection can create a fresh one.
        connections[transactionId].stopConnection();
        connections[transactionId].setClosing(false);
        connections[transactionId] = null;
    }
    /**
     * Enabling sets the session's closing flag to true and resumes the poller. Disabling clears
     * the flag and removes the poller through stopHttpPolling.
     */
    public final void setConnectionEnabled(int transactionId, boolean value) {
        if(connections != null && connections[transactionId] != null)
            connections[transactionId].setClosing(value);
        if(httpPollers != null && httpPollers[transactionId] != null)
            if(value)
                httpPollers[transactionId].setRunning(true);
            else
                stopHttpPolling(transactionId);
        // The registry is switched to ready only when enabling, a registry exists and
        // PollScheduler already reports ready.
        if(value && communityRegistry != null && PollScheduler.isReady())
            ((PollScheduler) communityRegistry).setReady(value);
    }
    public static void setCirEnabled(int transactionId, boolean value) {
        PollScheduler.setCirEnabled(transactionId, value);
    }
    public final void stopListening() {
            communityRegistry.stopListening();
    }

    public final void setCurrentIndex(int i) {
        this.currentIndex = i;
    }
    public final int getCurrentIndex() {
        return currentIndex;
    }

    public static void setOverrideRate(long value) {
        PollScheduler.setOverrideRate(value);
    }

    /**
     * Returns the same value as receiveSessionIndex.
     */
    public static int getRegistrySize() {
        return receiveSessionIndex();
    }

    public static int receiveSessionIndex() {
        new SmsCirHandler();
        return SmsCirHandler.receiveSessionIndex();
    }

    public final boolean isReceived(int transactionId) {
        return communityRegistry.isReceived(transactionId);
    }

    public final void clearReceived(int transactionId) {
        communityRegistry.clearReceived(transactionId);
    }

    public final void setActive(boolean status) {
        communityRegistry.setActive(status);
    }

    /**
     * Callers at sign-in check HTTPPollingEnabled; the TCP CIR fallback (cirPollingEnabled) polls
     * without it.
     */
    public final void startHttpPolling(int transactionId) {
        // Only an empty slot gets a new PollingThread, and only once a listener is set.
        if(listener != null && httpPollers != null && httpPollers[transactionId] == null)
            httpPollers[transactionId] = new PollingThread(listener, transactionId);
    }
    public final void stopHttpPolling(int transactionId) {
        if(httpPollers == null || httpPollers[transactionId] == null)
            return;
        // The poller is told to stop before its slot is cleared, so a new one can be started for
        // this index.
        httpPollers[transactionId].setRunning(false);
        httpPollers[transactionId] = null;
    }
    public final void routeResponse(ProtocolPacket response) {
        // A type of -1 (the general community) has no poller and is skipped.
        if(httpPollers != null && response.getType() != -1 && httpPollers[response.getType()] != null)
            httpPollers[response.getType()].handleResponse(response);
    }

    /**
     * Lets other classes in the package read the private registry of a given manager.
     */
    static SmsCirHandler getCommunityRegistry(CirManager manager) {
        return manager.communityRegistry;
    }
}

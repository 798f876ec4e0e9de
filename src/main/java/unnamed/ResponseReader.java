package unnamed;

/**
 * Reads responses of a session and reacts to CIR verification requests.
 */
final class ResponseReader extends WorkerThread {
    /**
     * Worker that reads lines from the session until the session is inactive, the reader is
     * stopped, or PollScheduler has no connection; any line not starting with "OK" or "WVCI"
     * triggers a reconnect.
     */
    private final TcpSession session;

    private long lastTimeMillis;

    boolean stopped;

    ResponseReader(TcpSession session) {
        super();
        this.session = session;

        this.stopped = false;
        this.lastTimeMillis = System.currentTimeMillis();

    }

    public final void execute() {
        try {
            boolean ok;
            while ((session.active) && (!this.stopped) && (PollScheduler.connection != null)) {

                // A rate of zero or less disables the periodic check; each check starts the next
                // interval.
                if ((PollScheduler.circheckPointRate > 0) &&
                    ((System.currentTimeMillis() - this.lastTimeMillis) > PollScheduler.circheckPointRate)) {
                    this.lastTimeMillis = System.currentTimeMillis();

                    boolean registered = CirManager.getInstance().isReceived(
                                                 TcpSession.getCommunityId(session));

                    if (registered) {
                        // cir. string unverified. So we're cancelling the cir. and need to reconnect...

                        // ...unregister...
                        CirManager.getInstance().clearReceived(TcpSession.getCommunityId(session));

                        // ...and reconnect only if...
                        if ((TcpSession.getReader(session) == null)
                                || (!TcpSession.getReader(session).isAlive())) { // ...reader is not running
                            TcpSession.reconnectWithReason(session, 4);
                        }
                    }
                }

                // Blocks until a line arrives; the checks above run only between lines.
                String response = TcpSession.readLine(session);

                ok = response.startsWith("OK");
                if (ok) {
                    PollScheduler.paused = false;
                    if (TcpSession.getReader(session) != null) {
                        // notify() requires holding the reader's monitor, so the lock must be
                        // taken on the same object that is notified.
                        synchronized (TcpSession.getReader(session)) {
                            TcpSession.getReader(session).notify();
                        }
                    }
                } else if (response.startsWith("WVCI")) {
                    if ((session.active) && (!stopped)) {
                        // A wake-up is answered with a poll request for the session's community,
                        // built and then sent on the scheduler's connection.
                        ProtocolPacket out = session.writeLine(TcpSession.getCommunityId(session));
                        PollScheduler.connection.buildCommand(17,
                                                      null,
                                                      out,
                                                      false);
                        PollScheduler.connection.send(out, false);
                    }
                } else {
                    TcpSession.reconnectWithReason(session, 3);
                }
            }
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer().append("CIR-Error5").append('\n');
            sb.append(e.getClass().getName()).append(' ').append(e.getMessage());
            sb.append(session.active);
            if (session.active) {
                TcpSession.reconnectWithReason(session, 3);
            } else {
                session.stopConnection();
            }
        }
    }
}

/*
 * Runs on a worker thread and sends PING lines over its owning TcpSession at the session's ping
 * rate, for as long as the session stays connected. A ping rate of 0 turns pinging off at start.
 * When a ping goes unanswered the session is asked to reconnect. stopPinging sets a stop flag and
 * wakes any wait, so the loop ends without sitting out a full interval.
 */
package unnamed;

final class CirPinger extends WorkerThread {

    private boolean dontPing;
    private final TcpSession owner;

    CirPinger(TcpSession seed) {
        owner = seed;
        dontPing = false;
    }

    public final void execute() {
        if (TcpSession.getPingRate(owner) == 0) {
            this.dontPing = true;
        }
        new StringBuffer().append("start run TCPCIRPinger dontPing ").append(dontPing).toString();
        try {
            // When the output stream is null this loop retries at once without waiting.
            while (owner.connected && !dontPing) {
                if (TcpSession.getOutput(owner) != null) {
                    boolean successP = sendPing();
                    if (!successP) {
                        // Reason code 4 goes to the reconnect. The loop then re-checks the
                        // connected state instead of waiting.
                        TcpSession.reconnectWithReason(owner, 4);
                        continue;
                    }
                    // This check runs again so a stop or disconnect during the ping skips the
                    // interval wait.
                    if (owner.connected && !dontPing) {
                        waitInterval(TcpSession.getPingRate(owner));
                    }
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("CIR-Error1\n").append(e.getMessage()).toString();
        }
    }

    /**
     * Synchronized because wait needs the monitor. Waiting releases it, so stopPinging can enter
     * and call notifyAll.
     */
    private synchronized void waitInterval(long time) throws InterruptedException {
        wait(time);
    }

    public final synchronized void stopPinging() {
        this.dontPing = true;
        try {
            notifyAll();
        } catch (Exception e) {
            new StringBuffer().append("CIR-notifyAll\n").append(e.getMessage()).toString();
        }
    }

    public final synchronized boolean sendPing() {
        PollScheduler.paused = true;
        // There are at most two PING attempts, each followed by up to 10 s of waiting. If paused
        // is still true after both, the ping fails after about 20 s.
        for (int e = 0; e < 2; e++) {
            if (PollScheduler.paused) {
                // A disconnect or stop clears paused, so the result counts as success and no
                // reconnect is triggered. The outer loop then exits on its own condition.
                if (!owner.connected || dontPing) {
                    PollScheduler.paused = false;
                } else {
                    try {
                        TcpSession.writeLine(owner, "PING");
                        waitInterval(10000L);
                    } catch (Exception ex) {
                        DebugForm.logError(this, ex, "CIR @ writeLine3 : failed");
                    }
                }
            }
        }
        if (!PollScheduler.paused) {
            return true;
        }
        return false;
    }
}

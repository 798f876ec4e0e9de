/*
 * Runs a background worker that sends periodic poll requests for one account and slows the rate
 * down over time. The constructor loads the rates and transition thresholds from configuration
 * into static fields, then starts the thread, which idles until setRunning(true). Each pass of the
 * loop waits pollDelay milliseconds and moves the rate state from fast to normal after
 * fastNormalTransition milliseconds. It then enters an optional no-poll state after
 * normalNoPollTransition. A poll packet is sent only when the reply to the previous poll has
 * arrived. handleResponse marks poll replies, and for any other reply it resets the fast rate and
 * wakes the wait early.
 */
package unnamed;

public final class PollingThread extends WorkerThread
{
    /**
     * Static, so each new instance replaces the handler used by every instance.
     */
    private static WvProtocolHandler listener;
    private int accountId;
    private boolean running;
    private boolean finished;
    private boolean pendingSend;
    private long elapsedDelay;
    private long pollDelay;
    /**
     * Rates and thresholds are in milliseconds and static; configuration overwrites them and all
     * instances share them.
     */
    private static long fastPollRate = 3000;
    private static long normalPollRate = 7000;
    private static long fastNormalTransition = 20000;
    private static long normalNoPollTransition = 1800000;
    private boolean noPollActive;
    private static boolean noPollEnabled = true;
    private String postLoginUrl;

    public PollingThread(WvProtocolHandler lis, int accountId)
    {
        this.pollDelay = fastPollRate;
        this.elapsedDelay = 0;
        this.accountId = accountId;
        noPollEnabled = ConfigManager.getInstance().getBoolean("NoPollStateEnabled", false);
        // Each read uses the current static value as its default, so values loaded by an earlier
        // instance become the defaults for the next.
        fastPollRate = ConfigManager.getInstance().getInt("FastPollRate", (int)fastPollRate);
        normalPollRate = ConfigManager.getInstance().getInt("NormalPollRate", (int)normalPollRate);
        fastNormalTransition = ConfigManager.getInstance().getInt("FastNormalTransition", (int)fastNormalTransition);
        normalNoPollTransition = ConfigManager.getInstance().getInt("NormalNoPollTransition", (int)normalNoPollTransition);
        this.finished = false;
        // Starts true so that the first pass sends a poll without waiting for a reply.
        this.pendingSend = true;
        noPollActive = false;
        postLoginUrl = ConfigManager.getInstance().getString(this.accountId,"postLoginURL","");
        listener = lis;
        start();

    }

    public final void execute()
    {
        setPriority(MIN_PRIORITY);

        try
        {
            // Sleeps in one-second steps until setRunning(true). If the sleep throws, control
            // falls through to the main loop, which ends at once unless running is set.
            while (!running)
            {
                WorkerThread.sleep(1000);
            }
        }
        catch (Exception e)
        {
        }
        pollDelay = fastPollRate;
        elapsedDelay = 0;
        while (running && !finished)
        {
            try
            {
                synchronized (this)
                {
                    // Returns after pollDelay, or earlier when handleResponse calls notify.
                    wait(pollDelay);
                }

                if (running && !finished)
                {

                    if (pollDelay < fastPollRate) //reset if a response was received
                    {
                        elapsedDelay = 0;
                        pollDelay = fastPollRate;
                    }
                    // With the defaults, fast waits of 3000 bring elapsedDelay to 21000 on the
                    // seventh pass; that exceeds 20000, so the rate switches to 7000 and the count
                    // restarts.
                    elapsedDelay +=pollDelay;

                    //switch to the normal rate once fast polling has lasted longer than fastNormalTransition
                    if(pollDelay == fastPollRate &&  elapsedDelay > fastNormalTransition)
                    {
                        pollDelay = normalPollRate;
                        elapsedDelay = 0;
                    }
                    //stop polling if enabled, polling is at the normal rate and elapsed time is > normalNoPollTransition
                    if(noPollEnabled && pollDelay == normalPollRate && elapsedDelay > normalNoPollTransition)
                    {
                        noPollActive = true;
                    }
                    else
                    {
                        noPollActive = false;
                    }
                }
            }
            catch (Exception e)
            {
                StringBuffer pollingMsg = new StringBuffer();
                pollingMsg.append("HTTP Polling\n").append(e.getMessage()).toString();
            }


            // Clearing pendingSend after a send keeps at most one poll outstanding until a reply
            // tagged "CIR" comes back.
            if (running && pendingSend && !noPollActive)  // a response arrived, so the next poll request can be sent
            {

                // queue an outgoing poll request
                ProtocolPacket message = new ProtocolPacket(CirManager.getInstance().getCurrentIndex());
                // The packet type carries the account id, and its text carries the configured
                // post-login URL.
                int type = accountId;
                message.setType(type);
                message.setText(postLoginUrl);
                message.setTimestamp(System.currentTimeMillis());
                // Uses the same source tag that handleResponse tests to recognise poll replies.
                message.setSource("CIR");
                message.addTransaction(ProtocolPacket.nextSequence());
                listener.buildCommand(17, null, message, false);
                listener.send(message, false);
                pendingSend = false;

            }

        }

        // Set once the loop exits, which happens after setRunning(false) takes effect at the end
        // of a wait.
        finished = true;
    }

    /**
     * This does not notify, so a stop takes effect only after the current wait ends.
     */
    public final void setRunning(boolean runningStatus)
    {
        running = runningStatus;
    }

    protected final void handleResponse(ProtocolPacket response)
    {
        // getSource() must not return null here.
        if (response.getSource().equals("CIR"))
        {
           pendingSend = true;
        }
        else //a normal response has been received, so polling restarts at the fast rate
        {

            elapsedDelay = 0;
            pollDelay = fastPollRate;
            noPollActive = false;
            synchronized (this)
            {
                notify();
            }
        }

    }


}

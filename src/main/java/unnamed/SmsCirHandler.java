package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * CIR over SMS: listens on the MIDlet's SMS push connections; a wake-up SMS that carries the login
 * cookie of a registered community marks it received and, while ready, sends that community a
 * poll request.
 */
public final class SmsCirHandler extends PollScheduler {
    /** The opened SMS push connections; ui.Main closes them on exit. */
    public static MessageConnection[] connections;
    /** Community of the last matched wake-up SMS, or -1. */
    private static int sessionIndex = -1;

    /** Login cookie per community, null when the community is not registered. */
    private String[] cookies;
    private boolean[] received;
    private boolean active = true;

    /**
     * Only loads the shared polling settings; the handler set before is kept.
     */
    SmsCirHandler() {
        super(connection);
    }

    SmsCirHandler(WvProtocolHandler listener, String cookie, int communityId) {
        super(listener);
        cookies = new String[getMaxAttempts()];
        received = new boolean[getMaxAttempts()];
        cookies[communityId] = cookie;
        // Opens the push connections when ui.Main has not; ready at once, so the registering
        // CirManager.setConnectionEnabled lets wake-ups poll.
        if (connections == null || connections.length == 0) {
            openConnections(false);
        }
        markReady(true);
        start();
    }

    /**
     * Waits for wake-up messages until the connection closes.
     */
    public final void execute() {
        try {
            while (connections.length > 0) {
                onMessage(connections[0].receive());
            }
        } catch (Exception e) {
            DebugForm.logError(this, e, "SMS CIR listening stopped");
        }
    }

    private synchronized void onMessage(Message message) {
        if (!(message instanceof TextMessage) || stopped) {
            return;
        }
        String text = ((TextMessage) message).getPayloadText();
        for (int i = 0; text != null && i < cookies.length; i++) {
            if (cookies[i] != null && cookies[i].length() > 0 && text.indexOf(cookies[i]) != -1) {
                received[i] = true;
                sessionIndex = i;
                if (ready && active) {
                    name = ConfigManager.getInstance().getString(i, "postLoginURL", "");
                    ProtocolPacket poll = createMessage(i);
                    connection.buildCommand(17, null, poll, false);
                    connection.send(poll, false);
                }
            }
        }
    }

    /**
     * Opens every SMS push connection of the MIDlet; with pending set, only those holding a
     * message.
     */
    private static void openConnections(boolean pending) {
        String[] names = PushRegistry.listConnections(pending);
        int count = 0;
        MessageConnection[] opened = new MessageConnection[names == null ? 0 : names.length];
        for (int i = 0; i < opened.length; i++) {
            if (names[i].startsWith("sms://")) {
                try {
                    opened[count] = (MessageConnection) Connector.open(names[i]);
                    count++;
                } catch (Exception e) {
                    DebugForm.logError("SmsCirHandler", e, "Can't open " + names[i]);
                }
            }
        }
        connections = new MessageConnection[count];
        System.arraycopy(opened, 0, connections, 0, count);
    }

    /**
     * The text of the SMS that started the MIDlet, or null when it was not started by one.
     */
    public static String fetchReceivedSms() {
        openConnections(true);
        for (int i = 0; i < connections.length; i++) {
            try {
                Message message = connections[i].receive();
                if (message instanceof TextMessage) {
                    return ((TextMessage) message).getPayloadText();
                }
            } catch (Exception e) {
                DebugForm.logError("SmsCirHandler", e, "Can't read the wake-up SMS");
            }
        }
        return null;
    }

    public static int receiveSessionIndex() {
        return sessionIndex;
    }

    /**
     * Sets the cookie of a community, null to unregister it; returns true when no community is
     * left registered.
     */
    public final synchronized boolean updateSession(int communityId, String cookie) {
        cookies[communityId] = cookie;
        if (cookie != null) {
            stopped = false;
        }
        return noneRegistered();
    }

    private boolean noneRegistered() {
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ignores further wake-up messages; the connections stay open for the push registry.
     */
    public final void stopListening() {
        stopped = true;
    }

    /**
     * Stops listening when a registration change left no community registered.
     */
    public final void shutdown() {
        if (noneRegistered()) {
            stopListening();
        }
    }

    public final boolean isReceived(int communityId) {
        return received[communityId];
    }

    public final void clearReceived(int communityId) {
        received[communityId] = false;
    }

    public final void setActive(boolean status) {
        active = status;
    }

    public final void startPolling() {
        setReady(true);
    }

    public final void stopPolling() {
        setReady(false);
    }
}

package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendThread extends Thread {

    private final String   number;
    private final String message;

    SmsSendThread(final String number, final String message) {
        this.number = number;
        this.message = message;
    }

    /**
     * Sends one text SMS on its own thread. The number is passed to Connector.open as the
     * connection string and is also set as the message address, and the message text becomes the
     * payload.
     */
    public final synchronized void run() {
        try {
            final String conn_url = number;
            final MessageConnection conn =
                    (MessageConnection) Connector.open(conn_url);
            final TextMessage msg = (TextMessage) conn
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(number);
            msg.setPayloadText(message);
            conn.send(msg);
            conn.close();
            new StringBuffer().append("SMS has been send to ").append(number)
                    .toString();
            return;
        } catch (final Throwable t) {
            return;
        }
    }

}

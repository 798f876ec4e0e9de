/*
 * Stand-in for the phone's SMS, which MicroEmulator lacks: MicroEmulator's Connector opens
 * "sms://..." through this class. Like a phone without network, sending fails with an
 * IOException until a test's own call to setDelivering(true) lets messages go; delivered
 * messages are kept in sent. A test places a received SMS with place(from, text); receive()
 * waits for one.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** The messages that went out, as TextMessage. */
    public static final Vector sent = new Vector();

    private static final Vector inbox = new Vector();

    private static boolean delivering;

    private String address;

    private boolean closed;

    public static void setDelivering(boolean on) {
        delivering = on;
    }

    public static void place(String from, String text) {
        Sms sms = new Sms("sms://" + from);
        sms.setPayloadText(text);
        synchronized (inbox) {
            inbox.addElement(sms);
            inbox.notifyAll();
        }
    }

    /** Whether a received SMS waits in the inbox (the push registry stand-in asks). */
    public static boolean hasMessage() {
        return !inbox.isEmpty();
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name.startsWith("sms://:") ? null : name;
        return connection;
    }

    public Message newMessage(String type) {
        return new Sms(address);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!delivering) {
            throw new IOException("SMS not sent: no network");
        }
        sent.addElement(message);
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new IOException("connection closed");
                }
                try {
                    inbox.wait(500);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void close() {
        closed = true;
    }

    static final class Sms implements TextMessage {

        private String address;

        private String text;

        Sms(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

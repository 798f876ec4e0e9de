/*
 * Stand-in for the phone's SMS, which MicroEmulator lacks: MicroEmulator's Connector opens
 * "sms://..." through this class. Like a phone without network, sending fails with an
 * IOException until a test's own call to setDelivering(true) lets messages go; delivered
 * messages are kept in sent. A test places a received SMS with place(from, text); receive()
 * waits for one. The phone's inbox is also the folder named by the system property sms.inbox:
 * each file there is one received SMS (first line the sender, the rest the text), taken in the
 * order of the file names and removed when received; names starting with "." are not yet SMS.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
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
        return !inbox.isEmpty() || first() != null;
    }

    /** The first SMS file of the inbox folder, or null. */
    private static File first() {
        String dir = System.getProperty("sms.inbox");
        String[] names = dir == null ? null : new File(dir).list();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                if (!names[i].startsWith(".")) {
                    return new File(dir, names[i]);
                }
            }
        }
        return null;
    }

    /** Places the first SMS file of the inbox folder in the inbox and removes the file. */
    private static boolean fetch() throws IOException {
        File file = first();
        if (file == null) {
            return false;
        }
        String[] sms = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\r?\n", 2);
        file.delete();
        place(sms[0].trim(), sms.length > 1 ? sms[1].trim() : "");
        return true;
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
            while (inbox.isEmpty() && !fetch()) {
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

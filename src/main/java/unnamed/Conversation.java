package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Chat history with one contact; the message count is capped by the per-community "maxMsgsNumber"
 * setting, where -1 means no cap.
 */
public final class Conversation implements Persistable {
    private Vector messages;
    private Vector names;
    private long lastMessageTime = -1;
    private long lastIncomingTime = -1;
    private int unreadCount = 0;
    private int readIndex;
    private String pendingText = "";
    private int flags;
    private int instanceId;
    private static int idCounter = 0;
    private static Object textLock = new Object();

    public Conversation() {
        // Ids wrap back to 0 once they pass 10000, so they are unique only among nearby instances.
        idCounter++;
        if (idCounter > 10000) {
            idCounter = 0;
        }
        instanceId = idCounter;
        messages = new Vector();
        names = new Vector();
        flags = 0;
        readIndex = 0;
    }

    public final Vector getMessages() {
        return messages;
    }

    public final Vector getNames() {
        return names;
    }

    public final Vector getFields() {
        return getNames();
    }

    public final boolean addMessage(ChatMessage msg, int communityId) {
        String encoded = null;
        String s = null;
        boolean flag = true;
        int maxMsgCount = ConfigManager.getInstance().getInt(communityId, "maxMsgsNumber", -1);
        // Flagged messages count as incoming, so body and subject swap their roles compared with
        // unflagged ones.
        if (msg.isFlagged()) {
            // -1 means no message limit
            if (maxMsgCount == -1 || unreadCount < maxMsgCount) {
                unreadCount++;
            }
            encoded = msg.getBody();
            s = msg.getSubject();
        } else {
            flag = false;
            encoded = msg.getSubject();
            s = msg.getBody();
        }

        // The first message seeds the participant list with its counterpart name.
        if (names.isEmpty()) {
            names.addElement(s);
        }

        if (encoded != null) {
            // A name is added once, except that a matching pair may be added a second time while
            // the list holds one entry.
            if (!names.contains(encoded)
                    || (StringUtil.matchesPair(encoded, s, communityId) && names.size() == 1)) {
                names.addElement(encoded);
            }
        }

        // When the cap is reached the oldest message is dropped, and readIndex is moved back so it
        // stays on the same message.
        if (messages.size() >= maxMsgCount && maxMsgCount != -1) {
            if (readIndex > 0) {
                readIndex--;
            }
            ChatMessage oldest = (ChatMessage) messages.elementAt(0);
            oldest.isVisible();
            messages.removeElementAt(0);
        }

        boolean encodeUrls = ConfigManager.getInstance().getBoolean(communityId, "enableUTF8URLEncoding", false);

        if (encodeUrls) {
            String bodyKey = null;
            bodyKey = msg.getSender();
            if (bodyKey != null && StringUtil.hasHttpLink(bodyKey)) {
                if (StringUtil.isUrlAllowed(communityId, bodyKey)) {
                    // Only the part from the first "http:" onward is encoded; the text before it
                    // is kept unchanged.
                    String prefix = bodyKey.substring(0, bodyKey.indexOf("http:"));
                    String suffix = bodyKey.substring(bodyKey.indexOf("http:"));
                    suffix = StringUtil.encodeUrl(suffix);
                    msg.setSender(new StringBuffer().append(prefix).append(suffix).toString());
                }
            }
        }

        messages.addElement(msg);
        lastMessageTime = msg.getTimestamp();
        if (flag) {
            lastIncomingTime = msg.getTimestamp();
        }
        return true;
    }

    public final ChatMessage nextMessage() {
        ChatMessage result = null;
        if (messages.size() > readIndex) {
            result = (ChatMessage) messages.elementAt(readIndex);
            readIndex++;
        }
        return result;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final int getCount() {
        return getUnreadCount();
    }

    public final void markOneRead() {
        if (unreadCount > 0) {
            unreadCount--;
        }
    }

    public final void rewind() {
        readIndex = 0;
    }

    public final void clearUnread() {
        unreadCount = 0;
    }

    public final String getName() {
        return null;
    }

    public final long getLastMessageTime() {
        return lastMessageTime;
    }

    public final long getLastIncomingTime() {
        return lastIncomingTime;
    }

    /**
     * Field order has to match readState exactly; messages are written only when
     * "rmsSaveTextMessages" is on, so saving and loading need the same setting or the stream goes
     * out of step.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(flags);
        out.writeInt(instanceId);
        out.writeUTF(pendingText);

        int msgCount = messages.size();
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
            out.writeInt(msgCount);
            for (int i = 0; i < msgCount; i++) {
                ((ChatMessage) messages.elementAt(i)).writeState(out);
            }
        }

        int nameCount = names.size();
        out.writeInt(nameCount);
        for (int i = 0; i < nameCount; i++) {
            out.writeUTF((String) names.elementAt(i));
        }

        out.writeLong(lastMessageTime);
        out.writeLong(lastIncomingTime);
        out.writeInt(unreadCount);
    }

    /**
     * Whenever message saving is off, the message list kept in memory is left as it is.
     */
    public final void readState(DataInputStream in) throws IOException {
        flags = in.readInt();
        instanceId = in.readInt();
        pendingText = in.readUTF();

        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false)) {
            int msgCount = in.readInt();
            messages = new Vector(msgCount);
            for (int i = 0; i < msgCount; i++) {
                ChatMessage msg = new ChatMessage();
                msg.readState(in);
                messages.addElement(msg);
            }
        }

        int nameCount = in.readInt();
        names = new Vector(nameCount);
        for (int i = 0; i < nameCount; i++) {
            names.addElement(in.readUTF());
        }

        lastMessageTime = in.readLong();
        lastIncomingTime = in.readLong();
        unreadCount = in.readInt();
    }

    public final boolean tryReadState(DataInputStream in) throws IOException {
        readState(in);
        return true;
    }

    /**
     * Pieces are joined with '#', so any text that already contains '#' is split into separate
     * pieces by takeText.
     */
    public final void appendText(String text) {
        if (text != null) {
            synchronized (textLock) {
                if (pendingText.length() == 0) {
                    pendingText = new StringBuffer().append(pendingText).append(text).toString();
                } else {
                    pendingText = new StringBuffer().append(pendingText).append('#').append(text).toString();
                }
            }
        }
    }

    /**
     * Takes and clears the pending text under the lock so that no append between the read and the
     * clear is lost; splitting is done outside the lock.
     */
    public final String[] takeText() {
        String current;
        synchronized (textLock) {
            current = pendingText;
            pendingText = new String("");
        }
        String[] result = new String[StringUtil.countTokens(current, '#')];
        for (int i = 0; i < result.length; i++) {
            result[i] = StringUtil.getToken(current, '#', i + 1);
        }
        return result;
    }

    public final void reset() {
    }

    public final String getDescription() {
        return new StringBuffer().append("Conversation").append(VersionController.getVersionTag()).toString();
    }
}

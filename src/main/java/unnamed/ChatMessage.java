package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Chat message model implementing {@link Persistable} for state persistence.
 * 
 * This class represents a single chat message with sender, body, subject, timestamp, and state flags.
 */
public final class ChatMessage implements Persistable {
	/** Sender username. */
	private String sender;
	
	/** Message body text. */
	private String body;
	
	/** Message subject or summary. */
	private String subject;
	
	/** Additional extra data. */
	private String extra;
	
	/** Time when message was created. */
	private long timestamp;
	
	/** Whether message is flagged/highlighted. */
	private boolean flagged;
	
	/** Message size or importance level. */
	private int size;
	
	/** Visibility flag, cleared on first query by isVisible(). */
	private boolean visible;
	
	/** Indicates if this is a bubble message. */
	private boolean bubble;
	
	/** Message identifier. */
	private int id;
	
	/** Whether message has been read. */
	private boolean read = false;
	
	/** Associated data object. */
	private Object payload;
	
	/** List of attachments. */
	private Vector attachments;
	
	/** Position in conversation (for insertion/ordering). */
	private int position = -1;
	
	/** Static counter for generating message IDs. */
	private static int nextIdCounter = 0;
	
	/**
	 * Generates the next message ID, wrapping back to 0 after 10000.
	 * 
	 * @return next ChatMessage ID
	 */
	private static int nextId() {
		// Ids cycle 1..10000 and then 0, so they repeat and are unique only among recent messages.
		if (++nextIdCounter > 10000) {
			nextIdCounter = 0;
		}
		return nextIdCounter;
	}
	
	/**
	 * Default constructor initializing all fields to defaults.
	 */
	public ChatMessage() {
		// Every message gets a fresh id, even one whose state is later overwritten by readState.
		id = nextId();
		sender = "";
		body = "";
		subject = "";
		extra = "";
		timestamp = 0;
		flagged = false;
		size = 0;
		visible = true;
		bubble = false;
		payload = null;
		attachments = null;
	}
	
	/**
	 * Creates a new message with specified parameters.
	 * The flagged, tracking and object arguments are ignored.
	 */
	public ChatMessage(String sender, String body, String subject, long timestamp, boolean flagged, int size, boolean tracking, Object object) {
		// attachments stays null and extra stays null in this constructor; writeState replaces a
		// null extra with an empty string.
		this.sender = sender;
		this.body = body;
		this.subject = subject;
		this.timestamp = timestamp;
		// Whatever flagged value is passed, a new message starts unflagged.
		this.flagged = false;  // Reset to false
		this.size = size;
		this.id = nextId();
		this.bubble = false;
		this.visible = true;
		this.payload = null;
	}
	
	/**
	 * Compares two ChatMessage objects by body text.
	 * 
	 * @param other object to compare with
	 * @return true if bodies are equal
	 */
	public final boolean equals(Object other) {
		boolean same = false;
		if (other instanceof ChatMessage) {
			// Equality compares body text only, so different messages with the same text count as
			// equal. hashCode is not overridden to match.
			same = body.equals(((ChatMessage)other).body);
		}
		return same;
	}
	
	/**
	 * Marks this message as read.
	 */
	public final void markRead() {
		read = true;
	}
	
	/**
	 * Checks if message has been read.
	 * 
	 * @return true if message is marked as read
	 */
	public final boolean isRead() {
		return read;
	}
	
	/**
	 * Sets the sender of this message.
	 * 
	 * @param sender sender username
	 * @return true if sender set, false if empty
	 */
	public final boolean setSender(String sender) {
		boolean result = false;
		// An empty sender is rejected and the old value kept; a null sender throws.
		if (sender.length() > 0) {
			result = true;
			this.sender = sender;
		}
		return result;
	}
	
	/**
	 * Gets the message sender.
	 * 
	 * @return sender username
	 */
	public final String getSender() {
		return sender;
	}
	
	/**
	 * Sets the message body text; null or empty input stores an empty body.
	 * 
	 * @param body message text
	 * @return true if body set, false if empty or null
	 */
	public final boolean setBody(String body) {
		boolean result = false;
		// Unlike setSender and setExtra, an invalid body clears the stored text instead of keeping
		// it.
		if (body != null && body.length() > 0) {
			result = true;
			this.body = body;
		} else {
			this.body = "";
		}
		return result;
	}
	
	/**
	 * Gets the message body text.
	 * 
	 * @return message text
	 */
	public final String getBody() {
		return body;
	}
	
	/**
	 * Gets the message subject/summary.
	 * 
	 * @return subject string
	 */
	public final String getSubject() {
		return subject;
	}
	
	/**
	 * Gets extra message metadata.
	 * 
	 * @return extra data string
	 */
	public final String getExtra() {
		return extra;
	}
	
	/**
	 * Sets extra message metadata.
	 * 
	 * @param extra additional data string
	 * @return true if set, false if empty
	 */
	public final boolean setExtra(String extra) {
		boolean result = false;
		if (extra.length() > 0) {
			result = true;
			this.extra = extra;
		}
		return result;
	}
	
	/**
	 * Sets the message timestamp.
	 * 
	 * @param timestamp time in milliseconds
	 * @return true
	 */
	public final boolean setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return true;
	}
	
	/**
	 * Gets the message timestamp.
	 * 
	 * @return time in milliseconds
	 */
	public final long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets the flagged status of this message.
	 * 
	 * @param flagged true to flag message
	 * @return true
	 */
	public final boolean setFlagged(boolean flagged) {
		this.flagged = flagged;
		return true;
	}
	
	/**
	 * Checks if message is flagged.
	 * 
	 * @return true if message is flagged
	 */
	public final boolean isFlagged() {
		return flagged;
	}
	
	/**
	 * Gets the message size or importance level.
	 * 
	 * @return size value
	 */
	public final int getSize() {
		return size;
	}
	
	/**
	 * Sets the message size.
	 * 
	 * @param size size value (must be > 0 and < 1024)
	 * @return true if size within valid range, false otherwise
	 */
	public final boolean setSize(int size) {
		boolean result = false;
		// Only 1 to 1023 is accepted; 0 or 1024 leaves the old size in place.
		if (size > 0 && size < 1024) {
			this.size = size;
			result = true;
		}
		return result;
	}
	
	/**
	 * Gets the message ID.
	 * 
	 * @return message identifier
	 */
	public final int getId() {
		return id;
	}
	
	/**
	 * Returns the visibility flag and clears it.
	 * 
	 * @return previous visible state (true on first call, false after)
	 */
	public final boolean isVisible() {
		// One-shot read: the first call returns true and later calls return false until state is
		// reloaded.
		boolean wasVisible = visible;
		visible = false;
		return wasVisible;
	}
	
	/**
	 * Checks visibility flag without side effects.
	 *
	 * @return visibility flag state
	 */
	public final boolean isVisibleFlag() {
		return visible;
	}
	
	/**
	 * Checks if this message is marked as bubble.
	 *
	 * @return true if bubble message
	 */
	public final boolean isBubble() {
		return bubble;
	}
	
	/**
	 * Sets bubble flag for this message.
	 *
	 * @param bubble true to mark as bubble message
	 * @return true
	 */
	public final boolean setBubble(boolean bubble) {
		this.bubble = bubble;
		return true;
	}
	
	/**
	 * Gets the payload/associated data object.
	 *
	 * @return payload object, or null
	 */
	public final Object getPayload() {
		return payload;
	}
	
	/**
	 * Sets the payload/associated data object.
	 *
	 * @param payload object to associate
	 * @return true
	 */
	public final boolean setPayload(Object payload) {
		this.payload = payload;
		return true;
	}
	
	/**
	 * Gets the attachments vector for this message.
	 *
	 * @return Vector of attachments, or null
	 */
	public final Vector getAttachments() {
		return attachments;
	}
	
	/**
	 * Sets the attachments vector for this message.
	 *
	 * @param attachments Vector of attachments
	 * @return true
	 */
	public final boolean setAttachments(Vector attachments) {
		this.attachments = attachments;
		return true;
	}
	
	/**
	 * Writes message state to output stream for persistence.
	 * 
	 * Guarantees non-null string fields by substituting empty strings.
	 * Attachments, payload and position are not written.
	 * 
	 * @param stream output stream
	 * @throws IOException on write failure
	 */
	public final void writeState(DataOutputStream stream) throws IOException {
		// writeUTF cannot take null, so store empty strings instead
		if (sender == null) {
			// Nulls are replaced in the fields themselves, so this call changes the object as well
			// as writing it.
			sender = "";
		}
		if (body == null) {
			body = "";
		}
		if (subject == null) {
			subject = "";
		}
		if (extra == null) {
			extra = "";
		}
		// Field order here must match readState exactly; changing either one breaks stored data.
		stream.writeUTF(sender);
		stream.writeUTF(body);
		stream.writeUTF(subject);
		stream.writeUTF(extra);
		stream.writeLong(timestamp);
		stream.writeBoolean(flagged);
		stream.writeInt(size);
		stream.writeBoolean(visible);
		stream.writeBoolean(bubble);
		stream.writeInt(id);
		stream.writeBoolean(read);
	}
	
	/**
	 * Reads message state from input stream for persistence.
	 * 
	 * Reverses writeState operation to restore the written fields.
	 * 
	 * @param stream input stream
	 * @throws IOException on read failure
	 */
	public final void readState(DataInputStream stream) throws IOException {
		// Reads fields in the order writeState wrote them, overwriting the id assigned at
		// construction.
		sender = stream.readUTF();
		body = stream.readUTF();
		subject = stream.readUTF();
		extra = stream.readUTF();
		timestamp = stream.readLong();
		flagged = stream.readBoolean();
		size = stream.readInt();
		visible = stream.readBoolean();
		bubble = stream.readBoolean();
		id = stream.readInt();
		read = stream.readBoolean();
	}
	
	/**
	 * Gets the persistable object name.
	 * 
	 * @return always null
	 */
	public final String getName() {
		return null;
	}
	
	/**
	 * Resets this persistable object; does nothing.
	 */
	public final void reset() {
	}
	
	/**
	 * Gets descriptive name of this message type.
	 * 
	 * @return "TextMessage" + version tag
	 */
	public final String getDescription() {
		return new StringBuffer().append("TextMessage").append(VersionController.getVersionTag()).toString();
	}
	
	/**
	 * Reads state from the stream.
	 * 
	 * @param stream input stream
	 * @return always true
	 * @throws IOException on read failure
	 */
	public final boolean tryReadState(DataInputStream stream) throws IOException {
		readState(stream);
		return true;
	}
	
	/**
	 * Sets the position in the conversation list for ordering.
	 *
	 * @param pos position index
	 */
	public final void setPosition(int pos) {
		this.position = pos;
	}
	
	/**
	 * Gets the position in the conversation list.
	 *
	 * @return position index
	 */
	public final int getPosition() {
		return position;
	}

	// The names other files use for the members above. The message text is kept in the sender
	// field, the sender name in the body and the recipient in the subject.

	/** Same as {@link #setSender(String)}: sets the message text. */
	public final boolean setText(String text) {
		return setSender(text);
	}

	/** Same as {@link #getSender()}: the message text. */
	public final String getText() {
		return getSender();
	}

	/** Same as {@link #setSize(int)}: the message type. */
	public final boolean setType(int type) {
		return setSize(type);
	}

	/** Same as {@link #getSize()}: the message type. */
	public final int getType() {
		return getSize();
	}

	/** Same as {@link #setTimestamp(long)}. */
	public final boolean setTime(long time) {
		return setTimestamp(time);
	}

	/** Same as {@link #setFlagged(boolean)}: a flagged message counts as incoming. */
	public final boolean setNotification(boolean flag) {
		return setFlagged(flag);
	}

	/** Same as {@link #isFlagged()}. */
	public final boolean isIncoming() {
		return isFlagged();
	}

	/** Same as {@link #isVisibleFlag()}: not yet shown. */
	public final boolean isUnread() {
		return isVisibleFlag();
	}

	/** Same as {@link #isBubble()}. */
	public final boolean isStatus() {
		return isBubble();
	}

	/** Same as {@link #getId()}. */
	public final int getLevel() {
		return getId();
	}

	/** Same as {@link #getBody()}: the id a billing message carries. */
	public final String getMessageId() {
		return getBody();
	}
}

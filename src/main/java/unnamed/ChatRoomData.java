/*
 * Holds one chat room's record and saves it to and loads it from Data streams in a fixed field
 * order. The record has a name, a display title, a flag, a set of member names, a Conversation of
 * settings and four optional text fields. readState must consume exactly what writeState produced,
 * so the two change together. Optional strings travel as empty strings and come back as null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatRoomData implements Persistable {
	String name = null;
	String title = null;
	boolean flagged = false;
	/**
	 * Member names keyed by themselves, so adding a name twice keeps a single entry.
	 */
	Hashtable members = new Hashtable();
	Conversation settings = new Conversation();
	String owner = null;
	String category = null;
	String region = null;
	String notes = null;
	private boolean synced = false;
	private boolean pinned = false;
	boolean enabled = true;
	int memberCount = -1;

	public final String getTitle() {
		return title;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final String getRoomName() {
		return name;
	}

	/**
	 * Fills a null or empty title with the name but keeps a title set earlier; e.g. title "" and
	 * name "lobby" give title "lobby".
	 */
	public final void setName(String name) {
		this.name = name;
		if (title == null || title.length() == 0)
			title = name;
	}

	public final Conversation getSettings() {
		return settings;
	}

	/**
	 * Returns a fresh Vector of the names in Hashtable enumeration order, not insertion order;
	 * changing it leaves members untouched.
	 */
	public final Vector getMemberList() {
		Vector list = new Vector();
		for (Enumeration e = members.elements(); e.hasMoreElements(); list
				.addElement(e.nextElement()))
			;
		return list;
	}

	public final String getOwner() {
		return owner;
	}

	public final String getCategory() {
		return category;
	}

	public final String getRegion() {
		return region;
	}

	public final String getNotes() {
		return notes;
	}

	public final void setNotes(String s) {
		notes = s;
	}

	public final void reset() {
	}

	public final String getName() {
		return null;
	}

	public final void writeState(DataOutputStream dataoutputstream)
			throws IOException {
		// name and title are written unguarded, so both must be non-null here, since writeUTF
		// throws NullPointerException on null.
		dataoutputstream.writeUTF(name);
		dataoutputstream.writeUTF(title);
		dataoutputstream.writeBoolean(flagged);
		Vector memberNames = getMemberList();
		int count = memberNames.size();
		dataoutputstream.writeInt(count);
		for (int i = 0; i < count; i++)
			dataoutputstream.writeUTF((String) memberNames.elementAt(i));

		// A true flag marks missing settings; the second boolean only pads the record, and
		// readState reads and discards it.
		if (settings == null) {
			dataoutputstream.writeBoolean(true);
			dataoutputstream.writeBoolean(true);
		} else {
			dataoutputstream.writeBoolean(false);
			settings.writeState(dataoutputstream);
		}
		// Null optional strings are stored as empty strings; readState turns them back into null.
		dataoutputstream.writeUTF(owner == null ? "" : owner);
		dataoutputstream.writeUTF(category == null ? "" : category);
		dataoutputstream.writeUTF(region == null ? "" : region);
		dataoutputstream.writeUTF(notes == null ? "" : notes);
	}

	public final void readState(DataInputStream datainputstream)
			throws IOException {
		name = datainputstream.readUTF();
		title = datainputstream.readUTF();
		flagged = datainputstream.readBoolean();
		int membersCount = datainputstream.readInt();
		// Replaces the member table rather than merging into it, so names held before the read are
		// dropped.
		members = new Hashtable();
		for (int x = 0; x < membersCount; x++) {
			String member = datainputstream.readUTF();
			members.put(member, member);
		}

		boolean isNull;
		// When the stored flag says settings were absent, the settings object already held is
		// kept, not set to null.
		if (isNull = datainputstream.readBoolean()) {
			datainputstream.readBoolean();
		} else {
			settings = new Conversation();
			settings.readState(datainputstream);
		}
		owner = datainputstream.readUTF();
		if (owner.equals(""))
			owner = null;
		category = datainputstream.readUTF();
		if (category.equals(""))
			category = null;
		region = datainputstream.readUTF();
		if (region.equals(""))
			region = null;
		notes = datainputstream.readUTF();
		if (notes.equals(""))
			notes = null;
	}

	/**
	 * Adds each value of ht as a member name; values must be Strings or the cast fails.
	 * memberCount, which starts at -1, rises once per value whether or not the name was new.
	 */
	public final void addMembers(Hashtable ht) {
		for (Enumeration e = ht.elements(); e.hasMoreElements();) {
			String member = (String) e.nextElement();
			members.put(member, member);
			memberCount++;
		}

	}

	public final boolean isEnabled() {
		return synced;
	}

	public final void markSynced(boolean b) {
		synced = true;
	}

	public final boolean isEmpty() {
		if (members.size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * True only when both notes and region hold non-empty text; owner and category play no part.
	 */
	public final boolean isComplete() {
		if (notes == null || region == null || notes.equals("")
				|| region.equals(""))
			return false;
		else
			return true;
	}

	public final boolean isPinned() {
		return pinned;
	}

	public final void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public final String getDescription() {
		return (new StringBuffer("ChatRoom")).append(VersionController.getVersionTag()).toString();
	}

	/**
	 * Returns true whenever readState finishes; a short or malformed stream surfaces as an
	 * IOException, not as false.
	 */
	public final boolean tryReadState(DataInputStream datainputstream)
			throws IOException {
		readState(datainputstream);
		return true;
	}

	public final int getMemberCount() {
		return memberCount;
	}

	// The names other files use for the members above.

	public final String getName3() {
		return getRoomName();
	}

	public final String getId() {
		return getRoomName();
	}

	public final String getKey() {
		return getRoomName();
	}

	public final String getRoomId() {
		return getRoomName();
	}

	public final Vector getConversations() {
		return getMemberList();
	}

	public final boolean requiresAlias() {
		return isFlagged();
	}

	public final String getGroupId() {
		return getOwner();
	}

}

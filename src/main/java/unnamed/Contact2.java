package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One contact of a community's list: its WV user id, display name, presence (online flag, status
 * id, status text, client type), the groups it is listed in, its phone numbers and the
 * conversation held with it. The conversation is not persisted; ContactModel links it again after
 * loading.
 */
public final class Contact2 implements Persistable {
    private String id;
    private String displayName = "";
    private String domain = "";
    private String device = "";
    private Vector groups = new Vector();
    private boolean blocked;
    /** Offline until presence says otherwise; every status must be one of the status patterns. */
    private int status = 2;
    private boolean online;
    private String statusText = "";
    private int clientType;
    private String phoneNumber = "";
    private String smsNumber = "";
    private Conversation conversation;

    public Contact2() {
    }

    public Contact2(String id, String displayName, String domain, String group, String device,
                    boolean blocked, int status) {
        this.id = id;
        this.displayName = displayName;
        this.domain = domain;
        this.groups.addElement(group);
        this.device = device;
        this.blocked = blocked;
        this.status = status;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setDisplayName(String name) {
        this.displayName = name;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final String getDevice() {
        return this.device;
    }

    public final boolean isBlocked() {
        return this.blocked;
    }

    /**
     * Status ids come from the community's status patterns; 1 is online and 2 offline.
     */
    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final void setStatusText(String text) {
        this.statusText = text;
    }

    public final int getClientType() {
        return this.clientType;
    }

    public final void setClientType(int type) {
        this.clientType = type;
    }

    /**
     * Names of the groups the contact is listed in.
     */
    public final Vector getGroups() {
        return this.groups;
    }

    public final boolean isInGroup(String group, int communityId) {
        for (int i = 0; i < this.groups.size(); i++) {
            if (StringUtil.sameKey((String) this.groups.elementAt(i), group, communityId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group the contact is already in is not added twice.
     */
    public final void addToGroup(String group, int communityId) {
        if (!isInGroup(group, communityId)) {
            this.groups.addElement(group);
        }
    }

    public final void removeAlias(String group) {
        this.groups.removeElement(group);
    }

    /**
     * The number to call, the first attribute of a phone-number reply.
     */
    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final void setPrimaryAttribute(String number) {
        this.phoneNumber = number;
    }

    /**
     * The number to send SMS to, the second attribute of a phone-number reply.
     */
    public final String getSmsNumber() {
        return this.smsNumber;
    }

    public final void setSecondaryAttribute(String number) {
        this.smsNumber = number;
    }

    public final Conversation getConversation() {
        return this.conversation;
    }

    public final void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Drops the conversation and returns whether there was one.
     */
    public final boolean releaseConversation() {
        boolean had = this.conversation != null;
        this.conversation = null;
        return had;
    }

    public final void clearConversation() {
        this.conversation = null;
    }

    // The names other files use for the members above.

    public final String getAddress() {
        return getId();
    }

    public final void setAddress(String address) {
        setId(address);
    }

    public final String getKey() {
        return getId();
    }

    public final String getAlias() {
        return getId();
    }

    public final void setAlias(String id) {
        setId(id);
    }

    public final String getConversationId() {
        return getId();
    }

    public final String getNickname() {
        return getDisplayName();
    }

    public final String getNick() {
        return getDisplayName();
    }

    public final void setIconId(String name) {
        setDisplayName(name);
    }

    public final int getType() {
        return getStatus();
    }

    public final int getStatusKey() {
        return getStatus();
    }

    public final void setState(int status) {
        setStatus(status);
    }

    public final String getStatusMessage() {
        return getStatusText();
    }

    public final void setStatusMessage(String text) {
        setStatusText(text);
    }

    public final int getIconName() {
        return getClientType();
    }

    public final Vector getAliases() {
        return getGroups();
    }

    public final boolean hasAlias(String group, int communityId) {
        return isInGroup(group, communityId);
    }

    public final void addAlias(String group, int communityId) {
        addToGroup(group, communityId);
    }

    public final void setAccountGroup(String group, int communityId) {
        addToGroup(group, communityId);
    }

    public final Conversation getLastMessage() {
        return getConversation();
    }

    public final Conversation getGroupId() {
        return getConversation();
    }

    public final Conversation getSession() {
        return getConversation();
    }

    public final Conversation getPresence() {
        return getConversation();
    }

    public final String getCallNumber() {
        return getPhoneNumber();
    }

    public final String getMsisdn() {
        return getPhoneNumber();
    }

    // Persistable

    public final String getDescription() {
        return new StringBuffer().append("Contact").append(VersionController.getVersionTag()).toString();
    }

    /**
     * The user id, which is what every caller of getName means.
     */
    public final String getName() {
        return this.id;
    }

    public final boolean tryReadState(DataInputStream in) throws IOException {
        readState(in);
        return true;
    }

    /**
     * Field order must match readState. Null strings are written as empty.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeUTF(this.id == null ? "" : this.id);
        out.writeUTF(this.displayName == null ? "" : this.displayName);
        out.writeUTF(this.domain == null ? "" : this.domain);
        out.writeUTF(this.device == null ? "" : this.device);
        int groupCount = this.groups.size();
        out.writeInt(groupCount);
        for (int i = 0; i < groupCount; i++) {
            out.writeUTF((String) this.groups.elementAt(i));
        }
        out.writeBoolean(this.blocked);
        out.writeInt(this.status);
        out.writeBoolean(this.online);
        out.writeUTF(this.statusText == null ? "" : this.statusText);
        out.writeInt(this.clientType);
        out.writeUTF(this.phoneNumber == null ? "" : this.phoneNumber);
        out.writeUTF(this.smsNumber == null ? "" : this.smsNumber);
    }

    public final void readState(DataInputStream in) throws IOException {
        this.id = in.readUTF();
        this.displayName = in.readUTF();
        this.domain = in.readUTF();
        this.device = in.readUTF();
        int groupCount = in.readInt();
        this.groups = new Vector(groupCount);
        for (int i = 0; i < groupCount; i++) {
            this.groups.addElement(in.readUTF());
        }
        this.blocked = in.readBoolean();
        this.status = in.readInt();
        this.online = in.readBoolean();
        this.statusText = in.readUTF();
        this.clientType = in.readInt();
        this.phoneNumber = in.readUTF();
        this.smsNumber = in.readUTF();
    }

    public final void reset() {
    }
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed field of a response: a two-character key with either a plain value or a list of
 * child fields, as built by ResponseParser.
 */
public final class ProtocolField {
    private String key;
    private String value;
    private Vector children = new Vector();

    public final String getKey() {
        return key;
    }

    public final void setKey(String fieldKey) {
        key = fieldKey;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String fieldValue) {
        value = fieldValue;
    }

    public final void appendValue(String part) {
        value = value == null ? part : value + part;
    }

    public final void addChild(ProtocolField child) {
        children.addElement(child);
    }

    public final boolean hasChildren() {
        return children.size() > 0;
    }

    public final Vector getChildren() {
        return children;
    }

    /**
     * The values of the children, or the plain value alone when there are no children.
     */
    public final String[] getStringArray() {
        if (!hasChildren()) {
            return new String[] {value};
        }
        String[] values = new String[children.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((ProtocolField) children.elementAt(i)).getValue();
        }
        return values;
    }

    /**
     * Maps the keyIndex-th value of each list child to its valueIndex-th value; a missing value is
     * stored as "", and a child too short for the key is skipped. Without children the table is
     * empty.
     */
    public final Hashtable getTable(int keyIndex, int valueIndex) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < children.size(); i++) {
            Vector parts = ((ProtocolField) children.elementAt(i)).getChildren();
            if (keyIndex >= parts.size() || ((ProtocolField) parts.elementAt(keyIndex)).getValue() == null) {
                continue;
            }
            String entry = "";
            if (valueIndex < parts.size() && ((ProtocolField) parts.elementAt(valueIndex)).getValue() != null) {
                entry = ((ProtocolField) parts.elementAt(valueIndex)).getValue();
            }
            table.put(((ProtocolField) parts.elementAt(keyIndex)).getValue(), entry);
        }
        return table;
    }

    public final int getIntValue() {
        return Integer.parseInt(value);
    }

    public final boolean isFlag() {
        return "T".equals(value);
    }
}

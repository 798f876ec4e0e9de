/*
 * Stand-in for the phone book API (JSR-75 PIM): one contact of the phone book.
 */
package javax.microedition.pim;

public interface Contact {

    int FORMATTED_NAME = 105;

    int NAME = 106;

    int NICKNAME = 108;

    int TEL = 115;

    int ATTR_MOBILE = 16;

    int countValues(int field);

    int getAttributes(int field, int index);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}

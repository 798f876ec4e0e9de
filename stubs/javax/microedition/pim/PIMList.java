/*
 * Stand-in for the phone book API (JSR-75 PIM): a list of the phone book.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int[] getSupportedAttributes(int field);

    String getAttributeLabel(int attribute);

    void close() throws PIMException;
}

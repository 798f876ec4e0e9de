/*
 * Contract for objects that write and read their state through data streams and can also be reset,
 * described and named.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {
    boolean tryReadState(DataInputStream input)
            throws IOException;

    void writeState(DataOutputStream output)
            throws IOException;

    void readState(DataInputStream input)
            throws IOException;

    void reset();

    String getDescription();

    String getName();
}

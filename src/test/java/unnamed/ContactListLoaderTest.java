package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.pim.PIM;

import org.junit.Test;

public class ContactListLoaderTest {

    @Test
    public void phoneBookEntriesBecomeNameNumberPairsLabelledWhenSeveral() {
        PIM.addContact("Ann Smith", new String[] {"555"});
        PIM.addContact("Bob", new String[] {"111", "222"});
        PIM.addContact("", new String[] {"999"});
        Vector contacts = ContactListLoader.loadContacts();
        assertEquals(4, contacts.size());
        assertArrayEquals(new String[] {"Ann Smith ", "555"}, (String[]) contacts.elementAt(0));
        assertArrayEquals(new String[] {"Bob  (Mobile)", "111"}, (String[]) contacts.elementAt(1));
        assertArrayEquals(new String[] {"Bob  (Mobile)", "222"}, (String[]) contacts.elementAt(2));
        assertArrayEquals(new String[] {"999", "999"}, (String[]) contacts.elementAt(3));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The refusals of Add contact, from the program's start with a list capped at one contact
 * (maxContactsNumber): an id the code's own check finds invalid, and a contact over the cap.
 */
@RunWith(MidletRunner.class)
@MidletRunner.Jad({"community_maxContactsNumber_OC: 1"})
public class ContactLimitTest {

    @Test
    public void anInvalidIdAndAContactOverTheCapAreRefused() throws Exception {
        ContactsTest.peer("xena");
        ContactsTest.peer("yuki");
        SignInTest.signIn(0, "lima", "pw");
        ContactsTest.menu(new String[] {"Add contact", "By messenger id"});
        ContactsTest.field(0);
        SignInTest.type("xe na");
        ContactsTest.menu(new String[] {"Add"});
        assertEquals("This id is not valid.", ContactsTest.answer());
        SignInTest.waitFor(EditScreen.class);
        SignInTest.key(-7);
        SignInTest.waitFor(CallLogScreen.class);
        assertEquals("xena was added to your list.", ContactsTest.addById("xena"));
        ContactsTest.waitContact("xena", true);
        assertEquals("Your contact list is full. The contact was not added.", ContactsTest.addById("yuki"));
        SignInTest.waitFor(EditScreen.class);
        assertNotNull(AppController.getCommunityData(0).getContact("xena"));
        assertNull(AppController.getCommunityData(0).getContact("yuki"));
    }
}

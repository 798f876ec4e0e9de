/*
 * Reads the device's first PIM contact list and flattens every contact with at least one phone
 * number into String pairs of display text and number. For each contact it gathers the numbers
 * with their labels, then picks a name from the structured name, the formatted name or the
 * nicknames, in that order. Any failure stops reading quietly and returns the entries collected so
 * far, and the list is closed in every case.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class ContactListLoader
{
    /**
     * Not instantiable; only the static loader is used.
     */
    private ContactListLoader()
    {
    }

    /**
     * Returns a Vector of String[2] entries {display text, phone number}; it is empty when no
     * contact list exists or the list has no phone field.
     */
    public static Vector loadContacts()
    {
        Vector contactsData = new Vector();
        ContactList contactList = null;

        PIM pim = PIM.getInstance();
        try
        {
            // Only the first contact list the device reports is read.
            String[] contactNames = pim.listPIMLists(PIM.CONTACT_LIST);

            if(contactNames.length > 0)
            {
                // Opened READ_ONLY since this method only reads; the list is closed once reading
                // ends.
                contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                                                            PIM.READ_ONLY,
                                                            contactNames[0]);
            }

            if((contactList != null) &&
               contactList.isSupportedField(Contact.TEL))
            {
                Enumeration contacts = contactList.items();
                Vector contactsVector = new Vector();

                while(contacts.hasMoreElements())
                {
                    Contact nextContact = (Contact) contacts.nextElement();
                    contactsVector.addElement(nextContact);
                }

                if(contactsVector.size() > 0)
                {
                    // Supported phone attributes, used to find a label for each number.
                    int[] attArray =
                        contactList.getSupportedAttributes(Contact.TEL);

                    for(int i = 0; i < contactsVector.size(); i++)
                    {
                        Contact contact = (Contact) contactsVector.elementAt(i);
                        int phoneCount = contact.countValues(Contact.TEL);
                        Vector fieldsToAdd = new Vector();
                        Vector labels = new Vector();

                        for(int j = 0; j < phoneCount; j++)
                        {
                            int currentAtt = 0;
                            String label = "";

                            // A number's label is taken only when its attribute value equals one
                            // supported attribute exactly. Otherwise, or when the label is empty,
                            // the value index is used, so an unlabeled second number gets label 1.
                            int attIndex = contact.getAttributes(Contact.TEL, j);
                            for(int k = 0; k < attArray.length; k++)
                            {
                                if(attIndex == attArray[k])
                                {
                                    currentAtt = attIndex;
                                    label =
                                        contactList.getAttributeLabel(currentAtt);
                                    break;
                                }
                            }

                            if((label == null) || (label.length() == 0))
                            {
                                label = String.valueOf(j);
                            }

                            // A number that fails to read is skipped without affecting the others;
                            // null numbers are skipped too.
                            try
                            {
                                String st = contact.getString(Contact.TEL, j);

                                if(st != null)
                                {
                                    fieldsToAdd.addElement(st);
                                    labels.addElement(label);
                                }
                            }
                            catch (Throwable th)
                            {
                            }
                        }

                        // Contacts with no readable number produce no entries.
                        if(fieldsToAdd.size() >= 1)
                        {
                            // family name, or the formatted name if no name parts exist
                            String primaryName = "";
                            String givenName = "";
                            String nickNames = "";

                            if(contactList.isSupportedField(Contact.NAME))
                            {
                                int nameCount = contact.countValues(Contact.NAME);

                                // Takes the first name value whose family (index 0) or given
                                // (index 1) part is non-empty.
                                for(int j = 0; j < nameCount; j++)
                                {
                                    try
                                    {
                                        String[] nameArray =
                                            contact.getStringArray(Contact.NAME, j);

                                        if(nameArray != null)
                                        {
                                            if((nameArray.length > 0) &&
                                                    (nameArray[0] != null))
                                            {
                                                primaryName = nameArray[0];
                                            }

                                            if((nameArray.length > 1) &&
                                                    (nameArray[1] != null))
                                            {
                                                givenName = nameArray[1];
                                            }

                                            if((primaryName.length() != 0) ||
                                                    (givenName.length() != 0))
                                            {
                                                break;
                                            }
                                        }
                                    }
                                    catch (Throwable th)
                                    {
                                    }
                                }
                            }

                            if((primaryName.length() == 0) &&
                                    (givenName.length() == 0))
                            {
                                //otherwise try formatted name
                                if(contactList.isSupportedField(Contact.FORMATTED_NAME))
                                {
                                    int formattedNameCount =
                                        contact.countValues(Contact.FORMATTED_NAME);
                                    // Each non-empty formatted name overwrites the previous one,
                                    // so the last one wins.
                                    for(int j = 0; j < formattedNameCount; j++)
                                    {
                                        try
                                        {
                                            String fName =
                                                contact.getString(Contact.FORMATTED_NAME, j);

                                            if((fName != null) && (fName.length() > 0))
                                            {
                                                primaryName = fName;
                                            }
                                        }
                                        catch (Throwable th)
                                        {
                                        }
                                    }
                                }
                            }

                            if(contactList.isSupportedField(Contact.NICKNAME))
                            {
                                int nickCount = contact.countValues(Contact.NICKNAME);
                                // All nicknames are joined with no separator.
                                for(int j = 0; j < nickCount; j++)
                                {
                                    String nick = "";
                                    try
                                    {
                                        nick = contact.getString(Contact.NICKNAME, j);
                                    }
                                    catch (Throwable th)
                                    {
                                    }
                                    nickNames += nick;
                                }
                            }

                            String name = null;
                            // The name is the family name, a space and the given name; family
                            // Smith and given Ann give Smith Ann. Nicknames are used only when
                            // both parts are empty.
                            if((primaryName.length() > 0) || (givenName.length() > 0))
                            {
                                name = primaryName + " " + givenName;
                            }
                            else
                            {
                                name = nickNames;
                            }

                            // One number gives a single entry whose text is the name, or the
                            // number itself when the name is empty.
                            if(fieldsToAdd.size() == 1)
                            {
                                contactsData.addElement(new String[]
                                                             {
                                                                 ((name.length() ==
                                                                   0) ?
                                                                  (String)
                                                                  fieldsToAdd
                                                                  .elementAt(0)
                                                                  : name),
                                                                     (String)
                                                                     fieldsToAdd.elementAt(
                                                                          0)
                                                             });
                            }
                            else
                            {
                                // Several numbers give one entry per number with its label in
                                // parentheses; an unlabeled third number of Smith Ann reads Smith
                                // Ann (2).
                                for(int j = 0; j < fieldsToAdd.size(); j++)
                                {
                                    contactsData.addElement(new String[]
                                        {
                                        ((name.length() == 0) ?
                                            (String) fieldsToAdd.elementAt(j)
                                            : name) + " (" +
                                        (String) labels.elementAt(j) + ")",
                                        (String) fieldsToAdd.elementAt(j)});
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
        }
        finally
        {
            // Closed even after an error; a failure while closing is ignored.
            if(contactList != null)
            {
                try
                {
                    contactList.close();
                }
                catch (Throwable th)
                {
                }
            }
        }

        return contactsData;
    }
}

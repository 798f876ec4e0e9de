/*
 * Holds static fragments of WV-CSP XML requests, split so that a value fits between consecutive
 * array elements, plus settings read at class load.
 */
package unnamed;

public final class XmlTemplates{

    private XmlTemplates(){
    }

    public static String version = "12";

    /**
     * Read once from config when the class initialises, defaulting to 15.
     */
    public static int parserSizeInKB = ConfigManager.getInstance().getInt("parserSizeInKB", 15);

    /**
     * Four parts: the session id goes between parts 0 and 1, the transaction id between 1 and 2,
     * and request content between 2 and 3.
     */
    public static final String[] wvCspEnvelope = {"<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session>" + "<SessionDescriptor><SessionType>Inband</SessionType>" + "<SessionID>", "</SessionID></SessionDescriptor><Transaction>"
            + "<TransactionDescriptor><TransactionMode>Request</TransactionMode>" + "<TransactionID>", "</TransactionID></TransactionDescriptor>"
            + "<TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">",
            "</TransactionContent></Transaction></Session></WV-CSP-Message>"};

    /**
     * The presence value fits between parts 1 and 2, and vCard content between parts 3 and 4.
     */
    public static final String[] presenceUpdateEnvelope = {"<UpdatePresence-Request><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WVPA1.2\">",
            "<Alias><Qualifier>T</Qualifier><PresenceValue>", "</PresenceValue></Alias>", "<ContactInfo><ContainedvCard>",
            "</ContainedvCard></ContactInfo></PresenceSubList></UpdatePresence-Request>"};

    /**
     * The user id goes between the two parts.
     */
    public static final String[] getPresenceEnvelope = {
            "<GetPresence-Request><User><UserID>",
            "</UserID></User><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\">"
                    + "<ContactInfo/><Alias/><StatusContent/></PresenceSubList></GetPresence-Request>"};

    public static char separator = 2;
}

package unnamed;

import java.util.Hashtable;

/**
 * Builds the messaging engine: the one HttpTransport and WvProtocolHandler all communities share,
 * and per community its CommunityUIHandler, ContactModel, TransactionManager and
 * MessageProcessor, joined to each other.
 */
public final class SessionManager {
    private static WvProtocolHandler protocolHandler;

    private SessionManager() {
    }

    /**
     * Starts the transport and the protocol handler on the first call; later calls keep them.
     */
    public static void init() {
        if (protocolHandler == null) {
            HttpTransport.getInstance().start();
            protocolHandler = new WvProtocolHandler();
            CirManager.getInstance().setListener(protocolHandler);
        }
    }

    /**
     * Creates and joins the objects of one community (-1 for general billing); the caller gives
     * the returned handler its view.
     */
    public static CommunityUIHandler openCommunity(int communityId) {
        Hashtable config = new Hashtable();
        config.put("communityID", new Integer(communityId));
        ContactModel model = new ContactModel();
        // The group keys are resolved with the profile id, so the model is reset after setting it.
        model.setProfileId(communityId);
        model.clearAll();
        TransactionManager manager = new TransactionManager(communityId);
        manager.setRequestSender(protocolHandler);
        CommunityUIHandler handler = new CommunityUIHandler();
        handler.configure(config);
        handler.bind(model, manager);
        MessageProcessor processor = new MessageProcessor(model, handler);
        manager.setResponseListener(processor);
        processor.start();
        return handler;
    }
}

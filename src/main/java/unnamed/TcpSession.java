package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The TCP CIR channel of one community: a socket to the server's CIR address, announced with
 * "HELO" and the session id, kept alive by a CirPinger and read by a ResponseReader; a lost
 * connection is reopened by a CirReconnector.
 */
final class TcpSession extends PollScheduler {
    /** Cleared when the session is stopped for good. */
    boolean active;
    /** Set while the socket is open. */
    boolean connected;
    /** Set while a reconnect is wanted. */
    boolean closing;

    private final String host;
    private final int port;
    private final int communityId;
    private final String sessionId;
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    private ResponseReader reader;
    private CirPinger pinger;
    private CirReconnector reconnector;

    TcpSession(WvProtocolHandler listener, String host, int port, int communityId, String sessionId) {
        super(listener);
        this.host = host;
        this.port = port;
        this.communityId = communityId;
        this.sessionId = sessionId;
        name = ConfigManager.getInstance().getString(communityId, "postLoginURL", "");
        active = true;
        start();
    }

    /**
     * Opens the first connection; a failure hands over to the reconnector.
     */
    public final void execute() {
        try {
            if (openSocket(this, host, port)) {
                startReaderWriter(this);
                pingLoop();
                return;
            }
        } catch (Exception e) {
            DebugForm.logError(this, e, "TCPSession connect failed");
        }
        reconnectWithReason(this, 3);
    }

    /**
     * Starts pinging again when no pinger runs.
     */
    public final void startPolling() {
        if (connected && (pinger == null || !pinger.isAlive())) {
            pingLoop();
        }
    }

    public final void stopPolling() {
        disconnect();
    }

    /**
     * A poll request for the community, sent when the server signals pending data.
     */
    final ProtocolPacket writeLine(int community) {
        return createMessage(community);
    }

    /**
     * Starts pinging on the open socket.
     */
    final void pingLoop() {
        pinger = new CirPinger(this);
        pinger.start();
    }

    /**
     * Stops pinging; the socket stays as it is.
     */
    final void disconnect() {
        if (pinger != null) {
            pinger.stopPinging();
        }
    }

    final void setClosing(boolean value) {
        closing = value;
    }

    /**
     * Stops the session for good and closes the socket.
     */
    final void stopConnection() {
        active = false;
        disconnect();
        if (reader != null) {
            reader.stopped = true;
        }
        closeSocket(this);
    }

    static int getPingRate(TcpSession session) {
        return pollRate;
    }

    static OutputStream getOutput(TcpSession session) {
        return session.output;
    }

    static String getHost(TcpSession session) {
        return session.host;
    }

    static int getPort(TcpSession session) {
        return session.port;
    }

    static int getCommunityId(TcpSession session) {
        return session.communityId;
    }

    static CirPinger getReader(TcpSession session) {
        return session.pinger;
    }

    static void setClosing(TcpSession session, boolean value) {
        session.closing = value;
    }

    static void clearReconnector(TcpSession session, CirReconnector value) {
        session.reconnector = value;
    }

    /**
     * Waits before each reconnect attempt, all from TCPCIRreconnectRate; a rate of 0 means no
     * reconnect.
     */
    static long[] getBackoffTimes(TcpSession session) {
        return new long[] {reconnectRate, reconnectRate, reconnectRate};
    }

    /**
     * Drops the socket and starts a reconnector unless one is running or the session was stopped.
     * The reason (3 read failure, 4 unanswered ping) is not used further.
     */
    static void reconnectWithReason(TcpSession session, int reason) {
        if (!session.active || session.reconnector != null) {
            return;
        }
        session.disconnect();
        closeSocket(session);
        session.closing = true;
        session.reconnector = new CirReconnector(session);
        session.reconnector.start();
    }

    /**
     * Opens socket://host:port; returns false when that fails.
     */
    static boolean openSocket(TcpSession session, String host, int port) {
        try {
            session.socket = (StreamConnection) Connector.open("socket://" + host + ":" + port);
            session.input = session.socket.openInputStream();
            session.output = session.socket.openOutputStream();
            session.connected = true;
        } catch (Exception e) {
            closeSocket(session);
        }
        return session.connected;
    }

    private static void closeSocket(TcpSession session) {
        session.connected = false;
        try {
            if (session.input != null) {
                session.input.close();
            }
            if (session.output != null) {
                session.output.close();
            }
            if (session.socket != null) {
                session.socket.close();
            }
        } catch (IOException e) {
        }
        session.input = null;
        session.output = null;
        session.socket = null;
    }

    /**
     * Starts reading the socket and announces the session with "HELO" and the session id.
     */
    static void startReaderWriter(TcpSession session) throws IOException {
        session.reader = new ResponseReader(session);
        session.reader.start();
        writeLine(session, "HELO " + session.sessionId);
    }

    static void writeLine(TcpSession session, String line) throws IOException {
        session.output.write((line + "\r\n").getBytes());
        session.output.flush();
    }

    /**
     * Reads up to the next line feed, without the line end; the end of the stream throws.
     */
    static String readLine(TcpSession session) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = session.input.read()) != '\n') {
            if (c == -1) {
                throw new IOException("CIR connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}

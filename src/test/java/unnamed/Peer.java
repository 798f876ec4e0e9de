package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second user for the tests: signs in to the gateway stand-in over HTTP as another client would
 * and sends compact requests, so a test can watch the program react to another person.
 */
public class Peer {

    private final String url;

    private String session;

    private int seq = 500;

    public Peer(String community) {
        url = "http://localhost:" + Integer.getInteger("gateway.port", 18080) + "/gw/" + community;
    }

    /** Signs in (registering the user the first time); returns the reply. */
    public String signIn(String user, String password) throws Exception {
        String reply = post("WV12LR" + (seq++) + " UI=wv:" + user + " PW=" + password + " SC=" + user);
        if (reply.indexOf(" SI=") > 0) {
            session = reply.substring(reply.indexOf(" SI=") + 4).split(" ")[0];
        }
        return reply;
    }

    /** Sends "WV12<code><seq> SI=<session> <fields>"; returns the reply. */
    public String send(String code, String fields) throws Exception {
        return post("WV12" + code + (seq++) + " SI=" + session + (fields.length() > 0 ? " " + fields : ""));
    }

    /** Polls until an item whose code is the given one arrives (other items are passed over). */
    public String await(String code) throws Exception {
        for (int i = 0; i < 100; i++) {
            String item = send("PO", "");
            if (item.startsWith("WV12" + code)) {
                return item;
            }
            if (item.length() == 0) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("no " + code + " for the peer");
    }

    private String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            reply.write(buf, 0, n);
        }
        in.close();
        return new String(reply.toByteArray(), "UTF-8");
    }
}

/*
 * Stand-in for the messaging gateway, which can't be had: a small server on this machine that
 * speaks the client's compact WV-CSP text protocol (WV12<code><seq> KEY=VALUE ...) over HTTP POST,
 * the two XML presence requests, polling, keep-alive/rebind and an optional TCP CIR channel. It
 * keeps accounts, contact lists, presence, messages and chat rooms in memory and answers from that
 * state. Each community has its own path (/gw/OC, /gw/MSN, ...) and its own accounts; a user who
 * signs in the first time is registered with that password. Billing requests, and the sign-in
 * of users whose name starts with "unpaid", are answered as unpaid; clients before version 1
 * (CI=.../0.x) are told to upgrade. Other paths: POST/GET /content/... stores and serves uploaded
 * pictures, GET /files/... serves files from the folder named by -Dgateway.files (help texts, OTA
 * config). Started with -Dsms.inbox=<folder> (the phone's SMS inbox, as the program's SMS
 * stand-in reads it), it writes a wake-up SMS there for each item queued to a session whose
 * capabilities asked for SMS CIR (SC,SS).
 *
 * Run: java -cp target/classes gateway.Gateway [port] [cirPort]   (defaults 18080, 0 = no CIR)
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class Gateway {

    /** One request or reply: WV12 + code + seq + fields. */
    static final class Packet {
        String code;
        String seq;
        final Map<String, Object> fields = new LinkedHashMap<>();

        String str(String key) {
            Object v = fields.get(key);
            return v instanceof String ? (String) v : null;
        }
    }

    static final class Account {
        final String user;
        final String password;
        /** list id -> (contact id -> nick) */
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();
        final Set<String> granted = new HashSet<>();
        final LinkedList<String[]> offline = new LinkedList<>();
        boolean online;
        boolean invisible;
        String availability = "AVAILABLE";
        String status = "";
        String alias = "";
        String vcard;
        /**
         * the attributes others see without asking (answer to GA): DA removes them all, CA adds its PS;
         * none at first, which the client reads as "ask before others add me" (a list without OS or UA)
         */
        final Set<String> attributes = new LinkedHashSet<>();

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    static final class Session {
        final String id;
        final Community community;
        final Account account;
        final String cookie;
        final Set<String> watched = new HashSet<>();
        final LinkedList<String[]> queue = new LinkedList<>();
        final Map<String, String> nicks = new HashMap<>();
        String lastRequest;
        String lastReply;
        Writer cir;
        boolean sms;

        Session(String id, Community community, Account account, String cookie) {
            this.id = id;
            this.community = community;
            this.account = account;
            this.cookie = cookie;
        }
    }

    static final class Room {
        final String id;
        String name;
        String type = "Private";
        String topic = "";
        /** nick -> session */
        final Map<String, Session> members = new LinkedHashMap<>();

        Room(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Community {
        final String name;
        final Map<String, Account> accounts = new HashMap<>();
        final Map<String, Room> rooms = new LinkedHashMap<>();

        Community(String name) {
            this.name = name;
        }
    }

    final Map<String, Community> communities = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, byte[]> content = new HashMap<>();
    final AtomicInteger counter = new AtomicInteger(1);
    final int cirPort;
    HttpServer server;
    ServerSocket cirServer;

    /** The x-id-imsi header of the request being answered (the phone's subscriber id). */
    String imsi;

    /** Every compact request and CIR line received, in order, for tests to look at. */
    public final List<String> received = new Vector<>();

    final List<Socket> cirSockets = new Vector<>();

    public Gateway(int cirPort) {
        this.cirPort = cirPort;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int cir = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        new Gateway(cir).start(port);
        System.out.println("gateway listening on http://localhost:" + port + "/gw/<community>");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        if (cirPort > 0) {
            cirServer = new ServerSocket(cirPort, 10, InetAddress.getLoopbackAddress());
            Thread t = new Thread(this::acceptCir, "cir");
            t.setDaemon(true);
            t.start();
        }
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        if (path.startsWith("/content/")) {
            if ("POST".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    content.put(path, body);
                }
                status = 201;
                reply = new byte[0];
            } else {
                synchronized (this) {
                    reply = content.get(path);
                }
                if (reply == null) {
                    status = 404;
                    reply = new byte[0];
                }
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            }
        } else if (path.startsWith("/files/")) {
            File dir = new File(System.getProperty("gateway.files", "stubs/gateway/files"));
            File f = new File(dir, path.substring(7));
            if (f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                reply = Files.readAllBytes(f.toPath());
            } else {
                status = 404;
                reply = new byte[0];
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            String name = path.substring(path.lastIndexOf('/') + 1).toUpperCase();
            String out;
            synchronized (this) {
                imsi = ex.getRequestHeaders().getFirst("x-id-imsi");
                out = text.indexOf("WV-CSP-Message") >= 0 ? xml(name, text)
                        : path.startsWith("/billing") ? billing(text) : compact(name, text);
            }
            reply = out.getBytes(StandardCharsets.UTF_8);
            if (Boolean.getBoolean("gateway.trace")) {
                System.err.println("GW> " + text + "\nGW< " + out);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Billing: every request is answered as unpaid. The billing-info request (LR) gets the offer
     * as a system message (SY: body, no bubble, the text shown, no options, the link to pay);
     * a purchase (YS) gets 902.
     */
    String billing(String text) {
        StringBuilder out = new StringBuilder();
        for (Packet p : parseAll(text)) {
            append(out, "LR".equals(p.code) ? reply("SY", p.seq, "SQ", "((BILLING,F,\"Payment required: "
                    + "1 EUR a day.\",(),\"http://localhost/pay\"))")
                    : reply("ST", p.seq, "ST", "(902,\"Payment required\")"));
        }
        return out.toString();
    }

    String compact(String communityName, String text) {
        received.add(text);
        Community c = communities.computeIfAbsent(communityName, Community::new);
        List<Packet> packets = parseAll(text);
        Session cached = packets.isEmpty() ? null : sessions.get(packets.get(0).str("SI"));
        if (cached != null && text.equals(cached.lastRequest)) {
            return cached.lastReply;
        }
        StringBuilder out = new StringBuilder();
        for (Packet p : packets) {
            append(out, request(c, p));
        }
        Session s = packets.isEmpty() ? null : sessions.get(packets.get(0).str("SI"));
        if (s != null) {
            s.lastRequest = text;
            s.lastReply = out.toString();
        }
        return out.toString();
    }

    static void append(StringBuilder out, String part) {
        if (part.length() > 0) {
            out.append(out.length() > 0 ? " & " : "").append(part);
        }
    }

    // ---------------------------------------------------------------- requests

    String request(Community c, Packet p) {
        if ("LR".equals(p.code)) {
            return login(c, p);
        }
        Session s = sessions.get(p.str("SI"));
        if (s == null || s.community != c) {
            return reply("DI", p.seq, "ST", "(604,\"Session expired\")");
        }
        Account me = s.account;
        switch (p.code) {
            case "CP":
                String ap = "(MT,1)";
                if (cirPort > 0 && String.valueOf(p.fields.get("CA")).contains("ST")) {
                    ap += ",(TA,127.0.0.1),(TP," + cirPort + ")";
                }
                s.sms = String.valueOf(p.fields.get("CA")).contains("SS");
                return reply("PC", p.seq, "AP", "(" + ap + ")");
            case "GB":
                return reply("BG", p.seq, "BU", "T", "BL", list(new ArrayList<>(wv(me.blocked))));
            case "GL":
                return reply("LG", p.seq, "CL", list(new ArrayList<>(me.lists.keySet())));
            case "LM":
                return manageList(s, p);
            case "SB":
                String cl = p.str("CL");
                if (cl != null && me.lists.containsKey(cl)) {
                    s.watched.add(cl);
                    List<String> ids = new ArrayList<>(me.lists.get(cl).keySet());
                    if (!ids.isEmpty()) {
                        queue(s, "PN", "PR", presence(c, me.user, ids));
                    }
                }
                return ok(p);
            case "UP":
                updatePresence(me, p.fields.get("UV"));
                notifyWatchers(c, me);
                return ok(p);
            case "GP":
                List<String> ids = strings(p.fields.get("UI"));
                if (ids.isEmpty() && p.str("CL") != null && me.lists.containsKey(p.str("CL"))) {
                    ids.addAll(me.lists.get(p.str("CL")).keySet());
                }
                if (ids.isEmpty()) {
                    ids.add(me.user);
                }
                return reply("PG", p.seq, "PR", presence(c, me.user, ids));
            case "GA":
                return reply("AG", p.seq, "DA", list(new ArrayList<>(me.attributes)));
            case "DA":
                me.attributes.clear();
                return ok(p);
            case "CA":
                if (p.str("CL") == null) { // with CL it is a contact list's attribute list
                    me.attributes.addAll(strings(p.fields.get("PS")));
                }
                return ok(p);
            case "SM":
                sendMessage(s, p);
                return reply("MS", p.seq, "ST", "200");
            case "PO":
                if (s.queue.isEmpty()) {
                    return "";
                }
                String[] item = s.queue.removeFirst();
                return reply(item[0], p.seq, slice(item));
            case "KA":
                return reply("AK", p.seq, "KA", "180");
            case "OR":
                if (!String.valueOf(p.fields.get("EB")).contains("SP")) {
                    logout(s);
                }
                return ok(p);
            case "BE":
                for (String id : strings(p.fields.get("BL"))) {
                    me.blocked.add(norm(id));
                    me.granted.remove(norm(id));
                }
                for (String id : strings(p.fields.get("UU"))) {
                    me.blocked.remove(norm(id));
                    me.granted.add(norm(id));
                }
                notifyWatchers(c, me);
                return ok(p);
            case "RP":
                String requester = norm(p.str("UI"));
                if ("T".equals(p.str("AC"))) {
                    me.granted.add(requester);
                } else {
                    me.granted.remove(requester);
                }
                notifyWatchers(c, me);
                return ok(p);
            case "SR":
                return search(c, p);
            case "CG":
                String gid = p.str("GI");
                Map<String, String> props = table(p.fields.get("GP"));
                Room room = new Room(gid, props.containsKey("NM") ? props.get("NM") : gid);
                if (props.containsKey("TY")) {
                    room.type = props.get("TY");
                }
                if (props.containsKey("TO")) {
                    room.topic = props.get("TO");
                }
                c.rooms.put(gid, room);
                return ok(p);
            case "JG":
                return join(s, p);
            case "LU":
                leave(s, c.rooms.get(p.str("GI")));
                return reply("UL", p.seq, "GI", p.str("GI"));
            case "GR":
                Room r = c.rooms.get(p.str("GI"));
                if (r == null) {
                    return reply("ST", p.seq, "ST", "(800,\"Group does not exist\")");
                }
                return reply("RG", p.seq, "GP", "((NM," + q(r.name) + "),(TY," + r.type + "),(TO,"
                        + q(r.topic) + "),(AU," + r.members.size() + "))");
            case "IR":
                for (String id : strings(p.fields.get("RE"))) {
                    deliver(c, norm(id), new String[] {"IU", "II", q(p.str("II")), "SE", "wv:" + me.user,
                            "GI", p.str("GI"), "IT", "GR"});
                }
                return ok(p);
            case "GZ":
                // The phone numbers of the users asked for (UI, or the members of list CL): a
                // user's number is the TEL line of the vCard they published, for calls and SMS.
                List<String> asked = strings(p.fields.get("UI"));
                if (p.str("CL") != null && me.lists.containsKey(p.str("CL"))) {
                    asked.addAll(me.lists.get(p.str("CL")).keySet());
                }
                StringBuilder up = new StringBuilder("(");
                for (String id : asked) {
                    Account a = c.accounts.get(norm(id));
                    for (String line : a == null || a.vcard == null ? new String[0] : a.vcard.split("\r?\n")) {
                        if (line.startsWith("TEL")) {
                            String tel = q(line.substring(line.indexOf(':') + 1).trim());
                            up.append(up.length() > 1 ? "," : "").append("(wv:").append(a.user).append(",(")
                                    .append(tel).append(',').append(tel).append("))");
                            break;
                        }
                    }
                }
                return reply("ZG", p.seq, "ST", "200", "UP", up + ")");
            case "YS":
                return reply("ST", p.seq, "ST", "(902,\"Payment required\")");
            default:
                return ok(p);
        }
    }

    String login(Community c, Packet p) {
        String user = norm(p.str("UI"));
        String pw = p.str("PW");
        if (user.length() == 0 && imsi != null) {
            // seamless sign-in: no id given, the network names the phone by its subscriber id
            user = norm(imsi);
        }
        if (user.length() == 0) {
            return reply("ST", p.seq, "ST", "(531,\"Unknown user\")");
        }
        if (String.valueOf(p.str("CI")).contains("/0.")) {
            // clients before version 1 must upgrade: 503 with error 5031 and the upgrade link
            return reply("ST", p.seq, "ST", "(503,\"Upgrade required\")", "EB",
                    "(x,(ER,5031),(x,\"http://localhost/upgrade\"))");
        }
        if (user.startsWith("unpaid")) {
            return reply("ST", p.seq, "ST", "(902,\"Payment required\")");
        }
        Account a = c.accounts.get(user);
        if (a == null) {
            a = new Account(user, pw == null ? "" : pw);
            Map<String, String> friends = new LinkedHashMap<>();
            a.lists.put("wv:" + user + "/Friends", friends);
            c.accounts.put(user, a);
        } else if (!a.password.equals(pw)) {
            return reply("ST", p.seq, "ST", "(409,\"Invalid password\")");
        }
        for (Session old : new ArrayList<>(sessions.values())) {
            if (old.account == a) {
                deliverTo(old, new String[] {"DI", "ST", "(410,\"Signed in elsewhere\")"});
                sessions.remove(old.id);
            }
        }
        Session s = new Session("S" + counter.getAndIncrement() + Long.toString(System.nanoTime() % 100000, 36),
                c, a, p.str("SC"));
        sessions.put(s.id, s);
        a.online = true;
        while (!a.offline.isEmpty()) {
            s.queue.add(a.offline.removeFirst());
        }
        notifyWatchers(c, a);
        return reply("RL", p.seq, "SI", s.id);
    }

    void logout(Session s) {
        sessions.remove(s.id);
        for (Room r : s.community.rooms.values()) {
            leave(s, r);
        }
        boolean other = false;
        for (Session o : sessions.values()) {
            other |= o.account == s.account;
        }
        if (!other) {
            s.account.online = false;
            notifyWatchers(s.community, s.account);
        }
    }

    String manageList(Session s, Packet p) {
        Account me = s.account;
        String cl = p.str("CL");
        Map<String, String> members = me.lists.get(cl);
        Object an = p.fields.get("AN");
        Map<String, String> listed = members;
        if (an != null && members == null) {
            // A rename names the new nick in CL and the list in the table.
            for (Object pair : (List<?>) an) {
                List<?> kv = (List<?>) pair;
                Map<String, String> l = me.lists.get(String.valueOf(kv.get(0)));
                if (l != null && l.containsKey(norm((String) kv.get(1)))) {
                    l.put(norm((String) kv.get(1)), cl);
                    members = l;
                    cl = (String) kv.get(0);
                }
            }
        } else if (an instanceof List && members != null) {
            // An address-book upload (EB ...(BU,AP)) names phone numbers: each becomes the user
            // who published that number (TEL line of the vCard), if any; the reply lists only
            // the members it added.
            boolean numbers = String.valueOf(p.fields.get("EB")).contains("BU");
            if (numbers) {
                listed = new LinkedHashMap<>();
            }
            for (Object pair : (List<?>) an) {
                List<?> kv = (List<?>) pair;
                String id = norm((String) kv.get(1));
                for (Account a : numbers ? s.community.accounts.values() : new ArrayList<Account>()) {
                    for (String line : a.vcard == null ? new String[0] : a.vcard.split("\\r?\\n")) {
                        if (line.startsWith("TEL") && line.substring(line.indexOf(':') + 1).trim().equals(id)) {
                            id = a.user;
                        }
                    }
                }
                members.put(id, (String) kv.get(0));
                listed.put(id, (String) kv.get(0));
                Account other = s.community.accounts.get(id);
                if (other != null && other.attributes.containsAll(Arrays.asList("OS", "UA"))) {
                    other.granted.add(me.user); // a user who is not asked first: as if the request were accepted
                }
                if (other != null && !other.granted.contains(me.user)) {
                    deliver(s.community, id, new String[] {"PR", "UI", "wv:" + me.user});
                } else if (other != null) {
                    // already authorised (e.g. the user who asked, once accepted): its presence now
                    queue(s, "PN", "PR", presence(s.community, me.user, Collections.singletonList(id)));
                }
            }
        }
        if (members == null) {
            return reply("ML", p.seq, "ST", "700", "UN", "()");
        }
        for (Object pair : listOf(p.fields.get("RN"))) {
            List<?> kv = (List<?>) pair;
            members.remove(norm((String) kv.get(kv.size() - 1)));
        }
        StringBuilder un = new StringBuilder("(");
        for (Map.Entry<String, String> e : (listed == null ? members : listed).entrySet()) {
            un.append(un.length() > 1 ? "," : "").append("(").append(q(e.getValue())).append(",wv:")
                    .append(e.getKey()).append(")");
        }
        String name = cl.substring(cl.indexOf('/') + 1);
        return reply("ML", p.seq, "ST", "200", "CP", "((DN," + q(name) + "))", "UN", un + ")");
    }

    void updatePresence(Account a, Object uv) {
        for (Object row : listOf(uv)) {
            List<?> r = (List<?>) row;
            String key = String.valueOf(r.get(0));
            String flag = r.size() > 1 ? String.valueOf(r.get(1)) : "T";
            String value = r.size() > 2 ? String.valueOf(r.get(2)) : "";
            if ("OS".equals(key)) {
                a.invisible = "F".equals(flag);
            } else if ("ST".equals(key)) {
                a.status = value;
            } else if ("AI".equals(key)) {
                a.alias = value;
            } else if ("UA".equals(key)) {
                a.availability = value;
            }
        }
    }

    /** The PR value for ids as seen by viewer. */
    String presence(Community c, String viewer, List<String> ids) {
        StringBuilder out = new StringBuilder("(");
        for (String raw : ids) {
            String id = norm(raw);
            Account a = c.accounts.get(id);
            boolean visible = a != null && (id.equals(viewer) || a.granted.contains(viewer))
                    && !a.blocked.contains(viewer);
            boolean on = visible && a.online && !a.invisible;
            out.append(out.length() > 1 ? "," : "").append("(wv:").append(id).append(",((OS,T,")
                    .append(on ? "T" : "F").append("),(UA,T,").append(visible ? a.availability : "NOT_AVAILABLE")
                    .append("),(ST,T,").append(q(visible ? a.status : "")).append("),(AI,T,")
                    .append(q(a == null || a.alias.length() == 0 ? id : a.alias)).append("),(CT,T,MP)))");
        }
        return out.append(")").toString();
    }

    /** Queues a PN with a's presence to every session watching a list that holds a. */
    void notifyWatchers(Community c, Account a) {
        for (Session s : sessions.values()) {
            if (s.community != c || s.account == a) {
                continue;
            }
            for (String cl : s.watched) {
                Map<String, String> l = s.account.lists.get(cl);
                if (l != null && l.containsKey(a.user)) {
                    List<String> one = new ArrayList<>();
                    one.add(a.user);
                    queue(s, "PN", "PR", presence(c, s.account.user, one));
                    break;
                }
            }
        }
    }

    void sendMessage(Session s, Packet p) {
        Community c = s.community;
        String text = p.str("MC") == null ? "" : p.str("MC");
        String gid = p.str("RG");
        Object rm = p.fields.get("RM");
        if (rm instanceof List && !((List<?>) rm).isEmpty()) {
            List<?> to = (List<?>) ((List<?>) rm).get(0);
            Room r = c.rooms.get(String.valueOf(to.get(1)));
            Session target = r == null ? null : r.members.get(String.valueOf(to.get(0)));
            if (r != null && target == null) { // an answer to an invitation names the inviter's id
                for (Session m : r.members.values()) {
                    target = m.account.user.equals(norm(String.valueOf(to.get(0)))) ? m : target;
                }
            }
            if (target != null) {
                String from = s.nicks.containsKey(r.id) ? s.nicks.get(r.id) : s.account.user;
                deliverTo(target, new String[] {"NM", "SM", "((" + q(from) + "," + r.id + "))",
                        "MC", q(text), "RM", "((" + q(String.valueOf(to.get(0))) + "," + r.id + "))"});
            }
        } else if (gid != null && gid.length() > 0) {
            Room r = c.rooms.get(gid);
            if (r != null) {
                for (Session m : r.members.values()) {
                    if (m != s) {
                        deliverTo(m, new String[] {"NM", "SM", "((" + q(s.nicks.get(gid)) + "," + gid + "))",
                                "MC", q(text)});
                    }
                }
            }
        } else {
            for (String to : strings(p.fields.get("RE"))) {
                Account a = c.accounts.get(norm(to));
                if (a != null && !a.blocked.contains(s.account.user)) {
                    deliver(c, a.user, new String[] {"NM", "SE", "wv:" + s.account.user, "MC", q(text),
                            "MI", "m" + counter.getAndIncrement(), "DT",
                            new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date())});
                }
            }
        }
    }

    String search(Community c, Packet p) {
        Map<String, String> sp = table(p.fields.get("SP"));
        List<String> hits = new ArrayList<>();
        if (sp.containsKey("GN") || sp.containsKey("GT")) {
            for (Room r : c.rooms.values()) {
                String gn = sp.get("GN");
                // only public rooms are found (the client names a found room only when public)
                if ("Public".equals(r.type) && ("*".equals(gn) || matches(r.name, gn) || matches(r.topic, sp.get("GT")))) {
                    hits.add(r.id);
                }
            }
        } else {
            for (Account a : c.accounts.values()) {
                String card = a.vcard == null ? "" : a.vcard;
                if (matches(a.user, sp.get("UF")) || matches(a.user, sp.get("UL")) || matches(a.alias, sp.get("UA"))
                        || matches(card, sp.get("UF")) || matches(card, sp.get("UL"))
                        || (sp.get("UM") != null && sp.get("UM").length() > 0 && card.contains(sp.get("UM")))) {
                    hits.add("wv:" + a.user);
                }
            }
        }
        return reply("RS", p.seq, "SD", "sr" + counter.getAndIncrement(), "SF", String.valueOf(hits.size()),
                "CF", "T", "SX", "0", "SR", list(hits));
    }

    static boolean matches(String value, String wanted) {
        return wanted != null && wanted.length() > 0 && value != null
                && value.toLowerCase().contains(wanted.toLowerCase());
    }

    String join(Session s, Packet p) {
        String gid = p.str("GI");
        Room r = s.community.rooms.get(gid);
        if (r == null) {
            return reply("ST", p.seq, "ST", "(800,\"Group does not exist\")");
        }
        if (r.members.containsValue(s)) {
            return reply("ST", p.seq, "ST", "(807,\"Already joined\")");
        }
        List<?> sn = listOf(p.fields.get("SN"));
        String nick = sn.isEmpty() ? s.account.user : String.valueOf(((List<?>) sn.get(0)).get(0));
        if (r.members.containsKey(nick)) {
            return reply("ST", p.seq, "ST", "(811,\"Screen name in use\")");
        }
        for (Session m : r.members.values()) {
            deliverTo(m, new String[] {"GG", "GI", gid, "JU", "((" + q(nick) + "," + q(nick) + "))"});
        }
        r.members.put(nick, s);
        s.nicks.put(gid, nick);
        StringBuilder ju = new StringBuilder("(");
        for (String n : r.members.keySet()) {
            ju.append(ju.length() > 1 ? "," : "").append("(").append(q(n)).append(",").append(q(n)).append(")");
        }
        return reply("GJ", p.seq, "JU", ju + ")");
    }

    void leave(Session s, Room r) {
        if (r == null) {
            return;
        }
        String nick = s.nicks.remove(r.id);
        if (nick != null && r.members.remove(nick) != null) {
            for (Session m : r.members.values()) {
                deliverTo(m, new String[] {"GG", "GI", r.id, "LU", "((" + q(nick) + "," + q(nick) + "))"});
            }
            if (r.members.isEmpty() && !"Public".equals(r.type)) {
                s.community.rooms.remove(r.id); // a private room ends with its last member
            }
        }
    }

    /** Queues an item for every session of user, or keeps it until the user signs in. */
    void deliver(Community c, String user, String[] item) {
        boolean online = false;
        for (Session s : sessions.values()) {
            if (s.community == c && s.account.user.equals(user)) {
                deliverTo(s, item);
                online = true;
            }
        }
        Account a = c.accounts.get(user);
        if (!online && a != null) {
            a.offline.add(item);
        }
    }

    void queue(Session s, String code, String key, String value) {
        deliverTo(s, new String[] {code, key, value});
    }

    void deliverTo(Session s, String[] item) {
        s.queue.add(item);
        if (s.cir != null) {
            try {
                s.cir.write("WVCI 1.2 " + (s.cookie == null ? s.id : s.cookie) + "\r\n");
                s.cir.flush();
            } catch (IOException e) {
                s.cir = null;
            }
        }
        if (s.sms && System.getProperty("sms.inbox") != null) {
            smsWakeup(s);
        }
    }

    /**
     * Puts the wake-up SMS (sender, then the text the client's SMS CIR handler looks for: the
     * login cookie) in the phone's SMS inbox folder: written under a name starting with "." and
     * then renamed, so the phone never reads half a file; names sort in the order sent.
     */
    void smsWakeup(Session s) {
        String name = String.format("%d-%06d", System.currentTimeMillis(), counter.getAndIncrement());
        File dir = new File(System.getProperty("sms.inbox"));
        File part = new File(dir, "." + name);
        try {
            Files.write(part.toPath(), ("gateway\nWVCI 1.2 " + (s.cookie == null ? s.id : s.cookie) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // no folder: no SMS
        }
    }

    // ---------------------------------------------------------------- XML presence

    String xml(String communityName, String text) {
        Community c = communities.computeIfAbsent(communityName, Community::new);
        Session s = sessions.get(between(text, "<SessionID>", "</SessionID>"));
        String head = "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session>"
                + "<Transaction><TransactionContent>";
        String tail = "</TransactionContent></Transaction></Session></WV-CSP-Message>";
        if (s == null) {
            return head + "<Status><Result><Code>604</Code><Description>Session expired</Description></Result>"
                    + "</Status>" + tail;
        }
        if (text.contains("UpdatePresence-Request")) {
            s.account.vcard = between(text, "<ContainedvCard>", "</ContainedvCard>");
            return head + "<Status><Result><Code>200</Code></Result></Status>" + tail;
        }
        String id = norm(between(text, "<UserID>", "</UserID>"));
        Account a = c.accounts.get(id);
        if (a == null) {
            return head + "<GetPresence-Response><Result><Code>531</Code><Description>Unknown user</Description>"
                    + "</Result></GetPresence-Response>" + tail;
        }
        String card = a.vcard != null ? a.vcard : "BEGIN:vCard\nVERSION:3.0\nN:" + a.user + ";;\nEND:vCard";
        return head + "<GetPresence-Response><Result><Code>200</Code></Result><Presence><UserID>wv:" + a.user
                + "</UserID><PresenceSubList><Alias><Qualifier>T</Qualifier><PresenceValue>"
                + (a.alias.length() > 0 ? a.alias : a.user) + "</PresenceValue></Alias><StatusContent>"
                + "<Qualifier>T</Qualifier><DirectContent>" + a.status + "</DirectContent></StatusContent>"
                + "<ContactInfo><Qualifier>T</Qualifier><ContainedvCard>" + card + "</ContainedvCard>"
                + "</ContactInfo></PresenceSubList></Presence></GetPresence-Response>" + tail;
    }

    static String between(String text, String open, String close) {
        int i = text.indexOf(open);
        int j = i < 0 ? -1 : text.indexOf(close, i + open.length());
        return j < 0 ? "" : text.substring(i + open.length(), j);
    }

    // ---------------------------------------------------------------- TCP CIR

    void acceptCir() {
        while (!cirServer.isClosed()) {
            try {
                Socket socket = cirServer.accept();
                Thread t = new Thread(() -> serveCir(socket), "cir-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Closes the open CIR connections, as a dropped network would. */
    public void dropCir() throws IOException {
        for (Socket socket : new ArrayList<>(cirSockets)) {
            socket.close();
        }
    }

    void serveCir(Socket socket) {
        cirSockets.add(socket);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null;) {
                received.add("CIR " + line);
                synchronized (this) {
                    for (String word : line.trim().split(" ")) {
                        Session s = sessions.get(word);
                        if (s != null) {
                            s.cir = out;
                        }
                    }
                    out.write("OK\r\n");
                    out.flush();
                }
            }
            socket.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    // ---------------------------------------------------------------- wire format

    static List<Packet> parseAll(String text) {
        List<Packet> out = new ArrayList<>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) == '"') {
                quoted = !quoted;
            }
            if (i == text.length() || (!quoted && text.startsWith(" & WV", i))) {
                String part = text.substring(start, i).trim();
                if (part.startsWith("WV") && part.length() > 6) {
                    out.add(parse(part));
                }
                start = i + 3;
            }
        }
        return out;
    }

    static Packet parse(String part) {
        Packet p = new Packet();
        p.code = part.substring(4, 6);
        int i = 6;
        while (i < part.length() && part.charAt(i) != ' ') {
            i++;
        }
        p.seq = part.substring(6, i);
        int[] pos = {i};
        while (pos[0] < part.length()) {
            while (pos[0] < part.length() && part.charAt(pos[0]) == ' ') {
                pos[0]++;
            }
            int k = pos[0];
            while (pos[0] < part.length() && part.charAt(pos[0]) != '=' && part.charAt(pos[0]) != ' ') {
                pos[0]++;
            }
            String key = part.substring(k, pos[0]);
            if (key.length() == 0) {
                break;
            }
            if (pos[0] < part.length() && part.charAt(pos[0]) == '=') {
                pos[0]++;
                p.fields.put(key, value(part, pos, true));
            } else {
                p.fields.put(key, null);
            }
        }
        return p;
    }

    /** Reads a value at pos: a quoted string, a (list) or plain text up to a delimiter. */
    static Object value(String s, int[] pos, boolean top) {
        if (pos[0] >= s.length()) {
            return "";
        }
        char ch = s.charAt(pos[0]);
        if (ch == '"') {
            StringBuilder out = new StringBuilder();
            pos[0]++;
            while (pos[0] < s.length()) {
                char c = s.charAt(pos[0]++);
                if (c == '"') {
                    if (pos[0] < s.length() && s.charAt(pos[0]) == '"') {
                        out.append('"');
                        pos[0]++;
                    } else {
                        break;
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
        if (ch == '(') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (pos[0] < s.length() && s.charAt(pos[0]) != ')') {
                while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') {
                    pos[0]++;
                }
                list.add(value(s, pos, false));
                if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return list;
        }
        int start = pos[0];
        while (pos[0] < s.length() && (top ? s.charAt(pos[0]) != ' '
                : s.charAt(pos[0]) != ',' && s.charAt(pos[0]) != ')')) {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }

    static String reply(String code, String seq, String... kv) {
        StringBuilder out = new StringBuilder("WV12").append(code).append(seq);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            out.append(' ').append(kv[i]).append('=').append(kv[i + 1]);
        }
        return out.toString();
    }

    static String ok(Packet p) {
        return reply("ST", p.seq, "ST", "200");
    }

    static String[] slice(String[] item) {
        String[] kv = new String[item.length - 1];
        System.arraycopy(item, 1, kv, 0, kv.length);
        return kv;
    }

    /** Quotes a value that holds a delimiter. */
    static String q(String v) {
        if (v == null || v.length() == 0) {
            return "\"\"";
        }
        for (char ch : " \",()=&".toCharArray()) {
            if (v.indexOf(ch) >= 0) {
                return "\"" + v.replace("\"", "\"\"") + "\"";
            }
        }
        return v;
    }

    static String list(List<String> items) {
        StringBuilder out = new StringBuilder("(");
        for (String item : items) {
            out.append(out.length() > 1 ? "," : "").append(q(item));
        }
        return out.append(")").toString();
    }

    static List<String> wv(Set<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            out.add("wv:" + id);
        }
        return out;
    }

    /** An id as a key: without wv: prefixes, lower case. */
    static String norm(String id) {
        String s = id == null ? "" : id.trim();
        while (s.toLowerCase().startsWith("wv:")) {
            s = s.substring(3);
        }
        return s.toLowerCase();
    }

    static List<?> listOf(Object v) {
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    /** A scalar or a list of scalars as strings. */
    static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof String && ((String) v).length() > 0) {
            out.add((String) v);
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof String && ((String) o).length() > 0) {
                    out.add((String) o);
                }
            }
        }
        return out;
    }

    /** ((k,v),...) as a map. */
    static Map<String, String> table(Object v) {
        Map<String, String> out = new HashMap<>();
        for (Object row : listOf(v)) {
            if (row instanceof List && ((List<?>) row).size() >= 2) {
                out.put(String.valueOf(((List<?>) row).get(0)), String.valueOf(((List<?>) row).get(1)));
            }
        }
        return out;
    }
}

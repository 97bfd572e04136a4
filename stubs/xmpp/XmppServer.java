/*
 * A stand-in for the gone chat.facebook.com and gmail.com XMPP servers, for this machine. It serves both
 * domains on one port (5222, or the system property xmpp.port), on the wildcard address: the host names are
 * mapped to this machine by the JVM (-Djdk.net.hosts.file=stubs/hosts), not here. Its accounts, names,
 * friends and avatars come from stubs/accounts.properties (or the file named by the system property
 * stubs.data; avatar paths are relative to that file's folder).
 *
 * What it does: SASL PLAIN (both domains) and X-FACEBOOK-PLATFORM (Facebook), resource binding, sessions,
 * the roster, presence among friends, vcard-temp with the avatar, routing of messages and IQs between the
 * connected users (which carries file transfers), disco of the server. Facebook users are -ID@chat.facebook.com
 * (facebook.com is the same service) and everything sent on their behalf carries that bare address as from.
 */
package xmpp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public final class XmppServer {
    private static final String FB = "chat.facebook.com", GMAIL = "gmail.com";
    private static final String NS_CLIENT = "jabber:client", NS_STREAM = "http://etherx.jabber.org/streams";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl", NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
    private static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Object LOCK = new Object();
    /** Bound sessions by account key ("facebook.ID" or "google.EMAIL"); guarded by LOCK. */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static ServerSocket server;
    private static Properties data;
    private static File dataDir;

    /** Starts serving on daemon threads; does nothing if already started or if the port is taken. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(Integer.getInteger("xmpp.port", 5222)));
            File file = new File(System.getProperty("stubs.data", "stubs/accounts.properties")).getAbsoluteFile();
            data = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                data.load(in);
            }
            dataDir = file.getParentFile();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // failing anyway
            }
            if (e instanceof BindException) {
                return; // another instance serves the port
            }
            throw new UncheckedIOException(e);
        }
        server = socket;
        final ServerSocket listening = socket;
        daemon("xmpp-accept", () -> {
            while (true) {
                try {
                    Socket client = listening.accept();
                    daemon("xmpp-" + client.getPort(), new Session(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        int port = Integer.getInteger("xmpp.port", 5222);
        System.out.println(server != null ? "XMPP stand-in for " + FB + " and " + GMAIL + " listening on port " + port
                : "XMPP stand-in: port " + port + " is already taken, another instance serves it");
        Thread.currentThread().join();
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- accounts -------------------------------------------------------------------------------------

    /** The account key a JID names ("facebook.ID" / "google.EMAIL"), or null if none. */
    private static String accountOf(String jid) {
        String bare = (jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'))).toLowerCase();
        int at = bare.indexOf('@');
        if (at < 0) {
            return null;
        }
        String local = bare.substring(0, at), domain = bare.substring(at + 1);
        if (domain.equals(FB) || domain.equals("facebook.com")) {
            String key = "facebook." + (local.startsWith("-") ? local.substring(1) : local);
            return data.getProperty(key + ".token") != null ? key : null;
        }
        return domain.equals(GMAIL) && data.getProperty("google." + bare + ".password") != null ? "google." + bare : null;
    }

    private static boolean isFacebook(String account) {
        return account.startsWith("facebook.");
    }

    /** The bare address of an account: -ID@chat.facebook.com or the email. */
    private static String address(String account) {
        return isFacebook(account) ? "-" + account.substring(9) + "@" + FB : account.substring(7);
    }

    private static List<String> friends(String account) {
        String list = data.getProperty(account + (isFacebook(account) ? ".friends" : ".contacts"), "");
        List<String> keys = new ArrayList<>();
        for (String f : list.split(",")) {
            if (!f.trim().isEmpty()) {
                keys.add((isFacebook(account) ? "facebook." : "google.") + f.trim());
            }
        }
        return keys;
    }

    private static String accountByToken(String token) {
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("facebook.") && key.endsWith(".token") && data.getProperty(key).equals(token)) {
                return key.substring(0, key.length() - 6);
            }
        }
        return null;
    }

    private static boolean isDomain(String jid) {
        return jid.equals(FB) || jid.equals("facebook.com") || jid.equals(GMAIL);
    }

    private static String hex() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] unbase64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    // ---- a small element tree ----------------------------------------------------------------------

    /** An XML element: name, namespace, attributes {prefix, namespace, name, value}, children (El or String). */
    private static final class El {
        final String name, ns;
        final List<String[]> attrs = new ArrayList<>();
        final List<Object> kids = new ArrayList<>();

        El(String name, String ns, String... attrs) {
            this.name = name;
            this.ns = ns;
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                set(attrs[i], attrs[i + 1]);
            }
        }

        /** Reads the element the parser is on, up to and including its end tag. */
        static El read(XmlPullParser p) throws Exception {
            El e = new El(p.getName(), p.getNamespace());
            for (int i = 0; i < p.getAttributeCount(); i++) {
                e.attrs.add(new String[] {p.getAttributePrefix(i), p.getAttributeNamespace(i),
                        p.getAttributeName(i), p.getAttributeValue(i)});
            }
            for (int t = p.next(); t != XmlPullParser.END_TAG; t = p.next()) {
                if (t == XmlPullParser.START_TAG) {
                    e.kids.add(read(p));
                } else if (t == XmlPullParser.TEXT) {
                    e.kids.add(p.getText());
                } else if (t == XmlPullParser.END_DOCUMENT) {
                    throw new EOFException();
                }
            }
            return e;
        }

        String attr(String n) {
            for (String[] a : attrs) {
                if (a[1].isEmpty() && a[2].equals(n)) {
                    return a[3];
                }
            }
            return null;
        }

        El set(String n, String v) {
            attrs.removeIf(a -> a[1].isEmpty() && a[2].equals(n));
            if (v != null) {
                attrs.add(new String[] {null, "", n, v});
            }
            return this;
        }

        El add(Object kid) {
            kids.add(kid);
            return this;
        }

        /** The first child element (of that name, if a name is given), or null. */
        El child(String n) {
            for (Object k : kids) {
                if (k instanceof El && (n == null || ((El) k).name.equals(n))) {
                    return (El) k;
                }
            }
            return null;
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object k : kids) {
                sb.append(k instanceof El ? ((El) k).text() : (String) k);
            }
            return sb.toString();
        }

        String xml() {
            StringBuilder sb = new StringBuilder();
            write(sb, NS_CLIENT);
            return sb.toString();
        }

        /** Writes the element, declaring its namespace as the default one where it differs from the parent's. */
        void write(StringBuilder sb, String parentNs) {
            sb.append('<').append(name);
            if (!ns.equals(parentNs)) {
                sb.append(" xmlns=\"").append(esc(ns)).append('"');
            }
            Set<String> declared = new HashSet<>();
            for (String[] a : attrs) {
                String qname = a[2];
                if (!a[1].isEmpty()) {
                    String prefix = NS_XML.equals(a[1]) ? "xml" : a[0] != null && !a[0].isEmpty() ? a[0] : "ns";
                    if (!prefix.equals("xml") && declared.add(prefix)) {
                        sb.append(" xmlns:").append(prefix).append("=\"").append(esc(a[1])).append('"');
                    }
                    qname = prefix + ":" + a[2];
                }
                sb.append(' ').append(qname).append("=\"").append(esc(a[3])).append('"');
            }
            if (kids.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Object k : kids) {
                if (k instanceof El) {
                    ((El) k).write(sb, ns);
                } else {
                    sb.append(esc((String) k));
                }
            }
            sb.append("</").append(name).append('>');
        }
    }

    // ---- one client connection ---------------------------------------------------------------------

    private static final class Session implements Runnable {
        private final Socket socket;
        private final Writer out;
        private String domain;   // FB or GMAIL
        private String account;  // set by SASL
        private String jid;      // full JID, set by bind
        private El presence;     // last available presence, null while unavailable; guarded by LOCK
        private boolean closed;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        /** The sender address stamped on this user's stanzas: Facebook bare, Google full JID. */
        String from() {
            return isFacebook(account) || jid == null ? address(account) : jid;
        }

        void send(String xml) {
            synchronized (out) {
                try {
                    if (!closed) {
                        out.write(xml);
                        out.flush();
                    }
                } catch (IOException e) {
                    closed = true; // the reader thread ends the session
                    quietClose();
                }
            }
        }

        /** Ends the stream and the connection (once). */
        void close() {
            send("</stream:stream>");
            synchronized (out) {
                closed = true;
            }
            quietClose();
        }

        private void quietClose() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        @Override
        public void run() {
            try {
                Reader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                XmlPullParser p = parser(reader);
                if (!open(p, false)) {
                    return;
                }
                String nonce = null;
                while (account == null) {
                    El e = next(p);
                    if (e == null) {
                        return;
                    }
                    String mechanism = e.attr("mechanism"), authed = null;
                    if (e.name.equals("auth") && "X-FACEBOOK-PLATFORM".equals(mechanism) && domain.equals(FB)) {
                        nonce = hex() + hex();
                        String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
                        send("<challenge xmlns=\"" + NS_SASL + "\">" + Base64.getEncoder()
                                .encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
                        continue;
                    } else if (e.name.equals("auth") && "PLAIN".equals(mechanism)) {
                        String[] f = new String(unbase64(e.text()), StandardCharsets.UTF_8).split("\0", -1);
                        String key = (domain.equals(FB) ? "facebook." : "google.") + (f.length == 3 ? f[1] : "");
                        String secret = data.getProperty(key + (domain.equals(FB) ? ".token" : ".password"));
                        authed = f.length == 3 && secret != null && secret.equals(f[2]) ? key : null;
                    } else if (e.name.equals("response") && nonce != null) {
                        Map<String, String> q = new HashMap<>();
                        for (String pair : new String(unbase64(e.text()), StandardCharsets.UTF_8).split("&")) {
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                            }
                        }
                        if (nonce.equals(q.get("nonce")) && "auth.xmpp_login".equals(q.get("method"))) {
                            authed = accountByToken(q.get("access_token"));
                        }
                        nonce = null;
                    } else if (!e.name.equals("auth")) {
                        continue; // nothing else is served before authentication
                    }
                    if (authed == null) {
                        String condition = e.name.equals("auth") && !"PLAIN".equals(mechanism)
                                ? "invalid-mechanism" : "not-authorized";
                        send("<failure xmlns=\"" + NS_SASL + "\"><" + condition + "/></failure>");
                    } else {
                        send("<success xmlns=\"" + NS_SASL + "\"/>");
                        account = authed;
                    }
                }
                p = parser(reader); // the client restarts the stream
                if (!open(p, true)) {
                    return;
                }
                for (El e = next(p); e != null; e = next(p)) {
                    String to = e.attr("to"), type = e.attr("type");
                    // An RFC 6121 server stores a chat or normal message for an offline account or
                    // bounces it with service-unavailable, but this one loses it. A message with
                    // no to, which the standard treats as sent to the sender's own bare address,
                    // is ignored as well.
                    if (e.name.equals("message") && to != null) {
                        route(e, to); // dropped when the user is offline
                    } else if (e.name.equals("presence")) {
                        presence(e, to, type);
                    } else if (e.name.equals("iq")) {
                        iq(e, to, type);
                    }
                }
            } catch (Exception e) {
                // the connection is gone or broken: end the session
            } finally {
                synchronized (LOCK) {
                    if (account != null && SESSIONS.get(account) == this) {
                        SESSIONS.remove(account);
                    }
                    goUnavailable();
                }
                close();
            }
        }

        private static XmlPullParser parser(Reader reader) throws Exception {
            XmlPullParser p = new MXParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(reader);
            return p;
        }

        /** Reads the client's stream header and answers with ours and the features; false if refused. */
        private boolean open(XmlPullParser p, boolean authenticated) throws Exception {
            for (int t = p.next(); t != XmlPullParser.START_TAG; t = p.next()) {
                if (t == XmlPullParser.END_DOCUMENT) {
                    return false;
                }
            }
            String to = p.getAttributeValue("", "to");
            to = to == null ? "" : to.toLowerCase();
            if (!authenticated) {
                domain = to.equals(GMAIL) ? GMAIL : to.equals(FB) || to.equals("facebook.com") ? FB : null;
            }
            StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns=\"" + NS_CLIENT
                    + "\" xmlns:stream=\"" + NS_STREAM + "\" id=\"" + hex() + "\" from=\""
                    + esc(domain != null ? domain : to) + "\" version=\"1.0\">");
            if (domain == null || !"stream".equals(p.getName()) || !NS_STREAM.equals(p.getNamespace())) {
                send(sb + "<stream:error><host-unknown xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
                return false;
            }
            sb.append("<stream:features>");
            if (authenticated) {
                sb.append("<bind xmlns=\"" + NS_BIND + "\"/><session xmlns=\"" + NS_SESSION + "\"/>");
            } else {
                // No STARTTLS is offered, though RFC 6120 requires servers to support it, so the
                // whole stream goes unencrypted, including SASL PLAIN credentials.
                sb.append("<mechanisms xmlns=\"" + NS_SASL + "\">");
                sb.append(domain.equals(FB) ? "<mechanism>X-FACEBOOK-PLATFORM</mechanism>" : "");
                sb.append("<mechanism>PLAIN</mechanism></mechanisms>");
            }
            send(sb.append("</stream:features>").toString());
            return true;
        }

        /** The next top-level element of the stream, or null when the client closed the stream. */
        private static El next(XmlPullParser p) throws Exception {
            while (true) {
                int t = p.next();
                if (t == XmlPullParser.START_TAG) {
                    return El.read(p);
                } else if (t == XmlPullParser.END_TAG || t == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            }
        }

        /** Sends a stanza to the session of the user the address names; false if that user is not online. */
        private boolean route(El e, String to) {
            String target = accountOf(to);
            Session s;
            synchronized (LOCK) {
                s = target == null ? null : SESSIONS.get(target);
            }
            if (s == null) {
                return false;
            }
            s.send(e.set("from", from()).xml());
            return true;
        }

        private void presence(El e, String to, String type) {
            // A standard server acts on subscription requests and answers probes from the roster;
            // here they are dropped without a reply, and friendships come only from the data file.
            if (type != null && !type.equals("unavailable") && !(type.equals("error") && to != null)) {
                return; // subscriptions and probes
            }
            if (to != null) {
                route(e, to);
                return;
            }
            synchronized (LOCK) {
                if (SESSIONS.get(account) != this) {
                    return;
                }
                if (type != null) {
                    goUnavailable();
                    return;
                }
                boolean first = presence == null;
                presence = e.set("from", from());
                broadcast(presence);
                if (first) {
                    for (String friend : friends(account)) {
                        Session s = SESSIONS.get(friend);
                        if (s != null && s.presence != null) {
                            send(s.presence.set("to", jid).xml());
                        }
                    }
                }
            }
        }

        /** Tells the friends this user went unavailable, if it was available. Caller holds LOCK. */
        private void goUnavailable() {
            if (presence != null) {
                presence = null;
                broadcast(new El("presence", NS_CLIENT, "type", "unavailable", "from", from()));
            }
        }

        /** Sends a presence to every online session that has this user as a friend. Caller holds LOCK. */
        private void broadcast(El p) {
            for (Session s : SESSIONS.values()) {
                if (friends(s.account).contains(account)) {
                    s.send(p.set("to", s.jid).xml());
                }
            }
        }

        private void iq(El e, String to, String type) throws IOException {
            El q = e.child(null);
            String ns = q == null ? "" : q.ns;
            boolean get = "get".equals(type), set = "set".equals(type);
            if (get && q != null && q.name.equals("vCard") && ns.equals("vcard-temp")
                    && (to == null || to.indexOf('/') < 0 && !isDomain(to.toLowerCase()))) {
                vcard(e, to);
            } else if (to != null && !isDomain(to.toLowerCase())) {
                if (!route(e, to) && (get || set)) {
                    error(e, "service-unavailable", "503");
                }
            } else if (!get && !set) {
                return; // results and errors to the server
            } else if (set && ns.equals(NS_BIND)) {
                bind(e, q);
            } else if (set && ns.equals(NS_SESSION)) {
                result(e, null);
            } else if (get && ns.equals("jabber:iq:roster")) {
                StringBuilder sb = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
                for (String friend : friends(account)) {
                    String name = data.getProperty(friend + ".name");
                    sb.append("<item jid=\"").append(esc(address(friend))).append('"');
                    sb.append(name != null ? " name=\"" + esc(name) + "\"" : "").append(" subscription=\"both\"/>");
                }
                result(e, sb.append("</query>").toString());
            } else if (get && ns.equals(DISCO_INFO)) {
                result(e, "<query xmlns=\"" + DISCO_INFO + "\"><identity category=\"server\" type=\"im\"/>"
                        + "<feature var=\"" + DISCO_INFO + "\"/><feature var=\"" + DISCO_ITEMS + "\"/></query>");
            } else if (get && ns.equals(DISCO_ITEMS)) {
                result(e, "<query xmlns=\"" + DISCO_ITEMS + "\"/>");
            } else {
                // A roster set also ends up here, where a standard server would add, edit or
                // remove the contact, so rosters never change.
                error(e, "feature-not-implemented", "501");
            }
        }

        private void bind(El e, El q) {
            String resource = q.child("resource") != null ? q.child("resource").text().trim() : "";
            jid = address(account) + "/" + (resource.isEmpty() ? "chitchat-" + hex() : resource);
            Session old;
            synchronized (LOCK) {
                // Allows one session per account: RFC 6120 lets an account bind several resources
                // and raises a conflict only for a resource already in use, but here any second
                // bind pushes out the first, whatever its resource.
                old = SESSIONS.put(account, this);
                if (old != null) {
                    old.goUnavailable();
                }
            }
            if (old != null) {
                // A conflict, so that the old client does not log in again and push this one out.
                old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
                old.close();
            }
            result(e, "<bind xmlns=\"" + NS_BIND + "\"><jid>" + esc(jid) + "</jid></bind>");
        }

        private void vcard(El e, String to) throws IOException {
            String target = to == null ? account : accountOf(to);
            if (target == null) {
                error(e, "item-not-found", "404");
                return;
            }
            StringBuilder sb = new StringBuilder("<vCard xmlns=\"vcard-temp\"><FN>");
            sb.append(esc(data.getProperty(target + ".name", ""))).append("</FN>");
            File avatar = new File(dataDir, data.getProperty(target + ".avatar", "-"));
            if (avatar.isFile()) {
                byte[] png = Files.readAllBytes(avatar.toPath());
                sb.append("<PHOTO><TYPE>image/png</TYPE><BINVAL>").append(Base64.getEncoder().encodeToString(png));
                sb.append("</BINVAL></PHOTO>");
            }
            result(e, sb.append("</vCard>").toString());
        }

        /** Answers an IQ from the server (or from the user it was addressed to, as sent). */
        private void result(El e, String payload) {
            String to = e.attr("to"), id = e.attr("id");
            StringBuilder sb = new StringBuilder("<iq type=\"result\"");
            sb.append(id != null ? " id=\"" + esc(id) + "\"" : "").append(to != null ? " from=\"" + esc(to) + "\"" : "");
            sb.append(jid != null ? " to=\"" + esc(jid) + "\"" : "");
            send(sb.append(payload == null ? "/>" : ">" + payload + "</iq>").toString());
        }

        /** Returns an IQ to its sender as an error, with the request's payload. */
        private void error(El e, String condition, String code) {
            String to = e.attr("to");
            e.set("type", "error").set("from", to).set("to", jid);
            e.add(new El("error", NS_CLIENT, "type", "cancel", "code", code).add(new El(condition, NS_STANZAS)));
            send(e.xml());
        }
    }
}

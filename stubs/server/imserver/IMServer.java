/*
 * A small stand-in IM server for trying and testing the client. It speaks exactly the wire
 * protocol that the client's code sends and parses: one endless XML stream each way, SASL with
 * the JSON mechanism (plain or RSA-encrypted password), bind and session, ping, the RSA public
 * key, chat with receipts, notifications typed on standard input, the conflict error when a
 * user logs in a second time and the system-shutdown error when the server stops. Plain JDK only;
 * accounts come from "username password sysid" lines.
 * The RSA key pair is made at the first start and kept beside the accounts file (accounts.key for
 * accounts.txt), so that a restarted server still reads the secret passwords its clients stored.
 *
 * Run: java -cp CLASSES imserver.IMServer [port=5222] [accounts=stubs/server/accounts.txt] [pingSeconds=30]
 * then type "notify USER TEXT..." or "quit" on standard input.
 */
package imserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.xml.stream.*;

public final class IMServer {
    public static final String DOMAIN = "ixmevan";

    private static final String SASL_NS = "tsc:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "tsc:ietf:params:xml:ns:xmpp-bind";
    private static final String SESSION_NS = "tsc:ietf:params:xml:ns:xmpp-session";
    private static final String STREAM_HEADER = "<stream:stream xmlns=\"tenschat:client\""
            + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"%s\" from=\"" + DOMAIN + "\" version=\"1.0\">";
    private static final String FEATURES_BEFORE_AUTH = "<stream:features><mechanisms"
            + " xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>JSON</mechanism></mechanisms></stream:features>";
    private static final String FEATURES_AFTER_AUTH = "<stream:features><bind xmlns=\"" + BIND_NS + "\"/>"
            + "<session xmlns=\"" + SESSION_NS + "\"/></stream:features>";
    private static final String AUTH_FAILURE = "<failure xmlns=\"" + SASL_NS + "\"><not-authorized/>"
            + "<text>Wrong username or password</text></failure>";
    private static final String CONFLICT = "<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/>"
            + "<text xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\">Replaced by new connection</text></stream:error>"
            + "</stream:stream>";
    private static final String SHUTDOWN = "<stream:error><system-shutdown xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/>"
            + "</stream:error></stream:stream>";
    private static final Pattern JSON_MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))");

    private final ServerSocket serverSocket;
    private final Map<String, String[]> accounts;
    private final int pingSeconds;
    private final KeyPair rsaKeys;
    private final Map<String, List<Session>> sessionsByUser = new HashMap<>();
    private final Set<Session> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "im-ping");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    private IMServer(int port, File accounts, int pingSeconds) throws IOException, GeneralSecurityException {
        this.accounts = readAccounts(accounts);
        this.pingSeconds = pingSeconds;
        this.rsaKeys = readOrMakeKeys(new File(accounts.getPath().replaceFirst("(\\.[^./]*)?$", ".key")));
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    /** Binds 127.0.0.1:port (0 = a free port); pingSeconds <= 0 turns pings off. */
    public static IMServer start(int port, File accounts, int pingSeconds) throws IOException {
        try {
            IMServer server = new IMServer(port, accounts, pingSeconds);
            new Thread(server::acceptLoop, "im-accept").start();
            return server;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no RSA in this JDK", e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void notify(String username, String text) {
        List<Session> targets = onlineSessions(username);
        String stanza = "<message type=\"notification\"" + attr("to", username) + "><body>" + esc(text) + "</body></message>";
        targets.forEach(session -> session.send(stanza));
        log(targets.isEmpty() ? "notification for " + username + " dropped: user offline"
                : "notification sent to " + username + " (" + targets.size() + " session(s))");
    }

    public void close() {
        closed = true;
        closeQuietly(serverSocket);
        connections.forEach(session -> {
            session.send(SHUTDOWN);
            session.close("server shutdown");
        });
        pinger.shutdownNow();
        log("server closed");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        File accounts = new File(args.length > 1 ? args[1] : "stubs/server/accounts.txt");
        int pingSeconds = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        IMServer server = start(port, accounts, pingSeconds);
        System.out.println("IM server listening on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].equals("quit")) {
                server.close();
                return;
            } else if (parts[0].equals("notify") && parts.length > 1) {
                server.notify(parts[1], parts.length > 2 ? parts[2] : "");
            } else if (!parts[0].isEmpty()) {
                System.out.println("commands: notify USER TEXT... | quit");
            }
        }
        System.out.println("standard input closed; the server keeps running until it is killed");
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Session session = new Session(serverSocket.accept(), connectionCount.incrementAndGet());
                connections.add(session);
                if (closed) {
                    session.close("server shutdown");
                } else {
                    Thread thread = new Thread(session::run, "im-conn-" + session.number);
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private List<Session> onlineSessions(String username) {
        synchronized (sessionsByUser) {
            return sessionsByUser.getOrDefault(username, List.of()).stream().filter(s -> s.online).toList();
        }
    }

    private final class Session {
        final Socket socket;
        final int number;
        final OutputStream out;
        final AtomicBoolean closed = new AtomicBoolean();
        final AtomicInteger pingCount = new AtomicInteger();
        String claimedUser, authResource, storedKey, nonce, sysid, resource;
        volatile String username;
        boolean bound;
        volatile boolean online;
        volatile ScheduledFuture<?> ping;

        Session(Socket socket, int number) throws IOException {
            this.socket = socket;
            this.number = number;
            this.out = socket.getOutputStream();
        }

        void run() {
            log("connection from " + socket.getRemoteSocketAddress());
            String reason = "client closed the stream";
            try {
                XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader reader = factory.createXMLStreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("stream")) {
                        send(String.format(STREAM_HEADER, hex(8)) + (username != null ? FEATURES_AFTER_AUTH : FEATURES_BEFORE_AUTH));
                        log(username != null ? "stream restarted after auth" : "stream opened");
                    } else if (event == XMLStreamConstants.START_ELEMENT) {
                        Element stanza = Element.read(reader);
                        switch (stanza.name) {
                            case "auth" -> auth(stanza);
                            case "response" -> response(stanza);
                            case "iq" -> iq(stanza);
                            case "message" -> message(stanza);
                            default -> log("ignored <" + stanza.name + ">");
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("stream")) {
                        break;
                    }
                }
            } catch (XMLStreamException | IOException | RuntimeException e) {
                reason = "connection lost: " + String.valueOf(e.getMessage()).replaceAll("(?s).*Message: ", "").trim();
            }
            close(reason);
        }

        void auth(Element auth) {
            storedKey = null;
            Map<String, String> json = parseJson(decodeBase64(auth.body.toString()));
            claimedUser = json.get("username");
            authResource = json.get("resource");
            if (!"JSON".equals(auth.attr("mechanism")) || claimedUser == null) {
                authFailed("unsupported mechanism or no username");
                return;
            }
            storedKey = hex(16);
            nonce = Base64.getEncoder().encodeToString(randomBytes(16));
            send("<challenge xmlns=\"" + SASL_NS + "\"" + attr("storedKey", storedKey) + ">" + nonce + "</challenge>");
            log("auth started by " + claimedUser + ", challenge sent");
        }

        void response(Element response) {
            String expectedKey = storedKey;
            storedKey = null;
            Map<String, String> json = parseJson(decodeBase64(response.body.toString()));
            boolean secret = "true".equals(json.get("secret"));
            String password = json.get("password");
            String[] account = accounts.get(claimedUser);
            if (expectedKey == null || !expectedKey.equals(json.get("storedKey")) || !nonce.equals(json.get("challenge"))) {
                authFailed("response without a matching challenge");
            } else if (account == null) {
                authFailed("unknown user");
            } else if (!account[0].equals(secret ? decrypt(password) : password)) {
                authFailed(secret ? "wrong or undecryptable secret password" : "wrong password");
            } else {
                sysid = account[1];
                username = claimedUser;
                String json3 = "{\"sysid\":" + quoteJson(sysid) + ",\"username\":" + quoteJson(username) + "}";
                send("<success xmlns=\"" + SASL_NS + "\">" + base64(json3) + "</success>");
                log("auth ok" + (secret ? " (secret password)" : ""));
            }
        }

        String decrypt(String secret) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
                return new String(cipher.doFinal(Base64.getMimeDecoder().decode(secret)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | RuntimeException e) {
                return null;
            }
        }

        void authFailed(String why) {
            send(AUTH_FAILURE);
            log("auth failed for " + claimedUser + ": " + why);
        }

        void iq(Element iq) {
            String type = iq.attr("type");
            String id = iq.attr("id");
            String child = iq.kids.isEmpty() ? "" : iq.kids.get(0).name;
            if ("result".equals(type) || "error".equals(type)) {
                boolean pong = "result".equals(type) && id != null && id.startsWith("ping-");
                log(pong ? "pong " + username + " " + id : "ignored iq " + type + " id=" + id);
            } else if (child.equals("rsa") && "get".equals(type)) {
                String key = Base64.getEncoder().encodeToString(rsaKeys.getPublic().getEncoded());
                send("<iq type=\"result\"" + attr("id", id) + "><rsa xmlns=\"tsc:rsa\"" + attr("key", key) + "/></iq>");
                log("rsa key sent");
            } else if (child.equals("bind") && "set".equals(type) && username != null) {
                bind(id, iq.kids.get(0));
            } else if (child.equals("session") && "set".equals(type) && bound) {
                online = true;
                send("<iq type=\"result\"" + attr("id", id) + "><session xmlns=\"" + SESSION_NS + "\"/></iq>");
                log("session online");
                if (pingSeconds > 0 && ping == null) {
                    ping = pinger.scheduleAtFixedRate(this::ping, pingSeconds, pingSeconds, TimeUnit.SECONDS);
                }
            } else {
                send("<iq type=\"error\"" + attr("id", id) + "/>");
                log("unsupported iq " + type + " <" + child + "> answered with error");
            }
        }

        void bind(String id, Element bind) {
            resource = firstNonBlank(bind.childText("resource"), authResource, "mobile");
            List<Session> older;
            synchronized (sessionsByUser) {
                List<Session> list = sessionsByUser.computeIfAbsent(username, k -> new ArrayList<>());
                older = list.stream().filter(s -> s != this).toList();
                list.removeAll(older);
                if (!list.contains(this)) {
                    list.add(this);
                }
            }
            for (Session old : older) {
                log("conflict: replacing connection #" + old.number);
                old.send(CONFLICT);
                old.close("replaced by connection #" + number);
            }
            bound = true;
            String jid = sysid + "@" + DOMAIN + "/" + resource;
            send("<iq type=\"result\"" + attr("id", id) + "><bind xmlns=\"" + BIND_NS + "\"><jid>" + esc(jid) + "</jid></bind></iq>");
            Element device = bind.child("device");
            log("bind " + jid + " token=" + bind.childText("token") + " device=" + (device == null ? null : device.childText("name")));
        }

        void message(Element message) {
            String type = message.attr("type");
            if (!online || !"chat".equals(type)) {
                log("ignored message type=" + type + (online ? "" : " (session not online)"));
                return;
            }
            String id = message.attr("id");
            String to = message.attr("to");
            String target = to == null ? "" : to.split("[@/]", 2)[0];
            String body = message.childText("body");
            List<Session> targets = onlineSessions(target);
            if (targets.isEmpty()) {
                log("chat id=" + id + " to " + target + " not delivered: user offline");
                return;
            }
            String stanza = "<message type=\"chat\"" + attr("id", id) + attr("to", to)
                    + attr("from", username + "@" + DOMAIN + "/" + resource) + ">"
                    + (body != null ? "<body>" + esc(body) + "</body>" : "") + "</message>";
            targets.forEach(session -> session.send(stanza));
            log("chat id=" + id + " routed to " + target + " (" + targets.size() + " session(s))");
            send("<message type=\"receipt\"" + attr("id", id) + attr("from", target) + "/>");
            log("receipt id=" + id + " from " + target + " sent");
        }

        void ping() {
            if (closed.get()) {
                ping.cancel(false);
                return;
            }
            send("<iq type=\"get\" id=\"ping-" + pingCount.incrementAndGet() + "\"><ping xmlns=\"tsc:ping\"/></iq>");
        }

        void send(String xml) {
            if (closed.get()) {
                return;
            }
            try {
                synchronized (out) {
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                close("write failed: " + e.getMessage());
            }
        }

        void close(String reason) {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            online = false;
            if (ping != null) {
                ping.cancel(false);
            }
            synchronized (sessionsByUser) {
                List<Session> list = sessionsByUser.get(username);
                if (list != null && list.remove(this) && list.isEmpty()) {
                    sessionsByUser.remove(username);
                }
            }
            connections.remove(this);
            closeQuietly(socket);
            log("close: " + reason);
        }

        void log(String text) {
            IMServer.log("#" + number + " " + (username != null ? username : "-") + ": " + text);
        }
    }

    private record Element(String name, Map<String, String> attrs, StringBuilder body, List<Element> kids) {
        static Element read(XMLStreamReader reader) throws XMLStreamException {
            Element element = new Element(reader.getLocalName(), new HashMap<>(), new StringBuilder(), new ArrayList<>());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
                element.attrs.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
            }
            for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
                if (event == XMLStreamConstants.START_ELEMENT) {
                    element.kids.add(read(reader));
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                    element.body.append(reader.getText());
                }
            }
            return element;
        }

        String attr(String key) {
            return attrs.get(key);
        }

        Element child(String childName) {
            return kids.stream().filter(k -> k.name.equals(childName)).findFirst().orElse(null);
        }

        String childText(String childName) {
            Element child = child(childName);
            return child == null ? null : child.body.toString();
        }
    }

    private static Map<String, String[]> readAccounts(File file) throws IOException {
        Map<String, String[]> map = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            } else if (fields.length != 3) {
                throw new IOException(file + ": expected 'username password sysid' but found: " + line);
            }
            map.put(fields[0], new String[] {fields[1], fields[2]});
        }
        return map;
    }

    /** The key file holds two Base64 lines: the public key (X.509), then the private key (PKCS #8). */
    private static KeyPair readOrMakeKeys(File file) throws IOException, GeneralSecurityException {
        if (file.isFile()) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(0)))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines.get(1)))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Files.write(file.toPath(), List.of(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())), StandardCharsets.UTF_8);
        log("new RSA key pair kept in " + file);
        return keys;
    }

    /** Reads the flat JSON objects of the SASL exchange; every value comes back as text. */
    private static Map<String, String> parseJson(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_MEMBER.matcher(json);
        while (m.find()) {
            map.put(unescapeJson(m.group(1)), m.group(2) != null ? unescapeJson(m.group(2)) : m.group(3));
        }
        return map;
    }

    private static String unescapeJson(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
            } else if (s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int k = "nrtbf".indexOf(s.charAt(i));
                b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : s.charAt(i));
            }
        }
        return b.toString();
    }

    private static String quoteJson(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String decodeBase64(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private String hex(int n) {
        return HexFormat.of().formatHex(randomBytes(n));
    }

    private static String firstNonBlank(String... values) {
        return Arrays.stream(values).filter(v -> v != null && !v.isBlank()).map(String::trim).findFirst().orElse(null);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String attr(String key, String value) {
        return value == null ? "" : " " + key + "=\"" + esc(value) + "\"";
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
    }

    private static void log(String line) {
        System.out.println(line);
    }
}

// Stand-in for the key service, CA and scan-login service that the SDK talks to; the real one cannot be had here.
package servers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class KeyServer {
    private static final X500Name CA_NAME = new X500Name("CN=Stand-in CA");
    private static final Set<String> PATHS = Set.of("/token", "/session", "/verifycode", "/key", "/pubkey", "/cert", "/scan/new", "/scan", "/scan/status");

    private final int requestedPort;
    private final Path accountsFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> scans = new ConcurrentHashMap<>(); // sid -> "" while pending, else account
    private final AtomicLong serial = new AtomicLong(1000);
    private KeyPair caKeys;
    private X509CertificateHolder caCert;
    private HttpServer server;
    private ExecutorService executor;

    /** A failed request: HTTP status and reason text. */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String reason) { super(reason); this.status = status; }
    }

    public KeyServer(int port, Path accountsFile) {
        this.requestedPort = port;
        this.accountsFile = accountsFile;
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) Security.addProvider(new BouncyCastleProvider());
    }

    public static void main(String[] args) throws IOException {
        KeyServer ks = new KeyServer(Integer.parseInt(args[0]), Path.of(args[1]));
        ks.start();
        say("KeyServer listening on " + ks.port());
    }

    public void start() throws IOException {
        for (String raw : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("scan:")) {
                scans.put(line.substring(5), "");
            } else if (line.startsWith("client:")) {
                String[] p = line.substring(7).split(":", 2);
                clients.put(p[0], p.length > 1 ? p[1] : "");
            } else {
                int i = line.indexOf(':');
                passwords.put(i < 0 ? line : line.substring(0, i), i < 0 ? "" : line.substring(i + 1));
            }
        }
        try {
            caKeys = newKeyPair();
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new X509v3CertificateBuilder(CA_NAME, BigInteger.ONE,
                    new Date(now - 60_000), new Date(now + 3650L * 86_400_000), CA_NAME,
                    SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()));
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            caCert = b.build(caSigner());
        } catch (Exception e) {
            throw new IOException("CA setup failed", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            JSONObject body = parseBody(ex);
            String method = ex.getRequestMethod();
            if (!PATHS.contains(path)) throw new Fail(404, "unknown path");
            if (!method.equals("POST") && !(method.equals("GET") && path.startsWith("/scan/"))) throw new Fail(405, "method not allowed");
            Map<String, Object> reply = switch (path) {
                case "/token" -> token(body);
                case "/session" -> session(body);
                case "/verifycode" -> verifyCode(body);
                case "/key" -> key(body);
                case "/pubkey" -> pubkey(body);
                case "/cert" -> cert(body);
                case "/scan/new" -> scanNew(ex);
                case "/scan" -> scanLogin(ex, body);
                case "/scan/status" -> scanStatus(ex, body);
                default -> throw new IllegalStateException(path);
            };
            send(ex, 200, reply);
        } catch (Fail f) {
            say(path + " failed: " + f.status + " " + f.getMessage());
            send(ex, f.status, map("error", f.getMessage()));
        } catch (Throwable e) { // also errors, so that the client never hangs
            say(path + " failed: 500 " + e);
            send(ex, 500, map("error", String.valueOf(e.getMessage())));
        }
    }

    private Map<String, Object> token(JSONObject b) {
        String id = need(b, "client_id"), secret = need(b, "client_secret");
        String user = need(b, "username"), password = need(b, "password");
        if (!secret.equals(clients.get(id))) throw new Fail(401, "bad client credentials");
        if (!password.equals(passwords.get(user))) throw new Fail(401, "bad username or password");
        String token = hex(16);
        tokens.put(token, user);
        say("token for " + user);
        return map("token", token, "account", user);
    }

    private Map<String, Object> session(JSONObject b) {
        String account = known(need(b, "account"));
        String sid = hex(16);
        sessions.put(sid, account);
        say("session " + sid + " for " + account);
        return map("session", sid);
    }

    private Map<String, Object> verifyCode(JSONObject b) {
        String account = known(resolve(need(b, "account")));
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account, code);
        say("verify code for " + account + ": " + code);
        return map("result", "sent");
    }

    private Map<String, Object> key(JSONObject b) {
        String account = known(resolve(need(b, "account")));
        String auth = need(b, "auth");
        if (!authOk(account, auth)) throw new Fail(401, "authentication failed");
        KeyPair kp = keyOf(account);
        say("key issued to " + account);
        return map("account", account, "private", b64(kp.getPrivate().getEncoded()), "public", b64(kp.getPublic().getEncoded()));
    }

    private boolean authOk(String account, String auth) {
        String code = codes.get(account);
        if (auth.strip().startsWith("{")) {
            JSONObject o;
            try { o = JSON.parseObject(auth); } catch (Exception e) { o = null; }
            if (o != null) {
                if (!passwords.get(account).equals(o.getString("password"))) return false;
                return !o.containsKey("code") || (code != null && code.equals(o.getString("code")));
            }
        }
        return account.equals(tokens.get(auth)) || auth.equals(code);
    }

    private Map<String, Object> pubkey(JSONObject b) {
        String account = known(need(b, "account"));
        say("public key of " + account);
        return map("account", account, "public", b64(keyOf(account).getPublic().getEncoded()));
    }

    private Map<String, Object> cert(JSONObject b) throws Exception {
        String account = known(resolve(need(b, "account")));
        String text = need(b, "csr").replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(text));
        } catch (Exception e) {
            throw new Fail(400, "bad csr");
        }
        boolean ok;
        byte[] csrKey = null;
        try {
            ok = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()));
            // re-encoded through the provider so that point compression does not matter
            csrKey = new JcaPKCS10CertificationRequest(csr).setProvider("BC").getPublicKey().getEncoded();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) throw new Fail(401, "bad csr signature");
        if (!Arrays.equals(csrKey, keyOf(account).getPublic().getEncoded())) throw new Fail(401, "csr key does not match account key");
        long now = System.currentTimeMillis();
        X509CertificateHolder cert = new X509v3CertificateBuilder(caCert.getSubject(), BigInteger.valueOf(serial.getAndIncrement()),
                new Date(now - 60_000), new Date(now + 365L * 86_400_000), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(caSigner());
        say("issued certificate to " + csr.getSubject());
        String pem = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded());
        return map("cert", "-----BEGIN CERTIFICATE-----\n" + pem + "\n-----END CERTIFICATE-----\n");
    }

    private Map<String, Object> scanNew(HttpExchange ex) {
        String sid = hex(8);
        scans.put(sid, "");
        String scanData = "http://" + host(ex) + "/scan?sid=" + sid;
        say("scanData: " + scanData);
        return map("sid", sid, "scanData", scanData);
    }

    private Map<String, Object> scanLogin(HttpExchange ex, JSONObject b) {
        String sid = query(ex, "sid");
        if (sid == null || !scans.containsKey(sid)) throw new Fail(404, "unknown scan session");
        String account = known(need(b, "account"));
        String device = b.getString("deviceSerial");
        String signed = "http://" + host(ex) + ex.getRequestURI();
        boolean ok;
        try {
            Signature s = Signature.getInstance("SM3withSM2", "BC");
            s.initVerify(keyOf(account).getPublic());
            s.update(signed.getBytes(StandardCharsets.UTF_8));
            ok = s.verify(Base64.getDecoder().decode(need(b, "signature")));
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) throw new Fail(401, "bad signature");
        scans.put(sid, account);
        say("scan login " + sid + " by " + account + " from " + device);
        return map("result", "ok", "sid", sid, "account", account);
    }

    private Map<String, Object> scanStatus(HttpExchange ex, JSONObject b) {
        String sid = query(ex, "sid");
        if (sid == null) sid = b.getString("sid");
        String account = sid == null ? null : scans.get(sid);
        if (account == null) throw new Fail(404, "unknown scan session");
        String status = account.isEmpty() ? "pending" : "done";
        say("scan status " + sid + " " + status);
        return account.isEmpty() ? map("sid", sid, "status", status) : map("sid", sid, "status", status, "account", account);
    }

    // ---- helpers ----

    private String resolve(String accountOrSession) {
        return sessions.getOrDefault(accountOrSession, accountOrSession);
    }

    private String known(String account) {
        if (!passwords.containsKey(account)) throw new Fail(404, "unknown account");
        return account;
    }

    private KeyPair keyOf(String account) {
        return keys.computeIfAbsent(account, a -> newKeyPair());
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(caKeys.getPrivate());
    }

    private static JSONObject parseBody(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (s.isBlank()) return new JSONObject();
        try {
            JSONObject o = JSON.parseObject(s);
            return o == null ? new JSONObject() : o;
        } catch (Exception e) {
            throw new Fail(400, "bad JSON body");
        }
    }

    private static String need(JSONObject b, String field) {
        String v = b.getString(field);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing " + field);
        return v;
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "127.0.0.1:" + port();
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals(name)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
        }
        return null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void send(HttpExchange ex, int status, Map<String, Object> reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}

// Stand-in for the app's web service, for development and tests. It speaks HTTPS on 127.0.0.1
// with a self-signed key and keeps all state in memory, loaded at start from seed.json.
//
// Run:   sh stubs/server/make-keys.sh DIR      (once: DIR/server.p12 and DIR/truststore.p12)
//        java -cp CLASSES [-Dstubserver.seed=SEED_DIR] stubserver.StubServer PORT [DIR]
// PORT 0 picks a free port. DIR defaults to $TMPDIR/stubserver; DIR/uploads holds this run's uploads.
// SEED_DIR (seed.json, old-vault.json, files/) defaults to stubs/server under the working
// directory, else the working directory. The app is pointed at https://127.0.0.1:PORT/ and its
// JVM trusts the key with -Djavax.net.ssl.trustStore=DIR/truststore.p12 (that store has no
// password check, so -Djavax.net.ssl.trustStorePassword=changeit may be given or left out).
//
// Session rules: GET api/v1/session/token always answers 200 with {"session_token"} and sets the
// pwdman_session cookie when the request has none that is known. Every POST must carry that
// token in the "token" header, else HTTP 200 {"status":"error","response":"Missing or invalid
// token"}. Calls that need a signed-in user answer 401 without one; session/token, login,
// two-factor, Google sign-in and password-reset never do. A password change ends the user's other
// sessions. Errors are HTTP 200 with
// {"status":"error","response":message}.
//
// Sign-in: passwords are checked. A two-factor (SMS) user gets a challenge and the 7-digit code
// (the app's two-factor screen asks for 7 characters for SMS) is printed as
// "2FA CODE for EMAIL: CODE". Google sign-in accepts as server auth code the Google account's
// email, or "code-" + that email. The first Google sign-in on a device asks for the vault
// password (oauth_upgrade "0", then oauth/google/password with the returned google_code); after
// that, a request whose id_token is the returned token (or the user's secretKey) signs in
// directly (oauth_upgrade "1").
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final String COOKIE = "pwdman_session", JSON = "application/json; charset=utf-8";
    static final char[] PASSWORD = "changeit".toCharArray();

    static final class Session { String id, token; Integer user; }

    static final class Part {
        String filename, type;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** A reply that is not a JSON 200. */
    static final class Raw {
        final int code;
        final String type, disposition;
        final byte[] body;
        Raw(int code, String type, byte[] body, String disposition) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.disposition = disposition;
        }
    }

    static final class Req {
        String method;
        Headers headers;
        Session session;
        Data.User user;
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Part> parts = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        String header(String name) { return headers.getFirst(name); }
        String param(String name) { return params.get(name); }
        String text(String name) { return parts.containsKey(name) ? parts.get(name).text() : null; }
    }

    final Data data;
    final Calls calls;
    final Map<String, Session> sessions = new HashMap<>();

    StubServer(Data data) {
        this.data = data;
        this.calls = new Calls(data);
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubserver.StubServer PORT [STORE_DIR]");
            System.exit(2);
        }
        File store = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/stubserver");
        File keys = new File(store, "server.p12");
        if (!keys.isFile()) {
            System.err.println("No " + keys + ": run make-keys.sh " + store + " first");
            System.exit(2);
        }
        File seed = new File(System.getProperty("stubserver.seed", new File("stubs/server/seed.json").isFile() ? "stubs/server" : "."));
        File uploads = new File(store, "uploads"); // files of an earlier run belong to state that is gone
        uploads.mkdirs();
        for (File f : uploads.listFiles()) f.delete();
        StubServer server = new StubServer(new Data(seed, uploads));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        log("STUB SERVER READY https://127.0.0.1:" + https.getAddress().getPort() + "/");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Object out;
            synchronized (this) {
                out = serve(ex);
            }
            Raw r = out instanceof Raw ? (Raw) out : new Raw(200, JSON, Json.write(out).getBytes(StandardCharsets.UTF_8), null);
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.disposition != null) ex.getResponseHeaders().set("Content-Disposition", r.disposition);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] b = Json.write(Calls.err("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    Object serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        data.base = "https://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        byte[] body = ex.getRequestBody().readAllBytes();
        if (method.equals("GET") && path.startsWith("/upload/")) return upload(path.substring(path.lastIndexOf('/') + 1));
        if (method.equals("GET") && path.startsWith("/onetime/")) return calls.openLink(path.substring(9));
        if (!path.startsWith("/api/")) return new Raw(404, JSON, Json.write(Calls.err("Not found")).getBytes(StandardCharsets.UTF_8), null);

        String p = path.substring(5);
        Req q = new Req();
        q.method = method;
        q.headers = ex.getRequestHeaders();
        q.session = session(q.headers);
        q.user = q.session == null || q.session.user == null ? null : data.users.get(q.session.user);
        log(method + " " + path + (q.user == null ? "" : " [" + q.user.email + "]"));
        if (ex.getRequestURI().getRawQuery() != null)
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.params.put(kv.substring(0, i), decode(kv.substring(i + 1)));
            }

        if (method.equals("GET") && p.equals("v1/session/token")) {
            if (q.session == null) {
                q.session = new Session();
                q.session.id = Data.token(16);
                q.session.token = Data.token(20);
                sessions.put(q.session.id, q.session);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + q.session.id + "; path=/; HttpOnly");
            }
            return Json.obj("status", "success", "session_token", q.session.token);
        }
        if (method.equals("GET") && p.equals("v1/logout")) {
            if (q.session != null) sessions.remove(q.session.id);
            if (q.user != null) log("SIGNED OUT " + q.user.email);
            return Json.obj("status", "success");
        }
        try {
            if (method.equals("POST")) {
                String type = q.header("Content-Type");
                if (type != null && type.toLowerCase().startsWith("multipart/")) q.parts = multipart(body, type);
                else if (body.length > 0) q.body = Data.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String token = q.header("token");
                if (q.session == null || token == null || !token.equals(q.session.token)) return Calls.err("Missing or invalid token");
            }
            if (q.user == null && !Calls.open(p)) return new Raw(401, JSON, Json.write(Calls.err("Please sign in")).getBytes(StandardCharsets.UTF_8), null);
            Object out = calls.route(q, p);
            // a changed password ends the user's other sessions: they must sign in with the new one
            if (p.equals("v1/users/password/change")) sessions.values().removeIf(s -> s != q.session && q.session.user.equals(s.user));
            return out != null ? out : new Raw(404, JSON, Json.write(Calls.err("Unknown call " + method + " " + path)).getBytes(StandardCharsets.UTF_8), null);
        } catch (Fail | IllegalArgumentException | IndexOutOfBoundsException e) {
            log("  refused: " + e.getMessage());
            return Calls.err(e.getMessage());
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The cookie is sent back as saved, attributes and all: take the pwdman_session pair. */
    Session session(Headers h) {
        for (String c : h.getOrDefault("Cookie", List.of()))
            for (String part : c.split(";")) {
                String t = part.trim();
                if (t.startsWith(COOKIE + "=") && sessions.containsKey(t.substring(COOKIE.length() + 1)))
                    return sessions.get(t.substring(COOKIE.length() + 1));
            }
        return null;
    }

    /** Record icons, profile pictures (and any other upload/ path), found by file name. */
    Raw upload(String name) throws IOException {
        File f = new File(data.uploads, name);
        if (name.isEmpty() || !f.isFile()) return new Raw(404, JSON, Json.write(Calls.err("Not found")).getBytes(StandardCharsets.UTF_8), null);
        String type = Files.probeContentType(f.toPath());
        return new Raw(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()), null);
    }

    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] delim = ("--" + contentType.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, gap, start);
            if (headEnd < 0 || headEnd > next) break;
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = null;
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (line.toLowerCase().startsWith("content-type:")) part.type = line.substring(13).trim();
            }
            if (name != null) parts.put(name, part);
            pos = next;
        }
        return parts;
    }

    static String attribute(String line, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}

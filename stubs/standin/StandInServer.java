/*
 * STAND-IN SERVER. The app's real backend can't be had; this small program stands in for it on this
 * machine only (localhost). It is not the real service: it keeps its state in memory, seeded from
 * stubs/seed.json, and computes every answer from the request and that state.
 *
 * HTTPS on localhost:18443 (key store stubs/server.p12, chain made by stubs/make-certs.sh) serves the
 * endpoints under /btws/ in plain form and under /btws/enc/ in the encrypted form
 * ({"input":"<cipher text>"} in, {"output":"<cipher text>"} out, the same cipher as the app's CryptoHelper).
 * Plain HTTP on localhost:18080 serves the version check, which the app opens without TLS.
 *
 * Standalone: mvn -B -q test-compile exec:java   (see README.md)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final int HTTPS_PORT = 18443;
    public static final int HTTP_PORT = 18080;
    public static final String BASE = "/btws/";
    public static final String ENCRYPTED = "enc/";

    /** One endpoint: takes the (decrypted) request body and the bearer token, answers a JSON body. */
    public interface Endpoint {
        Object handle(JSONObject body, String token) throws Exception;
    }

    /** A raw page or file served by GET (images, static pages). */
    public interface Page {
        byte[] get(String path) throws Exception;
    }

    public State state;
    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Map<String, Page> pages = new HashMap<>();
    private HttpsServer https;
    private HttpServer http;

    public StandInServer(State state) {
        this.state = state;
    }

    /** Back to the seed data (tests start each case from it). */
    public synchronized void reset() throws Exception {
        state = State.seed();
    }

    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** A second page under the same prefix is asked first; the one before answers what it leaves (null). */
    public void page(String prefix, Page page) {
        Page before = pages.get(prefix);
        pages.put(prefix, before == null ? page : path -> {
            byte[] data = page.get(path);
            return data != null ? data : before.get(path);
        });
    }

    public static StandInServer startDefault() throws Exception {
        System.setProperty("java.awt.headless", "true"); // pictures are drawn with java.awt, no display needed
        StandInServer server = new StandInServer(State.seed());
        Api.registerAll(server);
        server.start(HTTPS_PORT, HTTP_PORT);
        return server;
    }

    public void start(int httpsPort, int httpPort) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
    }

    static InputStream resource(String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            in = new java.io.FileInputStream(new java.io.File("stubs", name));
        }
        return in;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            for (Map.Entry<String, Page> p : pages.entrySet()) {
                if (path.startsWith(p.getKey())) {
                    byte[] data = p.getValue().get(path.substring(p.getKey().length()));
                    if (data != null) {
                        reply(ex, 200, data);
                        return;
                    }
                }
            }
            boolean encrypted = false;
            String name = path;
            if (name.startsWith(BASE)) name = name.substring(BASE.length());
            if (name.startsWith(ENCRYPTED)) {
                encrypted = true;
                name = name.substring(ENCRYPTED.length());
            }
            while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                reply(ex, 404, "{\"status\":\"fail\",\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (body.has("input")) {
                encrypted = true;
                JSONObject outer = body;
                body = new JSONObject(decrypt(state.cryptoKey, outer.getString("input")));
                // fields sent beside the encrypted part (e.g. "documents") stay with the request
                for (java.util.Iterator<String> keys = outer.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("input")) body.put(key, outer.get(key));
                }
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Object answer;
            synchronized (this) {
                answer = endpoint.handle(body, token);
            }
            String out = String.valueOf(answer);
            if (encrypted) {
                out = new JSONObject().put("output", encrypt(state.cryptoKey, out)).toString();
            }
            reply(ex, 200, out.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    // AES/CBC/PKCS5Padding, the IV in front of the cipher text, Base64 on one line (as the app's CryptoHelper).
    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] data = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, all, iv.length, data.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static String decrypt(String key, String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text.trim());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        startDefault();
        System.out.println("stand-in listening on https://localhost:" + HTTPS_PORT + BASE
                + " and http://localhost:" + HTTP_PORT + "/");
        Thread.currentThread().join();
    }
}

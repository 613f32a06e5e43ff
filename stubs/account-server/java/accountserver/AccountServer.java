/*
 * STAND-IN for the account server, which cannot be had here. A small HTTPS server on this machine
 * that answers the app's two account requests from a data file (stubs/account-server/accounts.json,
 * an object of accounts keyed by service code), encrypting as the app's CryptoUtils decrypts:
 *
 *   POST /api/service-code   form fields apiKey, networkType; header X-API-Key. The code is the
 *                            apiKey field, else the header. A known code answers
 *                            {"status":"true","data": Base64(AES/CBC/PKCS5Padding(account JSON))},
 *                            where the account JSON is {"status":"true"} plus the account's entry
 *                            without "balanceText"; an unknown code answers
 *                            {"status":"false","error":"Invalid service code"}.
 *   GET  <path of an account's "url">   that account's "balanceText" as text/plain; else 404.
 *
 * The data file is read again for every request. The TLS key is the PKCS12 keystore the build
 * makes (target/https/server.p12, password "changeit"). Tests start it in-process with
 * start(port, keystorePath, dataPath); by hand: AccountServer [port] [keystore] [data file].
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    public static final int DEFAULT_PORT = 8443;
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String SERVICE_CODE_PATH = "/api/service-code";

    // The same constants as the app's CryptoUtils (AES-128, 16-byte IV).
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "BuzzStandInKey16".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "BuzzStandInIV-16".getBytes(StandardCharsets.US_ASCII);

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String dataPath;

    private AccountServer(HttpsServer server, ExecutorService executor, String dataPath) {
        this.server = server;
        this.executor = executor;
        this.dataPath = dataPath;
    }

    /** Starts serving on localhost:port (0 picks a free port, see getPort). */
    public static AccountServer start(int port, String keystorePath, String dataPath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystorePath))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        ExecutorService executor = Executors.newCachedThreadPool();
        httpsServer.setExecutor(executor);

        final AccountServer accountServer = new AccountServer(httpsServer, executor, dataPath);
        httpsServer.createContext(SERVICE_CODE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accountServer.handleServiceCode(exchange);
            }
        });
        httpsServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accountServer.handleBalance(exchange);
            }
        });
        httpsServer.start();
        return accountServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handleServiceCode(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            Map<String, String> form = parseForm(readBody(exchange));
            String code = form.get("apiKey");
            if (code == null || code.trim().isEmpty()) {
                code = exchange.getRequestHeaders().getFirst("X-API-Key");
            }
            JSONObject accounts = readAccounts();
            JSONObject reply = new JSONObject();
            JSONObject account = code == null ? null : accounts.optJSONObject(code.trim());
            if (account == null) {
                reply.put("status", "false");
                reply.put("error", "Invalid service code");
            } else {
                JSONObject plain = new JSONObject();
                plain.put("status", "true");
                Iterator<String> keys = account.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"balanceText".equals(key)) {
                        plain.put(key, account.get(key));
                    }
                }
                reply.put("status", "true");
                reply.put("data", encrypt(plain.toString()));
            }
            send(exchange, 200, "application/json", reply.toString());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    private void handleBalance(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            String path = trimSlash(exchange.getRequestURI().getPath());
            JSONObject accounts = readAccounts();
            Iterator<String> codes = accounts.keys();
            while (codes.hasNext()) {
                JSONObject account = accounts.optJSONObject(codes.next());
                if (account == null || !account.has("url")) {
                    continue;
                }
                String accountPath = trimSlash(URI.create(account.getString("url")).getPath());
                if (!accountPath.isEmpty() && accountPath.equals(path)) {
                    send(exchange, 200, "text/plain", account.optString("balanceText", ""));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Unknown account");
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    private JSONObject readAccounts() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
    }

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static String trimSlash(String path) {
        if (path == null) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // -1: no body (0 would mean a chunked body).
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** AccountServer [port] [keystore] [data file]; stops on Ctrl-C. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String keystore = args.length > 1 ? args[1] : "target/https/server.p12";
        String data = args.length > 2 ? args[2] : "stubs/account-server/accounts.json";
        final AccountServer server = start(port, keystore, data);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("Account server stand-in on https://localhost:" + server.getPort() + " (data " + data + ")");
    }
}

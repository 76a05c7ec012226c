/*
 * Stand-in for the servers the media library talks to, which can't be had here: Rackspace/OVH
 * object storage (token in X-Auth-Token), Azure blob storage (SharedKey-signed GETs over https),
 * the container API handing out {url, authToken} and {url, account, name, key}, and plain web
 * hosts. It serves real files from one folder and really checks tokens and signatures. JDK only.
 *
 * Usage: StorageServer <files-dir> <http-port> <https-port> <keystore-file> [token-ttl-seconds]
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StorageServer {

    public static final String KEYSTORE_PASSWORD = "changeit";
    public static final String AZURE_ACCOUNT = "account";
    public static final String AZURE_CONTAINER = "tracks";

    /** Standard headers of the Azure SharedKey string to sign, in their order. */
    private static final String[] AZURE_SIGNED_HEADERS = {
            "Content-Encoding", "Content-Language", "Content-Length", "Content-MD5", "Content-Type", "Date",
            "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range"
    };

    private final File files;
    private final long tokenTtlMillis;
    private final byte[] azureKey = new byte[32];
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final HttpsServer https;

    public StorageServer(File files, int httpPort, int httpsPort, File keystore, long tokenTtlSeconds)
            throws Exception {
        this.files = files;
        this.tokenTtlMillis = TimeUnit.SECONDS.toMillis(tokenTtlSeconds);
        new SecureRandom().nextBytes(azureKey);

        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/container", safe(this::container));
        http.createContext("/files/", safe(this::objectStorage));
        http.createContext("/web/", safe(exchange -> sendFile(exchange, name(exchange, "/web/"))));
        http.createContext("/redirect/", safe(this::redirect));
        http.createContext("/azure", safe(this::azureContainer));
        http.setExecutor(executor);

        https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        https.createContext("/", safe(this::azureBlob));
        https.setExecutor(executor);
    }

    public void start() {
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: StorageServer <files-dir> <http-port> <https-port> <keystore-file> "
                    + "[token-ttl-seconds]");
            System.exit(2);
        }
        long ttl = args.length > 4 ? Long.parseLong(args[4]) : 3600;
        StorageServer server = new StorageServer(new File(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), new File(args[3]), ttl);
        server.start();
        System.out.println("Serving " + args[0] + ": container API http://localhost:" + server.httpPort()
                + "/container and /azure, web files /web/<name>, https on port " + server.httpsPort());
    }

    private void container(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + tokenTtlMillis);
        sendJson(exchange, "{\"url\": \"http://localhost:" + httpPort() + "/files\", \"authToken\": \"" + token + "\"}");
    }

    private void objectStorage(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            if (expiry != null) {
                tokens.remove(token);
            }
            sendStatus(exchange, 401);
            return;
        }
        sendFile(exchange, name(exchange, "/files/"));
    }

    private void redirect(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Location",
                "http://localhost:" + httpPort() + "/web/" + name(exchange, "/redirect/"));
        sendStatus(exchange, 302);
    }

    private void azureContainer(HttpExchange exchange) throws IOException {
        sendJson(exchange, "{\"url\": \"https://localhost:" + httpsPort() + "/" + AZURE_CONTAINER + "\", \"account\": \""
                + AZURE_ACCOUNT + "\", \"name\": \"" + AZURE_CONTAINER + "\", \"key\": \""
                + Base64.getEncoder().encodeToString(azureKey) + "\"}");
    }

    private void azureBlob(HttpExchange exchange) throws Exception {
        String prefix = "/" + AZURE_CONTAINER + "/";
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(prefix)) {
            sendStatus(exchange, 404);
            return;
        }
        // The string to sign here ends with /account and the path only, and the request date is
        // never checked. Azure Blob storage also signs the canonicalized query parameters and
        // refuses requests whose date is too far from its own clock.
        String expected = "SharedKey " + AZURE_ACCOUNT + ":" + azureSignature(exchange, path);
        byte[] given = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given)) {
            sendStatus(exchange, 403);
            return;
        }
        sendFile(exchange, path.substring(prefix.length()));
    }

    /**
     * HMAC-SHA256 with the account key of the SharedKey string to sign for this request.
     */
    private String azureSignature(HttpExchange exchange, String path) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (String name : AZURE_SIGNED_HEADERS) {
            String value = headers.getFirst(name);
            toSign.append(value == null ? "" : value).append('\n');
        }
        Map<String, String> msHeaders = new TreeMap<>();
        headers.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-ms-")) {
                msHeaders.put(name.toLowerCase(), values.get(0).trim());
            }
        });
        msHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append('/').append(AZURE_ACCOUNT).append(path);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(azureKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(files, name);
        // Names holding a slash are refused here, while Swift-style object storage and Azure blobs
        // allow slashes in object names.
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            sendStatus(exchange, 404);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // The whole file is always sent with 200, and a Range header only enters the signature.
        // Azure and object storage instead answer a satisfiable range with 206 and just that part.
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static String name(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            createKeystore(keystore);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes a self-signed certificate for localhost with the JDK's keytool.
     */
    private static void createKeystore(File keystore) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String arg : new String[] {"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD}) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed to create " + keystore);
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * Answers 500 when a handler fails.
     */
    private static HttpHandler safe(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                sendStatus(exchange, 500);
            } finally {
                exchange.close();
            }
        };
    }
}

/*
 * Serves HTTPS on the loopback address and runs a UDP socket on the same port number that returns
 * each datagram to its sender. Each HTTPS request is recorded before any answerDelayMs wait, so
 * lastRequest sees a request whose answer is still held. The answer comes from the first match: a
 * put entry for the path, then a Range-aware file under /files/, then the path's .json file, and
 * otherwise an empty 404. clear drops put answers, delays and recorded requests together, and stop
 * closes both sockets.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's servers, which can't be had here: the TGPA config server, the
 * transceiver's cloud server and the file server. HTTPS on localhost (keystore stubs/keystore.p12),
 * answering {@code /p/q} with the file {@code <dataDir>/p/q.json}, serving {@code /files/<name>}
 * with Range support, and echoing UDP on the same port number. It keeps every request for the
 * caller to read.
 */
public final class StubServer {

    public static final class Request {
        public final String path, query, body, range;

        Request(String path, String query, String body, String range) {
            this.path = path;
            this.query = query;
            this.body = body;
            this.range = range;
        }
    }

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File dataDir;
    private final HttpsServer https;
    private final DatagramSocket udp;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    public volatile int chunkDelayMs;
    /** Holds the answer to a path this many ms after its request is kept. */
    public final Map<String, Integer> answerDelayMs = new ConcurrentHashMap<>();

    private StubServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir.getParentFile(), "keystore.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-https");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // the client went away mid-answer (a paused download): nothing to do
            } finally {
                exchange.close();
            }
        });
        https.start();

        udp = new DatagramSocket(getPort(), InetAddress.getLoopbackAddress());
        Thread echo = new Thread(this::echoUdp, "stub-udp");
        echo.setDaemon(true);
        echo.start();
    }

    /** HTTPS on localhost:port (0 = a free port) and a UDP echo on the same port number. */
    public static StubServer start(int port, String dataDir) {
        try {
            return new StubServer(port, new File(dataDir).getAbsoluteFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    public String getHost() {
        return "localhost:" + getPort();
    }

    public String getUrl() {
        return "https://" + getHost();
    }

    /** Answers this path with status, body and header pairs instead of the data files. */
    public void put(String path, int status, String body, String... headerPairs) {
        answers.put(path, new Object[]{status, body, headerPairs});
    }

    public void clear() {
        answers.clear();
        answerDelayMs.clear();
        requests.clear();
    }

    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    public Request lastRequest(String path) {
        Request last = null;
        for (Request request : requests) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }

    public void stop() {
        https.stop(0);
        udp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(new Request(path, exchange.getRequestURI().getRawQuery(),
                new String(body, StandardCharsets.UTF_8), range));
        Integer delay = answerDelayMs.get(path);
        if (delay != null) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
        }

        Object[] answer = answers.get(path);
        if (answer != null) {
            String[] headers = (String[]) answer[2];
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            send(exchange, (Integer) answer[0], ((String) answer[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/files/")) {
            serveFile(exchange, new File(dataDir, path), range);
        } else {
            File file = new File(dataDir, path + ".json");
            if (file.isFile()) {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Serves a file as bytes; "Range: bytes=N-" gives 206 with the rest from N. */
    private void serveFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from >= length && from > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
            send(exchange, 416, new byte[0]);
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                out.flush();
                if (chunkDelayMs > 0) {
                    try {
                        Thread.sleep(chunkDelayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void echoUdp() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }
}

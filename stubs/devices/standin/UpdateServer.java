package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for the app's update server: a plain JDK HTTP server on 127.0.0.1 that serves the files of one
 * folder (GET /a/b.xml gives folder/a/b.xml, 404 when absent). The app (UpdateManager) fetches the address in
 * the system property update.versionUrl; with the README's setting (http://127.0.0.1:18080/SttLed_version.xml)
 * that is /SttLed_version.xml of this folder, which it reads with ParseXmlService (encoding GB2312; ASCII is
 * fine), e.g.
 * <pre>
 * &lt;update&gt;&lt;version&gt;99&lt;/version&gt;&lt;name&gt;Led-9.9&lt;/name&gt;&lt;description&gt;New&lt;/description&gt;
 *   &lt;apk_url&gt;http://127.0.0.1:PORT/Led.apk&lt;/apk_url&gt;
 *   &lt;wifi_version&gt;1&lt;/wifi_version&gt;&lt;wifi_url&gt;http://127.0.0.1:PORT/wifi.bin&lt;/wifi_url&gt;
 *   &lt;mcu_version&gt;2&lt;/mcu_version&gt;&lt;mcu_url&gt;http://127.0.0.1:PORT/mcu.bin&lt;/mcu_url&gt;&lt;/update&gt;
 * </pre>
 * version, wifi_version and mcu_version must be integers.
 */
public final class UpdateServer implements AutoCloseable {
    private final Path folder;
    private final HttpServer server;
    /** Paths requested so far, in order. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** port 0 = any free port; see {@link #port()}. */
    public UpdateServer(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url(String name) { return "http://127.0.0.1:" + port() + "/" + name; }

    public void stop() { server.stop(0); }

    @Override
    public void close() { stop(); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        boolean found = ex.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : ("not found: " + path).getBytes();
        ex.getResponseHeaders().set("Content-Type", !found ? "text/plain"
                : path.endsWith(".xml") ? "text/xml" : "application/octet-stream");
        ex.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: folder [port]; port 0 (the default) picks a free one. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder> [port]");
            System.exit(2);
        }
        UpdateServer s = new UpdateServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("Update server: serving " + s.folder + " at http://127.0.0.1:" + s.port() + "/");
    }
}

/* Stand-in for the app's servers (blacklist, lock-list and master-data hosts, device API); see the class comment. */
package replacementserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers, which can't be had: the blacklist, lock-list and master-data
 * hosts and the device API. It listens on loopback only. GET serves the file
 * dataDir/HOST/PATH (404 when missing); POST /device, the licence registration, is always
 * refused (403). The app's HTTPS requests reach it as their proxy: with the settings
 * https.proxyHost=localhost, https.proxyPort=PORT and javax.net.ssl.trustStore=KEYSTORE, every
 * CONNECT is tunnelled to an HTTPS server holding a self-signed certificate for *.example.
 */
public final class ReplacementServer implements Closeable {
    public static final String PASSWORD = "changeit";

    private final File dataDir;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public ReplacementServer(File dataDir, File keyStore, int port) throws Exception {
        this.dataDir = dataDir;
        if (!keyStore.exists()) {
            createKeyStore(keyStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startThread(this::acceptLoop);
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    /** Makes a PKCS12 key store with a self-signed certificate for *.example, using the JDK's keytool. */
    public static void createKeyStore(File keyStore) throws IOException, InterruptedException {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=replacement-server",
                "-ext", "SAN=dns:*.example", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        File file = new File(new File(dataDir, host), path);
        exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/device")) {
            send(exchange, 403, "{\"error\":\"licence registration refused\"}".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                startThread(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    // Answers one CONNECT and then copies bytes both ways between the client and the HTTPS server.
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = startThread(() -> copy(server, client));
            copy(client, server);
            back.join();
        } catch (IOException | InterruptedException ended) {
            // the connection ends with either side
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ended) {
            // the other side closed
        }
    }

    private static Thread startThread(Runnable r) {
        Thread t = new Thread(r, "replacement-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }

    /** Usage: ReplacementServer DATA_DIR KEYSTORE.p12 [PORT] (the key store is made when missing). */
    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(new File(args[0]), new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("-Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + server.getPort()
                + " -Djavax.net.ssl.trustStore=" + new File(args[1]).getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        Thread.currentThread().join();
    }
}

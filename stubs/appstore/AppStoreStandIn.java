// Stand-in for the app-store server (https://updates.example/appstore/), which can't be had here:
// a JDK HTTP server on the loopback address that serves the files of the folder it is given at
// /appstore/<file> and records the install reports posted to /appstore/install. Creating one
// points this JVM's https://updates.example/ requests at it.
package appstore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppStoreStandIn implements AutoCloseable {
    private static final String HOST = "updates.example";
    private static final String PORT_PROPERTY = "appstore.standin.port";

    /** The bodies of the install reports received, oldest first. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppStoreStandIn(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appstore/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/appstore/".length());
            Path file = root.resolve(name).normalize();
            byte[] body = new byte[0];
            int code = 404;
            if ("POST".equals(exchange.getRequestMethod()) && name.equals("install")) {
                reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                code = 200;
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                code = 200;
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        routeHere(server.getAddress().getPort());
    }

    /** Stops serving; the app's requests then find the server gone. */
    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized void routeHere(int port) {
        boolean first = System.getProperty(PORT_PROPERTY) == null;
        System.setProperty(PORT_PROPERTY, Integer.toString(port));
        if (first) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LoopbackHandler() : null);
        }
    }

    /** Sends https://updates.example/ to the stand-in over plain HTTP; no other host is reachable. */
    private static final class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equalsIgnoreCase(url.getHost())) {
                throw new UnknownHostException(url.getHost());
            }
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
        }
    }
}

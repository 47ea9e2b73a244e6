/*
 * Starts a JDK HttpServer on loopback at a free port with one handler for every path, for tests to
 * send requests to; close stops it without delay.
 */
package link.server1.scraper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** An http server on loopback for the tests. */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    public LocalServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, read back by hostPort; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool lets slow handlers run side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String hostPort() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + hostPort();
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // The byte count is sent as the content length; an empty body gives 0, which HttpServer
        // takes as a chunked response.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

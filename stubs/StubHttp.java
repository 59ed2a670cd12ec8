package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * What the device and Mesh stand-ins share: a small HTTP server on 127.0.0.1 whose handler sees one
 * request at a time, and the checks and replies they all make.
 */
public abstract class StubHttp implements HttpHandler {

    protected final String username;
    protected final String password;
    private HttpServer server;

    protected StubHttp(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        System.out.println(getClass().getSimpleName() + " listening on 127.0.0.1:" + server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            serve(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Answers one request; route is the method and path, such as "GET /rest/new". */
    protected abstract void serve(HttpExchange exchange, String route, String body) throws IOException;

    protected static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Whether the Authorization header carries this stand-in's credentials in the given scheme. */
    protected boolean authorized(HttpExchange exchange, String scheme) {
        String expected = scheme + " " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** Answers 401 with a Basic challenge. */
    protected static void challenge(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
        respond(exchange, 401, "text/plain", "");
    }

    /** The decoded parameters of a query string or a form body; a body of another kind gives none. */
    protected static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}

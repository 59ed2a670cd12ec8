package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for a Polycom RealPresence endpoint's REST API (not part of the service). POST
 * /rest/session logs in and sets the session cookie that every other request needs (401 without).
 * GET /rest/conferences lists conference 0 while it has connections, else none; POST
 * /rest/conferences starts a call in it, or answers 409 while it has connections; POST /rest/conferences/0/connections adds one; POST
 * /rest/conferences/0 with action=hangup ends them; GET and PUT /rest/audio/muted.
 * Usage: PolycomStub PORT USERNAME PASSWORD
 */
public class PolycomStub extends StubHttp {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The addresses of conference 0's connections, in the order they were dialled. */
    public final List<String> connections = new ArrayList<>();
    public boolean muted;
    private final String session = UUID.randomUUID().toString();

    public PolycomStub(String username, String password) {
        super(username, password);
    }

    public static void main(String[] args) throws IOException {
        new PolycomStub(args[1], args[2]).start(Integer.parseInt(args[0]));
    }

    @Override
    protected void serve(HttpExchange exchange, String route, String body) throws IOException {
        if (route.equals("POST /rest/session")) {
            JsonNode login = JSON.readTree(body);
            if (login.path("action").asText().equals("Login") && login.path("user").asText().equals(username)
                    && login.path("password").asText().equals(password)) {
                exchange.getResponseHeaders().add("Set-Cookie", "session_id=" + session + "; Path=/");
                respond(exchange, 200, "application/json", "{\"success\":true}");
            } else {
                respond(exchange, 401, "application/json", "{\"success\":false}");
            }
            return;
        }
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("session_id=" + session)) {
            respond(exchange, 401, "text/plain", "");
            return;
        }
        Map<String, String> form = params(body);
        switch (route) {
            case "GET /rest/conferences":
                respond(exchange, 200, "application/json", connections.isEmpty() ? "[]"
                        : "[{\"id\":0,\"connections\":" + JSON.writeValueAsString(connections.stream()
                                .map(address -> Map.of("address", address)).toArray()) + "}]");
                break;
            case "POST /rest/conferences":
                if (!connections.isEmpty()) {
                    respond(exchange, 409, "text/plain", "conference 0 is in use");
                    break;
                }
                // falls through: the new conference is conference 0
            case "POST /rest/conferences/0/connections":
                connections.add(form.get("address") + " " + form.get("dialType"));
                respond(exchange, 201, "application/json", "{}");
                break;
            case "POST /rest/conferences/0":
                if ("hangup".equals(form.get("action"))) {
                    connections.clear();
                }
                respond(exchange, 200, "application/json", "{}");
                break;
            case "GET /rest/audio/muted":
                respond(exchange, 200, "application/json", String.valueOf(muted));
                break;
            case "PUT /rest/audio/muted":
                muted = Boolean.parseBoolean(body.trim());
                respond(exchange, 204, "application/json", "");
                break;
            default:
                respond(exchange, 404, "text/plain", "");
        }
    }
}

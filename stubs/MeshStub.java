package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Mesh service (not part of the service), at base URI http://127.0.0.1:PORT/mesh:
 * GET IP/status and IP/capabilities, POST IP/join, IP/hangup, IP/mutemicrophone and
 * IP/unmutemicrophone, each with header X-bjn-mesh-version: 1 (400 without). Basic auth: no
 * credentials 401 with a Basic challenge, wrong ones 403.
 * Usage: MeshStub PORT USERNAME PASSWORD
 */
public class MeshStub extends StubHttp {

    /** Per endpoint IP: whether it is in a call, and whether its microphone is muted. */
    public final Map<String, Boolean> inCall = new HashMap<>();
    public final Map<String, Boolean> muted = new HashMap<>();
    /** The query of the last join, and how many joins were made. */
    public Map<String, String> joined;
    public int joins;

    public MeshStub(String username, String password) {
        super(username, password);
    }

    public static void main(String[] args) throws IOException {
        new MeshStub(args[1], args[2]).start(Integer.parseInt(args[0]));
    }

    @Override
    protected void serve(HttpExchange exchange, String route, String body) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            challenge(exchange);
            return;
        }
        if (!authorized(exchange, "Basic")) {
            respond(exchange, 403, "text/plain", "forbidden");
            return;
        }
        if (!"1".equals(exchange.getRequestHeaders().getFirst("X-bjn-mesh-version"))) {
            respond(exchange, 400, "text/plain", "unsupported Mesh API version");
            return;
        }
        String[] path = route.split("/");
        if (path.length != 4 || !path[1].equals("mesh")) {
            respond(exchange, 404, "text/plain", "no such resource");
            return;
        }
        String ip = path[2];
        switch (path[0] + path[3]) {
            case "GET status":
                respond(exchange, 200, "application/json", "{\"callActive\":" + inCall.getOrDefault(ip, false)
                        + ",\"microphoneMuted\":" + muted.getOrDefault(ip, false) + "}");
                return;
            case "GET capabilities":
                respond(exchange, 200, "application/json",
                        "{\"DIAL\":true,\"HANGUP\":true,\"CALL_STATE\":true,\"MICROPHONE_MUTE\":true}");
                return;
            case "POST join":
                inCall.put(ip, true);
                joined = params(exchange.getRequestURI().getRawQuery());
                joins++;
                break;
            case "POST hangup":
                inCall.put(ip, false);
                break;
            case "POST mutemicrophone":
            case "POST unmutemicrophone":
                muted.put(ip, path[3].equals("mutemicrophone"));
                break;
            default:
                respond(exchange, 404, "text/plain", "no such resource");
                return;
        }
        respond(exchange, 204, "application/json", "");
    }
}

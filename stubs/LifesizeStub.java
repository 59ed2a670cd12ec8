package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for a Lifesize Icon endpoint's REST API (not part of the service). GET /rest/new with
 * "Authorization: LSBasic base64(user:password)" opens a session, {"session":id} (401 on wrong
 * credentials); POST /rest/request/SESSION/CALL runs the call named in the JSON body.
 * Usage: LifesizeStub PORT USERNAME PASSWORD
 */
public class LifesizeStub extends StubHttp {

    private static final ObjectMapper JSON = new ObjectMapper();

    public boolean inCall;
    public boolean muted;
    /** The number of the last Conf_dialCall, and how many were made. */
    public String dialled;
    public int dials;
    private final Set<String> sessions = new HashSet<>();

    public LifesizeStub(String username, String password) {
        super(username, password);
    }

    public static void main(String[] args) throws IOException {
        new LifesizeStub(args[1], args[2]).start(Integer.parseInt(args[0]));
    }

    @Override
    protected void serve(HttpExchange exchange, String route, String body) throws IOException {
        if (route.equals("GET /rest/new")) {
            if (!authorized(exchange, "LSBasic")) {
                respond(exchange, 401, "application/json", "{}");
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            respond(exchange, 200, "application/json", "{\"session\":\"" + session + "\"}");
            return;
        }
        String[] path = route.split("/");
        if (!route.startsWith("POST /rest/request/") || path.length != 5 || !sessions.contains(path[3])) {
            respond(exchange, 404, "text/plain", "");
            return;
        }
        JsonNode request = JSON.readTree(body);
        String call = request.path("call").asText();
        String reply = "{}";
        switch (call) {
            case "Conf_dialCall":
                inCall = true;
                dialled = request.path("params").path("number").asText();
                dials++;
                break;
            case "Conf_terminateConferenceCalls":
                inCall = false;
                break;
            case "Conf_getNumConnectedCalls":
                reply = "{\"total\":" + (inCall ? 1 : 0) + "}";
                break;
            case "Audio_mute":
            case "Audio_unmute":
                muted = call.equals("Audio_mute");
                break;
            case "Audio_getMuteState":
                reply = "{\"state\":\"" + (muted ? "muted" : "unmuted") + "\"}";
                break;
            default:
                respond(exchange, 400, "application/json", "{\"error\":\"unknown call\"}");
                return;
        }
        respond(exchange, 200, "application/json", reply);
    }
}

package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * STAND-IN for a Tandberg endpoint's XML API (not part of the service): a TC endpoint (CUIL 2.0
 * namespace) or an F series one (CUIL 1.0), chosen at start. GET /getxml?location=/Status or
 * /Configuration reports its state; POST /putxml applies the dial, hang-up and microphone documents
 * that its series understands and ignores the other series'. Basic auth, else 401.
 * Usage: TandbergStub PORT USERNAME PASSWORD tc|f
 */
public class TandbergStub extends StubHttp {

    private final boolean tc;
    public boolean inCall;
    public boolean muted;
    /** The Number of the last Dial, and its Protocol (null when it had none). */
    public String dialled;
    public String protocol;

    public TandbergStub(String username, String password, boolean tc) {
        super(username, password);
        this.tc = tc;
    }

    public static void main(String[] args) throws IOException {
        new TandbergStub(args[1], args[2], "tc".equals(args[3])).start(Integer.parseInt(args[0]));
    }

    @Override
    protected void serve(HttpExchange exchange, String route, String body) throws IOException {
        if (!authorized(exchange, "Basic")) {
            challenge(exchange);
            return;
        }
        String namespace = tc ? "http://www.tandberg.com/XML/CUIL/2.0" : "http://www.tandberg.no/XML/CUIL/1.0";
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (route.equals("GET /getxml") && query.equals("location=/Status")) {
            String call = tc ? (inCall ? "<Call item=\"1\"/>" : "")
                    : "<Call item=\"1\" status=\"" + (inCall ? "Synced" : "Disconnected") + "\"/>";
            String microphones = tc ? "<Audio><Microphones><Mute>" + (muted ? "On" : "Off") + "</Mute></Microphones></Audio>" : "";
            respond(exchange, 200, "text/xml", "<Status xmlns=\"" + namespace + "\">" + call + microphones + "</Status>");
        } else if (route.equals("GET /getxml") && query.equals("location=/Configuration")) {
            String mode = tc ? "" : "<Audio><Microphones><Mode>" + (muted ? "Off" : "On") + "</Mode></Microphones></Audio>";
            respond(exchange, 200, "text/xml", "<Configuration xmlns=\"" + namespace + "\">" + mode + "</Configuration>");
        } else if (route.equals("POST /putxml")) {
            apply(body);
            respond(exchange, 200, "text/xml", "<Result status=\"OK\"/>");
        } else {
            respond(exchange, 404, "text/plain", "");
        }
    }

    private void apply(String document) {
        if (document.startsWith("<Command><Dial ")) {
            inCall = true;
            dialled = between(document, "<Number>", "</Number>");
            protocol = between(document, "<Protocol>", "</Protocol>");
        } else if (document.equals(tc ? "<Command><Call><DisconnectAll command=\"True\"/></Call></Command>"
                : "<Command><DisconnectAll command=\"True\"/></Command>")) {
            inCall = false;
        } else if (tc && document.startsWith("<Command><Audio><Microphones>")) {
            muted = document.contains("<Mute ");
        } else if (!tc && document.startsWith("<Configuration><Audio><Microphones><Mode>")) {
            muted = document.contains("<Mode>Off</Mode>");
        }
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        return from < 0 ? null : text.substring(from + start.length(), text.indexOf(end, from));
    }
}

package vc.bjn.catalyst.listenerservice.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.AmqpControlServer;
import stubs.LifesizeStub;
import stubs.MeshStub;
import stubs.PolycomStub;
import stubs.TandbergStub;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.AuthenticationFailed;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.ForwardsCompatibility;

/** Each dispatcher through Handlers, as ListenerServiceMain's context joins them, against its stand-in. */
class DispatchersTest {

    /**
     * Filled once by start() and read by every handle() call, so no test may close or rebuild the
     * context.
     */
    static Properties settings;
    static AnnotationConfigApplicationContext context;

    /**
     * listen() is never called here, so commands reach the dispatchers only through handle(), not
     * through a broker.
     */
    @BeforeAll
    static void start() throws Exception {
        settings = AmqpControlServer.load("config.properties");
        context = ListenerServiceMain.createContext(settings);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static String endpoint(String protocol, int port, String password, String extra) {
        return "{\"name\":\"room\",\"ipAddress\":\"127.0.0.1\",\"port\":" + port + ",\"controlProtocol\":\"" + protocol
                + "\",\"username\":\"admin\",\"password\":\"" + password + "\"" + extra + "}";
    }

    /**
     * fields is appended inside the command object after the endpoint, so it also starts with a
     * comma. sealPassword replaces the plain password with its encrypted form, so the service must
     * hold the same encryption.key. The reply is read with the context's own ObjectMapper so its
     * field names match what the service would serialise.
     */
    static JsonNode handle(String command, String endpoint, String fields) throws Exception {
        byte[] body = AmqpControlServer.sealPassword(settings, "{\"endpoint\":" + endpoint + fields + "}");
        ObjectMapper json = context.getBean(ObjectMapper.class);
        return json.valueToTree(context.getBean(Handlers.class).handle(command, body));
    }

    /**
     * JsonNode.get returns null for an absent field, so a reply missing success, callActive or
     * microphoneMuted fails with a NullPointerException rather than an assertion message.
     */
    static void assertCallState(String endpoint, boolean callActive, boolean muted) throws Exception {
        JsonNode state = handle("getCallState", endpoint, "");
        assertEquals(true, state.get("success").booleanValue());
        assertEquals(callActive, state.get("callActive").booleanValue());
        assertEquals(muted, state.get("microphoneMuted").booleanValue());
    }

    /** dial, mute, unmute and hang up, each seen in what getCallState reports. */
    static void controlCycle(String endpoint) throws Exception {
        assertCallState(endpoint, false, false);
        // The dial reply must be exactly {"success":true}, with no other fields.
        assertEquals("{\"success\":true}", handle("dial", endpoint, ",\"bridgeAddress\":\"bridge.example\"").toString());
        assertCallState(endpoint, true, false);
        // The mute replies are not checked; the getCallState that follows is what proves the
        // change.
        handle("setMicrophoneMuted", endpoint, ",\"shouldMute\":true");
        assertCallState(endpoint, true, true);
        handle("setMicrophoneMuted", endpoint, ",\"shouldMute\":false");
        assertCallState(endpoint, true, false);
        handle("hangup", endpoint, "");
        assertCallState(endpoint, false, false);
    }

    /**
     * Fields for dialAndJoin; tests swap only the dialStyle by string replace, for example
     * MEETING_ID for Lifesize or BRIDGE_ONLY for Mesh.
     */
    static final String JOIN = ",\"bridgeAddress\":\"bridge.example\",\"meeting\":{\"meetingId\":\"111\",\"passcode\":\"2222\"},"
            + "\"dialStyle\":\"MEETING_ID_AND_PASSCODE\"";

    @Test
    void tandbergTcAndFSeries() throws Exception {
        for (boolean tc : new boolean[] {true, false}) {
            TandbergStub stub = new TandbergStub("admin", "secret", tc);
            String endpoint = endpoint("TANDBERG_HTTP", stub.start(0), "secret", ",\"signalingProtocol\":\"SIP\"");
            try {
                controlCycle(endpoint);
                handle("dialAndJoin", endpoint, JOIN);
                // With SIP signalling, meeting ID and passcode are joined by a dot before the
                // bridge: 111 + "." + 2222 + "@" + bridge.example.
                assertEquals("111.2222@bridge.example", stub.dialled);
                assertEquals("Sip", stub.protocol);
                // controlCycle ended hung up but dialAndJoin left a call active, so this dial must
                // be skipped and dialled must keep the first address.
                handle("dial", endpoint, ",\"bridgeAddress\":\"other\"");
                assertEquals("111.2222@bridge.example", stub.dialled, "no second dial while in a call");
            } finally {
                stub.stop();
            }
        }
    }

    @Test
    void tandbergWrongPasswordIsAuthenticationFailed() throws Exception {
        TandbergStub stub = new TandbergStub("admin", "secret", true);
        String endpoint = endpoint("TANDBERG_HTTP", stub.start(0), "wrong", "");
        try {
            // Only the Tandberg dispatcher is expected to raise AuthenticationFailed for a wrong
            // password; the Polycom, Lifesize and Mesh tests expect RemoteCommandException.
            assertThrows(AuthenticationFailed.class, () -> handle("getCallState", endpoint, ""));
        } finally {
            stub.stop();
        }
    }

    @Test
    void polycomFallsBackToConferenceZero() throws Exception {
        PolycomStub stub = new PolycomStub("admin", "secret");
        String endpoint = endpoint("POLYCOM_HTTP_REALPRESENCE", stub.start(0), "secret", ",\"addressStyle\":\"H323\",\"signalingProtocol\":\"H323\"");
        try {
            controlCycle(endpoint);
            handle("dialAndJoin", endpoint, JOIN);
            handle("dial", endpoint, ",\"bridgeAddress\":\"second\"");
            // The H323 address style gives bridge + "##" + meetingId + "#" + passcode, here
            // "bridge.example##111#2222", with the signalling protocol after a space; a plain dial
            // sends only the address. Both are recorded because Polycom dials again during a call.
            assertEquals(List.of("bridge.example##111#2222 H323", "second H323"), stub.connections);
            String wrong = endpoint("POLYCOM_HTTP_REALPRESENCE", stub.start(0), "wrong", "");
            // A wrong password must fail reads and mute commands alike.
            assertThrows(RemoteCommandException.class, () -> handle("getCallState", wrong, ""));
            assertThrows(RemoteCommandException.class, () -> handle("setMicrophoneMuted", wrong, ",\"shouldMute\":true"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void lifesize() throws Exception {
        LifesizeStub stub = new LifesizeStub("admin", "secret");
        int port = stub.start(0);
        String endpoint = endpoint("LIFESIZE_HTTP_ICON", port, "secret", ",\"addressStyle\":\"SIP\"");
        try {
            controlCycle(endpoint);
            handle("dialAndJoin", endpoint, JOIN.replace("MEETING_ID_AND_PASSCODE", "MEETING_ID"));
            handle("dial", endpoint, ",\"bridgeAddress\":\"other\"");
            assertEquals("111@bridge.example", stub.dialled);
            // One dial comes from controlCycle and one from dialAndJoin; the final dial is skipped
            // because a call is active.
            assertEquals(2, stub.dials, "no second dial while in a call");
            assertThrows(RemoteCommandException.class,
                    () -> handle("getCallState", endpoint("LIFESIZE_HTTP_ICON", port, "wrong", ""), ""));
        } finally {
            stub.stop();
        }
    }

    @Test
    void meshAndItsErrorStatuses() throws Exception {
        MeshStub stub = new MeshStub("admin", "secret");
        int port = stub.start(0);
        String mesh = ",\"meshBaseUri\":\"http://127.0.0.1:" + port + "/mesh\"";
        String endpoint = endpoint("MESH", 5060, "secret", mesh + ",\"addressStyle\":\"H323\"");
        try {
            controlCycle(endpoint);
            // BRIDGE_ONLY makes the dial string the bridge address alone, yet the join query must
            // still carry meetingId and passcode.
            handle("dialAndJoin", endpoint, JOIN.replace("MEETING_ID_AND_PASSCODE", "BRIDGE_ONLY"));
            handle("dial", endpoint, ",\"bridgeAddress\":\"other\"");
            assertEquals(Map.of("dialString", "bridge.example", "meetingId", "111", "passcode", "2222",
                    "bridgeAddress", "bridge.example"), stub.joined);
            assertEquals(2, stub.joins, "no second join while in a call");
            assertEquals("{\"success\":true,\"capabilities\":{\"DIAL\":true,\"HANGUP\":true,\"CALL_STATE\":true,\"MICROPHONE_MUTE\":true}}",
                    handle("getCapabilities", endpoint, "").toString());

            RemoteCommandException forbidden = assertThrows(RemoteCommandException.class,
                    () -> handle("getCallState", endpoint("MESH", 5060, "wrong", mesh), ""));
            assertTrue(forbidden.getMessage().endsWith("Bad credentials"), forbidden.getMessage());
            String anonymous = "{\"name\":\"room\",\"ipAddress\":\"127.0.0.1\",\"controlProtocol\":\"MESH\"" + mesh + "}";
            assertThrows(RemoteCommandException.class, () -> handle("hangup", anonymous, ""));
            // Credentials are present but meshBaseUri is not, which must fail too.
            assertThrows(RemoteCommandException.class, () -> handle("hangup", endpoint("MESH", 5060, "secret", ""), ""));
        } finally {
            stub.stop();
        }
    }

    @Test
    void capabilitiesAreMeshOnly() {
        assertThrows(ForwardsCompatibility.class,
                () -> handle("getCapabilities", endpoint("LIFESIZE_HTTP_ICON", 80, "secret", ""), ""));
    }

    @Test
    void passwordThatDoesNotDecryptOrStandInThatIsDown() throws Exception {
        TandbergStub stub = new TandbergStub("admin", "secret", true);
        int port = stub.start(0);
        stub.stop();
        // This password never went through sealPassword, so the service's decryption must fail.
        String garbled = "{\"endpoint\":" + endpoint("TANDBERG_HTTP", port, "bm90IGVuY3J5cHRlZA==", "") + "}";
        assertThrows(RemoteCommandException.class,
                () -> context.getBean(Handlers.class).handle("getCallState", garbled.getBytes(StandardCharsets.UTF_8)));
        // A correctly sealed password against the stopped port must also end as
        // RemoteCommandException.
        assertThrows(RemoteCommandException.class, () -> handle("getCallState", endpoint("TANDBERG_HTTP", port, "secret", ""), ""));
    }
}

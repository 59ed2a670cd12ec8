/*
 * Runs the whole service against the RabbitMQ broker named in config.properties: it declares the
 * enterprise's exchange, builds the context and calls listen() once for all tests. Each test
 * publishes a command through AmqpControlServer and reads the JSON reply. The TELY_HTTP endpoint
 * has no dispatcher, so a handled command always comes back as a LISTENER error, which proves the
 * round trip without any endpoint. The restart tests leave the listener running, so later tests
 * still get answers.
 */
package vc.bjn.catalyst.listenerservice.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Connection;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.AmqpControlServer;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;

/** The service as ListenerServiceMain builds it, against the machine's RabbitMQ. */
class AmqpListenerTest {

    /**
     * An endpoint whose protocol no dispatcher takes, so any command on it is answered at once
     * with a listener error.
     */
    static final String TELY = "{\"endpoint\":{\"name\":\"tely\",\"ipAddress\":\"127.0.0.1\",\"controlProtocol\":\"TELY_HTTP\"}}";

    static Properties settings;
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        settings = AmqpControlServer.load("config.properties");
        // The exchange must exist before listen() binds the listener's queue to it.
        AmqpControlServer.declareExchange(settings);
        context = ListenerServiceMain.createContext(settings);
        context.getBean(AbstractListener.class).listen();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static JsonNode send(String command, String body) throws Exception {
        // Waits up to 10 seconds for the reply.
        return new ObjectMapper().readTree(AmqpControlServer.send(settings, command, body, 10000));
    }

    static void assertListenerError(JsonNode reply) {
        assertEquals(false, reply.get("success").booleanValue());
        assertEquals("LISTENER", reply.get("source").textValue());
    }

    @Test
    void repliesOnReplyToWithCorrelationId() throws Exception {
        // request() keeps only a delivery whose correlationId matches, on the replyTo key it
        // bound, so any reply proves both were honoured.
        assertListenerError(send("getCallState", TELY));
    }

    @Test
    void unknownCommandIsListenerError() throws Exception {
        JsonNode reply = send("reboot", TELY);
        assertListenerError(reply);
        assertEquals("Unknown command reboot", reply.get("message").textValue());
    }

    @Test
    void unreadableBodyGetsNoReplyAndIsAcked() throws Exception {
        // Sent raw through request(), so the invalid body reaches the listener unchanged. No reply
        // comes within 3 seconds, and the next command must still be answered.
        assertNull(AmqpControlServer.request(settings, "dial", "not json".getBytes(StandardCharsets.UTF_8), 3000));
        assertListenerError(send("dial", TELY));
    }

    @Test
    void staleDeliveryMakesTheCheckRestartTheListener() throws Exception {
        AmqpListener listener = context.getBean(AmqpListener.class);
        // Backdating the last delivery by more than STORM_TIMEOUT makes checkStorm treat the
        // listener as stale and restart it.
        listener.lastAmqpTime = System.currentTimeMillis() - AbstractListener.STORM_TIMEOUT - 1;
        listener.checkStorm();
        assertTrue(listener.isHealthy(), "listen() ran again");
        // Exactly one consumer on the queue means the restart did not leave the old consumer
        // alongside the new one.
        assertEquals(1, context.getBean(Connection.class).createChannel().consumerCount("guest$12345.#"));
        assertListenerError(send("getCallState", TELY));
    }

    @Test
    void deletedQueueLeadsToRestartAndAnswer() throws Exception {
        context.getBean(Connection.class).createChannel().queueDelete("guest$12345.#");
        String reply = null;
        // Up to 10 tries of 1 second each, since the listener needs time to notice the deleted
        // queue and declare it again.
        for (int tries = 0; reply == null && tries < 10; tries++) {
            reply = AmqpControlServer.send(settings, "getCallState", TELY, 1000);
        }
        assertNotNull(reply);
        assertListenerError(new ObjectMapper().readTree(reply));
    }
}

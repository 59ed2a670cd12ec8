package vc.bjn.catalyst.listenerservice.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.AmqpControlServer;
import stubs.StompControlServer;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;

/** The service with ws.uri set, against the STOMP stand-in. */
class WebStompListenerTest {

    /**
     * Polls up to 100 times at 100 ms, then waits 500 ms more so that a second, unwanted
     * subscription would also be counted.
     */
    static void awaitOneSubscription() throws InterruptedException {
        for (int tries = 0; StompControlServer.subscriptions() == 0 && tries < 100; tries++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(1, StompControlServer.subscriptions());
    }

    @Test
    void commandComesBackAsSendThenAck() throws Exception {
        ServerSocket server = StompControlServer.start(0);
        int port = server.getLocalPort();
        Properties settings = AmqpControlServer.load("config.properties");
        settings.setProperty("ws.uri", "ws://127.0.0.1:" + port + "/ws");
        AnnotationConfigApplicationContext context = ListenerServiceMain.createContext(settings);
        try {
            assertEquals(0, context.getBeanNamesForType(AmqpListener.class).length);
            AbstractListener listener = context.getBean(AbstractListener.class);
            listener.listen();
            awaitOneSubscription();
            // A restart must drop the old subscription, so the count stays at 1.
            listener.restartListening();
            awaitOneSubscription();

            String correlationId = StompControlServer.publish("guest$12345.getCallState", AmqpListenerTest.TELY);
            String send = StompControlServer.RECEIVED.poll(10, TimeUnit.SECONDS);
            assertTrue(send.startsWith("SEND ") && send.contains("destination=/exchange/guest$catalyst.listener/guest$reply.")
                    && send.contains("correlation-id=" + correlationId)
                    && send.endsWith("{\"success\":false,\"source\":\"LISTENER\",\"message\":\"No dispatcher for control protocol TELY_HTTP\"}"), send);
            String ack = StompControlServer.RECEIVED.poll(10, TimeUnit.SECONDS);
            // The ACK id is expected to be msg- followed by the correlation id without its first
            // character.
            assertTrue(ack.startsWith("ACK ") && ack.contains("id=msg-" + correlationId.substring(1)), ack);
        } finally {
            // The context closes before the server, so the listener disconnects while the server
            // is still up.
            context.close();
            server.close();
        }
    }
}

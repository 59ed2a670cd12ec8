/*
 * Receives the same topic traffic over STOMP on a WebSocket. listen builds a fresh
 * WebSocketStompClient and connects to ws.uri. Once connected, the inner handler subscribes to
 * each topic, turns each frame into a handleMessage call, and later sends ACKs and replies over
 * the stored session. configureTasks has to run before listen, because the scheduler it captures
 * is handed to the STOMP client. Between receipt and ack, each delivery's broker message-id sits
 * in messageIds under a locally counted number.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.listenerservice.handler.Handlers;

@Component
@EnableScheduling
@Profile("default")
public class WebStompListener extends AbstractListener {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    @Value("${amqp.username}")
    private String amqpUsername;

    /**
     * The default is empty, and this value is the URI passed to connect.
     */
    @Value("${ws.uri:}")
    private String wsUri;
    @Value("${listenerServiceId}")
    private String listenerServiceId;

    /**
     * Stays null until configureTasks captures the registrar's scheduler.
     */
    private TaskScheduler taskScheduler;

    private WebSocketClient transport;
    private WebSocketStompClient stompClient;
    private WebStompListenerHandler handler;

    /** The broker's message-id of each delivery not yet acked, under the number it was handled as. */
    private final Map<Long, String> messageIds = new ConcurrentHashMap<>();
    /**
     * Counts deliveries, so the first frame handled gets id 1.
     */
    private final AtomicLong deliveryIds = new AtomicLong();

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompListener.class);


    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // The scheduler is captured first, and then the parent's periodic Storm check is
        // registered.
        this.taskScheduler = taskRegistrar.getScheduler();
        super.configureTasks(taskRegistrar);
    }

    @Override
    public void listen(String... topics) {
        LOGGER.info("Creating transport");
        // Each listen builds a new client and handler. closeTransport has already disconnected the
        // previous handler's session during a restart.
        transport = new StandardWebSocketClient();

        LOGGER.info("Creating client");
        stompClient = new WebSocketStompClient(transport);
        stompClient.setTaskScheduler(taskScheduler);

        handler = new WebStompListenerHandler(topics);
        WebSocketHttpHeaders handshakeHeaders = new WebSocketHttpHeaders();

        StompHeaders connectHeaders = new StompHeaders();
        connectHeaders.setLogin("example-user");
        connectHeaders.setPasscode("PASSCODE_PLACEHOLDER");

        LOGGER.info("Initiating connection to {}", wsUri);
        // connect is asynchronous, so session stays null until afterConnected runs. Acks and
        // replies depend on the connection having completed.
        stompClient.connect(wsUri, handshakeHeaders, connectHeaders, handler);
    }

    @Override
    protected void forceCloseIfNeeded() {
    }

    @Override
    protected void closeTransport() {
        // Before the first connection there is no handler or session, so nothing is disconnected.
        if (handler != null && handler.session != null) {
            handler.session.disconnect();
        }
    }

    @Override
    protected String getEnterpriseName() {
        return amqpUsername;
    }

    @Override
    protected void ack(long idToAck) throws IOException {
        handler.ack(idToAck);
    }

    @Override
    protected void reply(String replyTo, String correlationId, byte[] replyBytes) throws IOException {
        StompHeaders headers = new StompHeaders();
        // Builds the "/exchange/<exchange>/<routing key>" form. With replyTo "r1", the reply is
        // published to the attending exchange with routing key "r1".
        headers.setDestination("/exchange/" + getExchangeName() + "/" + replyTo);
        headers.set("correlation-id", correlationId);
        headers.setContentType(MimeTypeUtils.APPLICATION_JSON);
        handler.session.send(headers, replyBytes);
    }

    private final class WebStompListenerHandler extends StompSessionHandlerAdapter {

        private String[] topics;

        private StompSession session;

        public WebStompListenerHandler(String[] topics) {
            this.topics = Arrays.copyOf(topics, topics.length);
        }

        /**
         * remove drops the entry so the map does not keep growing, and a repeated ack for the same
         * id finds no message-id.
         */
        public void ack(long id) {
            // The ACK carries the message-id that handleFrame recorded under this delivery id.
            session.acknowledge(messageIds.remove(id), true);
        }

        @Override
        public void handleException(final StompSession session,
                                    final StompCommand command,
                                    final StompHeaders headers,
                                    final byte[] payload,
                                    Throwable exception) {
            LOGGER.error("Got an Exception! Command:{}", command, exception);
            super.handleException(session, command, headers, payload, exception);
        }

        @Override
        public void handleFrame(final StompHeaders headers, final Object payload) {
            try {
                // The cast holds because getPayloadType always asks for byte[].
                LOGGER.info("Frame! headers={}, payload={}", headers, new String((byte[]) payload, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOGGER.info("Frame! headers={}, payload={}", headers, payload);
            }
            String destination = headers.getFirst("destination");
            // A frame with no destination goes to the adapter's default handling. It is neither
            // dispatched nor acked here.
            if(destination == null) {
                super.handleFrame(headers, payload);
                return;
            }
            // The command is the text after the last dot. For "/exchange/x/acme$12345.restart" it
            // is "restart"; with no dot, lastIndexOf returns -1 and the whole destination is used.
            String messageType = destination.substring(destination.lastIndexOf(".") + 1);
            byte[] body = (byte[])payload;
            // The message-id is any string the broker picks, so the delivery is handled under a
            // number of its own.
            long id = deliveryIds.incrementAndGet();
            // The mapping is stored before handleMessage starts the worker thread, so an ack that
            // comes quickly still finds its message-id.
            messageIds.put(id, headers.getMessageId());
            handleMessage(messageType, id,
                    headers.getFirst("reply-to"),
                    headers.getFirst("correlation-id"),
                    body);
        }

        @Override
        public void handleTransportError(final StompSession session, final Throwable exception) {
            LOGGER.error("Transport error!", exception);
            super.handleTransportError(session, exception);
        }

        @Override
        public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
            LOGGER.info("Connected!");
            super.afterConnected(session, connectedHeaders);
            // The session is kept for the later ack, reply and closeTransport calls.
            this.session = session;

            for(String topic : topics) {
                LOGGER.info("Subscribing to " + topic);
                StompHeaders subscribeHeaders = new StompHeaders();
                // For topic "acme$12345.#", this subscribes to
                // "/exchange/acme$catalyst.listener/acme$12345.#". The subscription id joins the
                // enterprise name and the topic, so each topic gets its own id.
                subscribeHeaders.setDestination("/exchange/" + getEnterpriseName() + "$catalyst.listener/" + topic);
                subscribeHeaders.setId(getEnterpriseName() + "$" + topic);
                subscribeHeaders.set("prefetch-count", "20");
                // A prefetch of 20 matches the AMQP listener's basicQos. client-individual ack
                // mode lets each message be acknowledged on its own by its message-id.
                subscribeHeaders.setAck("client-individual");
                session.subscribe(subscribeHeaders, this);
            }
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Asking for byte[] keeps payloads as raw bytes, which handleFrame and the handlers
            // expect.
            return byte[].class;
        }
    }

    /**
     * Converts payloads through the shared ObjectMapper. It serializes outgoing objects to JSON
     * strings and reads incoming byte payloads into the requested class.
     */
    private final class JsonMessageConverter implements MessageConverter {

        @Override
        public Message<?> toMessage(Object payload, MessageHeaders headers) {
            LOGGER.debug("toMessage");
            try {
                String json = objectMapper.writeValueAsString(payload);
                return MessageBuilder.createMessage(json, null);
            } catch (JsonProcessingException e) {
                LOGGER.error("Unable to serialize", e);
                // When serialization fails, the error is logged and null is returned instead of a
                // message.
                return null;
            }
        }

        @Override
        public Object fromMessage(final Message<?> message, final Class<?> targetClass) {
            LOGGER.debug("fromMessage to target " + targetClass);
            try {
                // The payload is expected to be a byte array. An IOException while reading is
                // logged and turns into a null result.
                Object object = objectMapper.readValue((byte[])message.getPayload(), targetClass);
                LOGGER.debug("Deserialized to {}", object);
                return object;
            } catch (IOException e) {
                LOGGER.error("Deserialization error", e);
                return null;
            }
        }
    }
}

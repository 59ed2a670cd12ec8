/*
 * Carries the listener's topics over a RabbitMQ channel. listen declares an auto-delete queue for
 * each topic, binds it to the enterprise's attending exchange with the topic as routing pattern,
 * and starts one manual-ack consumer that is built with this listener. The channel field is shared
 * by listen, ack and reply. init must have set it before the first listen, and cleanupChannel
 * swaps it for a new one on every restart. The enterprise name is the configured AMQP username.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * Listens to AMQP queues.
 *
 */
@Component
@EnableScheduling
@Profile("default")
public class AmqpListener extends AbstractListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpListener.class);

    @Autowired
    private Provider<Channel> channelProvider;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    @Autowired
    private AmqpEventHandler amqpEventHandler;

    @Value("${amqp.username}")
    private String amqpUsername;

    private Consumer consumer;
    private Channel channel;
    private String consumerTag;
    private String queueName;

    @PostConstruct
    private void init() {
        // The first channel comes from the provider at startup; later channels come from
        // cleanupChannel.
        this.channel = channelProvider.get();
    }

    protected void forceCloseIfNeeded() {
        try {
            if (channel == null || !channel.isOpen()) {
                // STORM_TIMEOUT * 4 is 480000 ms, eight minutes of silence. The early return only
                // leaves this method; checkStorm still calls restartListening afterwards.
                if(System.currentTimeMillis() - lastAmqpTime >= STORM_TIMEOUT * 4) {
                    LOGGER.error("Channel has been closed or null for a long time.  Will attempt to create a new consumer anyway.");
                }
                else {
                    LOGGER.error("Channel is null or not currently open (but recovery may be in progress). Doing nothing for now.");
                    return;
                }
            }
        } catch (AlreadyClosedException e) {
            // Wait for recovery and try again later.
            return;
        }
    }

    protected void closeTransport() {
        cleanupChannel();
    }

    /**
     * Closes the current channel if it is open, then takes a new one from the provider. The new
     * channel cancels the old consumer tag and deletes the old queue. Each failure is logged and
     * the reset goes on.
     */
    private void cleanupChannel() {
        if(channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException | TimeoutException e) {
                LOGGER.error("Got error closing channel", e);
            }
        }
        channel = channelProvider.get();
        if(consumerTag != null && channel != null) {
            try {
                channel.basicCancel(consumerTag);
            } catch (IOException e) {
                LOGGER.error("Cancel of stale consumer failed, but we're resetting it anyway.", e);
            }
            // The tag is cleared even when the cancel fails, so the next restart does not cancel
            // it again.
            consumerTag = null;
        }
        // queueName and consumerTag hold only the values from the last topic in listen's loop, so
        // only that queue is deleted here.
        if(channel != null && queueName != null) {
            try {
                channel.queueDelete(queueName);
            } catch (IOException e) {
                LOGGER.error("Deletion of queue failed, but we're resetting so it's okay", e);
            }
        }
    }

    protected String getEnterpriseName() {
        return amqpUsername;
    }

    AmqpEventHandler getAmqpEventHandler() {
        return amqpEventHandler;
    }

    protected void listen(String... topics) {
        // One consumer object is shared by every topic's subscription on this channel.
        consumer = new AmqpListenerConsumer(getEnterpriseName(), channel, objectMapper, handlers, this);
        for (String topic : topics) {
            try {
                // The queue takes the topic as its name, for example "acme$12345.#". It is neither
                // durable nor exclusive and is auto-deleted, and the same string then serves as
                // the binding pattern.
                queueName = channel.queueDeclare(topic, false, false, true, null).getQueue();
                String exchangeName = getExchangeName();
                channel.queueBind(queueName, exchangeName, topic);
                // Each consumer started after this call gets at most 20 unacknowledged deliveries
                // at a time.
                channel.basicQos(20);
                // autoAck is false, so every delivery stays pending until the ListenerTask acks it
                // in its finally block.
                consumerTag = channel.basicConsume(queueName, false, AmqpConnectionParams.generateConsumerTag(consumer, queueName), consumer);
                LOGGER.info("Listening for AMQP messages from exchange " + exchangeName + ", for topic " + queueName);
            } catch (IOException e) {
                // An IOException on any topic ends the loop, and topics bound earlier stay bound.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Return the name of the inbound request exchange.
     *
     * @return the attending exchange for this enterprise.
     */
    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername);
    }

    protected void ack(long idToAck) throws IOException {
        // With multiple set to false, only this one delivery tag is acknowledged.
        channel.basicAck(idToAck, false);
    }

    protected void reply(String replyTo, String correlationId, byte[] replyBytes) throws IOException {
        // The correlation id is copied onto the reply so the requester can match it. The reply
        // goes to the attending exchange with replyTo as its routing key.
        AMQP.BasicProperties.Builder builder = AmqpConnectionParams.persistentJSONBuilder().correlationId(correlationId);
        AMQP.BasicProperties replyProperties = builder.build();
        LOGGER.trace("sending reply for correlation id {}", correlationId);
        channel.basicPublish(AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName()), replyTo, replyProperties, replyBytes);
    }
}

package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * Hands each delivery to the listener, with the command name taken after the routing key's last
 * dot. The broker's cancel, and the consume-ok that automatic recovery gives again for a tag, go
 * to the listener's AmqpEventHandler.
 */
public class AmqpListenerConsumer extends DefaultConsumer {

    private final AmqpListener listener;
    private final Set<String> consumerTags = ConcurrentHashMap.newKeySet();

    public AmqpListenerConsumer(String enterpriseName, Channel channel, ObjectMapper objectMapper, Handlers handlers,
            AmqpListener listener) {
        super(channel);
        this.listener = listener;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        String routingKey = envelope.getRoutingKey();
        listener.handleMessage(routingKey.substring(routingKey.lastIndexOf('.') + 1), envelope.getDeliveryTag(),
                properties.getReplyTo(), properties.getCorrelationId(), body);
    }

    @Override
    public void handleCancel(String consumerTag) {
        listener.getAmqpEventHandler().onConsumerFailure(this);
    }

    @Override
    public void handleConsumeOk(String consumerTag) {
        super.handleConsumeOk(consumerTag);
        // Automatic recovery registers the consumer again under a tag it already had; one consumer
        // on several queues gets a new tag for each.
        if (!consumerTags.add(consumerTag)) {
            listener.getAmqpEventHandler().onConsumerRecovery(this);
        }
    }
}

package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * Hands each delivery to the listener, with the command name taken after the routing key's last
 * dot. The broker's cancel, and the consume-ok that automatic recovery gives a second time, go to
 * the listener's AmqpEventHandler.
 */
public class AmqpListenerConsumer extends DefaultConsumer {

    private final AmqpListener listener;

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
        boolean recovered = getConsumerTag() != null;
        super.handleConsumeOk(consumerTag);
        if (recovered) {
            listener.getAmqpEventHandler().onConsumerRecovery(this);
        }
    }
}

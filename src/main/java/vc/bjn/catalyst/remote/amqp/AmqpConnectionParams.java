package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;

import java.util.UUID;

/**
 * Names and message properties shared by every party on the enterprise's exchanges.
 */
public final class AmqpConnectionParams {

    private AmqpConnectionParams() {
    }

    /**
     * The topic exchange that carries control commands for an enterprise, and their replies.
     */
    public static String attendingExchangeForEnterprise(String enterpriseName) {
        return enterpriseName + "$catalyst.listener";
    }

    /**
     * A consumer tag that no other call gives, so a restarted consumer never reuses an old tag.
     */
    public static String generateConsumerTag(Consumer consumer, String queueName) {
        return queueName + "-" + consumer.getClass().getSimpleName() + "-" + UUID.randomUUID();
    }

    /**
     * Properties for a persistent JSON message.
     */
    public static AMQP.BasicProperties.Builder persistentJSONBuilder() {
        return new AMQP.BasicProperties.Builder().contentType("application/json").deliveryMode(2);
    }
}

package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

/**
 * Told of the broker-side events that the AMQP connection, its channels and consumers go through.
 */
public interface AmqpEventHandler {

    /** Automatic recovery of the connection failed. */
    void onConnectionFailure();

    /** The broker cancelled the consumer, or one of its callbacks threw. */
    void onConsumerFailure(Consumer consumer);

    /** The broker closed the channel. */
    void onChannelFailure(Channel channel);

    /** Automatic recovery registered the consumer again. */
    void onConsumerRecovery(Consumer consumer);
}

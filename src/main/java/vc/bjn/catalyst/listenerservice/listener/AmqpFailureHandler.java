/*
 * Turns AMQP connection events into listener actions: an unrecoverable connection interrupts the
 * main process so it can exit, while a consumer failure, a channel failure and a consumer recovery
 * each ask the AMQP listener to restart listening. Overlapping restart requests collapse into one,
 * because restartListening returns at once while another restart holds its flag.
 */
package vc.bjn.catalyst.listenerservice.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * Handle AMQP connection messages using our AmqpListener.
 */
@Component
@Profile("default")
public class AmqpFailureHandler implements AmqpEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpFailureHandler.class);

    @Autowired
    private AmqpListener amqpListener;

    public void onConnectionFailure() {
        LOGGER.error("Connection was not recoverable; interrupting main process to exit.");
        ListenerServiceMain.interrupt();
    }

    public void onConsumerFailure(Consumer consumer) {
        amqpListener.restartListening();
    }

    public void onChannelFailure(Channel channel) {
        amqpListener.restartListening();
    }

    /**
     * Recovery is also answered with a restart, so a consumer the client has already recovered is
     * replaced by a freshly declared one.
     */
    public void onConsumerRecovery(Consumer consumer) {
        amqpListener.restartListening();
    }

}

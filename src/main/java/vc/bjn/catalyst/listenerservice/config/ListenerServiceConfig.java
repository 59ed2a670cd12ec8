package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.impl.ForgivingExceptionHandler;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * The beans that the listener's components are handed: JSON, and the HTTP clients and AMQP
 * channels that their Providers give.
 */
@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ListenerServiceConfig implements SchedulingConfigurer {

    /**
     * Runs before the listeners' configureTasks, so that WebStompListener finds the scheduler it
     * hands to the STOMP client for heartbeats; it also runs the health check.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setTaskScheduler(taskScheduler());
    }

    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        return new ThreadPoolTaskScheduler();
    }

    /** Reads and writes commands and results through their fields. */
    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper()
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** A new Jersey client for each Provider<Client>.get(); each is closed after its command. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Client client() {
        return ClientBuilder.newClient().register(JacksonFeature.class);
    }

    /** A new channel for each Provider<Channel>.get(), on the one connection. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Channel channel(Connection connection, ObjectProvider<AmqpEventHandler> eventHandlers) throws IOException {
        Channel channel = connection.createChannel();
        channel.addShutdownListener(cause -> {
            // The listener's own closes, and the connection's loss (left to recovery), are no channel failure.
            if (!cause.isInitiatedByApplication() && !cause.isHardError()) {
                inBackground(() -> eventHandlers.ifAvailable(handler -> handler.onChannelFailure(channel)));
            }
        });
        return channel;
    }

    /**
     * The connection made from the amqp.* settings on first use, with the client's automatic
     * recovery. The broker's failures reach the AmqpEventHandler, when there is one, on a thread of
     * their own: the client's threads must not wait on the channels they serve.
     */
    @Bean
    @Lazy
    public Connection connection(@Value("${amqp.host}") String host, @Value("${amqp.port}") int port,
            @Value("${amqp.username}") String username, @Value("${amqp.password}") String password,
            ObjectProvider<AmqpEventHandler> eventHandlers) throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        factory.setUsername(username);
        factory.setPassword(password);
        factory.setExceptionHandler(new ForgivingExceptionHandler() {
            @Override
            public void handleConsumerException(Channel channel, Throwable exception, Consumer consumer,
                    String consumerTag, String methodName) {
                super.handleConsumerException(channel, exception, consumer, consumerTag, methodName);
                inBackground(() -> eventHandlers.ifAvailable(handler -> handler.onConsumerFailure(consumer)));
            }

            @Override
            public void handleConnectionRecoveryException(Connection connection, Throwable exception) {
                super.handleConnectionRecoveryException(connection, exception);
                inBackground(() -> eventHandlers.ifAvailable(AmqpEventHandler::onConnectionFailure));
            }
        });
        return factory.newConnection("listener-service");
    }

    private static void inBackground(Runnable event) {
        Thread thread = new Thread(event, "amqp-event");
        thread.setDaemon(true);
        thread.start();
    }
}

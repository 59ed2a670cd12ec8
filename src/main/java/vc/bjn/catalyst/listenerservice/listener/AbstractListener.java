package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.config.exchange.ExchangeClientPool;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * Manages the basic lifecycle of message events.
 * <p>
 * Receiving is pluggable; subclasses provide the transport.
 * <p>
 * This class performs listen / reload / heartbeat housekeeping.
 *
 */
@Component
@EnableScheduling
@Profile("default")
public abstract class AbstractListener implements SchedulingConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListener.class);

    /**
     * How long to wait before considering a lack of deliveries to indicate that we
     * need to cycle.
     */
    protected static final int STORM_TIMEOUT = 120000;

    /**
     * How frequently we'll check for a lack of deliveries.
     */
    protected static final int STORM_CHECK = 60000;

    /**
     * Starts at construction so the first checks pass until STORM_TIMEOUT elapses with no
     * delivery. It is volatile because handler threads write it and the scheduler thread reads it.
     */
    protected volatile long lastAmqpTime = System.currentTimeMillis();

    /**
     * Guards restartListening so the scheduler and AMQP failure callbacks never run two
     * teardown/listen cycles at once.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean();

    // TODO this doesn't seem to belong here, but we leave it for now.
    @Value("${listenerServiceId}")
    private String listenerServiceId;

    @Autowired(required=false)
    private ExchangeClientPool exchangeClientPool;

    @Autowired
    private Handlers handlers;

    @Autowired
    private ObjectMapper objectMapper;

    public AbstractListener() {
        super();
    }

    /**
     * Call this to tell the listener that we received a message from the exchange.
     */
    public void onDelivery() {
        lastAmqpTime = System.currentTimeMillis();
    }

    /**
     * Registers a periodic task that validates Storm connectivity.
     */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Fixed delay, not fixed rate: the next check starts STORM_CHECK ms after the previous one
        // finishes, so a slow restart never overlaps the next check.
        taskRegistrar.addFixedDelayTask(new Runnable() {
            @Override
            public void run() {
                try {
                    checkStorm();
                }
                catch(Throwable t) {
                    LOGGER.error("Error checking on Storm", t);
                }
            }
        }, STORM_CHECK);
    }

    /**
     * If we haven't received a message recently (see {@link #STORM_TIMEOUT}), then
     * tear down the link to Storm and try to listen again.
     */
    protected void checkStorm() {
        // With a 120000 ms timeout checked every 60000 ms, silence is noticed between 120 and
        // about 180 seconds after the last delivery.
        if(!isHealthy()) {
            LOGGER.error("Failed to hear from Storm within the last {}ms; attempting to reset consumer.",
                    STORM_TIMEOUT);
            // This cannot veto the restart: restartListening runs next whatever forceCloseIfNeeded
            // decides.
            forceCloseIfNeeded();
            restartListening();
        }
        else {
            LOGGER.info("Last AMQP delivery was at {}, {} ago", lastAmqpTime, (System.currentTimeMillis() - lastAmqpTime));
        }
    }

    /**
     * Instruct the listener to shut down the consumer, and create a new one.
     */
    public void restartListening() {
        // Only the caller that flips false to true proceeds. A restart requested while one is
        // running is dropped, not queued.
        if(!restartInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            LOGGER.info("Restarting AMQP after problems!");
            closeTransport();
            LOGGER.info("Creating new listener.");
            listen();
        }
        finally {
            // Reset in finally so that a listen() that throws, such as one with listenerServiceId
            // missing, still allows later restarts.
            restartInProgress.set(false);
        }
    }

    /**
     * Begin consuming messages from AMQP.
     */
    public void listen() {
        // lastAmqpTime is not refreshed on this early return, so the periodic check keeps calling
        // restartListening every minute.
        if (getEnterpriseName() == null) {
            LOGGER.error("Username and password are not correctly configured in config.properties.");
            return;
        }

        List<String> topics = new ArrayList<>();

        // listenForControlCommands throws when listenerServiceId is blank, so nothing is listened
        // for in that case.
        listenForControlCommands(topics);
        listenForExchangeCalendarPolling(topics);

        // This is sketchy - we should probably collect this as a property of the listener itself
        lastAmqpTime = System.currentTimeMillis();

        // Never empty here: the control topic is always added, or an exception was thrown.
        listen(topics.toArray(new String[]{}));
    }

    /**
     * Make sure we're listening for control commands addressed to this
     * listener service.
     * @param topics list of topic queues to add to
     */
    protected void listenForControlCommands(List<String> topics) {
        if(listenerServiceId != null && !listenerServiceId.isEmpty()) {
            // Example: enterprise "ent" with listenerServiceId 12345 gives "ent$12345.#". In an
            // AMQP topic binding, "#" matches zero or more dot-separated words.
            String topic = getEnterpriseName() + "$" +
                    listenerServiceId + ".#"; // TODO clean up
            topics.add(topic);
        }
        else {
            LOGGER.error("Add a line in your configuration properties file that looks like 'listenerServiceId=12345', where 12345 is the ID of the Listener Service as provisioned in Storm.");
            throw new RuntimeException("Missing required configuration 'listenerServiceId'.");
        }
    }

    /**
     * Determine if we should receive exchange polling commands.
     * @param topics list of topic queues to add to
     */
    protected void listenForExchangeCalendarPolling(List<String> topics) {
        // The pool bean is optional (required=false). Null means the Exchange poll topic is simply
        // not added.
        if(exchangeClientPool == null) {
            LOGGER.info("Exchange polling has not been configured, so not listening for Exchange poll requests. See the calendar.exchange settings if that doesn't seem right.");
        }
        else {
            String topic = getEnterpriseName() + "$" +
                    "exchange.#";
            topics.add(topic);
        }
    }

    /**
     * Return the name of the inbound request exchange.
     *
     * @return the attending exchange for this enterprise.
     */
    protected String getExchangeName() {
        return AmqpConnectionParams.attendingExchangeForEnterprise(getEnterpriseName());
    }

    /**
     * To prevent false active/passive handoffs, use this to help determine if it's
     * okay to start trying to listen.
     * @return whether a delivery was seen within {@link #STORM_TIMEOUT}
     */
    public boolean isHealthy() {
        // Inclusive: a delivery exactly STORM_TIMEOUT ms ago still counts as healthy. Also true
        // right after listen() resets lastAmqpTime, before any message arrives.
        return lastAmqpTime >= (System.currentTimeMillis() - STORM_TIMEOUT);
    }

    /**
     * Do whatever we need to consume this AMQP message.
     *
     * @param commandName parsed out of the AMQP routing key, presumably
     * @param id the identifier for this delivery, and how we ack it for AMQP
     * @param replyTo where to send a {@link RemoteResult} if necessary
     * @param correlationId for our reply, if any
     * @param body all the rest of the bytes
     */
    protected void handleMessage(String commandName, long id, String replyTo,
                                 String correlationId, byte[] body) {
        // Recorded before handling starts, so even messages that later fail count as proof the
        // link is alive.
        onDelivery();
        ListenerTask listenerTask = new ListenerTask(commandName, id, replyTo, correlationId, body);
        // Each delivery gets its own daemon thread. The number in flight is bounded only by the
        // unacknowledged-message limit the subclasses request (20).
        final Thread thread = new Thread(listenerTask);
        thread.setName(getClass().getSimpleName() + "#handleDelivery[" + commandName + "]");
        thread.setDaemon(true);
        thread.start();
    }

    protected abstract void forceCloseIfNeeded();

    protected abstract void closeTransport();

    protected abstract String getEnterpriseName();

    protected abstract void listen(String ... topics);

    protected abstract void ack(long idToAck) throws IOException;

    protected abstract void reply(String replyTo, String correlationId, byte[] reply) throws IOException;

    /**
     * Handles one delivery on its own thread. The delivery is acked in every outcome, so a failing
     * message is not redelivered.
     */
    private final class ListenerTask implements Runnable {
        private final String commandName;
        private final byte[] body;
        private long idToAck;
        private String replyTo;
        private String correlationId;

        public ListenerTask(String commandName, long idToAck, String replyTo, String correlationId, byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.idToAck = idToAck;
            this.replyTo = replyTo;
            this.correlationId = correlationId;
        }

        @Override
        public void run() {
            try {
                RemoteResult result;
                try {

                    try {
                        // The two known handler failures become ErrorResult replies: LISTENER for
                        // forward-compatibility errors, EXTERNAL for remote command errors.
                        result = handlers.handle(commandName, body);
                    }
                    catch(ListenerServiceException.ForwardsCompatibility fwdCompat) {
                        result = new ErrorResult(fwdCompat, EventSource.LISTENER);
                    }
                    catch(vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException remoteErr) {
                        result = new ErrorResult(remoteErr, EventSource.EXTERNAL);
                    }

                    sendReply(replyTo, correlationId, result);
                } catch (JsonProcessingException e) {
                    LOGGER.error("json processing", e);
                    // Serialization and transport failures are rethrown after logging. The ack in
                    // the finally block still runs first.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    LOGGER.error("io exception", e);
                    throw new RuntimeException(e);
                } catch (ListenerServiceException.BadCommand bcommand) {
                    LOGGER.error("Bad command from Storm", bcommand);
                    LOGGER.error(new String(bcommand.body));
                }
                catch (Throwable t) {
                    LOGGER.error("uncaught exception in ListenerTask", t);
                    // Rethrown so the thread's uncaught-exception handling still sees it.
                    throw t;
                }
            }
            finally {
                // Each task acks its delivery exactly once, whatever happened above. An ack
                // failure is only logged.
                try {
                    LOGGER.trace("acknowledging delivery tag {}", idToAck);
                    ack(idToAck);
                } catch (IOException e) {
                    LOGGER.error("could not ack", e);
                }
            }

        }

        private void sendReply(String replyTo, String correlationId, RemoteResult result)
                throws JsonProcessingException, IOException {
            byte[] replyBytes = objectMapper.writeValueAsBytes(result);
            LOGGER.trace("sending reply for correlation id {}", correlationId);
            reply(replyTo, correlationId, replyBytes);
        }
    }

}

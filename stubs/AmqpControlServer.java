package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * STAND-IN for the controlling server's AMQP side (not part of the service). It declares the
 * enterprise's exchange, encrypts endpoint.password with encryption.key, publishes one command with
 * replyTo and correlationId, and prints the reply, or fails when none comes within 30 seconds.
 * The body is read from a file; one that is not JSON is sent as it is.
 * Usage: AmqpControlServer config.properties COMMAND BODY_FILE
 */
public final class AmqpControlServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private AmqpControlServer() {
    }

    public static void main(String[] args) throws Exception {
        String body = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        String reply = send(load(args[0]), args[1], body, 30000);
        if (reply == null) {
            System.err.println("No reply within 30 seconds");
            System.exit(1);
        }
        System.out.println(reply);
    }

    public static Properties load(String path) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            settings.load(reader);
        }
        return settings;
    }

    /** Sends the command with its endpoint's password encrypted; null when no reply came in time. */
    public static String send(Properties settings, String command, String body, long timeoutMillis) throws Exception {
        return request(settings, command, sealPassword(settings, body), timeoutMillis);
    }

    /** Declares the enterprise's exchange, which the listener binds its queue to. */
    public static void declareExchange(Properties settings) throws Exception {
        try (Connection connection = connect(settings)) {
            connection.createChannel().exchangeDeclare(exchange(settings), BuiltinExchangeType.TOPIC, true);
        }
    }

    /** Publishes the body as it is and waits for the reply with the same correlationId. */
    public static String request(Properties settings, String command, byte[] body, long timeoutMillis) throws Exception {
        String enterprise = settings.getProperty("amqp.username");
        try (Connection connection = connect(settings)) {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare(exchange(settings), BuiltinExchangeType.TOPIC, true);
            String correlationId = UUID.randomUUID().toString();
            String replyTo = enterprise + "$reply." + correlationId;
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchange(settings), replyTo);
            BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            channel.basicConsume(queue, true, (tag, delivery) -> {
                if (correlationId.equals(delivery.getProperties().getCorrelationId())) {
                    replies.add(new String(delivery.getBody(), StandardCharsets.UTF_8));
                }
            }, tag -> { });
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json").replyTo(replyTo).correlationId(correlationId).build();
            channel.basicPublish(exchange(settings),
                    enterprise + "$" + settings.getProperty("listenerServiceId") + "." + command, properties, body);
            return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    private static Connection connect(Properties settings) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(settings.getProperty("amqp.host"));
        factory.setPort(Integer.parseInt(settings.getProperty("amqp.port")));
        factory.setUsername(settings.getProperty("amqp.username"));
        factory.setPassword(settings.getProperty("amqp.password"));
        return factory.newConnection("controlling-server-stand-in");
    }

    private static String exchange(Properties settings) {
        return AmqpConnectionParams.attendingExchangeForEnterprise(settings.getProperty("amqp.username"));
    }

    public static byte[] sealPassword(Properties settings, String body) throws GeneralSecurityException, IOException {
        JsonNode command;
        try {
            command = JSON.readTree(body);
        } catch (IOException notJson) {
            return body.getBytes(StandardCharsets.UTF_8);
        }
        JsonNode endpoint = command.path("endpoint");
        if (endpoint.path("password").isTextual()) {
            ((ObjectNode) endpoint).put("password", encrypt(settings, endpoint.get("password").asText()));
        }
        return JSON.writeValueAsBytes(command);
    }

    static String encrypt(Properties settings, String password) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Base64.getDecoder().decode(settings.getProperty("encryption.key")), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }
}

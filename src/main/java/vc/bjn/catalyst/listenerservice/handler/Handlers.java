/*
 * Turns a command name and its raw body into a RemoteResult. The body is read as JSON into
 * Command, the endpoint's control protocol selects a Dispatcher from the injected list, and the
 * named operation runs on it. Action commands answer with a plain success result. getCallState
 * returns the dispatcher's own result, and getCapabilities wraps a Mesh capability map. An
 * unreadable body becomes BadCommand, an unknown name or protocol becomes ForwardsCompatibility,
 * and a password that cannot be decrypted surfaces as RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.BadCommand;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException.ForwardsCompatibility;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh.MeshDispatcher;

/**
 * Carries out one control command on the dispatcher for the endpoint's control protocol.
 */
@Component
public class Handlers {

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Every Dispatcher bean in the context. The first one whose protocol matches is used, so the
     * list's order matters only if two dispatchers claim the same protocol.
     */
    @Autowired
    private List<Dispatcher> dispatchers;

    @Autowired
    private WebTargetFactory webTargetFactory;

    public RemoteResult handle(String commandName, byte[] body)
            throws BadCommand, ForwardsCompatibility, RemoteCommandException {
        Command command;
        try {
            // The configured mapper ignores unknown properties, so extra fields in a body do not
            // fail the read.
            command = objectMapper.readValue(body, Command.class);
        } catch (IOException e) {
            throw new BadCommand(body, e);
        }
        // A body with no endpoint parses but names nothing to control, so it is rejected as
        // unreadable, with no cause.
        if (command.endpoint == null) {
            throw new BadCommand(body, null);
        }
        try {
            return dispatch(commandName, command);
        } catch (RuntimeException e) {
            // WebTargetFactory hands a password that does not decrypt on unchecked.
            if (e.getCause() instanceof EncryptionException) {
                // The EncryptionException becomes the cause and its text becomes the message, so
                // the reply names both the endpoint and the decryption error.
                throw new RemoteCommandException(command.endpoint, e.getCause());
            }
            // Other unchecked failures pass through to the caller unchanged.
            throw e;
        }
    }

    private RemoteResult dispatch(String commandName, Command command) throws ForwardsCompatibility, RemoteCommandException {
        // Command names are matched exactly and case-sensitively: "Dial" falls through to the
        // default branch and is reported as unknown.
        switch (commandName) {
            case "dial":
                dispatcherFor(command.endpoint).dial(command.endpoint, command.bridgeAddress);
                return new RemoteResult();
            case "dialAndJoin":
                dispatcherFor(command.endpoint).dialAndJoin(command.endpoint, command.bridgeAddress, command.meeting, command.dialStyle);
                return new RemoteResult();
            case "hangup":
                dispatcherFor(command.endpoint).hangup(command.endpoint);
                return new RemoteResult();
            case "getCallState":
                // The dispatcher's CallState already carries the call and mute flags, so it is
                // returned as it is.
                return dispatcherFor(command.endpoint).getCallState(command.endpoint);
            case "setMicrophoneMuted":
                // shouldMute is a primitive field that defaults to false, so a body that omits it
                // unmutes the microphone.
                dispatcherFor(command.endpoint).setMicrophoneMuted(command.endpoint, command.shouldMute);
                return new RemoteResult();
            case "getCapabilities":
                Dispatcher dispatcher = dispatcherFor(command.endpoint);
                // Capabilities can be fetched only through MeshDispatcher. An endpoint of any
                // other protocol gets ForwardsCompatibility here even when a dispatcher for it
                // exists.
                if (!(dispatcher instanceof MeshDispatcher)) {
                    throw new ForwardsCompatibility("getCapabilities is only known for MESH endpoints");
                }
                // The client is closed when the block ends, even if fetchCapabilities throws.
                try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
                    return new Capabilities(((MeshDispatcher) dispatcher).fetchCapabilities(command.endpoint, client));
                }
            default:
                throw new ForwardsCompatibility("Unknown command " + commandName);
        }
    }

    private Dispatcher dispatcherFor(Endpoint endpoint) throws ForwardsCompatibility {
        for (Dispatcher dispatcher : dispatchers) {
            // Enum constants are compared by identity. An endpoint with no control protocol
            // matches only a dispatcher that itself reports null; otherwise the message below ends
            // in "null".
            if (dispatcher.getControlProtocol() == endpoint.getControlProtocol()) {
                return dispatcher;
            }
        }
        throw new ForwardsCompatibility("No dispatcher for control protocol " + endpoint.getControlProtocol());
    }

    /** The body of a command: each command reads the fields it needs. */
    private static final class Command {
        /**
         * Required: handle rejects a body that does not have it.
         */
        private Endpoint endpoint;
        private String bridgeAddress;
        private Meeting meeting;
        /**
         * Null when absent. Only dialAndJoin reads meeting and dialStyle.
         */
        private DialStyle dialStyle;
        private boolean shouldMute;
    }

    /** The reply to getCapabilities. */
    private static final class Capabilities extends RemoteResult {
        /**
         * Written by field along with the inherited success flag, giving
         * {"success":true,"capabilities":{"DIAL":true,...}} with the capability names as keys.
         */
        private final Map<EndpointCapability, Boolean> capabilities;

        private Capabilities(Map<EndpointCapability, Boolean> capabilities) {
            this.capabilities = capabilities;
        }
    }
}

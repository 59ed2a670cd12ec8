package vc.bjn.catalyst.listenerservice.common.exceptions;

/**
 * Failures of the listener itself, before any endpoint is reached.
 */
public class ListenerServiceException extends Exception {

    public ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A command this listener does not support: an unknown name, or an endpoint it cannot control.
     */
    public static class ForwardsCompatibility extends ListenerServiceException {

        public ForwardsCompatibility(String message) {
            super(message, null);
        }
    }

    /**
     * A body that can't be read as a command.
     */
    public static class BadCommand extends ListenerServiceException {

        public final byte[] body;

        public BadCommand(byte[] body, Throwable cause) {
            super("Unreadable command", cause);
            this.body = body;
        }
    }
}

package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Failures shared with the rest of the platform.
 */
public class ListenerServiceException extends Exception {

    public ListenerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A command could not be carried out on the endpoint, or on the service controlling it.
     */
    public static class RemoteCommandException extends ListenerServiceException {

        public RemoteCommandException(Endpoint endpoint, Throwable cause) {
            this(endpoint, String.valueOf(cause), cause);
        }

        public RemoteCommandException(Endpoint endpoint, String message) {
            this(endpoint, message, null);
        }

        public RemoteCommandException(Endpoint endpoint, String message, Throwable cause) {
            super("Endpoint " + endpoint.getName() + ": " + message, cause);
        }
    }

    /**
     * The endpoint refused the credentials it was given.
     */
    public static class AuthenticationFailed extends RemoteCommandException {

        public AuthenticationFailed(Endpoint endpoint, String username, boolean hasPassword) {
            super(endpoint, "authentication failed for username " + username
                    + (hasPassword ? " with a password" : " without a password"));
        }
    }
}

/*
 * Records a failed reply: success is false, with the exception's message and the failure's source.
 */
package vc.bjn.catalyst.data.message.result;

import vc.bjn.catalyst.common.enums.EventSource;

/**
 * A failed command: where it failed and why.
 */
public class ErrorResult extends RemoteResult {

    private final EventSource source;
    private final String message;

    public ErrorResult(Exception exception, EventSource source) {
        super(false);
        this.source = source;
        // Only the message is kept, and it may be null; the cause and the stack are dropped.
        this.message = exception.getMessage();
    }
}

package vc.bjn.catalyst.data.message.result;

/**
 * The reply to a control command: {"success":true} unless a subclass says more.
 */
public class RemoteResult {

    private final boolean success;

    public RemoteResult() {
        this(true);
    }

    protected RemoteResult(boolean success) {
        this.success = success;
    }
}

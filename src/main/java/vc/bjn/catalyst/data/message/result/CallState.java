package vc.bjn.catalyst.data.message.result;

/**
 * Whether the endpoint is in a call and whether its microphone is muted.
 */
public class CallState extends RemoteResult {

    private final boolean callActive;
    private final boolean microphoneMuted;

    public CallState(boolean callActive, boolean microphoneMuted) {
        this.callActive = callActive;
        this.microphoneMuted = microphoneMuted;
    }
}

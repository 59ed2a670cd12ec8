package vc.bjn.catalyst.common.enums;

/**
 * Where a failure came from: the listener itself, or the endpoint or service it talked to.
 */
public enum EventSource {
    LISTENER,
    EXTERNAL
}

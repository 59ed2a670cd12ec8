package vc.bjn.catalyst.common.enums;

/**
 * What an endpoint can be asked to do, as the Mesh service reports it.
 */
public enum EndpointCapability {
    DIAL,
    HANGUP,
    CALL_STATE,
    MICROPHONE_MUTE
}

package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signalling an endpoint uses. An endpoint without one is dialled with the device's own choice.
 */
public enum SignalingProtocol {
    SIP,
    H323;

    /**
     * Picks the value matching the endpoint's signalling protocol: auto when it has none.
     */
    public static <T> T getForEndpoint(Endpoint endpoint, T auto, T h323, T sip) {
        SignalingProtocol protocol = endpoint.getSignalingProtocol();
        if (protocol == null) {
            return auto;
        }
        return protocol == H323 ? h323 : sip;
    }
}

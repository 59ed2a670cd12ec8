package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.springframework.web.util.HtmlUtils;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * The XML documents posted to a Tandberg endpoint's /putxml. TC endpoints take commands; F series
 * endpoints take a configuration for the microphones and a top-level DisconnectAll.
 */
public final class TandbergCommands {

    private TandbergCommands() {
    }

    /**
     * Dials the number, with the endpoint's signalling protocol when it has one.
     */
    public static String dial(String number, SignalingProtocol protocol) {
        String protocolElement = protocol == null ? ""
                : "<Protocol>" + (protocol == SignalingProtocol.H323 ? "H323" : "Sip") + "</Protocol>";
        return "<Command><Dial command=\"True\"><Number>" + HtmlUtils.htmlEscapeDecimal(number) + "</Number>"
                + protocolElement + "</Dial></Command>";
    }

    public static String disconnectAllTCEndpoints() {
        return "<Command><Call><DisconnectAll command=\"True\"/></Call></Command>";
    }

    public static String disconnectAllFEndpoints() {
        return "<Command><DisconnectAll command=\"True\"/></Command>";
    }

    public static String setMicrophoneMutedTCEndpoints(boolean shouldMute) {
        return "<Command><Audio><Microphones><" + (shouldMute ? "Mute" : "Unmute")
                + " command=\"True\"/></Microphones></Audio></Command>";
    }

    public static String setMicrophoneMutedFEndpoints(boolean shouldMute) {
        return "<Configuration><Audio><Microphones><Mode>" + (shouldMute ? "Off" : "On")
                + "</Mode></Microphones></Audio></Configuration>";
    }
}

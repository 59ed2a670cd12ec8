package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.entity.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

/**
 * Builds the string an endpoint dials to reach a meeting on a bridge. SIP gives bridge,
 * meetingId@bridge or meetingId.passcode@bridge; H323 gives bridge, bridge##meetingId or
 * bridge##meetingId#passcode. A missing passcode drops its part.
 */
@Component
public class DialStringGenerator {

	public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle,
			AddressStyle addressStyle) {
		if (dialStyle == DialStyle.BRIDGE_ONLY) {
			return bridgeAddress;
		}
		boolean withPasscode = dialStyle == DialStyle.MEETING_ID_AND_PASSCODE && StringUtils.hasText(passcode);
		if (addressStyle == AddressStyle.H323) {
			return bridgeAddress + "##" + meetingId + (withPasscode ? "#" + passcode : "");
		}
		return meetingId + (withPasscode ? "." + passcode : "") + "@" + bridgeAddress;
	}
}

/*
 * Base for dispatchers that implement dial themselves. dialAndJoin turns the bridge address,
 * meeting id, passcode, dial style and the endpoint's address style into one dial string and
 * passes it to dial.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

public abstract class AbstractDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException {
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle,
				endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}
}

/*
 * Contract for each endpoint-control implementation: place and end calls, read call state and
 * toggle microphone mute for a given Endpoint, with remote failures reported as
 * RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

public interface Dispatcher {

	/**
	 * The second argument is the full string to dial, and dialAndJoin implementations build it
	 * from meeting details.
	 */
	void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException;

	void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException;

	void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException;

	CallState getCallState(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException;

	void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException;

	ControlProtocol getControlProtocol();

}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

/**
 * The session a Lifesize endpoint opened for the requests of one command.
 */
public class LifeSizeIconEndpointState {

	String sessionId;
}

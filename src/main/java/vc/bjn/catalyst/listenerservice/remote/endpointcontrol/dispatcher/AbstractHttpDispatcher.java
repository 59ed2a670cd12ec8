package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;

/**
 * A dispatcher that speaks HTTP. The call state is read from one fetched state of type T, with one
 * client that is closed afterwards.
 */
public abstract class AbstractHttpDispatcher<T> extends AbstractDispatcher {

	@Autowired
	protected WebTargetFactory webTargetFactory;

	/**
	 * Fetches what isCallActive and isMicrophoneMuted read. By default there is no such state.
	 */
	public T fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
		return null;
	}

	public abstract boolean isCallActive(Endpoint endpoint, Client client, T state) throws ListenerServiceException.RemoteCommandException;

	public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, T state) throws ListenerServiceException.RemoteCommandException;

	@Override
	public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			T state = fetchEndpointState(endpoint, client);
			return new CallState(isCallActive(endpoint, client, state), isMicrophoneMuted(endpoint, client, state));
		}
	}
}

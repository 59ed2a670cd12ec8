/*
 * Controls a Lifesize Icon endpoint over its JSON REST interface. Every command first needs a
 * session id, got by a GET to rest/new with an LSBasic Authorization header, and then POSTs a body
 * of the form {call: <command>, params: {...}} to rest/request/<session>/<command>. Each public
 * operation opens its own client and closes it through try-with-resources. dial fetches one
 * session and reuses it for the active-call check and the dial, while hangup and
 * setMicrophoneMuted each request a fresh session. Transport errors and HTTP error statuses
 * surface as RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.internal.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

@Component
@Profile("default")
public class LifesizeHttpIconDispatcher extends AbstractHttpDispatcher<LifeSizeIconEndpointState> implements Dispatcher {

	/**
	 * Each command name is sent twice: as the final path segment and as the "call" value of the
	 * JSON body.
	 */
	private static final String COMMAND_DIAL = "Conf_dialCall";
	private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
	private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";

	/**
	 * Top-level keys of every request body.
	 */
	private static final String REQUEST_ENTITY_CALL = "call";
	private static final String REQUEST_ENTITY_PARAMS = "params";

	private static final String COMMAND_MUTE_MIC = "Audio_mute";
	private static final String COMMAND_UNMUTE_MIC = "Audio_unmute";
	private static final String COMMAND_ISMICMUTED = "Audio_getMuteState";

	/**
	 * Collaborators injected by Spring: the factory supplies clients and targets, and the
	 * decrypter turns the endpoint's stored password into plain text for the session header.
	 */
	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Autowired
	private WebTargetFactory webTargetFactory;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private PasswordDecryptionService decrypter;

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {

			// One session request here serves both the active-call query and the dial POST below.
			LifeSizeIconEndpointState endpointState = fetchEndpointState(endpoint, client);

			// When any call is already connected, dial returns normally without sending anything.
			if ( !isCallActive(endpoint, client, endpointState) ) {
				Map<String, Object> requestEntity = new HashMap<String, Object>();
				requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_DIAL);

				// Apart from number and protocol, every parameter is a fixed string, with empty
				// strings for the fields this code does not fill.
				Map<String, Object> requestEntityParams = new HashMap<String, Object>();
				requestEntityParams.put("bitrate", "0");
				requestEntityParams.put("confUid", "");
				requestEntityParams.put("from", "");
				requestEntityParams.put("name", "");
				requestEntityParams.put("number", bridgeAddress);
				requestEntityParams.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
				requestEntityParams.put("transId", "");
				requestEntityParams.put("type", "video");

				requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);

				try {
					// Read as a String so that an HTTP error status throws.
					getTargetWithSession(client, endpoint, endpointState.sessionId).path(COMMAND_DIAL)
							.request()
							.post(Entity.json(requestEntity), String.class);
				} catch (ProcessingException | WebApplicationException e) {
					throw new ListenerServiceException.RemoteCommandException(endpoint, e);
				}
			}
		}
	}

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException {
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle,
				endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	@Override
	public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		// Hangup checks no call state: it always posts the terminate command with an empty
		// confUid, which costs one session GET plus the POST.
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, Object> requestEntity = new HashMap<String, Object>();
			requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_HANGUP);

			Map<String, Object> requestEntityParams = new HashMap<String, Object>();
			requestEntityParams.put("confUid", "");

			requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);

			try {
				getTargetWithSession(client, endpoint).path(COMMAND_HANGUP).request().post(Entity.json(requestEntity), String.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new ListenerServiceException.RemoteCommandException(endpoint, e);
			}
		}
	}

	@Override
	public LifeSizeIconEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
		// The state carries only the session id, so fetching it is one request to rest/new.
		LifeSizeIconEndpointState state = new LifeSizeIconEndpointState();
		state.sessionId = requestSessionId(client, endpoint);
		return state;
	}

	@Override
	public boolean isCallActive(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.RemoteCommandException {
		Map<String, Object> requestEntity = new HashMap<String, Object>();
		requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISCALLACTIVE);
		requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<String, Object>());

		JsonNode response;
		try {
			response = getTargetWithSession(client, endpoint, state.sessionId).path(COMMAND_ISCALLACTIVE)
					.request()
					.post(Entity.json(requestEntity), JsonNode.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}

		// Reads the connected-call count: a body like {"total": 2} gives true, and {"total": 0}
		// gives false.
		return 0 != response.get("total").asInt();
	}

	@Override
	public boolean isMicrophoneMuted(Endpoint endpoint, Client client, LifeSizeIconEndpointState state) throws ListenerServiceException.RemoteCommandException {
		Map<String, Object> requestEntity = new HashMap<String, Object>();
		requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISMICMUTED);
		requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<String, Object>());

		JsonNode response;
		try {
			response = getTargetWithSession(client, endpoint, state.sessionId).path(COMMAND_ISMICMUTED)
					.request()
					.post(Entity.json(requestEntity), JsonNode.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}

		// Anything but the exact text "unmuted" counts as muted, and a non-text state field yields
		// a null textValue, so it also reads as muted.
		return !"unmuted".equals(response.get("state").textValue());
	}

	@Override
	public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, Object> requestEntity = new HashMap<String, Object>();

			// Mute and unmute are separate commands, and only mute sends params {"inChoice":
			// "all"}, while unmute sends empty params.
			String command = shouldMute ? COMMAND_MUTE_MIC : COMMAND_UNMUTE_MIC;

			requestEntity.put(REQUEST_ENTITY_CALL, command);

			Map<String, Object> requestEntityParams = new HashMap<String, Object>();

			if ( shouldMute ) {
				requestEntityParams.put("inChoice", "all");
			}

			requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);

			try {
				// Posts the command without first reading the current mute state, on a session
				// fetched just for this call.
				getTargetWithSession(client, endpoint).path(command).request().post(Entity.json(requestEntity), String.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new ListenerServiceException.RemoteCommandException(endpoint, e);
			}
		}
	}

	/**
	 * Overload for one-off commands: it spends a GET to rest/new before the caller's request.
	 */
	private WebTarget getTargetWithSession(Client client, Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		String sessionId = requestSessionId(client, endpoint);
		return getTargetWithSession(client, endpoint, sessionId);
	}

	private WebTarget getTargetWithSession(Client client, Endpoint endpoint, String sessionId) {
		return webTargetFactory.forEndpoint(client, endpoint).path("rest/request").path(sessionId);
	}

	private String requestSessionId(Client client, Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
		String authHeaderValue = null;
		try {
			// The header is "LSBasic " followed by the Base64 of "<username>:<decrypted
			// password>", and a decryption failure is reported as a RemoteCommandException before
			// any request is made.
			authHeaderValue = "LSBasic " + Base64.encodeAsString(endpoint.getUsername() + ":" + decrypter.decryptPassword(endpoint));
		} catch ( EncryptionException e ) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}

		JsonNode response;
		try {
			// Credentials travel in the Authorization header set here, and the GET reads the reply
			// as JSON.
			response = webTargetFactory.forEndpoint(client, endpoint).path("rest/new").request().header("Authorization", authHeaderValue).get(JsonNode.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw new ListenerServiceException.RemoteCommandException(endpoint, e);
		}
		// The session id is the text of the "session" field in that reply.
		return response.get("session").textValue();
	}

	@Override
	public ControlProtocol getControlProtocol() {
		// Reports which control protocol this dispatcher serves.
		return ControlProtocol.LIFESIZE_HTTP_ICON;
	}
}

package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.mesh;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.RemoteCommandException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Mesh dispatcher. Sends endpoint commands to the Mesh service.
 *
 * isCallActive and isMicrophoneMuted only inspect the state fetched from Mesh.
 * dial, hangup, and setMicrophoneMuted tell Mesh what to do with the specified endpoint.
 */
@Component
@Profile("default")
public class MeshDispatcher extends AbstractHttpDispatcher<MeshEndpointState> implements Dispatcher {
  @Autowired
  private DialStringGenerator dialStringGenerator;

  @Autowired
  private WebTargetFactory webTargetFactory;

  //This value must match that in the mesh api
  private static final int MESH_API_VERSION = 1;
  private static final String MESH_VERSION_HEADER = "X-bjn-mesh-version";
  private static final Logger LOGGER = LoggerFactory.getLogger(MeshDispatcher.class);

  private WebTarget getWebTarget(Client client, Endpoint endpoint) throws RemoteCommandException {
    // Every request URI has the form <meshBaseUri>/<endpoint IP address>/<action>. The IP address
    // comes from the .path calls that follow.
    WebTarget target = webTargetFactory.getTarget(client, URI.create(endpoint.getMeshBaseUri()));
    try {
      target = webTargetFactory.configureAuth(endpoint, endpoint.getControlProtocol(), target);
    } catch (EncryptionException encryptionException) {
      throw new RemoteCommandException(endpoint, "Failed to decrypt endpoint password", encryptionException);
    }

    return target;
  }

  /**
   * Instruct Mesh to place the given call to the given endpoint.
   */
  @Override
  public void dial(final Endpoint endpoint, final String bridgeAddress) throws RemoteCommandException {
    checkUriValidity(endpoint);
    // A plain dial sends the bridge address both as the dial string and as bridgeAddress. The
    // meetingId and passcode are null, so appendIfNotNull leaves them out of the query.
    dialWithString(endpoint, bridgeAddress, null, null, bridgeAddress);
  }

  @Override
  public void dialAndJoin(final Endpoint endpoint, final String bridgeAddress, final Meeting meeting, final DialStyle dialStyle)
      throws RemoteCommandException {
    checkUriValidity(endpoint);
    // Requires a non-null meeting. Its id and passcode go into the generated dial string and are
    // also sent as separate query parameters.
    String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
    dialWithString(endpoint, dialString, meeting.getMeetingId(), meeting.getPasscode(), bridgeAddress);
  }

  private Invocation.Builder addVersionHeader(Invocation.Builder request) {
    LOGGER.debug("request[" + request + "](" + MESH_VERSION_HEADER + "," + MESH_API_VERSION + ")");
    // Every Mesh request carries this header with the value "1".
    return request.header(MESH_VERSION_HEADER, String.valueOf(MESH_API_VERSION));
  }

  /**
   * A helper method which uses the dialstring sent in.
   * @param endpoint The payload endpoint's state
   * @param dialString The dial string to send to Mesh
   * @throws RemoteCommandException If unable to communicate with Mesh service
   */
  private void dialWithString(final Endpoint endpoint, final String dialString,
                              final String meetingId, final String passcode,
                              final String bridgeAddress)
      throws RemoteCommandException {
    // The client is closed when this block exits, covering both the status fetch and the join
    // request.
    try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
      MeshEndpointState state = fetchEndpointState(endpoint, client);
      // The state was fetched just above with the same client, so this makes no second request. If
      // a call is already active, nothing is posted.
      if (isCallActive(endpoint, client, state)) {
        LOGGER.info("Endpoint " + endpoint + " is already in a call. Not dialing.");
      } else {
        WebTarget target = getWebTarget(client, endpoint)
            .path(endpoint.getIpAddress().getHostAddress())
            .path("join")
            .queryParam("dialString", dialString);
        target = appendIfNotNull(target, "meetingId", meetingId);
        target = appendIfNotNull(target, "passcode", passcode);
        target = appendIfNotNull(target, "bridgeAddress", bridgeAddress);
        warnIfNotHttps(target);
        // This clears the caller's Endpoint object, so later code holding it sees no username or
        // password. It must come after getWebTarget, because configureAuth receives the endpoint
        // before the clearing. It must come before the post, because the endpoint itself is the
        // JSON body.
        nullCredentials(endpoint);

        //Construct and send the request
        Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));
        // Only 2xx counts as success. Redirects and every other status go to reportErrors.
        if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
          reportErrors(endpoint, response);
        }
      }
    } catch (ProcessingException | WebApplicationException e) {
      // Only transport and JAX-RS errors are wrapped here. A RemoteCommandException thrown by
      // reportErrors or getWebTarget passes through unchanged.
      throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service", e);
    }
  }

  /**
   * Instruct Mesh to terminate all calls to the given endpoint.
   * @param endpoint An endpoint that we desire to hangup all incoming/outgoing calls for.
   * @throws RemoteCommandException when we cannot communicate with Mesh service
   */
  @Override
  public void hangup(final Endpoint endpoint) throws RemoteCommandException {
    checkUriValidity(endpoint);

    //Try with resources will auto-close the underlying connection
    try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
      WebTarget target = getWebTarget(client, endpoint).path(endpoint.getIpAddress().getHostAddress()).path("hangup");
      warnIfNotHttps(target);
      nullCredentials(endpoint);

      //Construct and send the request
      Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));
      if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
        reportErrors(endpoint, response);
      }
    } catch (ProcessingException | WebApplicationException e) {
      throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service", e);
    }
  }

  private void nullCredentials(final Endpoint endpoint) {
    //If we do not strip credentials from the outbound we could send
    //the username / password for Mesh service to endpoints we do not trust.
    endpoint.setUsername(null);
    endpoint.setPassword(null);
  }

  @Override
  public MeshEndpointState fetchEndpointState(final Endpoint endpoint, final Client client) throws RemoteCommandException {
    checkUriValidity(endpoint);
    //Following block of code is added to log remote URI which caused the error
    WebTarget target = null;
    String targetUri = null;
    try {
      target = getWebTarget(client, endpoint)
          .path(endpoint.getIpAddress().getHostAddress())
          .path("status");
      warnIfNotHttps(target);
      target = appendIfNotNull(target, "port", endpoint.getPort());
      target = appendIfNotNull(target, "name", endpoint.getName());

      // custom data is sent using query params `customData.*`
      if (endpoint.getCustomData()!=null){
        Map<String, String> customData = endpoint.getCustomData();
        for (Map.Entry<String, String> entry : customData.entrySet()) {
          // Each entry becomes its own prefixed query parameter. For example, key "room" with
          // value "5" gives customData.room=5. An empty map adds nothing.
          target = target.queryParam("customData." + entry.getKey(), entry.getValue());
        }
      }


      // The URI is captured before sending so the catch block can log it. If building the target
      // throws first, targetUri stays null and the message reads "[bad target]".
      targetUri = target.getUri().toString();
      Response response = addVersionHeader(target.request()).get();
      if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
        Map<String, Boolean> map = response.readEntity(new GenericType<Map<String, Boolean>>() {});
        Boolean active = map.get("callActive");
        Boolean isMicrophoneMuted = map.get("microphoneMuted");
        // A missing key reads as null. Rejecting it here gives a RemoteCommandException rather
        // than a partly filled state.
        if (active == null || isMicrophoneMuted == null) {
          throw new RemoteCommandException(endpoint, "Unexpected data received from Mesh Service. Correct format is { \"callActive\" : true, \"microphoneMuted\": true } (or false)");
        }
        MeshEndpointState responseState = new MeshEndpointState();
        responseState.setCallActive(active);
        responseState.setMicrophoneMuted(isMicrophoneMuted);
        return responseState;
      } else {
        reportErrors(endpoint, response);
      }
    } catch (ProcessingException | WebApplicationException e) {
      throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service via " + (targetUri != null ? targetUri : "[bad target]"), e);
    }
    // reportErrors always throws, so this line is not reached from the error branch. Java requires
    // every path to end in a return or a throw.
    throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service");
  }

  /**
   * Fetch the capabilities of an endpoint as reported by MeshService
   * @return Map of capabilities-> truth values.
   * @throws RemoteCommandException if MeshService reports an error or cannot be reached
   */
  public Map<EndpointCapability,Boolean> fetchCapabilities(final Endpoint endpoint, final Client client) throws RemoteCommandException {
    checkUriValidity(endpoint);
    //Following block of code is added to log remote URI which caused the error
    WebTarget target = null;
    String targetUri = null;
    try {
      target = getWebTarget(client, endpoint)
          .path(endpoint.getIpAddress().getHostAddress())
          .path("capabilities");
      warnIfNotHttps(target);
      target = appendIfNotNull(target, "port", endpoint.getPort());
      target = appendIfNotNull(target, "name", endpoint.getName());


      // custom data is sent using query params `customData.*`
      if (endpoint.getCustomData()!=null){
        Map<String, String> customData = endpoint.getCustomData();
        for (Map.Entry<String, String> entry : customData.entrySet()) {
          target = target.queryParam("customData." + entry.getKey(), entry.getValue());
        }
      }

      targetUri = target.getUri().toString();
      Response response = addVersionHeader(target.request()).get();
      if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
        // Keys in the response must map onto EndpointCapability names to be read into the map.
        return response.readEntity(new GenericType<Map<EndpointCapability,Boolean>>() {});
      } else {
        reportErrors(endpoint, response);
      }
    } catch (ProcessingException | WebApplicationException e) {
      throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service via " + (targetUri != null ? targetUri : "[bad target]"), e);
    }
    // Not reached after reportErrors, which always throws. Java requires every path to end in a
    // return or a throw.
    throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service");
  }

  /**
   * Determines if there is a call active using the fetched Mesh state.
   * @param endpoint The endpoint we want to check.
   * @param client
   * @param dispatcherState The extended endpoint state used to help categorize the endpoint.
   * @return a boolean indicating if there is an active call on the endpoint.
   * @throws RemoteCommandException Thrown if there is problems communicating with Mesh.
   */
  @Override
  public boolean isCallActive(final Endpoint endpoint, final Client client, final MeshEndpointState dispatcherState) throws RemoteCommandException {
    // This reads the fetched state only, so the endpoint and client are not used and no request is
    // made.
    return dispatcherState.isCallActive();
  }


  @Override
  public boolean isMicrophoneMuted(final Endpoint endpoint, final Client client, final MeshEndpointState dispatcherState) throws RemoteCommandException {
    return dispatcherState.isMicrophoneMuted();
  }

  /**
   * Ask Mesh to adjust microphone mute status to the given endpoint.
   * @param endpoint An endpoint that we desire to adjust microphone mute on.
   * @throws RemoteCommandException when we cannot communicate with Mesh service
   */
  @Override
  public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws RemoteCommandException {
    checkUriValidity(endpoint);
    //Try with resources will auto-close the underlying connection
    try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
      WebTarget target = getWebTarget(client, endpoint)
          .path(endpoint.getIpAddress().getHostAddress())
          .path(shouldMute ? "mutemicrophone" : "unmutemicrophone");
      warnIfNotHttps(target);
      nullCredentials(endpoint);

      //Construct and send the request
      Response response = addVersionHeader(target.request()).post(Entity.json(endpoint));
      if (!Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
        reportErrors(endpoint, response);
      }
    } catch (ProcessingException | WebApplicationException e) {
      throw new RemoteCommandException(endpoint, "Error communicating with Mesh Service", e);
    }
  }

  private void reportErrors(final Endpoint endpoint, final Response response) throws RemoteCommandException {
    //Peek at the response code. Use this to determine more precise errors.
    if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
      throw new RemoteCommandException(endpoint, "Bad credentials");
    } else {
      throw new RemoteCommandException(endpoint, "Error communicating with endpoint: " + response.readEntity(String.class));
    }
  }

  private void warnIfNotHttps(final WebTarget target) {
    // The scheme comparison is case-sensitive. This only logs a warning, and the request is still
    // sent.
    if (!target.getUri().getScheme().equals("https")) {
      LOGGER.warn("Scheme for endpoint URI is not https. This is a potential security risk!");
    }
  }

  private void checkUriValidity(final Endpoint endpoint) throws RemoteCommandException {
    // Only null is checked here. Every public operation calls this first, so a missing meshBaseUri
    // fails before any client or target is built.
    if (endpoint.getMeshBaseUri() == null) {
      throw new RemoteCommandException(endpoint, "Endpoint " + endpoint.getName() + " requires meshBaseUri to be controlled.");
    }
  }

  private WebTarget appendIfNotNull(WebTarget target, String name, Object value) {
    if (value != null) {
      // Values are sent as their toString form. For example, a port of 5060 becomes "5060". Null
      // values add no parameter at all.
      return target.queryParam(name, value.toString());
    }
    return target;
  }

  @Override
  public ControlProtocol getControlProtocol() {
    return ControlProtocol.MESH;
  }
}

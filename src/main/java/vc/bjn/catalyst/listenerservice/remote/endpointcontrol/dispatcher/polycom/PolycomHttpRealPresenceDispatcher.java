/*
 * Sends control commands to an endpoint's REST API through Jersey and reads its call and
 * microphone state back as JSON. dial posts a form to start a conference and, if the endpoint
 * answers with an HTTP error, posts the same form again as a new connection on conference 0.
 * dialAndJoin builds a dial string and hands it to dial. The state type is Void, so the two query
 * methods work only from the caller's client, while each command method opens its own client and
 * closes it on exit. Every Jersey failure reaches the caller as a RemoteCommandException carrying
 * the endpoint.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Dispatcher for controlling Polycom endpoints over HTTP.
 */
@Component
@Profile("default")
public class PolycomHttpRealPresenceDispatcher extends AbstractHttpDispatcher<Void> implements Dispatcher {
    @Autowired
    private DialStringGenerator dialStringGenerator;

    @Autowired
    private WebTargetFactory webTargetFactory;

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
    }

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
        try( AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient()) ) {
            Form dialParams =  new Form();
            dialParams.param("address", bridgeAddress);
            // The dial type is one of the three literal strings, chosen by
            // SignalingProtocol.getForEndpoint from the endpoint.
            dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
            dialParams.param("rate", String.valueOf(1472));

            // If starting a new conference fails, try adding the call to the existing one.
            try {
                // The response is read as a String so that a non-2xx status throws a
                // WebApplicationException and triggers the fallback below.
                webTargetFactory.forEndpoint(client, endpoint)
                    .path("/rest/conferences").request()
                    .post(Entity.form(dialParams), String.class);
            } catch (WebApplicationException firstException) {
                // The fallback posts the identical form to conference 0's connections. If this
                // second request fails, its exception is the one reported and firstException is
                // not kept.
                try {
                    webTargetFactory.forEndpoint(client, endpoint)
                        .path("/rest/conferences/0/connections").request()
                        .post(Entity.form(dialParams), String.class);
                } catch (ProcessingException | WebApplicationException exception) {
                    throw new ListenerServiceException.RemoteCommandException(endpoint, exception);
                }
            } catch (ProcessingException firstException) {
                // A transport-level failure on the first request is not retried, because the
                // second request would most likely fail the same way.
                throw new ListenerServiceException.RemoteCommandException(endpoint, firstException);
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.RemoteCommandException {
        // The meeting id, passcode, dial style and the endpoint's address style are folded into a
        // single address, so joining uses the same two-step dial path as a plain dial.
        String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        try(
            AutoClosableClient client = webTargetFactory.newAutoClosableClient()
        ) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
            try {
                // Only conference 0 is told to hang up, which is the same conference that dial
                // falls back to when it adds a connection.
                webTarget.path("/rest/conferences/0").request()
                    .post(Entity.form(new Form("action", "hangup")), String.class);
            } catch ( ProcessingException | WebApplicationException exception ) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, exception);
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, final Void state) throws ListenerServiceException.RemoteCommandException {
        // The caller owns the client and its lifecycle, so it is used here without being closed.
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        JsonNode response;
        try {
            response = webTarget.path("/rest/conferences").request().get(JsonNode.class);
        } catch( ProcessingException | WebApplicationException exception ) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, exception);
        }

        // A call counts as active when the first conference in the returned array has at least one
        // connection. Later conferences are not checked; an empty array means no call.
        return 0 != response.path(0).path("connections").size();
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, final Void state) throws ListenerServiceException.RemoteCommandException {
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        try {
            // Jackson's booleanValue gives false for any node that is not a JSON boolean, so an
            // unexpected body reads as unmuted.
            return webTarget.path("/rest/audio/muted").request().get(JsonNode.class).booleanValue();
        } catch( ProcessingException | WebApplicationException exception ) {
            throw new ListenerServiceException.RemoteCommandException(endpoint, exception);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
        try(
            AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())
        ) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
            try {
                // Read as a String, like the other requests, so that an HTTP error status throws.
                webTarget.path("/rest/audio/muted").request().put(Entity.json(BooleanNode.valueOf(shouldMute)), String.class);
            } catch (ProcessingException | WebApplicationException exception ) {
                throw new ListenerServiceException.RemoteCommandException(endpoint, exception);
            }
        }
    }

}

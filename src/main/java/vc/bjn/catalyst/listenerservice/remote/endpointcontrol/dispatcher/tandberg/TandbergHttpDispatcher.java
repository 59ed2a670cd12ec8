/*
 * Controls endpoints by exchanging XML documents over HTTP. The state of an endpoint is two
 * reports, Status and Configuration, fetched from /getxml into a TandbergEndpointState. Before any
 * XPath query runs, the CUIL schema version is read from the root element's xmlns, because the
 * query depends on that version. Commands are posted as XML to /putxml. Hangup and mute each send
 * two command variants in a fixed order. dial first fetches the state and dials only when no call
 * is found. HTTP failures are logged and mapped to AuthenticationFailed for status 401 and to
 * RemoteCommandException otherwise.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.internal.util.SimpleNamespaceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Dispatcher for controlling Tandberg endpoints over HTTP.
 */
@Component
@Profile("default")
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> implements Dispatcher {
    /**
     * The logger is used for dial tracing, unsupported schema versions and every failed HTTP call.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    /**
     * One factory is shared by all instances; it is only touched inside createXPathEvaluator,
     * which locks on it.
     */
    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }


    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.RemoteCommandException {
        try(AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // If fetching the state fails, the exception propagates and no dial command is sent.
            if (!isCallActive(endpoint, client, fetchEndpointState(endpoint, client))) {
                LOGGER.trace("not in a call, dialing...");
                sendCommand(client, endpoint, TandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol()));
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    @Override
    public void hangup(Endpoint endpoint) throws ListenerServiceException.RemoteCommandException {
        try(AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // The TC variant is sent first. If it throws, the F variant is never sent.
            sendCommand(client, endpoint, TandbergCommands.disconnectAllTCEndpoints());
            sendCommand(client, endpoint, TandbergCommands.disconnectAllFEndpoints());
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TandbergEndpointState endpointState) throws ListenerServiceException.RemoteCommandException {
        int cuilVersion = getCUILVersion(endpointState);
        List<Node> connectedCallNodes;

        // For version 1, a Call element counts as connected unless its status attribute is
        // 'Disconnected'. For version 2, any Call element counts.
        if (1 == cuilVersion) {
            connectedCallNodes = findNodesByXPath(endpointState.status, "/t:Status/t:Call[@status != 'Disconnected']");
        } else if (2 == cuilVersion) {
            connectedCallNodes = findNodesByXPath(endpointState.status, "/t:Status/t:Call");
        } else {
            return false; // Defaults to false in error cases.
        }

        return !connectedCallNodes.isEmpty();
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TandbergEndpointState endpointState) throws ListenerServiceException.RemoteCommandException {
        int cuilVersion = getCUILVersion(endpointState);
        List<Node> unmutedMicNodes;

        if (1 == cuilVersion) {
            // Version 1 reads the Configuration report and treats Mode 'On' as unmuted. Version 2
            // reads the Status report and treats Mute 'Off' as unmuted.
            unmutedMicNodes = findNodesByXPath(endpointState.configuration, "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'On']");
        } else if (2 == cuilVersion) {
            unmutedMicNodes = findNodesByXPath(endpointState.status, "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'Off']");
        } else {
            return false; // Defaults to unmuted in error cases.
        }

        // The result is muted only when no unmuted Microphones node exists. A report with no
        // Microphones element at all therefore reads as muted.
        return unmutedMicNodes.isEmpty();
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.RemoteCommandException {
        // Sends both the TC and the F series variant of the mute command.
        try(AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedTCEndpoints(shouldMute));
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedFEndpoints(shouldMute));
        }
    }

    @Override
    public TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.RemoteCommandException {
        // We need two different reports: one from /Status, and one from /Configuration.

        try {
            // Both reports must load. If the second GET fails, the partly filled state is
            // discarded and the exception is thrown.
            TandbergEndpointState endpointState = new TandbergEndpointState();

            endpointState.status = webTargetFactory.forEndpoint(client, endpoint)
                .path("/getxml").queryParam("location", "/Status")
                .request().get(Document.class);

            endpointState.configuration = webTargetFactory.forEndpoint(client, endpoint)
                    .path("/getxml").queryParam("location", "/Configuration")
                    .request().get(Document.class);

            return endpointState;
        } catch( WebApplicationException e ) {
            // The two catches are kept separate because each exception type needs its own
            // transformEndpointException overload; a multi-catch variable would have a common
            // supertype that matches neither overload.
            throw transformEndpointException(endpoint, e);
        } catch( ProcessingException e ) {
            throw transformEndpointException(endpoint, e);
        }
    }

    /**
     * Get the integer version of the CUIL schema from the {@link org.w3c.dom.Document} data.
     *
     * @param endpointState Endpoint state object.
     * @return 1 for 1.0 schema, 2 for 2.0 schema, and -1 for errors or unknown encounters.
     */
    protected int getCUILVersion(TandbergEndpointState endpointState) {
        // The Status report is preferred and the Configuration report is the fallback. If both are
        // null, the document passed on is null and the result is -1.
        Document document = null;
        if (endpointState.status != null) {
            document = endpointState.status;
        } else if (endpointState.configuration != null) {
            document = endpointState.configuration;
        }

        return getCUILVersion(document);
    }

    /**
     * Get the integer version of the CUIL schema from the {@link org.w3c.dom.Document}.
     *
     * @param document XML document.
     * @return 1 for 1.0 schema, 2 for 2.0 schema, and -1 for errors or unknown encounters.
     */
    protected int getCUILVersion(Document document) {
        // A DOM root with no xmlns attribute returns an empty string, which falls to the default
        // case and yields -1, the same as a null document.
        final String xmlns = (document != null) ? document.getDocumentElement().getAttribute("xmlns") : "";

        switch(xmlns) {
            // The namespace strings are compared exactly, so any other value, including a
            // different version, is unsupported.
            case "http://www.tandberg.no/XML/CUIL/1.0":
                return 1;
            case "http://www.tandberg.com/XML/CUIL/2.0":
                return 2;
            default:
                LOGGER.error("Unsupported CUIL version " + xmlns);
                return -1;
        }
    }

    /**
     * The command is posted with a text/xml content type. The response is read as a String so that
     * a non-2xx status throws.
     */
    private void sendCommand(Client client, Endpoint endpoint, Object commandEnvelope) throws ListenerServiceException.RemoteCommandException {
        try {
            webTargetFactory.forEndpoint(client, endpoint).path("/putxml").request()
                .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), String.class);
        } catch ( WebApplicationException e ) {
            throw transformEndpointException(endpoint, e);
        } catch ( ProcessingException e ) {
            throw transformEndpointException(endpoint, e);
        }
    }

    private ListenerServiceException.RemoteCommandException transformEndpointException( Endpoint endpoint, ProcessingException e ) {
        // Only the endpoint's host address and the exception are logged.
        LOGGER.error("Processing exception {}: {}", endpoint.getIpAddress().getHostAddress(), e);
        return new ListenerServiceException.RemoteCommandException(endpoint, e);
    }

    private ListenerServiceException.RemoteCommandException transformEndpointException( Endpoint endpoint, WebApplicationException e ) {
        // A 401 status becomes AuthenticationFailed. The log and the exception record only whether
        // a password was set, never the password itself; for example, a null or empty password is
        // logged as "no password".
        if ( e.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() ) {
            boolean isPasswordEmpty = (endpoint.getPassword() == null) || (endpoint.getPassword().isEmpty());
            LOGGER.error("Unauthorized HTTP API access to Tandberg endpoint {} for username {} and {}.",
                endpoint.getIpAddress().getHostAddress(),
                endpoint.getUsername(),
                (isPasswordEmpty) ? "no password" : "a password");
            return new ListenerServiceException.AuthenticationFailed(endpoint, endpoint.getUsername(), !isPasswordEmpty);
        } else {
            LOGGER.error("Unsuccessful HTTP API access to Tandberg endpoint {}: status code {}.",
                endpoint.getIpAddress().getHostAddress(),
                e.getResponse().getStatus());
            return new ListenerServiceException.RemoteCommandException(endpoint, e);
        }
    }

    /**
     * The caller must pass a non-null document. The prefix "t" is bound to whatever namespace the
     * root declares, so one query written with t: matches in both schema versions.
     */
    public static List<Node> findNodesByXPath(Document root, String query) {
        final XPath xpath = createXPathEvaluator();
        xpath.setNamespaceContext(new SimpleNamespaceResolver(
            "t", root.getDocumentElement().getAttribute("xmlns")
        ));

        try {
            final NodeList nodeList = (NodeList) xpath.evaluate(query, root, XPathConstants.NODESET);

            // The live NodeList is copied into an ordinary list so that callers can use isEmpty
            // and the other List methods.
            final List<Node> results = new ArrayList<>(nodeList.getLength());
            for (int nodeIdx = 0; nodeIdx < nodeList.getLength(); ++nodeIdx) {
                results.add(nodeList.item(nodeIdx));
            }

            return results;
        } catch (XPathExpressionException e) {
            // WARNING: The classes are expected NOT to encounter broken queries in deployment.
            throw new RuntimeException(e);
        }
    }

    /**
     * A new XPath is created on every call, because findNodesByXPath sets a per-document namespace
     * context on it, which would clash if one evaluator were shared.
     */
    protected static XPath createXPathEvaluator() {
        // The shared XPathFactory is not guaranteed to be thread-safe, so access to it is synchronized.
        synchronized(XPATH_FACTORY) {
            return XPATH_FACTORY.newXPath();
        }
    }
}

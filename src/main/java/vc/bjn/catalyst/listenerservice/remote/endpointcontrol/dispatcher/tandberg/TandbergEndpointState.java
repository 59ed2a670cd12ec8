package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * The two reports a Tandberg endpoint gives: /Status and /Configuration.
 */
public class TandbergEndpointState {

    Document status;

    Document configuration;
}

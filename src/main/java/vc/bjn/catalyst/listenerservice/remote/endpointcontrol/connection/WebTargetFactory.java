/*
 * Builds JAX-RS WebTargets aimed at an endpoint's control interface, with that endpoint's
 * credentials attached. forEndpoint derives scheme, host and port, gets the base target from
 * getTarget, then passes it through configureAuth, which picks a credential style by control
 * protocol. getRawClient and newAutoClosableClient supply clients from the injected provider;
 * callers use and close them.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.http.PostAuthenticationFilter;

@Component
@Profile("default")
public class WebTargetFactory {

	@Autowired
	private PasswordDecryptionService decrypter;

	@Autowired
	private Provider<Client> clientProvider;

	public WebTarget forEndpoint(Client client, Endpoint endpoint) {
		Integer port = endpoint.getPort();
		ControlProtocol controlProtocol = endpoint.getControlProtocol();
		if ( port == null ) {
			if ( controlProtocol == null ) {
				port = 80;
			} else {
				port = controlProtocol.getDefaultControlPort();
			}
		}

		try {
			String scheme = port == 443 || port == 8443 ? "https" : "http";
			URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);

			WebTarget target = getTarget(client, uri);
			target = configureAuth(endpoint, controlProtocol, target);
			return target;
		} catch ( URISyntaxException e ) {
			// URI and decryption failures are rethrown unchecked, so callers declare no checked
			// exceptions.
			throw new RuntimeException(e);
		} catch ( EncryptionException e ) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Acts only when the username and the password both have text. After the password is
	 * decrypted, Polycom RealPresence gets a filter built from both credentials, TELY gets the
	 * password as a token query parameter, and every other protocol gets Jersey's HTTP
	 * authentication feature.
	 */
	public WebTarget configureAuth(Endpoint endpoint, ControlProtocol controlProtocol, WebTarget target) throws EncryptionException {
		if ( StringUtils.hasText(endpoint.getUsername()) && StringUtils.hasText(endpoint.getPassword()) ) {
			String username = endpoint.getUsername();
			if ( username == null ) {
				username = "";
			}
			String decryptedPassword = decrypter.decryptPassword(endpoint);

			if ( ControlProtocol.POLYCOM_HTTP_REALPRESENCE.equals(controlProtocol) ) {
				target.register(new PostAuthenticationFilter(username, decryptedPassword));
			} else if ( ControlProtocol.TELY_HTTP.equals(controlProtocol) ) {
				// queryParam returns a new WebTarget, so the reassignment is what keeps the token
				// on the returned target.
				target = target.queryParam("token", decryptedPassword);
			} else {
				HttpAuthenticationFeature authenticationFeature;

				if ( !username.isEmpty() ) {
					authenticationFeature = HttpAuthenticationFeature.universal(username, decryptedPassword);
				} else {
					authenticationFeature = HttpAuthenticationFeature.basic(username, decryptedPassword);
				}

				target.register(authenticationFeature);
			}
		}
		return target;
	}

	public WebTarget getTarget(Client client, URI uri) {
		return client.target(uri);
	}

	public Client getRawClient() {
		return clientProvider.get();
	}

	public AutoClosableClient newAutoClosableClient() {
		return new AutoClosableClientImpl(getRawClient());
	}
}

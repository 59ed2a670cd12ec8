package vc.bjn.catalyst.listenerservice.remote.http;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Logs in before each request by POSTing the credentials to /rest/session on the request's host and
 * port, then sends the session cookie it got back with the request. A refused login is the
 * request's answer.
 */
public class PostAuthenticationFilter implements ClientRequestFilter {

    private final String username;
    private final String password;

    public PostAuthenticationFilter(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        Map<String, String> login = new LinkedHashMap<>();
        login.put("action", "Login");
        login.put("user", username);
        login.put("password", password);
        URI session = UriBuilder.fromUri(requestContext.getUri()).replacePath("/rest/session").replaceQuery(null).build();
        Response response = requestContext.getClient().target(session).request().post(Entity.json(login));
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            requestContext.abortWith(response);
            return;
        }
        for (NewCookie cookie : response.getCookies().values()) {
            requestContext.getHeaders().add(HttpHeaders.COOKIE, cookie.getName() + "=" + cookie.getValue());
        }
        response.close();
    }
}

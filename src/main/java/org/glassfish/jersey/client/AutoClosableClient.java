package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A Client that try-with-resources can close. Its close() throws nothing.
 */
public interface AutoClosableClient extends Client, AutoCloseable {

    @Override
    void close();
}

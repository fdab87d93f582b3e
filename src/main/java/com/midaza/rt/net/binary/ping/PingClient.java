package com.midaza.rt.net.binary.ping;

import com.midaza.rt.net.binary.Connection;

import java.io.IOException;

/**
 * Sends ping requests to a server over a connection.
 */
public class PingClient
{
    /**
     * The request type of a ping; the server sends the data back.
     */
    public static final int PING = 1;

    private final Connection connection;

    public PingClient(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Sends the message and waits for the server's reply.
     *
     * @return the number of bytes that the server sent back.
     */
    public int send(byte[] message) throws IOException
    {
        return connection.request(PING, message).length;
    }
}

package com.midaza.rt.net.binary;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection to a database server, over which binary requests go and
 * their replies come back. A request is the request type (int), the length
 * of its data (int) and the data; a reply is a status (int, 0 for success),
 * the length of its data (int) and the data.
 */
public class Connection
{
    /**
     * The port of the server when the context's URL names none.
     */
    public static final int DEFAULT_PORT = 6007;

    private final String host;
    private final int port;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    private Connection(String host, int port) throws IOException
    {
        this.host = host;
        this.port = port;
        socket = new Socket(host, port);
        try
        {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        catch (IOException e)
        {
            socket.close();
            throw e;
        }
    }

    /**
     * Closes the connection and its streams.
     */
    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * Connects to the server that the context's URL names, as in
     * <code>pctx://host[:port]</code>.
     */
    public static Connection connect(Context ctx) throws IOException
    {
        URL url = ctx.getURL();
        int port = url.getPort() == -1 ? DEFAULT_PORT : url.getPort();
        return new Connection(url.getHost(), port);
    }

    /**
     * Sends a request and waits for its reply.
     *
     * @return the data of the reply.
     * @throws IOException if the connection fails or the server answers
     *         with an error status.
     */
    public synchronized byte[] request(int type, byte[] data) throws IOException
    {
        out.writeInt(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        int status = in.readInt();
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        if (status != 0)
            throw new IOException("request " + type + " failed with status " + status);
        return reply;
    }

    public String toString()
    {
        return host + ":" + port;
    }
}

/*
 * Stand-in for the database server, which is a separate program that can't
 * be had here. It only answers the ping requests of ptjping: it listens on a
 * port of this machine and sends each ping's data back.
 *
 * Start: java -cp target/classes server.PingServer [port]
 * (the port defaults to the client's Connection.DEFAULT_PORT)
 */
package server;

import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.ping.PingClient;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PingServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Connection.DEFAULT_PORT;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ping server listening on port " + server.getLocalPort());
        serve(server);
    }

    /**
     * Answers the connections of the server socket until it is closed.
     */
    public static void serve(ServerSocket server)
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket socket = server.accept();
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        answer(socket);
                    }
                }).start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private static void answer(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true)
            {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == PingClient.PING)
                {
                    out.writeInt(0);
                    out.writeInt(data.length);
                    out.write(data);
                }
                else
                {
                    out.writeInt(1);
                    out.writeInt(0);
                }
                out.flush();
            }
        }
        catch (EOFException e)
        {
            // the client closed the connection
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}

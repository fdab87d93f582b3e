package com.midaza.tools.customization;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketSender {
    /** Constructor */
    public SocketSender() {
        super();
    }

    /**
     * Opens a connection to the given port on the local host and closes it
     * again.
     */
    public void connect(int port) throws UnknownHostException, IOException {
        // Only checks that something accepts connections on the port; no data is sent.
        InetAddress adr = InetAddress.getByName("localhost");
        Socket s = new Socket(adr, port);
        s.close();
    }

}

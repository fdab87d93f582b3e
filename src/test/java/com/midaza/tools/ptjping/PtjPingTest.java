package com.midaza.tools.ptjping;

import com.midaza.tools.util.app.Console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

import server.PingServer;

/**
 * ptjping against the stand-in server on this machine.
 */
public class PtjPingTest {

    @Test
    public void fourRepliesWithTheBytesTheServerReturned() throws Exception {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(new Runnable() {
            public void run() {
                PingServer.serve(socket);
            }
        });
        server.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console.get(new PrintStream(out, true));
        try {
            new Main(new String[] {"localhost:" + socket.getLocalPort()}).run();
        } finally {
            Console.get(System.out);
            socket.close();
        }
        String text = out.toString();
        assertTrue(text, text.contains("Pinging localhost:" + socket.getLocalPort() + " with 32 bytes of data:"));
        int replies = text.split("Reply from localhost:" + socket.getLocalPort() + ": bytes=32 time=", -1).length - 1;
        assertEquals(text, 4, replies);
    }

    @Test
    public void withoutHostOrWithAnExtraArgumentItPrintsTheUsage() throws Exception {
        for (String[] args : new String[][] {{}, {"localhost", "other"}}) {
            List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
            command.addAll(Arrays.asList(args));
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String text = new String(p.getInputStream().readAllBytes());
            assertEquals(text, 2, p.waitFor());
            assertTrue(text, text.contains("usage: ptjping host [-t]"));
        }
    }
}

/*
 * Runs ptjping's Main against a server on a loopback port, either in this JVM with Console output
 * captured, or as a separate java process for the usage checks. ping opens a server socket on a
 * free port and hands it to a serve function on a new thread. It then points Console at a buffer
 * and runs Main on "localhost:port". Afterwards it restores Console and closes the socket, and
 * returns the output with the port replaced by PORT so expected text does not depend on the port
 * chosen.
 */
package com.midaza.tools.ptjping;

import com.midaza.tools.util.app.Console;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.*;

import server.PingServer;

/**
 * ptjping against the stand-in server on this machine.
 */
public class PtjPingTest {

    /** Runs ptjping against the server that serve starts on a loopback port; returns its output. */
    private static String ping(final Consumer<ServerSocket> serve) throws Exception {
        // Port 0 asks for any free port. The backlog is 50, and the socket is bound to the
        // loopback address only.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The server runs alongside Main. An exception on that thread does not fail the test
        // directly, only through what Main prints.
        new Thread(() -> serve.accept(socket)).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Console is given the capture stream before Main runs and System.out again in finally, so
        // a failing run still restores it.
        Console.get(new PrintStream(out, true));
        try {
            new Main(new String[] {"localhost:" + socket.getLocalPort()}).run();
        } finally {
            Console.get(System.out);
            // Closing the server socket also ends a serve call that is still blocked in accept.
            socket.close();
        }
        // For example "Reply from localhost:54321:" becomes "Reply from localhost:PORT:".
        return out.toString().replace(":" + socket.getLocalPort(), ":PORT");
    }

    @Test
    public void fourRepliesWithTheBytesTheServerReturned() throws Exception {
        String text = ping(PingServer::serve);
        assertTrue(text, text.contains("Pinging localhost:PORT with 32 bytes of data:"));
        // With limit -1, split keeps trailing empty pieces, so pieces minus one is the exact
        // number of occurrences, even when the text ends with the marker.
        int replies = text.split("Reply from localhost:PORT: bytes=32 time=", -1).length - 1;
        assertEquals(text, 4, replies);
    }

    @Test
    public void theByteCountIsTheLengthOfTheServersReply() throws Exception {
        // a server that answers each 32-byte request (type, length, data) with 16 bytes
        String text = ping(socket -> {
            // Each request is read as int type, int length and that many bytes. The reply is type
            // 0, length 16 and 16 zero bytes. The loop runs four times, once for each ping.
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                for (int i = 0; i < 4; i++) {
                    in.readInt();
                    in.readFully(new byte[in.readInt()]);
                    out.writeInt(0);
                    out.writeInt(16);
                    out.write(new byte[16]);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // All four replies must report the 16 bytes the server sent, not the 32 that were
        // requested.
        assertEquals(text, 4, text.split("bytes=16 ", -1).length - 1);
    }

    @Test
    public void withoutHostOrWithAnExtraArgumentItPrintsTheUsage() throws Exception {
        // No arguments and two arguments are both wrong uses.
        for (String[] args : new String[][] {{}, {"localhost", "other"}}) {
            List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
            command.addAll(Arrays.asList(args));
            // A separate process is used because the exit code is asserted. Merging stderr into
            // stdout finds the usage text wherever it is printed.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe.
            String text = new String(p.getInputStream().readAllBytes());
            assertEquals(text, 2, p.waitFor());
            assertTrue(text, text.contains("usage: ptjping host [-t]"));
        }
    }
}

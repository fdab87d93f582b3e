package com.midaza.tools.customization.winnt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Thread that reads stderr or stdout of a process as long as the process
 * is alive and prints every line, prefixed with the stream type.
 */

class StreamGobbler extends Thread
{
    private InputStream is;
    private String type;
    /**
     * Defaults to System.out. setPrintStream must be called before start() for every line to go to
     * the new stream.
     */
    private PrintStream outStream = System.out;
    /**
     * create a stream gobbler, which processes stderr or stdout of a process
     * @param is the stream to be processed
     * @param type the type of the stream (stderr or stout)
     */
    StreamGobbler(InputStream is, String type)
    {
        this.is = is;
        this.type = type;
    }

    /**
     * thread main entry. When running, it reads the stream line by line
     * until its end and prints each line.
     */
    public void run()
    {
        try
        {
          // Bytes are decoded with the platform default charset.
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);
          String line=null;
          // Reading until readLine returns null drains the pipe until the process closes it. This
          // keeps the child from blocking on a full pipe buffer.
          while ( (line = br.readLine()) != null)
              outStream.println(type + ">" + line);

        } catch (IOException ioe)
          {
            // A read failure ends this thread, and the trace goes to the same output stream.
            ioe.printStackTrace(outStream);
          }
    }

    /**
     * set the PrintStream characterized by this StreamGobbler
     */
    public void setPrintStream(PrintStream out)
    {
        outStream = out;
    }
}

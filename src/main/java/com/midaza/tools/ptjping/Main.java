package com.midaza.tools.ptjping;

import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.ping.PingClient;
import com.midaza.rt.util.context.Context;
import com.midaza.tools.util.app.Application;
import com.midaza.tools.util.app.Console;

/**
 * The main class for the <tt>ptjping</tt> program.  This class 
 * sends a ping message of 32 bytes to a remote server and then
 * reports the (round trip/two way) time for the ping message to
 * go and come back from the server.
 * <p>
 * @see com.midaza.rt.net.binary.ping.PingClient
 */
public class Main extends Application
{
    /** 
     * The version of this program.
     */
    final static String VERSION = "1.0";
    
    /**
     * If we are to ping the host until interrupted.
     */
    private boolean forever;
    
    /**
     * The host to ping.
     */
    private String host;
    
    
    /**
     * Create a new ptjping with the given command line arguments.
     * <p>
     * @param args the command line parameters.
     */
    public Main(String [] args)
    {
        super(args);
    }
    
    
    /**
     * Sets the ping mode and host; returns false when no host is given or arguments are left over.
     * A trailing "-t" makes the pings repeat until interrupted.
     */
    protected boolean checkOptions ()
    {
        //  check to see if we should run ping forever
        forever    = hasOption("t");
        
        //  get the hostname for the ping request
        host    = getParameter();
        
        //  the host is required!
        return (host != null) && !hasUnusedArgs();
    }
    
    
    /**
     * Program title, returned to the Application base class.
     */
    public String getTitle ()
    {
        return "Ping";
    }
    
    
    public String getVersion ()
    {
        return VERSION;
    }
    
    
    public static void main (String args[])
    {
        // The verbose mode is set on the shared console before the application parses its
        // arguments.
        Console.get().setVerboseMode(3);
        
        (new Main(args)).run();
    }
    
    
    /**
     * Ping the host and report the round trip time of each reply.
     * Any error is printed and ends the program.
     */
    public void run ()
    {
        try {
            
            //  this is the message to send
            byte [] message    = new byte[32];
            
            //  write out a header to the user of what we are going to
            //  do
            Console.get().separate();
            // The message is 32 bytes of zeros; only its length matters to the report.
            Console.get().println("Pinging " + host + " with " + 
                message.length + " bytes of data:");
            Console.get().println("");
            
            //  connect to the remote host
            Context ctx    = Context.create("pctx://"+host);
            // The context only names the host for the connect call, so it is closed right away;
            // every ping after this goes over the connection.
            Connection conn    = Connection.connect(ctx);
            ctx.close();
            
            //  create a ping client to talk to the server
            PingClient client    = new PingClient(conn);
            
            //  if forever is set, then ping until interrupted, ignoring
            //  the count
            int count        = 4;
            // Sends 4 pings by default; with "-t" the loop has no end and stops only on an
            // exception or when the process is killed.
            for (int i = 0; forever || i < count; i++) {
                // The time is wall-clock milliseconds around one send, so a fast reply on a coarse
                // clock can show "time=0ms".
                long start        = System.currentTimeMillis();
                // The byte count shown is the value returned by send, not the length of the
                // message.
                int bytes        = client.send(message);
                long end        = System.currentTimeMillis();
                
                //  write out the results just like the regular ping program
                Console.get().println("Reply from "+conn.toString()+
                    ": "+
                    "bytes=" + bytes + " " +
                    "time=" + (end-start) + "ms");
            }
            conn.close();
        }
        catch (Exception e) {
            // Any failure, including one in the middle of the loop, prints the trace and ends the
            // process with exit status -1.
            e.printStackTrace();
            System.exit(-1);
        }
    }
    
    
    protected void usage ()
    {
        Console.get().println("usage: ptjping host [-t]", 0);
        Console.get().println("options:");
        Console.get().println("\t-t             Ping the specifed " +
            "host until interrupted.");
    }
}

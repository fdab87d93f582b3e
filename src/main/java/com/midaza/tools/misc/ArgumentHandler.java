/*
 * Routes command-line arguments to a single running instance over a loopback socket.
 * startApplication first tries to send the arguments to a listener already on the port. If nothing
 * answers, it starts a listener thread in this process and sends them to itself, so both cases
 * reach the ArgumentListener through the same serveClient path. The wire format is a UTF request
 * name followed by a serialized String array, written by connectToInstance and read in the same
 * order by serveClient.
 */
package com.midaza.tools.misc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ArgumentHandler {
    private ArgumentHandler() {
    }


    public final static String APP_START="StartApplication";
    /**
     * Closing the object stream flushes the buffered name and array before the socket closes; a
     * refused connection surfaces as an IOException, which startApplication treats as no running
     * instance.
     */
    private void connectToInstance(int port,String[] args)
    	throws IOException{
    	Socket s=new Socket(InetAddress.getLoopbackAddress(),port);
    	ObjectOutputStream oos=new ObjectOutputStream(s.getOutputStream());
    	oos.writeUTF(APP_START);
    	oos.writeObject(args);
    	oos.close();
    	s.close();
    	
    }

    private static ArgumentHandler instance=new ArgumentHandler();
    public static ArgumentHandler getInstance(){
        return instance;
    }
    
    
    /**
     * Example: the first launch finds no listener, starts one, waits 100 ms and connects to
     * itself; a later launch on the same port connects at once, hands its arguments to the first
     * process and returns. If the retry also fails, the error becomes a RuntimeException.
     */
    public void startApplication(int port,String[] args,ArgumentListener al){
        try{
            connectToInstance(port,args);
        }
        catch(IOException ioe){
            startListener(port,al);
            try{
                //wait an arbitrary chosen time
                Thread.sleep(100);
                connectToInstance(port,args);
            }
            catch(Exception ex){
                throw new RuntimeException("Can run application: "+ex);
            }
        }
    }

   private void startListener(int port,ArgumentListener al){
        Thread argumentListener=new Thread(new ListenerDaemon(port,al));
        argumentListener.start();

    }

    static class ListenerDaemon implements Runnable {
        int port;
        ArgumentListener peer;

        ListenerDaemon(int port,ArgumentListener cl) {
            this.port = port;
            peer = cl;
        }

        boolean initialized=false;
        /**
         * Makes peer.initialize run once, on the first start request, before that request's
         * arguments are delivered.
         */
        private void init(){
            if(!initialized){
                initialized=true;
                peer.initialize();
            }
        }
        
        
        /**
         * Binds to the loopback address with a backlog of 50 and serves clients one at a time.
         * An accept error is logged and retried after 100 ms; only a failure to bind ends the
         * loop.
         */
        public void run() {
            try {
                ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                while (true) {
                    try {
                        Socket s = ss.accept();
                        try {
                            serveClient(s);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        finally {
                            s.close();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            }
        }

        /**
         * Only a String array may be deserialized; any other class in the stream is rejected in
         * resolveClass. A request name other than APP_START is read and ignored without touching
         * the peer.
         */
        protected void serveClient(Socket s) throws Exception {
            ObjectInputStream ois=new ObjectInputStream(s.getInputStream()){
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    if(!String[].class.getName().equals(desc.getName())){
                        throw new InvalidClassException(desc.getName(), "Unexpected class in argument stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            String req=ois.readUTF();
            if(req.equals(APP_START)){
            	String[] args=(String[])ois.readObject();
            	init();
            	peer.newArguments(args);
            }
        }
    }
}

/*
 * Outputs sink that keeps everything in memory. Every output is appended to a verbose text buffer,
 * and only userMsg calls are also kept as Message objects for counting and listing later.
 */
package com.midaza.tools.customization;

import java.io.PrintStream;
import java.util.Vector;

public class OutputCollector implements Outputs, ResultsReader {
    private StringBuffer verbose;
    private Vector messages;
    
    
    /**
     * Constructor for OutputCollector.
     */
    public OutputCollector() {
        super();
        this.verbose = new StringBuffer();
        this.messages = new Vector();
    }
        
    public Message[] getMessages() {
        // Returns a copy in insertion order, so changes to the array do not affect the collector.
        return (Message[]) this.messages.toArray(new Message[this.messages.size()]);
    }
    
    /**
     * Method getMsgNumber.
     * @return int
     */
    public int getMsgNumber() {
        return this.messages.size();
    }
    
    /**
     * @param args
     */
    public static void main(String[] args) {
        // Small demonstration: one message goes to standard output as a listing and to standard
        // error in the verbose buffer, where it is prefixed "Msg: ".
        final OutputCollector collector = new OutputCollector();
        
        collector.userMsg(new Message("xxx", "xdetails"));
        collector.printMsg(System.out);
        collector.printVerboses(System.err);
    }
    
    public void printMsg(PrintStream ps) {
        for (int i = 0; i < this.messages.size(); i++) {
            ps.println(this.messages.elementAt(i));
        }
    }
    
    /**
     * @param ps
     */
    public void printVerboses(PrintStream ps) {
        // The buffer ends with a newline, so the output ends with a blank line.
        ps.println(this.verbose.toString());
    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#userInfo(Message)
     */
    public void userInfo(Message msg) {
        // Info is only logged with an "Info: " prefix and is not counted as a message.
        this.verboseMsg("Info: " + msg.toString());
    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#userMsg(Message)
     */
    public void userMsg(Message msg) {
       // Logged first and then kept, so getMsgNumber counts these calls only.
       this.verboseMsg("Msg: " + msg.toString());
       this.messages.add(msg);
    }
    
    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#verboseMsg(String)
     */
    public void verboseMsg(String msg) {
        // Each entry ends with a newline, giving one entry per line in printVerboses.
        this.verbose.append(msg);
        this.verbose.append("\n");
    }
} // End OutputCollector

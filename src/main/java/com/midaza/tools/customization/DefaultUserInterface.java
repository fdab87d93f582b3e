/*
 * Text user interface for -noedit runs. Messages are gathered in an OutputCollector and printed to
 * a replaceable stream, standard output by default. Editing does not wait for the user:
 * editAllCustomizers runs the registered performer at once. setCustomizationPerformer must
 * therefore be called before editAllCustomizers.
 */
package com.midaza.tools.customization;

import com.midaza.product.Product;

import java.io.PrintStream;
import java.util.List;

public class DefaultUserInterface implements CustomizationUI {
    private Product prod;
    private PrintStream ps;
    private OutputCollector outputs;
    private CustomizationPerformer performer;
    
    
    /**
     * Constructor for DefaultUserInterface.
     */
    public DefaultUserInterface() {
        super();
        this.ps = System.out;
        this.outputs = new OutputCollector();
    }

    /**
     * The list is ignored; customization runs immediately with the customizers' current modes. The
     * performer must have been set, or this call fails.
     */
    public void editAllCustomizers(final List customizerList) {
        this.performer.doCustomization();
    }
    
    public Message[] getMessages() {
        return this.outputs.getMessages();
    }
    
    /**
     * Method getMsgNumber.
     * @return int
     */
    public int getMsgNumber() {
        // Counts only messages given to userMsg; userInfo and verboseMsg add nothing to the count.
        return this.outputs.getMsgNumber(); 
    }
    
    /**
     * Method getOutputs.
     * @return Outputs
     */
    Outputs getOutputs() {
        return this.outputs;
    }
    
    /**
     * Nothing to close or hide in text mode.
     */
    public void finishedCustomization() {
    }
    /**
     * Method listMessages.
     */
    public void listMessages() {
        final Message messages[] = this.getMessages();
        // Prints a count header and then one "item: detail" line per collected userMsg message.
        this.ps.println("Messages to display: " + messages.length);
        for (int i = 0; i < messages.length; i++) {
            this.ps.println(messages[i].toString());
        }
    }
    
    /**
     * Method message.
     * @param text
     */
    public void message(final String text) {
        // Goes to standard error regardless of setPrintStream.
        System.err.println(text);
    }

    public void setCustomizationPerformer(final CustomizationPerformer performer) {
        this.performer = performer;
    }
    
    /**
     * Method setMinSize.
     * @param x
     * @param y
     */
    public void setMinSize(int x, int y) {
    }

    /**
     * Method setPoetProduct.
     * @param prod
     */
    public void setPoetProduct(final Product prod) {
        this.prod = prod;
    }
    
    /**
     * Method setPrintStream.
     * @param ps
     */
    public void setPrintStream(final PrintStream ps) {
        // CustomizerApp uses this to send the listing to the -results file.
        this.ps = ps;
    }
    public void setRemoveAllowed(boolean removeAllowed) {
    }
    
    /**
     * Method userInfo.
     * @param msg
     */
    public void userInfo(final Message msg) {
        // Recorded only in the collector's verbose buffer, so it never appears in listMessages.
        this.outputs.userInfo(msg);
    }

    /**
     * Method userMsg.
     * @param msg
     */
    public void userMsg(final Message msg) {
        this.outputs.userMsg(msg);
    }
        
    /**
     * Method verboseMsg.
     * @param msg
     */
    public void verboseMsg(final String msg) {
        this.outputs.verboseMsg(msg);
    }
}

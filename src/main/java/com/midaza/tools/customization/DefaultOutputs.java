/*
 * Outputs implementation that writes every kind of output to standard output immediately, with no
 * collecting or counting.
 */
package com.midaza.tools.customization;

public class DefaultOutputs implements Outputs {

    /**
     * Constructor for DefaultOutputs.
     */
    public DefaultOutputs() {
        super();
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#userInfo(Message)
     */
    public void userInfo(Message msg) {
        // Info and normal messages are printed alike, as "item: detail".
        this.verboseMsg(msg.toString());
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#userMsg(Message)
     */
    public void userMsg(Message msg) {
       this.verboseMsg(msg.toString());
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.customization.Outputs#verboseMsg(String)
     */
    public void verboseMsg(String msg) {
        System.out.println(msg);
    }

}

package com.midaza.tools.customization;

/**
 * Three output channels for customizers and installer steps: info, user messages and free-form
 * verbose text.
 */
public interface Outputs {

    void userInfo(Message msg);
    
    void userMsg(Message msg);

    void verboseMsg(String msg);

} // End Outputs

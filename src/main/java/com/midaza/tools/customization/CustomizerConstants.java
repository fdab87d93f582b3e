/*
 * Shared keys and mode values for customizer settings; ADD, REMOVE and LEAVE are the 1, -1 and 0
 * of the command-line modes.
 */
package com.midaza.tools.customization;

public interface CustomizerConstants {

    String REQUESTED_MODE = "mode";
    
    int ADD = 1;
    int REMOVE = -1;
    int LEAVE = 0;
    
    String LOCATION = "location";
    String FINISH = "finish";

    String FORTE_PREFIX = "forte";
    String JBUILDER_PREFIX = "jbuilder";
    String CONFIG = "config";

    String LIBRARY = "library";
    String DEFAULT_PROJECT = "defaultProject";

}

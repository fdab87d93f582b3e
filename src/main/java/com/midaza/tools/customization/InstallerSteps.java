/*
 * Contract for platform-specific post-install and pre-uninstall steps: callers set the directories
 * first and then run install or uninstall, with progress reported through an Outputs.
 */
package com.midaza.tools.customization;

import java.io.File;
import java.io.IOException;

public interface InstallerSteps {
    
    class IncompleteSpecificationException extends IOException {
        IncompleteSpecificationException(final String voidProps) {
            // The message names the missing properties, for example "Missing specification of
            // javaDir during post install.".
            super("Missing specification of " + voidProps + " during post install.");
        }
    }

    File getInstDir();
    
    File getJavaDir();
    
    void runInstall(Outputs userOuputs) throws CustomizationException;
    
    void runUninstall(Outputs userOuputs) throws CustomizationException;
    
    void setInstDir(File fileFromCmdLine);
    
    void setJavaDir(File fileFromCmdLine);
}

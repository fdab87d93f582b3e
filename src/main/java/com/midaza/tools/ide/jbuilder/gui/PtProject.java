/*
 * Defines the project settings that the properties panel reads in init and writes in save, plus
 * display data and a project type given as one of the three constants.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.io.File;

public interface PtProject {
    /**
     * The panel enables the copy-JDO checkbox only when getProjectType returns JDO_POET_PROJECT.
     */
    public static final int NO_POET_PROJECT = 0;
    public static final int ODMG_POET_PROJECT = 1;
    public static final int JDO_POET_PROJECT = 2;

    public String getEnhancerCmdLine();
    public String getRegistrationCmdLine();
    /**
     * RegistrationModePanel recognises "update" and "create"; it treats any other value as
     * "always".
     */
    public String getRegistrationPolicy();
    public boolean isWantRegistration();
    public boolean isWantEnhancer();
    public boolean isWantCopyJdoFiles();
    public void setEnhancerCmdLine(String cmdLine);
    public void setRegistrationCmdLine(String cmdLine);
    public void setRegistrationPolicy(String policy);
    public void setWantRegistration(boolean value);
    public void setWantEnhancer(boolean value);
    public void setWantCopyJdoFiles(boolean value);
    public String getDisplayName();
    public File getRootDir();
    public int getProjectType();
}

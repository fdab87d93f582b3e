package com.midaza.tools.optionseditor.gui;

import java.io.File;

import javax.swing.JPanel;

/**
 * The <code>PanelController</code> Interface is a common Interface
 * for the UI logic interactor of this property editor.
 */
public interface PanelController {
    
    /**
     * This is the root of the current file system, for example "/" on Unix or the root of the
     * current drive on Windows.
     */
    static final File DEFAULT_DIR_ROOT = new File(File.separator);
    
    /**
     * Creates and returns the specialized configuration Panel.
     */
    JPanel getConfigurationPanel(Object actualActionEvent, boolean value);


    
}

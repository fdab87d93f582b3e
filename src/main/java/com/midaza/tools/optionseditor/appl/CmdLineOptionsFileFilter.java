/*
 * Singleton file-chooser filter that accepts directories and files ending in ".ptj". The EXTENSION
 * constant supplies the suffix for both the test and the description text, so they stay in step.
 * get returns the one shared instance.
 */
package com.midaza.tools.optionseditor.appl;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//==============================================================================
public class CmdLineOptionsFileFilter extends FileFilter 
{
  //----------------------------------------------------------------------------
  private static final CmdLineOptionsFileFilter theInstance = new CmdLineOptionsFileFilter();
  //----------------------------------------------------------------------------
  final static String EXTENSION = ".ptj";
  //----------------------------------------------------------------------------
  private CmdLineOptionsFileFilter()
  {
  }
  //----------------------------------------------------------------------------
  public boolean accept(File f)
  {
    // Directories pass so the chooser can browse into them. The suffix match is case-sensitive and
    // runs on the full path.
    return (f.isDirectory() || f.getPath().endsWith(EXTENSION));
  }
  //----------------------------------------------------------------------------
  static final FileFilter get()
  {
    return theInstance;
  }
  //----------------------------------------------------------------------------
  public String getDescription()
  {
    // Built from EXTENSION, which gives "*.ptj (command-line options files)".
    return "*" + EXTENSION + " (command-line options files)";
  }
  //----------------------------------------------------------------------------
}
//==============================================================================

/*
 * Singleton file-chooser filter that accepts directories and any file whose path ends in ".opt" or
 * ".ptj". get hands out the shared instance.
 */
package com.midaza.tools.optionseditor.appl;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//==============================================================================
public class AllKnownFileFilter extends FileFilter 
{
  //----------------------------------------------------------------------------
  private static final AllKnownFileFilter theInstance = new AllKnownFileFilter();

  //----------------------------------------------------------------------------
  private AllKnownFileFilter()
  {
  }
  //----------------------------------------------------------------------------
  public boolean accept(File f)
  {
    // Directories must pass, or the chooser could not navigate. The suffix test is case-sensitive,
    // so "a.OPT" is rejected.
    return
      f.isDirectory()
      || f.getPath().endsWith(".opt")
      || f.getPath().endsWith(".ptj");
  }
  //----------------------------------------------------------------------------
  static final FileFilter get()
  {
    // Each caller gets the same instance, since the constructor is private.
    return theInstance;
  }
  //----------------------------------------------------------------------------
  public String getDescription()
  {
    return "*.opt, *.ptj (all known file types)";
  }
  //----------------------------------------------------------------------------
}
//==============================================================================

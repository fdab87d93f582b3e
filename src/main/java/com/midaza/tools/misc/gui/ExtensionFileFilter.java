package com.midaza.tools.misc.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts directories and the files whose name ends in one of the
 * given extensions (given without the dot, compared ignoring case).
 */
public class ExtensionFileFilter extends FileFilter {
  private final String[] extensions;
  private final String description;

  public ExtensionFileFilter(String extension, String description) {
    this(new String[] { extension }, description);
  }

  public ExtensionFileFilter(String[] extensions, String description) {
    this.extensions = extensions;
    this.description = description;
  }

  public boolean accept(File f) {
    if(f.isDirectory())
      return true;
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    if(dot < 0)
      return false;
    String ext = name.substring(dot + 1);
    for(int i = 0; i < extensions.length; i++)
      if(ext.equalsIgnoreCase(extensions[i]))
        return true;
    return false;
  }

  public String getDescription() {
    return description;
  }
}

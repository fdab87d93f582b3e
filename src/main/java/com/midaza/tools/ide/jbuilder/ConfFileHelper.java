/*
 * Two static hooks that only write a log line through the shared verbose printer when a project
 * add or remove is performed.
 */
package com.midaza.tools.ide.jbuilder;

import com.midaza.tools.ide.VerbosePrinter;

public class ConfFileHelper {
  public final static void addToProject() {
    VerbosePrinter.get().println("performing add to Project");
  }

  public final static void removeFromProject() {
    VerbosePrinter.get().println("performing remove from Project");
  }
}

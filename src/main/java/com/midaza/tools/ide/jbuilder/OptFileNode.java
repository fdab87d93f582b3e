/*
 * File node for opt files, registered by Main. It shows icon slot 33 while active and slot 36,
 * which Main fills with the text file icon, while inactive, logging each request at level 4.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.misc.gui.ImageProvider;

import javax.swing.Icon;

public class OptFileNode extends ActivateableFileNode {

  public OptFileNode(final Project project, final Node parent, final Url url) throws DuplicateNodeException {
    super(project, parent, url);
  }

  public Icon getDisplayIcon() {
    VerbosePrinter.get().println("OptFileNode: getDisplayIcon", 4);
    final Icon icon;
    if (isActive()) {
      icon = ImageProvider.getInstance().getIcon(33);
    } else {
      icon = ImageProvider.getInstance().getIcon(36);
    }
    return icon;
  }
}

/*
 * Project text file node whose active or passive state is stored as a node property in the
 * FastObjects namespace and shown through its icon.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.node.TextFileNode;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.misc.gui.ImageProvider;

import javax.swing.Icon;

public class ActivateableFileNode extends TextFileNode {

  private static final String _NAMESPACE = "FastObjects";
  private static final String _STATUS = "confFileStatus";
  
  public ActivateableFileNode (
	com.borland.primetime.node.Project owner,
	com.borland.primetime.node.Node    folder, 
	com.borland.primetime.vfs.Url      fileUrl)
  		throws com.borland.primetime.node.DuplicateNodeException {
	super(owner, folder, fileUrl);
  }
  
  public Icon getDisplayIcon() {
  	VerbosePrinter.get().println("ActivateableFileNode: getDisplayIcon",4);
	// The icon follows the stored state, so a repaint after setActive shows the change.
	Icon res = isActive() ? ImageProvider.getInstance().getIcon(33)
  						      : ImageProvider.getInstance().getIcon(36);
  						      
  	return res; 	
  }
  
  public Class getEditorKitClass() {
  	VerbosePrinter.get().println("ActivateableFileNode: getEditorKit");
	return super.getEditorKitClass();
  }
  
  public Class getTextStructureClass() {
  	VerbosePrinter.get().println("ActivateableFileNode: getTextStructureClass");
  	return super.getTextStructureClass();
  }

  public boolean isActive() {
    // An unset property defaults to 'active', so a new node counts as active. Any stored value
    // other than 'active' counts as passive.
    return super.getProperty(_NAMESPACE, _STATUS, "active").equals("active");
  }

  public void setActive(boolean active1) {
    super.setProperty(_NAMESPACE, _STATUS, active1 ? "active" : "passive");
  }
}

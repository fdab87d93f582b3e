/*
 * Project tree file node whose icon follows the active flag inherited from ActivateableFileNode.
 * getDisplayIcon returns ImageProvider icon 33 when the node is active and icon 36 otherwise, and
 * logs each lookup at verbose level 4.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.misc.gui.ImageProvider;

import javax.swing.Icon;

public class PtjFileNode extends ActivateableFileNode {

	public PtjFileNode(Project project, Node parent, Url url) throws DuplicateNodeException {
		super(project, parent, url);
	}
	
	public Icon getDisplayIcon() {
		VerbosePrinter.get().println("PtjFileNode: getDisplayIcon", 4);
		return isActive() ? (ImageProvider.getInstance().getIcon(33)) :
			(ImageProvider.getInstance().getIcon(36));
	}

}

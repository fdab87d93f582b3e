/*
 * Project node for text files that adds nothing to TextFileNode; its constructor only passes
 * owner, folder and file URL on.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.node.TextFileNode;

public class CfgFileNode extends TextFileNode {

	public CfgFileNode (
		com.borland.primetime.node.Project owner,
		com.borland.primetime.node.Node    folder, 
		com.borland.primetime.vfs.Url      fileUrl)
  			throws com.borland.primetime.node.DuplicateNodeException {
		super(owner, folder, fileUrl);
	}
	
	
}

/*
 * Builds the context menu for a node selection. It returns a deactivate group when every selected
 * node is an active ActivateableFileNode, an activate group when every one is passive, and nothing
 * otherwise.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.ContextActionProvider;
import com.borland.primetime.node.Node;
import com.midaza.tools.ide.VerbosePrinter;

import javax.swing.Action;

public class ActivateableFileContextActionProvider implements ContextActionProvider {
	public Action getContextAction(Browser browser, Node[] nodes) {
		VerbosePrinter.get().println("getContextAction");

		// Both flags start true, and each node clears the flag for the opposite state. With two
		// active nodes and one passive, both flags end false and the method falls through to null.
		// Any other node type returns null at once.
		boolean thereAreActiveNodes 	= true;
		boolean thereArePassiveNodes 	= true;
		
		for( int i=0; i<nodes.length; i++ ) {
			if( !( nodes[i] instanceof ActivateableFileNode ) )
			  return null;

			if( ((ActivateableFileNode)nodes[i]).isActive() ) thereArePassiveNodes = false;
			else thereAreActiveNodes = false;
		}
		
		VerbosePrinter.get().println(
			new StringBuffer("ConfFileGroup for active/passive: ")
				.append(thereAreActiveNodes).append("/")
				.append(thereArePassiveNodes).toString());
		
		// Both flags stay true only when nodes is empty.
		if( thereAreActiveNodes && thereArePassiveNodes ) {
			VerbosePrinter.get().println("no activateable file selected.");
			return null;
		}

		if( thereAreActiveNodes ) {
			ActionGroup confFileGroup = 
				new ActionGroup("Active file Group",'C',"Activateable Files ...(+)");
			confFileGroup.add( ActionProvider.get().getDisactivateConfFileAction(nodes) );
			
			return confFileGroup;
		}
		
		if( thereArePassiveNodes ) {
			ActionGroup confFileGroup = 
				new ActionGroup("Passive file Group",'C',"Activateable Files ...(-)");
			confFileGroup.add( ActionProvider.get().getActivateConfFileAction(nodes) );
			
			return confFileGroup;
		}

		
		VerbosePrinter.get().println("both active and passive  files selected.");
		return null;
	}
}

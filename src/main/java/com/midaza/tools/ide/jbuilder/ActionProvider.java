/*
 * Supplies the JBuilder browser actions for FastObjects. These are a shared project-properties
 * action, a menu group holding it, and per-selection actions that switch configuration file nodes
 * between active and passive. Access goes through one lazily created instance from get(). The
 * activate and deactivate actions both end in switchOptNodesToActive, which writes each node's
 * state and repaints the project view.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.node.Node;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ide.jbuilder.gui.ProjectPropertiesJFrame;
import com.midaza.tools.misc.gui.ImageProvider;
import com.midaza.tools.util.gui.GuiHelper;

import java.awt.Component;

public class ActionProvider {
	/**
	 * Shared by every caller of getSetupAction and by the FastObjects group. With no active
	 * project it writes a message to the status bar instead of opening the frame.
	 */
	private final static BrowserAction ACTION_Setup =
		new BrowserAction(
			"FastObjects Project Properties",
			'S',
			"FastObjects Project Properties",
			ImageProvider.getInstance().getIcon(32)) {
			public void actionPerformed(Browser browser) {
				println("inside ACTION_Setup.actionPerformed");

				JBProject project = (JBProject) browser.getProjectView().getActiveProject();
				if (project != null) {
					ProjectPropertiesJFrame myFrame = PtJBAdmin.getInstance().getProjectsFrame(project);
					GuiHelper.centerWindow(myFrame);
					myFrame.setVisible(true);
					myFrame.dispose();
				} else {
					browser.getStatusView().setText("No active project");
				}
			}
		};

	private static ActionProvider theInstance = null;

	private static ActionGroup groupPoet = null;
	
	private ActionProvider() {
	}
	
	public final static ActionProvider get() {
		if ( theInstance == null )
			theInstance = new ActionProvider();
			
		return theInstance;	 		
	}	
	
	/**
	 * The label counts the selection, for example 'Activate 2 FastObjects configuration file(s)'.
	 * The array is captured, so the action acts on the nodes selected when it was built.
	 */
	public BrowserAction getActivateConfFileAction( final Node[] nodes ) {
		return new BrowserAction(
			new StringBuffer("Activate ").append(nodes.length).append(" FastObjects configuration file(s)").toString(),
			'C',
			"activate Conf File",
			ImageProvider.getInstance().getIcon(34)) {
			public void actionPerformed(Browser browser) {
				switchOptNodesToActive(nodes, true);
			}
		};		
	}	
	
	public BrowserAction getDisactivateConfFileAction( final Node[] nodes ) {
		println("get Deactivate Action");
		
		return new BrowserAction(
			new StringBuffer("Deactivate ").append(nodes.length).append(" FastObjects configuration file(s)").toString(),
			'D',
			"deactivate a FastObjects configuration File",
			ImageProvider.getInstance().getIcon(34)) {
			public void actionPerformed(Browser browser) {
				switchOptNodesToActive(nodes, false);
			}
		};		
	}	
	
	/**
	 * Built once and held in a static field, so later calls return the same group with the setup
	 * action already in it.
	 */
	public ActionGroup getPoetGroup() {
		if( groupPoet == null ) {
			groupPoet = new ActionGroup("FastObjects Group",'P',"FastObjects group...");
			groupPoet.add(getSetupAction());
		}
		
		return groupPoet;
	}

	public BrowserAction getSetupAction() {
		return ACTION_Setup;
	}	

	private final static void println(String aMsg) {
		VerbosePrinter.get().println(aMsg);
	}	

	/**
	 * Every node must be an ActivateableFileNode or the cast throws; the context action provider
	 * offers these actions only when that holds. The project view is repainted after each node so
	 * the icons show the new state.
	 */
	final void switchOptNodesToActive( final Node[] nodes, final boolean active ) {
		VerbosePrinter.get().println("(de)activation performed",1);
		
		for( int i=0; i<nodes.length; i++ ) {
			VerbosePrinter.get().println(
				new StringBuffer("(de)activate: ").append(nodes[i].getDisplayName()).append("-").append(active).toString(),1);

			((ActivateableFileNode)nodes[i]).setActive( active );
				
			((Component)Browser.getActiveBrowser().getProjectView()).repaint();			
		}
	}
}

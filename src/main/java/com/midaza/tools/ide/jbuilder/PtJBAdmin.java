/*
 * Eagerly created singleton that builds a project properties frame for a given project. It wraps
 * the project in a PtProjectImpl and reads the IDE's look-and-feel class name. It then creates the
 * frame owned by the active browser and calls setPtProject, setLookAndFeel and init in that order.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ide.jbuilder.gui.ProjectPropertiesJFrame;

/**
 * Singleton like facade for the project properties frame.
 */
public class PtJBAdmin
{
	//////////////////////////////////////////////////////////////////////
	//
	//			STATIC VARIABLES
	//
	//////////////////////////////////////////////////////////////////////
	private static PtJBAdmin theInstance = new PtJBAdmin();
	//////////////////////////////////////////////////////////////////////
	//
	//			CONSTRUCTORS
	//
	//////////////////////////////////////////////////////////////////////
	private PtJBAdmin()
	{
		super();
	}
	//////////////////////////////////////////////////////////////////////
	//
	//			INTERFACE METHODS
	//
	//////////////////////////////////////////////////////////////////////
	public static PtJBAdmin getInstance()
	{
		// The instance exists from class load, so no null check is needed.
		return PtJBAdmin.theInstance;
	}
	//////////////////////////////////////////////////////////////////////
	public ProjectPropertiesJFrame getProjectsFrame(JBProject project)
	{
		VerbosePrinter.get().println("in PtJbAdmin");
		PtProjectImpl ptProject = new PtProjectImpl(project);
		VerbosePrinter.get().println("FastObjects ***********");
		String laf = Browser.getIDELookAndFeelClassName();
		VerbosePrinter.get().println("LookAndFeel: " + laf);
		ProjectPropertiesJFrame result =
			new ProjectPropertiesJFrame(
				Browser.getActiveBrowser(),
				"FastObjects Project Properties - ",
				true);
		result.setPtProject(ptProject);
		result.setLookAndFeel(laf);
		// init is called last, once the project and look-and-feel class are set; each call builds
		// a new frame, and nothing is cached.
		result.init();
		return result;
	}
}

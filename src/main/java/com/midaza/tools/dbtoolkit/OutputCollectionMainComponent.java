/*
 * Minimal main component that only records the URI passed to open and shows it in its title, with
 * a fixed icon. Save, URI changes, read-only mode and shutdown do nothing, and it stays out of the
 * window list.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;

public class OutputCollectionMainComponent extends MainComponent
{

	public OutputCollectionMainComponent()
	{
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(300, 200));
	}

	/**
	 * Wraps a missing class in NoClassDefFoundError, so callers need not handle a checked
	 * exception.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public Action[] getActions()
	{
		return new Action[0];
	}

	public Icon getIcon()
	{
		return ImageProvider.getInstance().getIcon(39);
	}

	public String getTitle()
	{
		// For the URI "db1" the title is "Output for db1"; before open is called it reads "Output
		// for null".
		return (new StringBuffer("Output for ")).append(outputProducerUri).toString();
	}

	public String getURI()
	{
		return outputProducerUri;
	}

	public static void main(String args[])
		throws Exception
	{
		new OutputCollectionMainComponent();
		((outputCollectionMainComponentClass != null ? outputCollectionMainComponentClass : (outputCollectionMainComponentClass = loadClass("com.midaza.tools.dbtoolkit.OutputCollectionMainComponent")))).newInstance();
		System.exit(1);
	}

	public void open(String uri, DBServiceRetriever dsr)
		throws ToolkitOpenException
	{
		outputProducerUri = uri;
	}

	public void save()
	{
	}

	public void setReadOnly(boolean flag)
	{
	}

	public void setURI(String uri)
	{
	}

	public void shutdown()
	{
	}

	public boolean wantAppearInList()
	{
		return false;
	}

	private String outputProducerUri;

	static Class outputCollectionMainComponentClass;
}

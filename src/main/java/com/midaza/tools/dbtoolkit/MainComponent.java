/*
 * Abstract panel that each toolkit window or tab extends. Copy, cut and paste go to the focused
 * text component inside the panel, or else to overridable hooks that do nothing by default.
 * Listeners sit in a Vector that add and remove replace rather than change, so processMcEvent can
 * iterate a snapshot without locking. getClipboard returns the system clipboard when access is
 * allowed and otherwise a private one.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.common.DBServiceRetriever;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class MainComponent extends JPanel
	implements ToolkitConstants
{

	private static final long serialVersionUID = 7952546174013432094L;

	public MainComponent()
	{
		// Starts as true; the first denied permission check clears it for good, so later calls
		// skip the check.
		canAccessSystemClipboard = true;
	}

	public synchronized void addMcListener(MainComponentListener l)
	{
		// Copy-on-write: the change goes to a clone that then replaces the field, and a listener
		// already present is not added twice.
		Vector v = mainComponentListeners != null ? (Vector)mainComponentListeners.clone() : new Vector(2);
		if(!v.contains(l))
		{
			v.addElement(l);
			mainComponentListeners = v;
		}
	}

	/**
	 * True when there is no security manager or when the accessClipboard permission is granted;
	 * false once any check has failed.
	 */
	private boolean canAccessSystemClipboard()
	{
		boolean returnValue = false;
		SecurityManager sm = System.getSecurityManager();
		if(canAccessSystemClipboard)
			if(sm != null)
			{
				try
				{
					sm.checkPermission(new java.awt.AWTPermission("accessClipboard"));
					returnValue = true;
				}
				catch(SecurityException se)
				{
					canAccessSystemClipboard = false;
					returnValue = false;
				}
			} else
			{
				returnValue = true;
			}
		return returnValue;
	}

	public void copy()
	{
		// The focus owner is searched only inside this panel; if there is none, null is passed to
		// the hook.
		Component source = SwingUtilities.findFocusOwner(this);
		if(source instanceof JTextComponent)
			((JTextComponent)source).copy();
		else
			copy(source);
	}

	protected void copy(Component component)
	{
	}

	public void cut()
	{
		Component source = SwingUtilities.findFocusOwner(this);
		if(source instanceof JTextComponent)
			((JTextComponent)source).cut();
		else
			cut(source);
	}

	protected void cut(Component component)
	{
	}

	public abstract Action[] getActions();

	/**
	 * Without system clipboard access, this returns one private clipboard, shared by all
	 * components.
	 */
	protected Clipboard getClipboard()
	{
		Clipboard returnValue;
		if(canAccessSystemClipboard())
		{
			returnValue = getToolkit().getSystemClipboard();
		} else
		{
			returnValue = sandboxClipboard;
			// Created on the first request made without system clipboard access, then reused.
			if(returnValue == null)
			{
				returnValue = new Clipboard("Sandboxed Text Component Clipboard");
				sandboxClipboard = returnValue;
			}
		}
		return returnValue;
	}

	public Icon getIcon()
	{
		return null;
	}

	public abstract String getTitle();

	public abstract String getURI();

	public abstract void open(String s, DBServiceRetriever dbserviceretriever) throws ToolkitOpenException;

	public void paste()
	{
		Component source = SwingUtilities.findFocusOwner(this);
		if(source instanceof JTextComponent)
			((JTextComponent)source).paste();
		else
			paste(source);
	}

	protected void paste(Component component)
	{
	}

	void processMcEvent(MainComponentEvent e)
	{
		int id = e.getId();
		if(mainComponentListeners != null)
		{
			// The field is read once, so an add or remove made during dispatch does not change
			// this pass.
			Vector listeners = mainComponentListeners;
			int len = listeners.size();
			switch(id)
			{
			case 3001: 
				for(int i = 0; i < len; i++)
					((MainComponentListener)listeners.elementAt(i)).mcActivated(e);

				break;

			case 3002: 
				for(int i = 0; i < len; i++)
					((MainComponentListener)listeners.elementAt(i)).mcDeactivated(e);

				break;

			// Closed events (3003) reach no listener, and unknown ids are ignored.
			case 3003: 
				break;
			}
		}
	}

	public synchronized void removeBrowserSelectionListener(MainComponentListener l)
	{
		if(mainComponentListeners != null && mainComponentListeners.contains(l))
		{
			Vector v = (Vector)mainComponentListeners.clone();
			v.removeElement(l);
			mainComponentListeners = v;
		}
	}

	public abstract void save();

	public abstract void setReadOnly(boolean flag);

	public abstract void setURI(String s);

	/**
	 * The default of false lets closing a tab skip the save prompt.
	 */
	public boolean shouldSave()
	{
		return false;
	}

	public abstract void shutdown();

	public boolean wantAppearInList()
	{
		return true;
	}

	private static Clipboard sandboxClipboard;
	private boolean canAccessSystemClipboard;
	private Vector mainComponentListeners;
}

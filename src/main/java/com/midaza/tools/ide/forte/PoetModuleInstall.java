/*
 * Registers a project-loading action in the IDE's Project menu and Project actions folder when the
 * module is installed, and removes both entries when it is uninstalled. On update it removes the
 * entries and then creates them again. Every lifecycle method resolves the action class through
 * the shared static cache loadProjectActionClass. createAction can insert the new menu item next
 * to a named reference item, with optional separators, and removeAction deletes the item and its
 * separators. I/O failures are swallowed, and their stack trace is printed only when the
 * netbeans.debug.exceptions system property is true.
 */
package com.midaza.tools.ide.forte;

import java.io.IOException;

import org.openide.TopManager;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.InstanceDataObject;
import org.openide.modules.ModuleInstall;
import org.openide.util.Utilities;

/** Manages a module's lifecycle.
*/
public class PoetModuleInstall extends ModuleInstall {

	// Cached LoadProjectAction class, resolved on first use.
	static java.lang.Class loadProjectActionClass;

	// this methods used to load a class
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an Error rather than an exception, so the IOException
			// handlers in the lifecycle methods do not catch it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Creates an instance of clazz in folder and, when an existing instance whose file name
	 * contains any of names is found, reorders the folder so that the new item sits right before
	 * or after that reference.
	 */
	private void createAction(Class clazz, DataFolder folder, String[] names, boolean after, boolean toolbar,
			boolean joinSeparators, boolean sepBefore, boolean sepAfter) throws IOException {
		// return if action already exists
		String shortName = Utilities.getShortClassName(clazz);
		String className = clazz.getName();
		// If the action is already registered, nothing is created, so calling this twice leaves a
		// single entry.
		if (InstanceDataObject.find(folder, shortName, className) != null) {
			return;
		}
		// The children are read before the action is created, so this array never contains the new
		// item and is used as the old order.
		DataObject[] children = folder.getChildren();
		// try to find reference item
		int j = -1;
		// The labelled break stops at the first matching child, so the earliest child in folder
		// order wins, not the first entry in names.
		i: for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof InstanceDataObject))
				continue;
			for (int k = 0; k < names.length; k++) {
				String lookfor = names[k];
				if (children[i].getPrimaryFile().getName().indexOf(lookfor) != -1) {
					j = i;
					break i;
				}
			}
		}
		// register the item
		InstanceDataObject action = InstanceDataObject.create(folder, shortName, className);
		// If no reference was found, the action and any separators are left where the folder puts
		// them, since no order is set.
		if (j != -1) {
			if (after) {
				j++;
				// Stepping over a following separator keeps the new item outside that group; for
				// example, with [A, ImportProjectAction, Separator, B], j goes from 1 to 2 to 3.
				if (joinSeparators) {
					if (j < children.length) {
						if (children[j].getPrimaryFile().getName().indexOf("Separator") != -1) {
							j++;
						}
					}
				}
			} else {
				// Before the reference, a separator directly above it is stepped over upward so
				// the item lands before that separator.
				if (joinSeparators) {
					if (j > 0) {
						if (children[j - 1].getPrimaryFile().getName().indexOf("Separator") != -1) {
							j--;
						}
					}
				}
			}
			// prepare separators if necessary
			InstanceDataObject before = sepBefore
					? InstanceDataObject.create(folder, "Separator1-" + shortName, sepClass(toolbar)) : null;
			InstanceDataObject amp = sepAfter
					? InstanceDataObject.create(folder, "Separator2-" + shortName, sepClass(toolbar)) : null;
			// Counts the separator slots so the new array holds the old children, the action and 0
			// to 2 separators.
			int extra = 0;
			if (sepBefore)
				extra++;
			if (sepAfter)
				extra++;
			int k = j;
			// For example, with [A, ImportProjectAction, Separator, B], after=true and
			// joinSeparators=false, j is 2 and the result is [A, ImportProjectAction, action,
			// Separator, B].
			DataObject[] nue = new DataObject[children.length + 1 + extra];
			System.arraycopy(children, 0, nue, 0, j);
			if (sepBefore)
				nue[k++] = before; // insert separator before
			nue[k++] = action;
			if (sepAfter)
				nue[k++] = amp; // insert separator after
			// The tail from j is shifted right by the action plus the separators.
			System.arraycopy(children, j, nue, j + 1 + extra, children.length - j);
			folder.setOrder(nue);
		}
	}

	public void installed() {
		try {
			// Menu entry placed after ImportProjectAction or ProjectManagerAction, with no
			// separators.
			createAction((loadProjectActionClass != null) ? loadProjectActionClass
					: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")),
					DataFolder.create(TopManager.getDefault().getPlaces().folders().menus(), "Project"),
					new String[] { "ImportProjectAction", "ProjectManagerAction" }, true, false, false, false, false);
			InstanceDataObject.create(
					DataFolder.create(TopManager.getDefault().getPlaces().folders().actions(), "Project"),
					"Load Project Action",
					(loadProjectActionClass != null) ? loadProjectActionClass
							: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")));
		} catch (java.io.IOException e) {
			// Boolean.getBoolean is true only when the system property exists and equals "true",
			// ignoring case.
			if (Boolean.getBoolean("netbeans.debug.exceptions")) {
				e.printStackTrace();
			}
		}
		// restored is empty, so this call has no effect as written.
		restored();
	}

	/**
	 * Reverses createAction, using the same short class name and separator names.
	 */
	private void removeAction(Class clazz, DataFolder folder, boolean toolbar) throws IOException {
		// find the item
		String shortName = Utilities.getShortClassName(clazz);
		String className = clazz.getName();
		// A failed removal of the main item throws before the separators are touched, and the
		// caller's handler then skips its remaining steps.
		if (!InstanceDataObject.remove(folder, shortName, className)) {
			throw new IOException(
					"Note: removal of " + shortName + " from " + folder.getPrimaryFile().getPackageName('/') + " failed"); // NOI18N
		}
		// The separator removals ignore their result, because the separators exist only if
		// createAction added them.
		InstanceDataObject.remove(folder, "Separator1-" + shortName, sepClass(toolbar));
		InstanceDataObject.remove(folder, "Separator2-" + shortName, sepClass(toolbar));
	}

	public void restored() {
	}

	// method utility to return Class name of JToolBar.Separator or JSeparator
	// class
	private String sepClass(boolean toolbar) {
		// The nested JToolBar.Separator class is named with "$" because that is its binary name
		// for class lookup.
		return toolbar ? "javax.swing.JToolBar$Separator" : "javax.swing.JSeparator"; // NOI18N
	}

	// method used to remove module before uninstalling
	// remove Load action from Project menu and
	// remove name from actions folder.
	public void uninstalled() {
		try {
			removeAction((loadProjectActionClass != null) ? loadProjectActionClass
					: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")),
					DataFolder.create(TopManager.getDefault().getPlaces().folders().menus(), "Project"), false);
			// This runs only if removeAction did not throw.
			InstanceDataObject.remove(
					DataFolder.create(TopManager.getDefault().getPlaces().folders().actions(), "Project"),
					"Load Project Action",
					(loadProjectActionClass != null) ? loadProjectActionClass
							: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")));
		} catch (java.io.IOException e) {
			if (Boolean.getBoolean("netbeans.debug.exceptions")) {
				e.printStackTrace();
			}
		}
	}

	// method used after an update:
	// remove Load action and its name from the Project folders,
	// then register them again.
	public void updated(int release, String specVersion) {
		{
			// The removal block has its own handler, so a failed removal still lets the creation
			// block below run.
			try {
				removeAction((loadProjectActionClass != null) ? loadProjectActionClass
						: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")),
						DataFolder.create(TopManager.getDefault().getPlaces().folders().menus(), "Project"), false);
				InstanceDataObject.remove(
						DataFolder.create(TopManager.getDefault().getPlaces().folders().actions(), "Project"),
						"Load Project Action",
						(loadProjectActionClass != null) ? loadProjectActionClass
								: (loadProjectActionClass = classForName(
										"com.midaza.tools.ide.forte.LoadProjectAction")));
			} catch (java.io.IOException e) {
				if (Boolean.getBoolean("netbeans.debug.exceptions")) {
					e.printStackTrace();
				}
			}
		}
		{
			// createAction skips creation if the item still exists, so a failed removal above does
			// not duplicate the menu entry.
			try {
				createAction((loadProjectActionClass != null) ? loadProjectActionClass
						: (loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction")),
						DataFolder.create(TopManager.getDefault().getPlaces().folders().menus(), "Project"),
						new String[] { "ImportProjectAction", "ProjectManagerAction" }, true, false, false, false,
						false);
				InstanceDataObject.create(
						DataFolder.create(TopManager.getDefault().getPlaces().folders().actions(), "Project"),
						"Load Project Action",
						(loadProjectActionClass != null) ? loadProjectActionClass
								: (loadProjectActionClass = classForName(
										"com.midaza.tools.ide.forte.LoadProjectAction")));
			} catch (java.io.IOException e) {
				if (Boolean.getBoolean("netbeans.debug.exceptions")) {
					e.printStackTrace();
				}
			}
		}
	}

}

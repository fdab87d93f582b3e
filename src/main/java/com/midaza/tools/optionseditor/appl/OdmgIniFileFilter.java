package com.midaza.tools.optionseditor.appl;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * ODMG INI-file filter.
 */
public class OdmgIniFileFilter extends FileFilter {
	static final String EXTENSION = ".opt";
	/**
	 * One shared instance. The constructor is private, so get() is the only way to obtain it.
	 */
	private static final OdmgIniFileFilter theInstance = new OdmgIniFileFilter();
	
	private OdmgIniFileFilter() {
		super();
	}

	/**
	 * Whether the given file is accepted by this filter.
	 */
	public boolean accept(File f) {
		// Directories pass so the chooser can browse into them. The match is case-sensitive, so
		// "a.OPT" is rejected.
		return f.isDirectory() || (f.getPath().endsWith(EXTENSION));
	}
	/**
	 * Defer to get the single instance.
	 * 
	 * @return the single instance
	 */
	final static FileFilter get() {
		return theInstance;
	}

	public String getDescription() {
		return "*.opt (INI-style odmg options files)";
	}
}

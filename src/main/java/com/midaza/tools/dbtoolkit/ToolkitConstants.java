/*
 * Shared string labels; SAVE and SAVE_AS match the names that the Save and Save As actions give
 * themselves.
 */
package com.midaza.tools.dbtoolkit;

public interface ToolkitConstants
{

	public static final String CMDS = "Commands";
	public static final String HAS_CMDS = "Has Cmds";
	public static final String ADD_TO_PRIMARY = "Add to primary fields";
	public static final String REMOVE_FROM_PRIMARY = "Remove from primary fields";
	public static final String SAVE = "Save";
	public static final String SAVE_AS = "Save As";
	public static final String DISCARD = "Discard";
}

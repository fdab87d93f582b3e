/*
 * Command that sets a single shared verbose level. Invoking it with no arguments sets level 1;
 * with arguments, it parses the first as an integer and ignores the rest. sendOut then tells
 * callers whether a message of a given level should be printed.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.Command;

import java.io.PrintStream;

public class VerboseCommand implements Command {
	private int verboseLevel = 0;
	private static VerboseCommand theInstance;

	private VerboseCommand() {
	}

	public static VerboseCommand get() {
		if (theInstance == null) {
			theInstance = new VerboseCommand();
		}
		return theInstance;
	}

	public String getCommandDescription() {
		return "Switches FastObjects verbose output on.";
	}

	public int getLevel() {
		return verboseLevel;
	}

	/**
	 * A non-numeric first argument makes parseInt throw NumberFormatException, and the previous
	 * level stays in place.
	 */
	public void invokeCommand(String[] parms) {
		if (parms.length == 0) {
			verboseLevel = 1;
		}
		if (parms.length > 0) {
			verboseLevel = Integer.parseInt(parms[0]);
		}
	}

	public void printCommandHelp(PrintStream ps) {
		ps.print("Use this to switch on FastObjects verbose output");
	}

	/**
	 * With the level set to 2, sendOut(1) and sendOut(2) return true and sendOut(3) returns false.
	 */
	public boolean sendOut(int level) {
		return verboseLevel >= level;
	}

	public boolean takesCommandArguments() {
		return true;
	}
}

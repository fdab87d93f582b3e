/*
 * JBuilder OpenTools entry point that registers the VerboseCommand singleton as the command-line
 * switch fastObjectsVerbose.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.PrimeTime;
import com.midaza.tools.ide.VerbosePrinter;

public class CommandLineSwitches {

    public static void initOpenTool(byte aMajorVersion, byte aMinorVersion) {
    	VerbosePrinter.get().println("register fastobjectsverbose");
    	PrimeTime.registerCommand("fastObjectsVerbose", VerboseCommand.get());	
    }
}

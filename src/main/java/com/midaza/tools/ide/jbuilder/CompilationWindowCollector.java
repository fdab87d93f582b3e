/*
 * Feeds compiler output into a JBuilder build process. Each reported message gets a severity
 * prefix from its type and is counted if it is an error or warning. It then becomes a build
 * problem tied to a file and line when it carries a file, or a plain build message when it does
 * not. Exceptions and bare strings are wrapped into messages and sent down the same path.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.build.BuildProcess;
import com.borland.primetime.vfs.Url;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationMessage;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.FatalError;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

import java.io.File;

public class CompilationWindowCollector
implements CompilationOutputReporter {

	/**
	 * These count only messages passing through report(OutputMessage); info and fatal messages add
	 * to neither.
	 */
	private int numberOfErrors = 0;
	private int numberOfWarnings = 0;
	private BuildProcess buildProcess;
	private JBProject theProject;
	
	public CompilationWindowCollector(BuildProcess bp, JBProject prj) {
		buildProcess = bp;
		theProject = prj;	
	}	

	private final static void println(String aMsg) {
		VerbosePrinter.get().println(aMsg);
	}	

	
	public void clockTick(String aMsg) {
	}

	public int getNumberOfCompilationErrors() {
		return numberOfErrors;
	}

	public int getNumberOfCompilationMessages() {
		throw new RuntimeException("getNumberOfCompilationMessages() not implemented.");
	}

	public int getNumberOfCompilationWarnings() {
		return numberOfWarnings;
	}
	   
	public void report(OutputMessage msg) {
		VerbosePrinter.get().println("Reporting message: "+msg, 1);
		
		String message = msg.getMessage();

		String prefix;
		// The first matching type wins, so the order of these checks decides the prefix for a
		// message that is an instance of more than one.
		if (msg instanceof CompilationError) {
			prefix = "Error: "+message;
			numberOfErrors++;
		} else if (msg instanceof CompilationWarning) {
			prefix = "Warning: "+message;
			numberOfWarnings++;
		} else if (msg instanceof CompilationMessage) {
			prefix = "Info: "+message;
		} else if (msg instanceof FatalError) {
			prefix = "Fatal: "+message;
		} else {
			prefix = "unexpected: "+message;
		}

			   
		FileLocation fileLocation = msg.getFileLocation();
		File fileObj = null;
		
		if (fileLocation != null) {
			fileObj = fileLocation.getFile();
		}
		
		if (fileObj != null) {
			Url fileUrl   = new Url(fileObj);

			int lineNumber = fileLocation.getLineNumber();
			// Any negative line, for example -3, is passed as -1, and the column is always -1.
			if (lineNumber < 0) {
				lineNumber = -1;
			}
			int columnNumber = -1;

			VerbosePrinter.get().println(
				new StringBuffer("firing build problem for file: ").append(fileObj.getName()).toString(),1);			
			buildProcess.fireBuildProblem(
				fileUrl, true, prefix, lineNumber, columnNumber, "build problem");


		} else {
			VerbosePrinter.get().println("firing build problem, no file available",1);
			// Without a file, the prefixed text is used as both arguments.
			buildProcess.fireBuildMessage(prefix, prefix);
		}

	}

	public void report(Exception e) {
		VerbosePrinter.get().println("report Exception: "+e, 1);

		// The exception's own message becomes the text, so it shows as 'Fatal: ' plus that
		// message.
		report(
			new FatalError(MessageTemplate.PTJ_NEUTRAL, e.getMessage(), null, null));
	}

	public void report(String msg) {
		// A plain string is reported as an 'Info: ' message with no file.
		report(new CompilationMessage(
			MessageTemplate.PTJ_NEUTRAL, msg, null, null));
	}
}

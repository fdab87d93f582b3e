package com.midaza.tools.util.app;

import java.io.PrintStream;

/**
 *
 * Basic implementation of the CompilationOutputReporter for simple dumping
 * of data.
 * <P>
 * For different purposes replace the default PrintStream.
 *
 *
 * @see	com.midaza.tools.util.app.CompilationOutputReporter
 */
public class CompilationDumper implements CompilationOutputReporter {

	private int numberOfErrors;
	private int numberOfWarnings;
	private int numberOfInfos;
	private PrintStream out;


	/**
	 * Create a CompilationDumper instance. 
	 * @summary	The constructor
	 */
	public CompilationDumper() {
		super();
		// Output goes to standard error. out has no setter, so subclasses redirect output by
		// overriding plainReport.
		out = System.err;
	}


	/**
	 * Timing ticks are ignored here.
	 */
	public void clockTick(String theRealLog){
	}

	/**
	 * Returns the number of compilation erros
	 */
	public int getNumberOfCompilationErrors() {
		return numberOfErrors;
	}

	/**
	 * Returns the number of compilation messages
	 */
	public int getNumberOfCompilationMessages() {
		return numberOfWarnings + numberOfErrors + numberOfInfos;
	}

	/**
	 * Returns the number of compilation warnings
	 */
	public int getNumberOfCompilationWarnings() {
		return numberOfWarnings;
	}
	protected void plainReport(String theRealLog) {
		out.println(theRealLog);
	}

	/**
	 * Reports a message and updates the counters. 
	 * @param msg The OutputMessage to display.
	 **/
	public void report(OutputMessage msg) {
		// dump the real message
		if (msg.getFileLocation() != null) {
			plainReport("At " + msg.getFileLocation() + ": " + msg.getMessage());
		} else {
			plainReport(msg.getMessage());
		}

		// Update the message counters
		switch(msg.getSeverity()) { 
		case 2:
			numberOfErrors++;
			break;
		case 1:
			numberOfWarnings++;
			break;
		default:
			numberOfInfos++;
			break;
		}
	}

	/**
	 * Report an Exception
	 * @param exception the Exception caught
	 */
	public void report(Exception exception) {
		plainReport(exception.toString());
		// Every reported exception counts as one error.
		numberOfErrors++;
	}

	/**
	 * Report a plain string
	 * @param message the String to print on out
	 */
	public void report(String message) {
		plainReport(message);
		// A plain string always counts as an info.
		numberOfInfos++;
	}

}

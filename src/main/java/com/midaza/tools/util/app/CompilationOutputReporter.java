package com.midaza.tools.util.app;

/**
 * The common interface to output the information from several compilers.
 * <P>
 * Most compilation processes report their errors per compilation unit and even more
 * human readable with the line and column of the error. To achieve this humen
 * readable errors and messages in every other place than in the compiler this
 * interface is introduced. It has factory method to create a well formated message
 * while it does not even poses the location where to put it as a string.
 * <P>
 * Since there may be implementations out there which need really long to answer
 * the measureTime property informs the creation routine, if it has to deliver
 * the timing information for interesting points of the compilation
 * or not.
 *
 * @see	OutputMessage
 * @see	PlainMessage
 * @see CompilationTracing
 * @see CompilationMessage
 * @see CompilationWarning
 * @see CompilationError
 */
public interface CompilationOutputReporter {
	/**
	 * Defines if the creation routine should deliver measurement
	 * values from the compilation process as they are spotted.
	 */
	public final static boolean measureTime = true;
	/** Logs the current state of ticker. 
	 * @param theRealLog The string which describe the current state.
	 */
	void clockTick(String theRealLog);
	/**
	 * Returns the number of compilation erros
	 *
	 * @return	The number of compilation errors
	 */
	public int getNumberOfCompilationErrors();
	/**
	 * Returns the number of compilation messages
	 *
	 * @return	The number of compilation messages
	 */
	public int getNumberOfCompilationMessages();
	/** 
	 * Returns the number of compilation warnings.
	 *
	 * @return	The number of compilation warnings
	 */
	public int getNumberOfCompilationWarnings();
	/** 
	 * @summary	Reports a message. 
	 * @param msg The OutputMessage to display.
	 **/
	public void report(OutputMessage msg);
	/**
	 * Report an Exception
	 * @param exception the Exception caught
	 */
	public void report(Exception exception);
	/**
	 * Report a plain string
	 * @param message the String to print on out
	 */
	public void report(String message);
}

package com.midaza.tools.util.app;

/**
 *
 * interface for implementing a CommandLineArguments-capable 'app'
*/
public interface GenericApplication {

    /**
     * Will be called if an Argument is found on the command line.
     *
     * @param args the iterator over the arguments
     */
    public void digestArgument(PushbackIterator args);

	/**
	 * This is an intern method for digesting switches. It works
	 * as the digestArgument method but splits changes the
	 * concept of handling the switch.
	 */
	public void digestGenericSwitch(PushbackIterator args);
    /**
	 * Will be called if an invalid argument is found at
	 * the command line.
	 *
	 * @param arg String containing the invalid argument
	 * @return true if the error was irrelevant else false
	 */
	public boolean errorArgument(String arg);

    /**
	 * Will be called after the central parsing and executing
	 * prepared code is started.
	 *
	 * @throws InvalidUsageException when invalid arguments are given
	 */
	 public void preExecute() throws InvalidUsageException;

    /**
     * Will be called directly before the prepared code is started.
	 * The parsing of the command line should be complete.
	 *
     * @param task the job to prepare
     */
	public void preExecute(ToolJob task) throws InvalidUsageException;

	/**
	 * Will be called to print usage
	 * @param showall	true if all switches should be printed
	 */
	public void usage(boolean showall);
}

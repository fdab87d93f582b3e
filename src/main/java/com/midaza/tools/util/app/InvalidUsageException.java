package com.midaza.tools.util.app;

/**
 * A Class for Exceptions because of Invalid Usage
 *
 */
public class InvalidUsageException extends Exception {

	/**
	 * The reason becomes the exception message.
	 */
	public InvalidUsageException (String reason) {
	    super(reason);
	}
}

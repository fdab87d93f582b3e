/*
 * Runtime exception carrying an integer return value, also appended to its message in angle
 * brackets.
 */
package com.midaza.tools.ptjx;

public class ReturnValueException extends PtJxRuntimeException {

	private int retval;

	public ReturnValueException(String msg, int i) {
		super(msg + " <" + i + ">");
		retval = i;
	}

	public int getRetVal() {
		return retval;
	}
}

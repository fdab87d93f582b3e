package com.midaza.tools.util.app;

public class ArgumentParsingException extends Exception {
	/**
	 * The raw switch text, kept separate from the message for callers.
	 */
	private String aSwitch;

	/**
	 * Create a new ArgumentParsingException for the given switch
	 */
	public ArgumentParsingException(String switchStr) {
		super("Cannot parse switch:"+switchStr);
		aSwitch = switchStr;
	}

	/**
	 * Returns the incomplient switch
	 */
	public String getSwitch() {
		return aSwitch;
	}
}

package com.midaza.tools.util.app;

import java.io.IOException;

/**
 * 
 * Utility class for parsing the commandline.
 */
public class CmdLineParser implements PushbackIterator {
	private String[] args;
	private int current;

	/**
	 * Create a new CmdLineParser from a simple String[]
	 * and without logging the Output.
	 */
	public CmdLineParser(String[] args) throws Exception {
		this(args, null);
	}

	/**
	 * Create a new CmdLineParser and expand all @file business and trace every
	 * expansion to the given CompilationOutputReporter
	 */
	public CmdLineParser(String[] args, CompilationOutputReporter aRep) throws CommandLine.StackOverflowException, IOException {
		// All @ response files are expanded here, so iteration sees only plain arguments; the
		// cursor starts at 0.
		args = new CommandLine(args, aRep).expand();
		this.args = args;
	}

	
	/**
	 * Appended arguments are not @-expanded and go after the existing ones; the cursor does not
	 * move.
	 */
	public void append(String[] additional) {
		String[] temp = new String[args.length + additional.length];
		System.arraycopy(args, 0, temp, 0, args.length);
		System.arraycopy(additional, 0, temp, args.length, additional.length);
		args = temp;
	}

	// iterator methods
	public boolean hasNext() {
		return current < args.length;
	}

	public String next() {
		return args[current++];
	}

	public boolean nextIsSwitch() {
	    // Call hasNext() first; an empty argument also throws from charAt.
	    return (args[current].charAt(0) == '-');
	}

	public void pushback() throws ArrayIndexOutOfBoundsException {
		// At the start the cursor stays at 0 and the call throws instead.
		if (current > 0) {
			current--;
		} else {
			throw new ArrayIndexOutOfBoundsException("Pushback not possible");
		}
	}

	// public methods
	public int remaining() {
		return args.length - current;
	}
}

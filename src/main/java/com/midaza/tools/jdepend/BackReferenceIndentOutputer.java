/*
 * Indented printer that gives each class a number when remember is called. The first print of a
 * class shows that number as a label, and a later mention prints "name ---> number" instead, so a
 * reader can find the earlier entry.
 */
package com.midaza.tools.jdepend;

import java.util.HashMap;

public class BackReferenceIndentOutputer extends IndentOutputer {
	private HashMap visitationNumber = new HashMap();
	private int refNumber;

	public BackReferenceIndentOutputer() {
		// An initial indent of 5 pads the label column to six characters; see
		// IndentOutputer.println.
		super(5);
	}

	public void backRefPrintln(String className) {
		super.println(className + " ---> " + getVisitationNumber(className));
	}

	private Integer getVisitationNumber(String className) {
		return (Integer) visitationNumber.get(className);
	}

	/**
	 * remember must already have been called for className, otherwise get returns null and
	 * toString throws NullPointerException.
	 */
	public void labeledPrintln(String className, String suffix) {
		super.println(
			visitationNumber.get(className).toString(),
			className + suffix);
	}

	public void labeledPrintln(String className, String prefix, String suffix) {
		super.println(
			visitationNumber.get(className).toString(),
			prefix + className + suffix);
	}

	/**
	 * refNumber is pre-incremented, so numbering starts at 1. Remembering the same name again
	 * replaces its number.
	 */
	public void remember(String className) {
		visitationNumber.put(className, new Integer(++refNumber));
	}

}

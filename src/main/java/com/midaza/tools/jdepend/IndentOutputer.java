/*
 * Prints lines to System.out with a label column padded to a fixed width, followed by one tab
 * string for each nesting level above the first.
 */
package com.midaza.tools.jdepend;

import java.io.PrintStream;

public class IndentOutputer {
	private int indentationLevel;
	private int initialIndent;
	private PrintStream os = System.out;
	String tabString = ".  ";
	
	public IndentOutputer(int initialIndent) {
		this.initialIndent = initialIndent;
	}
	
	public void decLevel() {
		// There is no lower bound. A level of 1 or less prints no tab strings.
		indentationLevel--;
	}

	public void incLevel() {
		indentationLevel++;
	}

	public void println(String classNameString) {
		println("",classNameString);
	}

	public void println(String prefixString,String classNameString) {
		os.print(prefixString);
		// Padding runs from the prefix length through initialIndent inclusive. With initialIndent
		// 5 and prefix "3", five spaces follow, making the column six wide. A prefix of six or
		// more characters gets no padding.
		for (int i = prefixString.length(); i <= initialIndent; i++) {
				os.print(" ");
		}
		
		// Level 1 prints no tab string, and level 3 prints two ".  ".
		for (int i = 1; i < indentationLevel; i++) {
				os.print(tabString);
		}

		os.println(classNameString);
	}

}

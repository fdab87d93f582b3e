/*
 * A lazily created shared printer that writes prefixed log lines to System.err unless another
 * writer is set. A message is written only when its level is at most currentLevel. With the
 * initial values, one-argument println uses level 2 against a current level of 1, so those
 * messages stay hidden until setCurrentLevel(2) or setDefaultLevel(1).
 */
package com.midaza.tools.ide;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class VerbosePrinter {
	private Writer wr = null;
	private static VerbosePrinter theVP;

	private int defaultLevel = 2;
	private String prompt = "";
	private int currentLevel = 1;

	private VerbosePrinter() {
		wr= new OutputStreamWriter(System.err);
	}

	public static VerbosePrinter get() {
		if(theVP == null)theVP = new VerbosePrinter();
		return theVP;
	}

	public final void println(String message) {
		println(message, defaultLevel);
	}

	public void println(String message, int lvl) {
		try {
			if (lvl <= currentLevel) {
				wr.write("(FastObjects) "+message+"\n");
				wr.flush();
			}
		} catch (IOException ioe) {
			System.err.println("VerbosePrinter: cannot write to writer");
		}
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public void setDefaultLevel(int defaultLevel) {
		this.defaultLevel = defaultLevel;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setWriter(Writer wr) {
		this.wr = wr;
	}
}

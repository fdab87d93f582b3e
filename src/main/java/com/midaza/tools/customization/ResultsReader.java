/*
 * Gives access to result messages as an array, plus a message count.
 */
package com.midaza.tools.customization;

public interface ResultsReader {
	public Message[] getMessages();
	public int getMsgNumber();
}

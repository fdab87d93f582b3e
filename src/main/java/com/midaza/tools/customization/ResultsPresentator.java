/*
 * Declares one operation by which an implementer lists result messages.
 */
package com.midaza.tools.customization;

public interface ResultsPresentator {
	public void listMessages();
}

/*
 * Declares two shared string constants for the browser package.
 */
package com.midaza.tools.browser.common;

public interface BrowserConstants {

	public static final String NAMED_ROOTS = "NAMED_ROOTS";
	public static final String OID_INDEX = "- OID -";

}

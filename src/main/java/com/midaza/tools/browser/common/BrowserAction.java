/*
 * Base for browser actions whose canWorkOn answer (NEVER, OK or NOT_NOW) decides how
 * ActionManager's popup shows them.
 */
package com.midaza.tools.browser.common;

import javax.swing.AbstractAction;

public abstract class BrowserAction extends AbstractAction {
	public static final int NEVER = 1;
	public static final int OK = 4;
	public static final int NOT_NOW = 8;

	public abstract int canWorkOn(Object obj);

	public BrowserAction( String name ) {
		super(name);
	}

}

/*
 * Event carrying what was selected in the browser plus a type code from the constants below, such
 * as OBJECT_SELECTED or KEY_SELECTED; both values are set at construction and only read
 * afterwards.
 */
package com.midaza.tools.browser.common;

import java.util.EventObject;

public class BrowserSelectionEvent extends EventObject {

	private int selectionType;
	private Object selection;
	public static final int OBJECT_SELECTED = 1;
	public static final int CLASS_SELECTED = 2;
	public static final int ROOTS_SELECTED = 3;
	public static final int INDEX_SELECTED = 4;
	public static final int KEY_SELECTED = 5;
	public static final int NO_OBJECT_SELECTED = 6;

	public BrowserSelectionEvent(Object source, Object selection,
		int selectionType) {
		super(source);
		this.selection = selection;
		this.selectionType = selectionType;
	}

	public Object getSelection() {
		return selection;
	}

	public int getSelectionType() {
		return selectionType;
	} 
	 
};

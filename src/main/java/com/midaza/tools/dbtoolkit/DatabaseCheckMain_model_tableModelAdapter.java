/*
 * Forwards each table model change to DatabaseCheckMain.model_tableChanged, which selects the
 * newest result row and scrolls the view to it.
 */
package com.midaza.tools.dbtoolkit;

import javax.swing.event.TableModelEvent;

class DatabaseCheckMain_model_tableModelAdapter implements javax.swing.event.TableModelListener {
	DatabaseCheckMain adaptee;

	DatabaseCheckMain_model_tableModelAdapter(DatabaseCheckMain adaptee) {
		this.adaptee = adaptee;
	}
	public void tableChanged(TableModelEvent e) {
		adaptee.model_tableChanged(e);
	}
}

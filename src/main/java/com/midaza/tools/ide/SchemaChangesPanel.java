/*
 * Builds the body of the schema-commit dialog: a question label naming the schema above a text
 * area holding the collected change description.
 */
package com.midaza.tools.ide;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A Panel to display any changes during schema compilation before commiting them.  
 */
public class SchemaChangesPanel extends JPanel {
	
	public SchemaChangesPanel(
			String schemaName,
			String changeDescription){
		super();
		super.setLayout(new BorderLayout());
		JLabel label = new JLabel(
				"Do you want to commit the following changes to schema: "+schemaName+"?");
		this.add(label, BorderLayout.NORTH);
		JTextArea changes = new JTextArea(changeDescription, 4, 10);
		// Read-only, so the dialog only displays the changes.
		changes.setEditable(false);
		this.add(changes, BorderLayout.SOUTH);
	}

}

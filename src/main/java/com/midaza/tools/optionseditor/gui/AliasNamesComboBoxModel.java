package com.midaza.tools.optionseditor.gui;

import javax.swing.DefaultComboBoxModel;

public class AliasNamesComboBoxModel extends DefaultComboBoxModel {

	public static final String DEFAULT_ALIAS = "<none>";

	/**
	 * Adds an item at the end of the model.
	 * @param anObject Object to be added to the model
	 */

	public void addElement(Object anObject) {

		// Duplicates are skipped by equals. For a class name without a dot, the short name and the
		// underscored name are equal, so only one is added.
		if (getIndexOf(anObject) == -1) {
			super.addElement(anObject);
		}
	}

	/**
	 * Init the list of the alias presets
	 *
	 * @param className
	 */
	public void initAliases(String className) {
		addElement(DEFAULT_ALIAS);
		// "a.b.Foo" adds "Foo" and "a_b_Foo". Without a dot, lastIndexOf gives -1, so the full
		// name is used.
		addElement(className.substring(className.lastIndexOf('.') + 1));
		addElement(className.replace('.', '_'));
	}
    
	/**
	 * Return true if the selected item is the DEFAULT_ALIAS String
	 *
	 * @return true if no alias is set
	 */
	public boolean isNoneSelected() {
        // Returns false when nothing is selected.
        return DEFAULT_ALIAS.equals(getSelectedItem());
    }
    
	public static void main(String[] args) {
		AliasNamesComboBoxModel a = new AliasNamesComboBoxModel();
		// Needs one argument, the class name.
		a.initAliases(args[0]);
		a.addElement("added");

		for (int i = 0; i < a.getSize(); i++) {
			System.out.println("-" + a.getElementAt(i));
		}

	}

	/**
	 * @param b if true no alias will be used
	 */
	public void setNonSelected(boolean b) {
		// false leaves the current selection as it is.
		if (b) {
			setSelectedItem(DEFAULT_ALIAS);
		}
	}

}

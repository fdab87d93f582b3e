package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.Field;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model over class model fields that can also select a field name not present in the
 * list.
 */
public class FieldComboBoxModel extends DefaultComboBoxModel {

    /**
     * Constant indicating an unknown field.
     */
    public static final String UNKNOWN = "<unknown>";

    /**
     * Creates a new combo box model with the specified set of entries.
     */
    public FieldComboBoxModel(AbstractField[] fields) {
        // The base class selects the first entry when the array is not empty.
        super(fields);
    }

    /**
     * Propagates the method call.
     * @return The currently selected field.
     */
    public AbstractField getSelectedField() {
        return (AbstractField) getSelectedItem();
    }

    /**
     * Marks one existing field in the list as selected. If no such field can
     * be found, this method ceates an unknown field and adds it to the list,
     * marking it for selection. Use this method when loading another layout.
     * The assembly of this component must reflect the merged classes, i.e. in
     * no case should an unknown element comprise a single field that exists
     * in the class model.
     * @param fullName The fully qualified field name.
     */
    public void setSelectedField(String fullName) {
        // Linear search by full name; entries that are not AbstractField instances are skipped.
        int count = getSize();
        for (int i = 0; i < count; i++) {
            Object test = getElementAt(i);
            if (test instanceof AbstractField) {
                AbstractField af = (AbstractField) test;
                if (af.getFullName().equals(fullName)) {
                    setSelectedItem(test);
                    return;
                }
            }
        }
        // No match: a placeholder field labelled UNKNOWN is appended and selected, so the list
        // grows by one on every unmatched call.
        Field unknown = new Field(UNKNOWN, fullName, 0, UNKNOWN);
        addElement(unknown);
        setSelectedItem(unknown);
    }

}

/* end of file */

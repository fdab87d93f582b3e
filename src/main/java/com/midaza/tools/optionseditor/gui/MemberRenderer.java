/*
 * Renders AbstractField entries in a list or drop-down as a formatted type name followed by the
 * field's full name. The tooltip shows the raw type name and adds the declaring class when it
 * differs from defaultClassName. Any other value is shown in parentheses with no tooltip.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.util.classmodel.AbstractField;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer for drop down of member fields
 */
class MemberRenderer extends DefaultListCellRenderer {

    private String defaultClassName;

    private String getDisplayString(AbstractField field) {
        StringBuffer b = new StringBuffer();
        // The visible text uses CellFormatter's formatting of the type name, while the tooltip
        // below uses the raw type name.
        b.append(CellFormatter.get().formatClassName(field.getTypeName())).append(" ");
        b.append(field.getFullName());
        return b.toString();
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {

        super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);

        if (value instanceof AbstractField) {
            AbstractField field = (AbstractField) value;
            setText(getDisplayString(field));

            StringBuffer toolTipText = new StringBuffer();
            toolTipText.append(field.getTypeName()).append(" ").append(field.getFullName());
            // The declaring class is added only when a default class is set and differs; a null
            // defaultClassName never adds it.
            if (defaultClassName != null && !defaultClassName.equals(field.getFullClassName())) {
                toolTipText.append(" declared in: ").append(field.getFullClassName());
            }

            setToolTipText(toolTipText.toString());
        } else {
            // Non-field entries are wrapped in parentheses; a null value shows as "(null)" because
            // StringBuffer appends null as that word.
            setText(new StringBuffer("(").append(value).append(")").toString());
            setToolTipText(null);
        }
        return this;
    }

    public void setDefaultClassName(String defaultClassName) {
        this.defaultClassName = defaultClassName;
    }

}

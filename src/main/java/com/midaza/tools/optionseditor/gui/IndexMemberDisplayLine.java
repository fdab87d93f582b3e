/*
 * One row for a single index member: a combo box chooses among the indexed class's fields, with
 * Edit and Remove buttons to its right. setConfigModel must run first, because it builds the
 * FieldComboBoxModel that getField and setSelectedField use, and the renderer given the index's
 * class name. A new combo selection fires a ChangeEvent with this row as source. Remove fires a
 * RemoveEvent to RemoveListeners, and Edit asks the IndexesController to edit the member
 * configuration of the selected field. Both listener lists use copy-on-write Vectors.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class IndexMemberDisplayLine extends JPanel {
    /**
     * Shares its debug switches with PanelControllerImpl, so one setting controls both.
     */
    static final boolean DEBUG = PanelControllerImpl.DEBUG;
    static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

    BorderLayout borderLayout1 = new BorderLayout();
    private AbstractField[] fields;
    private IndexConfiguration indexConf;
    /**
     * Must be set before Edit is clicked; the edit handler calls it without a null check.
     */
    private IndexesController indexesController;
    private transient Vector changeListeners;
    JPanel ctrlPanel = new JPanel();
    JButton editButton = new JButton();
    GridLayout gridLayout1 = new GridLayout();
    JButton removeButton = new JButton();
    /**
     * Kept apart from changeListeners; same copy-on-write scheme.
     */
    private transient Vector removeListeners;
    JPanel choicePanel = new JPanel();
    JComboBox combo = new JComboBox();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    private FieldComboBoxModel comboModel;

    public IndexMemberDisplayLine() {
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // Caps the size that layouts which honour maximum sizes will stretch this row to (100 by
        // 10).
        this.setMaximumSize(new Dimension(100, 10));
    }
    public synchronized void addChangeListener(ChangeListener l) {
        // copy-on-write, so firing works on a stable snapshot
        Vector v = changeListeners == null
            ? new Vector(2) : (Vector) changeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }
    public synchronized void addRemoveListener(RemoveListener l) {
        Vector v = removeListeners == null
            ? new Vector(2) : (Vector) removeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            removeListeners = v;
        }
    }
    /**
     * Every combo action is reported as a ChangeEvent whose source is this row.
     */
    void combo_actionPerformed(ActionEvent e) {
        fireStateChanged(new ChangeEvent(this));
    }
    void editButton_actionPerformed(ActionEvent e) {
        if (DEBUG) System.out.println("IndexMemberDisplayLine.editButton_actionPerformed()");
        // Looks up the member configuration by the selected field's full name and passes it
        // together with that field.
        indexesController.editIndexMember(
            indexConf.getIndexMemberConfiguration(getField().getFullName())
            , getField()
        );
    }
    protected void fireRemoveItem(RemoveEvent e) {
        if (TRACE_EVENTS) System.out.println("IndexMemberDisplayLine:"
                + " fire remove event.");
        if (removeListeners != null) {
            Vector listeners = removeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((RemoveListener) listeners.elementAt(i)).removeItem(e);
            }
        }
    }
    protected void fireStateChanged(ChangeEvent e) {
        if (changeListeners != null) {
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
            }
        }
    }
    public AbstractField getField() {
        return comboModel.getSelectedField();
    }
    void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        editButton.setText("Edit");
        editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editButton_actionPerformed(e);
            }
        });
        // A default GridLayout has one row and one column per component, so Edit and Remove sit
        // side by side at equal size.
        ctrlPanel.setLayout(gridLayout1);
        removeButton.setText("Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeButton_actionPerformed(e);
            }
        });
        combo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                combo_actionPerformed(e);
            }
        });
        choicePanel.setLayout(gridBagLayout1);
        this.add(ctrlPanel, BorderLayout.EAST);
        ctrlPanel.add(editButton, null);
        ctrlPanel.add(removeButton, null);
        this.add(choicePanel, BorderLayout.CENTER);
        // The combo fills the centre horizontally; the button panel keeps its width in the east.
        choicePanel.add(combo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    }
    public void load() {
    }
    /**
     * Shows an unconfigured row in a frame; no model is set, so the combo starts empty.
     */
    public static void main(String args[]) {
        JFrame jFrame = new JFrame();
        IndexMemberDisplayLine indexMemberDisplayLine
            = new IndexMemberDisplayLine();
        jFrame.getContentPane().add(indexMemberDisplayLine);
        jFrame.pack();
        jFrame.setVisible(true);
    }
    public void makeValid() {
    }
    void removeButton_actionPerformed(ActionEvent e) {
        // The row is the event source, so listeners can tell which member row asked to be removed.
        fireRemoveItem(new RemoveEvent(this));
    }
    public synchronized void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }
    public synchronized void removeRemoveListener(RemoveListener l) {
        if (removeListeners != null && removeListeners.contains(l)) {
            Vector v = (Vector) removeListeners.clone();
            v.removeElement(l);
            removeListeners = v;
        }
    }
    public void save() {
    }
    public void setConfigModel(
            IndexConfiguration indexConf
            ,AbstractField[] fields
    ) {
        this.indexConf = indexConf;
        this.fields = fields;
        // Each call builds a new model, so any earlier selection is replaced.
        comboModel = new FieldComboBoxModel(fields);
        combo.setModel(comboModel);
        MemberRenderer cellRenderer = new MemberRenderer();
        // The renderer is given the index's class name as its default.
        cellRenderer.setDefaultClassName(indexConf.getClassName());
        combo.setRenderer(cellRenderer);
    }
    public void setIndexesController(IndexesController indexesController) {
        this.indexesController = indexesController;
    }
    public void setSelectedField(String fieldName) {
        // Only works after setConfigModel has created comboModel.
        comboModel.setSelectedField(fieldName);
    }
}

/*
 * One row that names an index definition and offers edit and remove buttons. setConfigModel stores
 * the configuration, shows its name and sets a tooltip naming the indexed class. Clicks on the two
 * buttons go straight to ActionListeners that callers register through addEditActionListener and
 * addRemoveActionListener. The row itself does not act on them. ChangeListener registration uses
 * the same copy-on-write Vector scheme as the dialogs.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.IndexConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IndexDisplayLine extends JPanel {
    /**
     * Set only by setConfigModel; getIndexName dereferences it, so setConfigModel must come first.
     */
    private IndexConfiguration configModel;
    JButton editIndexButton = new JButton();
    private transient Vector changeListeners;
    JLabel indexNameLabel = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JButton removeIndexButton = new JButton();

    public IndexDisplayLine() {
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    public synchronized void addChangeListener(ChangeListener l) {
        // copy-on-write, so firing works on a stable snapshot
        Vector v = changeListeners == null
            ? new Vector(2) : (Vector) changeListeners.clone();
        // Duplicates are ignored; the stored Vector is replaced only when a listener is added.
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }
    public void addEditActionListener(ActionListener l) {
        editIndexButton.addActionListener(l);
    }
    public void addRemoveActionListener(ActionListener l) {
        removeIndexButton.addActionListener(l);
    }
    protected void fireStateChanged(ChangeEvent e) {
        if (changeListeners != null) {
            // Iterates over the current snapshot, so registration changes during firing do not
            // affect this loop.
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
            }
        }
    }
    public String getIndexName() {
        return configModel.getName();
    }
    void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);

        editIndexButton.setText("edit");
        indexNameLabel.setText("jLabel1");
        removeIndexButton.setText("remove");
        // Row layout: the label is in column 0 with all the extra width (weightx 1.0, horizontal
        // fill), remove is in column 1 and edit in column 2. Both buttons keep their natural size.
        this.add(editIndexButton, new GridBagConstraints(
            2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE
            , new Insets(0, 0, 0, 0), 0, 0));
        this.add(indexNameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
            , new Insets(0, 0, 0, 0), 0, 0));
        this.add(removeIndexButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE
            , new Insets(0, 0, 0, 0), 0, 0));
    }
    public synchronized void removeChangeListener(ChangeListener l) {
        // Copies before removing so that a loop already iterating the old Vector is unaffected.
        if (changeListeners != null && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }
    public void setConfigModel(IndexConfiguration configModel) {
        this.configModel = configModel;
        String indexName = configModel.getName();
        indexNameLabel.setText(indexName);
        // The tooltip is built from the index name and the class name in the configuration.
        indexNameLabel.setToolTipText(
            "Index definition '"
            + indexName + "' is based on class '"
            + configModel.getClassName());
    }
    /**
     * @see java.awt.Component#setEnabled
     */
    public void setEnabled(boolean b) {
        // Only the edit button follows the row's enabled state; the remove button keeps its own.
        super.setEnabled(b);
        editIndexButton.setEnabled(b);
    }
}

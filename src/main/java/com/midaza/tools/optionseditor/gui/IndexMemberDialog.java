/*
 * A dialog for editing one member of an index: an IndexMemberPanel in the centre and an
 * OK/revert/cancel row below it. setConfigModel gives the panel the member configuration and the
 * field it refers to. load reloads the panel and re-evaluates OK. OK is enabled only once the
 * panel has fired a ChangeEvent, tracked by the changed flag. Apply saves, records YES_OPTION and
 * disposes, but fires no ChangeEvent of its own.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.Field;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IndexMemberDialog extends JDialog{
    /** Run with "-Dpoet.debug.opted" to switch debugging on */
    static final boolean DEBUG =
        (System.getProperty("poet.debug.opted") != null);

    /**
     * Stays CANCEL_OPTION unless apply runs; cancel does not touch it.
     */
    private int choice = JOptionPane.CANCEL_OPTION;
    private AbstractField field;
    /**
     * Set on the first change event from the panel and never cleared, so it stays true after
     * revert.
     */
    private boolean changed;
    IndexMemberPanel indexMemberPanel1 = new IndexMemberPanel();
    OkRevertCancelPanel okRevertCancelPanel1 = new OkRevertCancelPanel();
    private transient Vector changeListeners;

    public IndexMemberDialog() {
        this(null, "", false);
    }
    public IndexMemberDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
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
    /**
     * Saves before setting choice and disposing, so the panel data is written before the dialog
     * goes away.
     */
    void apply(ApplyEvent e) {
        save();
        choice = JOptionPane.YES_OPTION;
        dispose();
    }
    /**
     * Closes without saving.
     */
    void cancel(CancelEvent e) {
        dispose();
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
    /**
     * Get the value of choice.
     * @return Value of choice.
     */
    public int getChoice() {
        return choice;
    }
    /**
     * Any change event from the panel marks the dialog dirty before OK is re-evaluated.
     */
    void indexMemberPanel1_stateChanged(ChangeEvent e) {
        changed = true;
        makeValid();
    }
    void jbInit() throws Exception {
        okRevertCancelPanel1.addApplyListener(new ApplyListener() {
            public void dataChanged(ApplyEvent e) {
                apply(e);
            }
        });
        okRevertCancelPanel1.addCancelListener(new CancelListener() {
            public void dataChanged(CancelEvent e) {
                cancel(e);
            }
        });
        okRevertCancelPanel1.addRevertListener(new RevertListener() {
            public void dataChanged(RevertEvent e) {
                revert(e);
            }
        });
        indexMemberPanel1.addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                indexMemberPanel1_stateChanged(e);
            }
        });
        // The panel fills the centre; the button row keeps its height in the south.
        this.getContentPane().add(indexMemberPanel1, BorderLayout.CENTER);
        this.getContentPane().add(okRevertCancelPanel1, BorderLayout.SOUTH);
    }
    public void load() {
        if (DEBUG) System.out.println("IndexMemberDialog.load() : "
            + "delegate to indexPanel");
        // Reload from the configuration set in setConfigModel, then recompute OK.
        indexMemberPanel1.load();
        makeValid();
    }
    /**
     * Stand-alone demo: a fresh index configuration supplies a new member configuration, which is
     * paired with a Field built from literal arguments, loaded and shown non-modal.
     */
    public static void main(String args[]) {
        IndexConfiguration indexConfiguration
            = new ClassesPersistenceConfiguration().getNewIndexConfiguration();
        IndexMemberDialog indexMemberDialog = new IndexMemberDialog();
        indexMemberDialog.setConfigModel(
            indexConfiguration.getNewIndexMemberConfiguration()
            ,new Field("x", "y", 0, "z")
        );
        indexMemberDialog.load();
        indexMemberDialog.pack();
        indexMemberDialog.show();
    }
    public void makeValid() {
        if (DEBUG) System.out.println("IndexMemberDialog.makeValid() ");
        // The panel is validated first; OK depends only on whether any change was seen.
        indexMemberPanel1.makeValid();
        okRevertCancelPanel1.setOkAllowed(changed);
    }
    public synchronized void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            // Copy-on-write, as in addChangeListener.
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }
    /**
     * Reloads the panel, but changed stays true, so OK remains enabled after a revert.
     */
    void revert(RevertEvent e) {
        load();
    }
    public void save() {
        if (DEBUG) System.out.println("IndexMemberDialog.save() ");
        indexMemberPanel1.save();
    }
    public void setAllowStringSettings(boolean isAllow) {
        indexMemberPanel1.setAllowStringSettings(isAllow);
    }
    public void setConfigModel(
        IndexMemberConfiguration configModel
        ,AbstractField field
    ) {
        if (DEBUG) System.out.println("IndexDialog.setConfigModel() "
            + configModel.getName());
        // The panel gets the configuration before the field is stored here.
        indexMemberPanel1.setConfigModel(configModel, field);
        this.field = field;
        // Enter activates OK through Swing's default-button handling while OK is enabled.
        this.getRootPane().setDefaultButton(
            okRevertCancelPanel1.getOkButton());
    }
}

/*
 * A dialog for editing one index definition: an IndexPanel fills the centre and an
 * OkRevertCancelPanel sits below it. The button row's apply, cancel and revert events are routed
 * to save-and-close, close, or reload. setConfigModel passes the index and class configurations to
 * the panel, and load and revert reload the panel from them. Any change or input event from the
 * panel re-runs makeValid, which decides whether OK is enabled. After a successful apply,
 * registered ChangeListeners are told, and getChoice returns YES_OPTION.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IndexDialog extends JDialog {
    /** Run with "-Dpoet.debug.opted" to switch debugging on */
    static final boolean DEBUG =
        (System.getProperty("poet.debug.opted") != null);

    /**
     * Starts as CANCEL_OPTION, so a dialog closed any way other than OK reports cancel; only apply
     * sets YES_OPTION.
     */
    private int choice = JOptionPane.CANCEL_OPTION;
    IndexPanel indexPanel = new IndexPanel();
    OkRevertCancelPanel okRevertCancelPanel1 = new OkRevertCancelPanel();
    /**
     * Never changed in place: add and remove build a new Vector under the lock and swap the
     * reference, so fireStateChanged can read it without locking.
     */
    private transient Vector changeListeners;

    public IndexDialog() {
        // No owner frame, empty title, non-modal.
        this(null, "", false);
    }
    public IndexDialog(Frame frame, String title, boolean modal) {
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
        // A listener already registered is ignored, and the field is only replaced when something
        // was actually added.
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }
    /**
     * Order matters: the panel is saved and choice set before dispose, and listeners run last, so
     * they see the saved data and YES_OPTION. The ApplyEvent is the ChangeEvent's source.
     */
    void apply(ApplyEvent e) {
        save();
        choice = JOptionPane.YES_OPTION;
        dispose();
        fireStateChanged(new ChangeEvent(e));
    }
    /**
     * Nothing is saved and no ChangeEvent is fired on cancel.
     */
    void cancel(CancelEvent e) {
        choice = JOptionPane.CANCEL_OPTION;
        dispose();
    }
    protected void fireStateChanged(ChangeEvent e) {
        if (changeListeners != null) {
            // Works on the current snapshot; a listener added or removed during the loop swaps in
            // a new Vector and does not disturb this one.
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
    public IndexConfiguration getIndexConfiguration() {
        return indexPanel.getConfigModel();
    }
    /**
     * Both panel events end in makeValid, so the OK button follows every edit.
     */
    void indexPanel_dataChanged(InputPresentEvent e) {
        makeValid();
    }
    void indexPanel_stateChanged(ChangeEvent e) {
        makeValid();
    }
    void jbInit() throws Exception {
        indexPanel.setMinimumSize(new Dimension(323, 250));
        // pack() in the constructor sizes the dialog from this preferred size.
        indexPanel.setPreferredSize(new Dimension(327, 350));
        indexPanel.addChangeListener( new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    indexPanel_stateChanged(e);
                }
            });
        indexPanel.addInputPresentListener( new InputPresentListener() {
                public void dataChanged(InputPresentEvent e) {
                    indexPanel_dataChanged(e);
                }
            });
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
        // The centre region takes any extra space; the button row keeps its height in the south.
        this.getContentPane().add(indexPanel, BorderLayout.CENTER);
        this.getContentPane().add(okRevertCancelPanel1, BorderLayout.SOUTH);
    }
    /**
     * Reloads the panel, then re-evaluates OK, since reloading can change completeness and
     * cleanliness.
     */
    public void load() {
        if (DEBUG) System.out.println("IndexDialog.load() : "
            + "delegate to indexPanel");
        indexPanel.load();
        makeValid();
    }
    public void makeValid() {
        if (DEBUG) System.out.println("IndexDialog.makeValid() ");
        // OK needs both required input present and something changed. For example, a complete but
        // unedited panel (clean) leaves OK disabled.
        okRevertCancelPanel1.setOkAllowed(
            indexPanel.isComplete() && !indexPanel.isClean());
        indexPanel.makeValid();

    }
    public synchronized void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }
    /**
     * Revert goes through load, so it discards the panel's edits by reloading rather than undoing
     * step by step.
     */
    void revert(RevertEvent e) {
        load();
    }
    public void save() {
        if (DEBUG) System.out.println("IndexDialog.save() ");
        indexPanel.save();
    }
    public void setAllowNameModify(boolean isAllow) {
        indexPanel.setAllowNameModify(isAllow);
    }
    public void setConfigModel(
            IndexConfiguration configModel,
            ClassesPersistenceConfiguration classesConfiguration
        ) throws IOException
    {
        if (DEBUG) System.out.println("IndexDialog.setConfigModel() "
            + configModel.getClassName());
        indexPanel.setConfigModel(configModel, classesConfiguration);
        // Makes Enter trigger OK through Swing's default-button handling, but only while OK is
        // enabled.
        this.getRootPane().setDefaultButton(
            okRevertCancelPanel1.getOkButton());
    }
    public void setFullTextChoiceEnabled(
            boolean isChoiceEnabled
    ) {
        indexPanel.setFullTextChoiceEnabled(isChoiceEnabled);
    }
    public void setIndexesController(IndexesController controller) {
        indexPanel.setIndexesController(controller);
    }
}

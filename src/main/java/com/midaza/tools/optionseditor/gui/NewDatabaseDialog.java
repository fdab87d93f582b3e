/*
 * Dialog for creating a new database entry, made of a DatabasePanel above an OK/Revert/Cancel
 * button bar. The caller runs init with a fresh DatabaseConfiguration and the GlobalConfiguration,
 * shows the dialog, and then reads getChoice and getDatabaseConfiguration. OK stays disabled until
 * the panel reports complete input, and is turned off again while an edit is in progress. Apply
 * saves the panel into its model and records choice 0, Cancel records 2, and Revert reloads the
 * panel from the model.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.DatabaseConfiguration;
import com.midaza.tools.ptj.configuration.GlobalConfiguration;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class NewDatabaseDialog extends JDialog {
    /**
     * Starts at 2, so closing the window without pressing a button reads the same as Cancel.
     */
    private int choice = 2;

    JPanel mainPanel = new JPanel();

    BorderLayout borderLayout1 = new BorderLayout();

    DatabasePanel databasePanel = new DatabasePanel();

    OkRevertCancelPanel okRevertCancelPanel = new OkRevertCancelPanel();

    /**
     * Remains null unless OK was pressed.
     */
    private DatabaseConfiguration databaseConfiguration;

    //==========================================================================
    /**
     * Creates a modeless dialog with the default title and no
     * <code>Frame</code> owner.
     */
    public NewDatabaseDialog() {
        this(null, false);
    }

    //==========================================================================
    /**
     * Creates a dialog with a title and the specified
     * <code>Frame</code> as its owner.
     * @param owner the <code>Frame</code> from which the dialog is
     *        displayed
     * @param title the <code>String</code> to display in the
     *        dialog's title bar
     * @param modal whether the dialog is modal
     */
    public NewDatabaseDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        try {
            // jbInit runs before pack so the dialog is sized to its finished components; a setup
            // failure is printed rather than thrown, leaving the dialog partly built.
            jbInit();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==========================================================================
    /**
     * Creates a dialog with the default title and the specified
     * <code>Frame</code> as its owner.
     */
    public NewDatabaseDialog(Frame owner, boolean modal) {
        this(owner, "Add a New Database", modal);
    }

    //==========================================================================
    void databasePanel_dataChanged(InputPresentEvent e) {
        // OK follows the panel's latest report of whether the input is complete.
        okRevertCancelPanel.setOkAllowed(e.isComplete());
        makeValid();
    }

    //==========================================================================
    void databasePanel_ongoingChange(InputAlmostPresentEvent evt) {
        // Don't allow OK while an edit is still in progress.
        okRevertCancelPanel.setOkAllowed(false);
    }

    //==========================================================================
    /**
     * Returns a value indicating which one of the dialog buttons
     * has been answered by the user: 0 after OK, 2 after cancel or
     * when the dialog was closed otherwise.
     */
    public int getChoice() {
        return choice;
    }

    //==========================================================================
    public DatabaseConfiguration getDatabaseConfiguration() {
        return databaseConfiguration;
    }

    //==========================================================================
    public void init(
            DatabaseConfiguration newDbConfig,
            GlobalConfiguration globalConfiguration) {
        databasePanel.setConfigModel(newDbConfig);
        // The default directory is the global default database path, resolved against
        // PanelController.DEFAULT_DIR_ROOT.
        File dir = FileHelper.getAbsoluteFileInDir(PanelController.DEFAULT_DIR_ROOT,
                globalConfiguration.getDefaultDatabasePath());
        databasePanel.setDefaultDir(dir);
        // The one-file option is offered only when the global backend equals this one Backend
        // constant.
        databasePanel.setOneFileChoiceEnabled(globalConfiguration.getBackend() == Backend.POET);
        // load runs after the model, the default directory and the one-file flag are set, so the
        // panel shows them all.
        databasePanel.load();
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okRevertCancelPanel.getOkButton());
    }

    //==========================================================================
    void jbInit() throws Exception {
        mainPanel.setLayout(borderLayout1);
        // Unlike editing an existing database, a new one needs an editable name.
        databasePanel.setAllowNameEdit(true);
        databasePanel.addInputAlmostPresentListener(new InputAlmostPresentListener() {

            public void ongoingChange(InputAlmostPresentEvent evt) {
                databasePanel_ongoingChange(evt);
            }

        });
        databasePanel.addInputPresentListener(new InputPresentListener() {

            public void dataChanged(InputPresentEvent evt) {
                databasePanel_dataChanged(evt);
            }

        });
        // OK starts disabled because no complete input has been reported yet.
        okRevertCancelPanel.setOkAllowed(false);
        okRevertCancelPanel.addCancelListener(new CancelListener() {

            public void dataChanged(CancelEvent evt) {
                okRevertCancelPanel_dataChanged(evt);
            }
        });
        okRevertCancelPanel.addApplyListener(new ApplyListener() {

            public void dataChanged(ApplyEvent evt) {
                okRevertCancelPanel_dataChanged(evt);
            }
        });
        okRevertCancelPanel.addRevertListener(new RevertListener() {

            public void dataChanged(RevertEvent evt) {
                okRevertCancelPanel_dataChanged(evt);
            }
        });
        okRevertCancelPanel.addCancelListener(new CancelListener() {

            public void dataChanged(CancelEvent evt) {
                okRevertCancelPanel_dataChanged(evt);
            }
        });

        getContentPane().add(mainPanel);
        mainPanel.add(databasePanel, BorderLayout.CENTER);
        mainPanel.add(okRevertCancelPanel, BorderLayout.SOUTH);
    }

    //==========================================================================
    void makeValid() {
        databasePanel.makeValid();
    }

    //==========================================================================
    void okRevertCancelPanel_dataChanged(ApplyEvent evt) {
        // The configuration reference and choice 0 are recorded before save and dispose; disposing
        // a modal dialog returns control to the caller that showed it.
        databaseConfiguration = databasePanel.getConfigModel();
        choice = 0;
        databasePanel.save();
        dispose();
    }

    //==========================================================================
    void okRevertCancelPanel_dataChanged(CancelEvent evt) {
        choice = 2;
        dispose();
    }

    //==========================================================================
    void okRevertCancelPanel_dataChanged(RevertEvent evt) {
        // Reloads the panel from the model, discarding any edits that have not been saved.
        databasePanel.load();
    }
    //==========================================================================
}

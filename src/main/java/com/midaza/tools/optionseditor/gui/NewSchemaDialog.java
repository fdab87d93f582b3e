/*
 * Shows a schema editing panel above an OK/Revert/Cancel bar in a dialog for adding a new schema.
 * Input events from the schema panel enable or disable OK, and events from the button bar save,
 * reload or close. Afterwards the outcome is read through getChoice and getSchemaConfiguration.
 * init must be called after construction and before showing, since it hands the panel its model
 * and default directory and loads it.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.ptj.configuration.GlobalConfiguration;
import com.midaza.tools.ptj.configuration.SchemaConfiguration;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class NewSchemaDialog  extends JDialog {
  /**
   * Result code: 0 after OK, 2 after Cancel. It starts at 2, so closing the dialog any other way
   * reads as a cancel.
   */
  private int choice = 2;
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  SchemaPanel schemaPanel = new SchemaPanel();
  OkRevertCancelPanel okRevertCancelPanel = new OkRevertCancelPanel();
  /**
   * Set only when OK is pressed; it stays null otherwise.
   */
  private SchemaConfiguration schemaConfiguration;
  public NewSchemaDialog() {
    this(null, false);
  }
  /**
   * Errors from jbInit are printed and swallowed, so construction never throws; pack then sizes
   * the dialog from the assembled panels.
   */
  public NewSchemaDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    try {
      jbInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  public NewSchemaDialog(Frame parent, boolean modal) {
    this(parent, "Add a New Schema", modal);
  }

  /**
   * While input is still partial, OK stays disabled until a later InputPresentEvent reports it
   * complete.
   */
  void databasePanel_ongoingChange(InputAlmostPresentEvent e) {
    okRevertCancelPanel.setOkAllowed(false);
  }

  public int getChoice() {
    return choice;
  }

  public SchemaConfiguration getSchemaConfiguration() {
    return schemaConfiguration;
  }

  public void init(SchemaConfiguration schemaConfig, GlobalConfiguration globalSettings) {
    schemaPanel.setConfigModel(schemaConfig);
    // The default database path from the global settings is resolved against the editor's default
    // root directory.
    File path = FileHelper.getAbsoluteFileInDir(PanelController.DEFAULT_DIR_ROOT, globalSettings.getDefaultDatabasePath());
    schemaPanel.setDefaultDir(path);
    schemaPanel.load();
    // Makes Enter in the dialog trigger OK whenever OK is enabled.
    getRootPane().setDefaultButton(okRevertCancelPanel.getOkButton());
  }

  void jbInit() throws Exception {
    mainPanel.setLayout(borderLayout1);
    // The name is editable here because the schema is new.
    schemaPanel.setAllowNameEdit(true);
    schemaPanel.addInputAlmostPresentListener(new InputAlmostPresentListener() {
      public void ongoingChange(InputAlmostPresentEvent e) {
        databasePanel_ongoingChange(e);
      }
    });
    schemaPanel.addInputPresentListener(new InputPresentListener() {
      public void dataChanged(InputPresentEvent e) {
        schemaPanel_dataChanged(e);
      }
    });
    // OK starts disabled so an empty form cannot be accepted.
    okRevertCancelPanel.setOkAllowed(false);
    okRevertCancelPanel.addCancelListener(new CancelListener() {
      public void dataChanged(CancelEvent e) {
        okRevertCancelPanel_dataChanged(e);
      }
    });
    okRevertCancelPanel.addApplyListener(new ApplyListener() {
      public void dataChanged(ApplyEvent e) {
        okRevertCancelPanel_dataChanged(e);
      }
    });
    okRevertCancelPanel.addRevertListener(new RevertListener() {
      public void dataChanged(RevertEvent e) {
        okRevertCancelPanel_dataChanged(e);
      }
    });
    okRevertCancelPanel.addCancelListener(new CancelListener() {
      public void dataChanged(CancelEvent e) {
        okRevertCancelPanel_dataChanged(e);
      }
    });
    this.getContentPane().add(mainPanel);
    mainPanel.add(schemaPanel, BorderLayout.CENTER);
    mainPanel.add(okRevertCancelPanel, BorderLayout.SOUTH);
  }

  void makeValid() {
    schemaPanel.makeValid();
  }

  void okRevertCancelPanel_dataChanged(ApplyEvent e) {
    // The model is captured and the choice set before dispose, so a caller blocked on a modal show
    // sees both once it returns.
    schemaConfiguration = schemaPanel.getConfigModel();
    choice = 0;
    schemaPanel.save();
    dispose();
  }

  void okRevertCancelPanel_dataChanged(CancelEvent e) {
    choice = 2;
    dispose();
  }

  /**
   * Revert reloads the panel from its model, dropping unsaved edits.
   */
  void okRevertCancelPanel_dataChanged(RevertEvent e) {
    schemaPanel.load();
  }

  /**
   * OK follows the completeness flag of each data change.
   */
  void schemaPanel_dataChanged(InputPresentEvent e) {
    okRevertCancelPanel.setOkAllowed(e.isComplete());
    makeValid();
  }


}

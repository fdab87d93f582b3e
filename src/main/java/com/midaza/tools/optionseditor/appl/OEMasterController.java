package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.IndexDialog;
import com.midaza.tools.optionseditor.gui.IndexMemberDialog;
import com.midaza.tools.optionseditor.gui.MasterController;
import com.midaza.tools.optionseditor.gui.NewDatabaseDialog;
import com.midaza.tools.optionseditor.gui.NewSchemaDialog;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.DatabaseConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.ptj.configuration.SchemaConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.gui.GuiHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Master controller for the options editor.
 */
public class OEMasterController implements MasterController {
  /**
   * Parent of every dialog and message box this controller opens.
   */
  private JFrame myFrame;
  private OptionEditorPanel myPanel;

  /**
   * The current configuration set.
   */
  private ConfigurationFile currentConfigurationSet;
  
  /**
   * setCurrentConfigurationSet must be called before any method that reaches
   * getPersistenceConfiguration(), or those methods throw NullPointerException.
   */
  public OEMasterController(JFrame jFrame) {
    myFrame = jFrame;
  }

  /**
   * Add a new database configuration to the configuration file.
   */
  public void addDatabase() {
    // Modal, so show() blocks. getChoice() is read after the dialog closes, and 0 means OK.
    NewDatabaseDialog d = new NewDatabaseDialog(myFrame, true);
    d.init(getPersistenceConfiguration().getNewDatabaseConfiguration(), getPersistenceConfiguration().getGlobalConfiguration());
    d.pack();
    GuiHelper.centerWindow(d);
    d.show();
    // 0: dialog closed with OK
    if (d.getChoice() == 0) {
      // The new configuration is added only on OK. Otherwise it is discarded.
      getPersistenceConfiguration().addDatabaseConfiguration(d.getDatabaseConfiguration());
    }
  }

  /**
   * Add a new index definition.
   */
  public void addIndex() {
    addIndex(null);
  }

  /**
   * className may be null (from addIndex()), which leaves the class unset in the dialog.
   */
  public void addIndex(String className) {
    IndexDialog d = new IndexDialog(myFrame, "Add New Index Definition", true);
    try {
      IndexConfiguration indexConfig = getPersistenceConfiguration().getNewIndexConfiguration();
      indexConfig.setClassName(className);
      d.setConfigModel(indexConfig, getPersistenceConfiguration());
      d.setIndexesController(this);
      d.load();
      d.pack();
      GuiHelper.centerWindow(d);
      d.show();
      // The index is added on OK, but unlike editIndex the panel is not refreshed.
      if (d.getChoice() == 0) {
        getPersistenceConfiguration().addIndexConfiguration(d.getIndexConfiguration());
      }
    } catch (IOException ex) {
      // The exception is shown in a confirm dialog, and no index is added.
      JOptionPane.showConfirmDialog(myFrame, ex);
    }
  }

  /**
   * Add a new schema configuration to the configuration file.
   */
  public void addSchema() {
    NewSchemaDialog d = new NewSchemaDialog(myFrame, true);
    d.init(getPersistenceConfiguration().getNewSchemaConfiguration(), getPersistenceConfiguration().getGlobalConfiguration());
    d.pack();
    GuiHelper.centerWindow(d);
    d.show();
    if (d.getChoice() == 0) {
      getPersistenceConfiguration().addSchemaConfiguration(d.getSchemaConfiguration());
    }
  }

  /**
   * Determine whether the given name is an allowed name for a new index.
   * 
   * @param s
   *          the given name
   * @return whether the given name is allowed
   */
  public boolean allowNewIndexName(String s) {
	  return getPersistenceConfiguration().allowNewIndexName(s);
  }
  
  /**
   * Determine whether the class has any fields of types that maybe indexed. If
   * the meta data configuration file is invalid, this will 'discover' that.
   * 
   * @param className
   * @return whether class has any fields of types that may be indexed.
   */
  public boolean canAddIndex(String className) {
    try {
      // Zero indexable fields, or any I/O failure, gives false, so callers do not offer to add an
      // index.
      return (getPersistenceConfiguration().getIndexableFields(new ClassOrInterface(className)).length > 0);
    } catch (FileNotFoundException ex) {
      System.err.println("Do not offer to add index, because cannot determine fields. " + ex.toString());
      showModalMessage("Unable to determine fields (Cannot find: " + ex.getMessage() + ").", "File not found.",
          JOptionPane.WARNING_MESSAGE);
    } catch (IOException ex) {
      System.err.println("Do not offer to add index, because cannot determine fields. " + ex.toString());
      showModalMessage("Unable to determine fields. (" + ex.toString() + ").", "IO Exception.", JOptionPane.WARNING_MESSAGE);
    }
    // Reached only after one of the exceptions has been reported.
    return false; 
  }
  
  /**
   * Edit a database configuration.
   * 
   * @param c
   *          the Database to be edited
   */
  public void editDatabase(DatabaseConfiguration c) {
    System.out.println("OptionEditorApplication.editDatabase");
    return;
  }

  /**
   * Edit IndexConfiguration.
   * 
   * @param config
   *          the IndexConfiguration to be edited
   */
  public void editIndex(IndexConfiguration config) {
    IndexDialog d = new IndexDialog(myFrame, "Modify Index Definition", true);
    try {
      d.setConfigModel(config, getPersistenceConfiguration());
      d.setIndexesController(this);
      // The full-text choice is enabled only when the backend is POET.
      d.setFullTextChoiceEnabled(getPersistenceConfiguration().getGlobalConfiguration().getBackend() == Backend.POET);
      d.load();
      d.pack();
      GuiHelper.centerWindow(d);
      d.show();
      if (d.getChoice() == 0) {
        // On OK the panel is only refreshed. Nothing is added to the configuration here.
        refresh();
      }
    } catch (IOException ex) {
      showModalMessage("Caught exception: ", ex.toString(), JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }
  }

  /**
   * Edit an IndexMemberConfiguration.
   * 
   * @param config
   *          configuration to be edited
   * @param f
   *          field for which the IndexMember participates in an index definition.
   */
  public void editIndexMember(IndexMemberConfiguration config, AbstractField f) {
    IndexMemberDialog d = new IndexMemberDialog(myFrame, "Edit Index Member Configuration", true);
    d.setConfigModel(config, f);
    // String settings are allowed only for java.lang.String fields on the POET backend. f must not
    // be null.
    d.setAllowStringSettings("java.lang.String".equals(f.getTypeName()) && getPersistenceConfiguration().getGlobalConfiguration().getBackend() == Backend.POET);
    d.load();
    d.pack();
    GuiHelper.centerWindow(d);
    // The dialog's choice is not checked, and no refresh follows.
    d.show();
  }

  /**
   * Open one of the schemas for editing.
   * 
   * @param c
   *          the schema to be edited.
   */
  public void editSchema(SchemaConfiguration c) {
    System.out.println("OptionEditorApplication.editSchema");
    return;
  }

  public ConfigurationFile getCurrentConfigurationSet() {
    return currentConfigurationSet;
  }
  
  public com.midaza.tools.ptj.configuration.DatabaseConfiguration[] getDatabaseConfiguration() {
    throw new RuntimeException("not implemented");
  }

  public String[] getDatabaseNames() {
    throw new RuntimeException("not implemented");
  }

  public IndexConfiguration[] getIndexConfiguration() {
    return getPersistenceConfiguration().getIndexConfiguration();
  }

  /**
   * Obtain the names of the indexes for this class.
   * 
   * @param tName
   * @return names of the indexes for this class.
   */
  public String[] getIndexNames(String tName) {
    return getPersistenceConfiguration().getIndexNames(tName);
  }

  /**
   * Obtain indexes referencing this class.
   * 
   * @param className
   *          name of the class
   * @param schemas
   *          collection of schemas
   * @return array of IndexConfigurations.
   */
  public IndexConfiguration[] getIndexes(String className, Collection schemas) {
    return getPersistenceConfiguration().getIndexes(className, schemas);
  }

  /**
   * Return the persistence configuration part of the current configuration set.
   * 
   * @return the persistence configuration part.
   */
  private ClassesPersistenceConfiguration getPersistenceConfiguration() {
    // Throws NullPointerException if no configuration set has been assigned.
    return currentConfigurationSet.getPersistenceConfiguration();
  }
  
  public com.midaza.tools.ptj.configuration.SchemaConfiguration[] getSchemaConfiguration() {
    throw new RuntimeException("not implemented");
  }

  public String[] getSchemaNames() {
    throw new RuntimeException("not implemented");
  }

  /**
   * Log warnings.
   */
  public void logWarning(String s) {
    System.out.println("OptionEditor: Warning " + s);
  }

  /**
   * Refresh the panel, if one is set.
   */
  private void refresh() {
    // Does nothing until setOEPanel has been called.
    if (myPanel != null)
      myPanel.refresh();
  }

  /**
   * Remove a database configuration.
   * 
   * @param name
   *          the database name
   */
  public boolean removeDatabase(String name) {
    int result = JOptionPane.showConfirmDialog(myFrame, "Do you really whish to remove Database '" + name + "'?", "Question",
        JOptionPane.OK_CANCEL_OPTION);
    // Any answer other than OK, including closing the box, returns false and leaves the database
    // in place.
    switch (result) {
      case JOptionPane.OK_OPTION: {
        return getPersistenceConfiguration().removeDatabaseConfiguration(name);
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Remove an index definition.
   * 
   * @param name
   *          the index definition name
   */
  public boolean removeIndex(String name) {
    int result = JOptionPane.showConfirmDialog(myFrame, "Do you really whish to remove index definition '" + name + "'?", "Question",
        JOptionPane.OK_CANCEL_OPTION);
    // Any answer other than OK, including closing the box, returns false and leaves the index in
    // place.
    switch (result) {
      case JOptionPane.OK_OPTION: {
        return getPersistenceConfiguration().removeIndexConfiguration(name);
      }
      default: {
        return false;
      }
    }
  }
  
  /**
   * Remove a schema definition.
   * 
   * @param name
   *          the schema definition name
   */
  public boolean removeSchema(String name) {
    int result = JOptionPane.showConfirmDialog(myFrame, "Do you really whish to remove schema '" + name + "'?", "Question",
        JOptionPane.OK_CANCEL_OPTION);
    // Any answer other than OK, including closing the box, returns false and leaves the schema in
    // place.
    switch (result) {
      case JOptionPane.OK_OPTION: {
        return getPersistenceConfiguration().removeSchemaConfiguration(name);
      }
      default: {
        return false;
      }
    }
  }

  public void setCurrentConfigurationSet(ConfigurationFile file) {
    currentConfigurationSet = file;
  }
  
  public void setOEPanel(OptionEditorPanel panel) {
    myPanel = panel;
  }

  public void showStatus(String s) {
  /* currently ignored */
  }
  
  public int showModalConfirm(String message, String title, int optionType) {
    // Returns a JOptionPane option constant, such as OK_OPTION.
    return JOptionPane.showConfirmDialog(myFrame, message, title, optionType);
  }
  
  public void showModalMessage(String message, String title, int messageType) {
    JOptionPane.showMessageDialog(myFrame, message, title, messageType);
  }
}

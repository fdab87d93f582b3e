/*
 * Builds the main Swing window of an options editor, with a menu bar whose items each forward to a
 * handler method, and an OptionEditorPanel that is rebuilt whenever a configuration file is
 * loaded. The current ConfigurationFile is held by the OEMasterController, and every read goes
 * through getConfigurationSet(), so init(mc) must run before anything that touches the file. The
 * load, save and clean flows each create a fresh OutputCollectionPanel and OutputReporter, run the
 * file operation against that reporter, and show their dialog only when messages were collected.
 * makeValid() recomputes the title and which menus are enabled; it runs after each action and from
 * listeners on the master controller, the model and the current file.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.optionseditor.classmodel.ClassHierarchyModel;
import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;
import com.midaza.tools.optionseditor.gui.OutputReporter;
import com.midaza.tools.optionseditor.gui.PanelController;
import com.midaza.tools.optionseditor.gui.PanelControllerImpl;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.util.gui.GuiHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionEditorFrame extends JFrame
    implements ModelChangeListener, ChangeListener {
  /**
   * Non-modal dialog that is reused by cleanInterative to list what ensureIntegrity and
   * ensureConsistency changed; init gives it its size and position.
   */
  private OutputCollectionDialog outputCollectionDialog =
      new OutputCollectionDialog(
          this, "Collection of Output", false);
  // loading and saving dialogs.
  private MessagesDuringLoadDialog loadDialog =
      new MessagesDuringLoadDialog(this, false);
  /**
   * Shown by _save only when saving produced messages; init sizes it to 450x150.
   */
  private MessagesDuringSaveDialog saveDialog =
      new MessagesDuringSaveDialog(this, false);
  /**
   * Reused for every save; cleanInterative makes it modal before showing it, so getChoice() is
   * read only after the user has answered.
   */
  private CleanupDialog cleanDialog = new CleanupDialog(this, false);
  /**
   * Rebuilt by refreshPanelController each time showFreshPanel installs a new panel, and bound to
   * the current file's persistence configuration.
   */
  PanelController panelController;

  /**
   * Remembers the last options file and supplies new or existing files; load seeds it on first
   * use.
   */
  private ConfigurationFileChooser confFileChooser =
      new ConfigurationFileChooser(this);

  /**
   * True when the system property is present at class load time, whatever its value; it only
   * enables console output in revertItem_actionPerformed.
   */
  static final boolean DEBUG = (System.getProperty("poet.debug.opted") != null);
  /**
   * Same presence-only test, gating the event trace printed in stateChanged.
   */
  static final boolean TRACE_EVENTS =
      (System.getProperty("poet.debug.trace.opted") != null);
  /** title prefix */
  private static final String TITLE_PREFIX =
      "FastObjects Options Editor - ";

  /** content pane */
  JPanel contentPane;

  /** menu bar */
  JMenuBar menuBar1 = new JMenuBar();

  /** menu file */
  JMenu menuFile = new JMenu();

  /** menu items file */
  JMenuItem menuFileExit = new JMenuItem();

  /** menu help */
  JMenu menuHelp = new JMenu();

  /** menu item help/about */
  JMenuItem menuHelpAbout = new JMenuItem();

  /** border layout */
  BorderLayout borderLayout1 = new BorderLayout();

  /** option editor panel */
  OptionEditorPanel optionEditorPanel = new OptionEditorPanel();

  // select look & feel
  JMenu lookFeelMenu = new JMenu();

  // menu item: motif
  JMenuItem motifMenuItem = new JMenuItem();

  // menu item: windows
  JMenuItem windowsMenuItem = new JMenuItem();

  // menu item: metal
  JMenuItem metalMenuItem = new JMenuItem();

  // menu item: New
  private JMenuItem newItem = new JMenuItem();

  // menu item: Load
  private JMenuItem loadItem = new JMenuItem();

  // menu item: Save
  private JMenuItem saveItem = new JMenuItem();

  // menu item: Save As
  private JMenuItem saveAsItem = new JMenuItem();

  // the master controlling object  
  private OEMasterController masterController;

  // menu item: revert
  JMenuItem revertItem = new JMenuItem();

  // menu edit
  JMenu menuEdit = new JMenu();

  // menu item to add a database
  JMenuItem addDatabaseItem = new JMenuItem();
  // menu item to add an index
  JMenuItem addIndexItem = new JMenuItem();
  // menu item to add a schema
  JMenuItem addSchemaItem = new JMenuItem();

  /*
     Constructor
   */
  public OptionEditorFrame() {
    // Turns on window events for this frame so processWindowEvent receives WINDOW_CLOSING even
    // when no WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // If jbInit throws, the stack trace is printed and the frame is still constructed, possibly
    // with only part of its menus set up.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Save the options.
   */
  private void _save() throws IOException {
    // Each save gets its own panel and reporter, and the reporter's message count decides whether
    // the dialog appears.
    OutputCollectionPanel panel =
        new OutputCollectionPanel();
    OutputReporter reporter = new OutputReporter(panel);
    saveDialog.setTitle(
        "Saved options of " +
        FileHelper.getNicePath(
            getConfigurationSet().getLocation()));
    saveDialog.addMessagesPanel(panel);
    // The save writes its messages through the reporter; getNumberOfCompilationMessages() then
    // counts what was reported.
    getConfigurationSet().save(reporter);
    // With messages the dialog is shown; otherwise hide() closes a dialog that may still be open
    // from an earlier save.
    if (reporter.getNumberOfCompilationMessages()>0) {
      saveDialog.show();
    } else {
      saveDialog.hide();
    }
  }

  /**
   * Call the master controller to add a database.
   */
  void addDatabaseItem_actionPerformed(ActionEvent e) {
    masterController.addDatabase();
  }

  /**
   * Call the master controller to add an index.
   */
  void addIndexItem_actionPerformed(ActionEvent e) {
    masterController.addIndex();
  }

  /**
   * Call the master controller to add a schema.
   */
  void addSchemaItem_actionPerformed(ActionEvent e) {
    masterController.addSchema();
  }

  /**
   * Clean the file.
   *
   * @param cf
   * @return false if user canceled the action.
   */
  boolean cleanInterative(ConfigurationFile cf) {
    // The first pass only checks the file, reporting problems without changing anything; if
    // nothing is reported, the method returns true and no dialog appears.
    OutputCollectionPanel panel =
        new OutputCollectionPanel();
    OutputReporter reporter = new OutputReporter(panel);
    cleanDialog.setOutputCollectionPanel(panel);
    cf.checkIntegrity(reporter);
    cf.checkConsistency(reporter);
    if (reporter.getNumberOfCompilationMessages()>0) {
      // Modality makes show() block, so the switch below reads the choice the user just made.
      cleanDialog.setModal(true);
      cleanDialog.setTitle(
          "Cleaning options from: " + cf);
      cleanDialog.show();
      // Choice 0 repairs the file and then continues, choice 1 continues without repairing, and
      // any other value cancels, so saveItem_actionPerformed returns without saving.
      switch(cleanDialog.getChoice()) {
        case 0: {
          // clean the file and show what was changed
          OutputCollectionPanel ocp =
              new OutputCollectionPanel();
          // The repair pass gets a separate reporter, so the dialog lists only what was changed
          // and not what the check found.
          OutputReporter reporter1 = new OutputReporter(ocp);
          outputCollectionDialog.setOutputCollectionPanel(ocp);
          cf.ensureIntegrity(reporter1);
          cf.ensureConsistency(reporter1);
          outputCollectionDialog.show();
          return true;
        }
        case 1: {
          // go on without cleaning
          return true;
        }
        default:{
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Pass a model change on to the panel.
   */
  public void dataChanged(ModelChangeEvent e) {
    // The panel is updated before makeValid so the title and menu state are computed after the
    // panel has taken the change.
    optionEditorPanel.dataChanged(e);
    makeValid();
  }

  /**
   * Invoked when the Exit menu item is selected.
   */
  public void fileExit_actionPerformed(ActionEvent e) {
    // processWindowEvent also calls this on WINDOW_CLOSING, so closing the window ends the JVM
    // with status 0.
    System.exit(0);
  }

  /**
   * Get the configuration set.
   * @return a configuration set
   */
  public ConfigurationFile getConfigurationSet() {
    // Returns null while no file is current; makeValid, getDisplayName and the save handlers all
    // test for that case.
    return masterController.getCurrentConfigurationSet();
  }

  /**
   * Create my title component.
   * @return a String to display as title.
   */
  private String getDisplayName() {
    // Three title texts: one for no file, one for a file with no location yet (a new set), and
    // otherwise the file's path as formatted by FileHelper.getNicePath.
    if (getConfigurationSet() == null) {
      return "<no options file to edit>";
    }
    File f = getConfigurationSet().getLocation();
    return f == null ?
        "<new options file>" :
        FileHelper.getNicePath(f);
  }

  /**
   * Returns a reference to the tree model.
   * @return   a ClassHierarchyModel value
   */
  public ClassHierarchyModel getTreeModel() {
    return optionEditorPanel.getTreeModel();
  }

  /**
   * Invoked when the About menu item is selected.
   */
  public void helpAbout_actionPerformed(ActionEvent e) {
    com.midaza.tools.dbtoolkit.AboutBox dlg;
    Dimension dlgSize;
    Dimension frmLoc;
    Point loc;

    dlg = new com.midaza.tools.dbtoolkit.AboutBox(this);
    dlg.pack();
    dlgSize = dlg.getPreferredSize();
    frmLoc = getSize();
    loc = getLocation();
    // Centres the dialog over the frame: a 600x500 frame at (100,50) and a 300x200 dialog give
    // (300/2+100, 300/2+50) = (250,200).
    dlg.setLocation(
        (frmLoc.width - dlgSize.width) / 2 + loc.x,
        (frmLoc.height - dlgSize.height) / 2 + loc.y);
    // Made modal, so show() blocks until the About box is closed.
    dlg.setModal(true);
    dlg.show();
  }

  /**
   * Initialise.
   */
  public final void init(OEMasterController mc) {
    // Must come first, because getConfigurationSet() below reads through the master controller.
    setMasterController(mc);
    // Removes the placeholder panel added by jbInit; a new panel is added only when a file is
    // actually loaded.
    contentPane.remove(optionEditorPanel);
    outputCollectionDialog.setSize(400, 300);
    GuiHelper.centerWindow(outputCollectionDialog);

    loadDialog.setSize(400, 300);
    GuiHelper.centerWindow(loadDialog);

    saveDialog.setSize(450, 150);
    GuiHelper.centerWindow(saveDialog);

    cleanDialog.setSize(400, 300);
    GuiHelper.centerWindow(cleanDialog);

    // If the master controller already holds a file, it is completed and loaded; any failure
    // clears the current file so the frame opens empty instead of half-loaded.
    if (getConfigurationSet() != null) {
      try {
        getConfigurationSet().tryComplete();
        load(getConfigurationSet());
        showFreshPanel();
      }
      catch (SelectionAbortedException s) {
        setConfigurationSet(null);
      }
      catch (ConfigurationFile.ConfigurationContextException c) {
        JOptionPane.showMessageDialog(
            this,
            c.getMessage(),
            "Could not read.",
            JOptionPane.ERROR_MESSAGE);
        c.printStackTrace();
        setConfigurationSet(null);
      }
      catch (IOException ex) {
        JOptionPane.showMessageDialog(
            this,
            "caught: " + ex,
            "Could not read.",
            JOptionPane.ERROR_MESSAGE);
        setConfigurationSet(null);
      }
    }
    // Runs whether or not loading succeeded, so the title and menus match the final state.
    makeValid();
  }

  /**
   * Initialize GUI components.
   */
  private void jbInit() throws Exception {
    // Sets up the content pane, size and menu structure; each menu item's listener only forwards
    // to the matching *_actionPerformed method.
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 500));
    this.setTitle("FastObjects Options Editor");
    menuFile.setText("File");
    menuFileExit.setText("Exit");
    menuFileExit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fileExit_actionPerformed(e);
      }
    });
    menuHelp.setText("Help");
    menuHelpAbout.setText("About");
    menuHelpAbout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        helpAbout_actionPerformed(e);
      }
    });

    lookFeelMenu.setText("look&feel");
    motifMenuItem.setText("motif");
    motifMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        motifMenuItem_actionPerformed(e);
      }
    });
    windowsMenuItem.setText("Windows");
    windowsMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        windowsMenuItem_actionPerformed(e);
      }
    });
    metalMenuItem.setText("metal");
    metalMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        metalMenuItem_actionPerformed(e);
      }
    });

    newItem.setText("New");
    newItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newItem_actionPerformed(e);
      }
    });

    loadItem.setText("Load");
    loadItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        loadItem_actionPerformed(e);
      }
    });

    saveItem.setText("Save");
    saveItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveItem_actionPerformed(e);
      }
    });

    saveAsItem.setText("Save As");
    saveAsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveAsItem_actionPerformed(e);
      }
    });

    revertItem.setText("Revert");
    revertItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        revertItem_actionPerformed(e);
      }
    });

    menuEdit.setText("Edit");

    addDatabaseItem.setText("Add Database");
    addDatabaseItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        addDatabaseItem_actionPerformed(e);
      }
    });

    addIndexItem.setText("Add Index Definition");
    addIndexItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        addIndexItem_actionPerformed(e);
      }
    });

    addSchemaItem.setText("Add Schema");
    addSchemaItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e){
        addSchemaItem_actionPerformed(e);
      }
    });

    menuFile.add(newItem);
    menuFile.add(loadItem);
    menuFile.add(revertItem);
    menuFile.add(saveItem);
    menuFile.add(saveAsItem);
    menuFile.add(menuFileExit);

    menuHelp.add(menuHelpAbout);

    menuBar1.add(menuFile);
    menuBar1.add(menuEdit);
    menuBar1.add(menuHelp);
    menuBar1.add(lookFeelMenu);
    this.setJMenuBar(menuBar1);
    // Initial panel for an empty frame; init removes it again.
    contentPane.add(optionEditorPanel, BorderLayout.CENTER);

    lookFeelMenu.add(motifMenuItem);
    lookFeelMenu.add(windowsMenuItem);
    lookFeelMenu.add(metalMenuItem);

    menuEdit.add(addDatabaseItem);
    menuEdit.add(addIndexItem);
    menuEdit.add(addSchemaItem);
  }

  /**
   * Load the specified file.
   */
  private void load(ConfigurationFile f)
      throws IOException, SelectionAbortedException {
    // The chooser is seeded with this file's location only if it has no last file yet, so a later
    // load does not overwrite an earlier choice.
    if (confFileChooser.getLastOptionsFile() == null) {
      confFileChooser.setLastOptionsFile(f.getLocation());
    }
    confFileChooser.ensureIsComplete(f);
    OutputCollectionPanel panel =
        new OutputCollectionPanel();
    OutputReporter reporter = new OutputReporter(panel);
    // The title names the file's path; messages produced by f.load below go into this dialog's
    // panel.
    loadDialog.setTitle(
        "Loaded options from " +
        FileHelper.getNicePath(f.getLocation()));
    loadDialog.addMessagesPanel(panel);
    // load the thing from a file.
    f.load(reporter);
    // As in _save, the load dialog appears only when loading produced messages.
    if (reporter.getNumberOfCompilationMessages()>0) {
      loadDialog.show();
    } else {
      loadDialog.hide();
    }
    // The file becomes current only after it has loaded; this also registers upToDateListener, and
    // showFreshPanel then builds the panel from its persistence configuration.
    setConfigurationSet(f);
    showFreshPanel();
    makeValid();
  }

  /**
   * The user wants to load an options file.
   */
  void loadItem_actionPerformed(ActionEvent e) {
    // The user chooses a file, it is completed, and then loaded; a SelectionAbortedException from
    // any of these steps is treated as a cancel and ignored.
    try {
      ConfigurationFile f =
          confFileChooser.chooseConfigurationSet();
      f.tryComplete();
      load(f);
    }
    catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this,
          "Could not load options. " + ex.toString(),
          "Error, see log for details.",
          JOptionPane.ERROR_MESSAGE);
    }
    catch (SelectionAbortedException ex) {
    }
  }

  /**
   * Enable buttons as appropriate.
   */
  public void makeValid() {
    // change title, save and revert
    setTitle(
        TITLE_PREFIX
        + getDisplayName());
    // Save needs a file that reports isSaveable(); Save As, Revert and the Edit menu need only a
    // current file, and Add Schema is also disabled when isJ2Backend() is true.
    saveItem.setEnabled(
        getConfigurationSet() != null &&
        getConfigurationSet().isSaveable());
    saveAsItem.setEnabled(
        getConfigurationSet() != null);
    revertItem.setEnabled(
        getConfigurationSet() != null);
    menuEdit.setEnabled(
        getConfigurationSet() != null);
    addSchemaItem.setEnabled(
        getConfigurationSet() != null &&
        !getConfigurationSet().isJ2Backend());
    // repaint the components
    optionEditorPanel.repaint();
  }

  /**
   * Select metal LAF.
   */
  void metalMenuItem_actionPerformed(ActionEvent e) {
    // Each look-and-feel item passes a fully qualified class name to newLookAndFeel.
    newLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
  }

  /**
   * Select Motif Look And Feel
   */
  void motifMenuItem_actionPerformed(ActionEvent e) {
    newLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
  }

  /**
   * User wants to start working on a new config. set.
   */
  void newItem_actionPerformed(ActionEvent e) {
    try {
      // A new set goes through the same load path as an existing file, so the panel, listener and
      // menus are set up the same way.
      load(confFileChooser.chooseNewConfigurationSet());
    }
    catch (IOException e1) {
      // Errors while creating a new set are shown to the user and printed.
      JOptionPane.showMessageDialog(
          this,
          "caught: " + e1,
          "Could not create.",
          JOptionPane.ERROR_MESSAGE);
      e1.printStackTrace();
    }
    catch (SelectionAbortedException e1) {
    }
  }

  /**
   * Change Look And Feel
   */
  private void newLookAndFeel(String lnf) {
    try {
      // The UIManager change affects only components created later; updateComponentTreeUI restyles
      // those that already exist. If the class is missing or unsupported, the exception is printed
      // and the previous look and feel stays.
      UIManager.setLookAndFeel(lnf);
      SwingUtilities.updateComponentTreeUI(this);
    }
    catch (Exception ex) {
      System.err.println("" + ex);
    }
  }

  /**
   * Override processWindowEvent to handle when this window closes.
   */
  protected void processWindowEvent(WindowEvent e) {
    // The superclass call runs first, so any registered window listeners still see the event
    // before the exit.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      fileExit_actionPerformed(null);
    }
  }

  /**
   * Make me aware of what configuration file to work on.
   */
  private void refreshPanelController() {
    // Requires a current file that has a persistence configuration; otherwise it throws
    // RuntimeException. showFreshPanel calls it only after a file has been set.
    if (getConfigurationSet() == null) {
      throw new RuntimeException(
          "no panel controller known.");
    }
    ClassesPersistenceConfiguration pers =
        getConfigurationSet().getPersistenceConfiguration();
    if (pers == null) {
      throw new RuntimeException(
          "no persistence configuration known.");
    }
    panelController = new PanelControllerImpl(
        pers, masterController);
  }

  /**
   * Reload the original configuration from disk.
   */
  void revertItem_actionPerformed(ActionEvent e) {
    if (DEBUG) {
      System.out.println("revertItem_actionPerformed()");
    }
    try {
      // Clearing the cache makes tryComplete and load read the file again instead of reusing state
      // held in memory.
      getConfigurationSet().clearCache();
      getConfigurationSet().tryComplete();
      load(getConfigurationSet());
      showFreshPanel();
      makeValid();
    }
    catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this,
          "caught: " + ex,
          "Could not save.",
          JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }
    catch (SelectionAbortedException s) {
    }
  }

  void save() {
    try {
      _save();
    }
    catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this,
          "caught: " + ex,
          "Could not save.",
          JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }

  }

  /**
   * We have to save to a new location.
   */
  void saveAs() {
    try {
      File location =
          confFileChooser.browseForNewOptionFile();
      // The location is set before ensureIsComplete and _save, so the save writes to the new file;
      // if browsing is cancelled, the exception is thrown first and the location stays unchanged.
      getConfigurationSet().setLocation(location);
      confFileChooser.ensureIsComplete(getConfigurationSet());
      _save();
      // Resetting the discard count after a successful save means a later Save writes in place
      // instead of again forcing Save As.
      getConfigurationSet().resetNumberOfDiscards();
    }
    catch (SelectionAbortedException s) {
    }
    catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this,
          "caught: " + ex,
          "Could not save.",
          JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }
  }

  /**
   * makeValid runs afterwards so the title shows the new location.
   */
  void saveAsItem_actionPerformed(ActionEvent e) {
    if (getConfigurationSet() == null) {
      return;
    }
    saveAs();
    makeValid();
  }

  /**
   * Save the options file.
   */
  void saveItem_actionPerformed(ActionEvent e) {
    if (getConfigurationSet() == null) {
      return;
    }
    // The file is checked, and possibly repaired, before any save; if the user cancels there,
    // nothing is written.
    if (!cleanInterative(getConfigurationSet())) {
      return;
    }
    // There are three routes: a file that is not saveable goes to Save As; a file corrected during
    // loading (for example 2 discards) shows "There had been 2 corrections" and then goes to Save
    // As; otherwise it is saved in place.
    if (!getConfigurationSet().isSaveable()) {
      saveAs();
    } else if (getConfigurationSet().getNumberOfDiscards()>0) {
        JOptionPane.showMessageDialog(
            this,
            "There had been " +
            getConfigurationSet().getNumberOfDiscards() +
            " corrections made to the options file when " +
            "loading.\nPlease select a different location to " +
            "store this modified file.",
            "Warning.",
            JOptionPane.INFORMATION_MESSAGE);
        saveAs();
    } else {
      save();
    }
    makeValid();
  }

  /**
   * Set the model.
   *
   * @param cf a ConfigurationFile value
   */
  public void setConfigurationSet(ConfigurationFile cf) {
    // The current file is stored in the master controller, so getConfigurationSet() returns it at
    // once; a null value clears it without registering anything.
    masterController.setCurrentConfigurationSet(cf);
    if (cf!=null) {
      // Changes on the file then trigger makeValid through upToDateListener.
      cf.addChangeListener(upToDateListener);
    }
  }

  /**
   *
   * @param mc an OEMasterController value
   */
  public void setMasterController(OEMasterController mc) {
    masterController = mc;
  }

  public final void showFreshPanel() {
    // Discards the old panel and builds a new one from the current file's persistence
    // configuration, so this needs a non-null current file.
    contentPane.remove(optionEditorPanel);
    optionEditorPanel = new OptionEditorPanel();
    ClassesPersistenceConfiguration pers =
        getConfigurationSet().getPersistenceConfiguration();
    optionEditorPanel.init(pers, masterController);
    contentPane.add(optionEditorPanel, BorderLayout.CENTER);
    refreshPanelController();
    // validate() is needed because components were removed and added after the frame may already
    // have been laid out.
    validate();
    repaint();
  }

  /**
   * Keeps the frame up to date when the configuration file changes.
   */
  private ChangeListener upToDateListener = new ChangeListener() {
    // Refreshes only the title and menus; unlike stateChanged, it does not forward anything to the
    // panel.
    public void stateChanged(ChangeEvent ce) {
      makeValid();
    }
  };

  /**
   * Listens to the master
   */
  public void stateChanged(ChangeEvent e) {
    // Prints each event received from the master controller when the trace property is set.
    if (TRACE_EVENTS) {
      System.out.println("OptionEditorFrame. "+
          "event:"+e);
    }
    // pass it on to the panel
    optionEditorPanel.stateChanged(e);
    // Runs after the panel has handled the event, so the menu state reflects the updated panel and
    // model.
    makeValid();
  }

  void windowsMenuItem_actionPerformed(ActionEvent e) {
    newLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
  }

}

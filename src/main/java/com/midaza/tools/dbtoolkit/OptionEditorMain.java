package com.midaza.tools.dbtoolkit;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.misc.gui.ImageProvider;
import com.midaza.tools.optionseditor.appl.CleanupDialog;
import com.midaza.tools.optionseditor.appl.ConfigurationFile;
import com.midaza.tools.optionseditor.appl.ConfigurationFileChooser;
import com.midaza.tools.optionseditor.appl.ItemSelectionEvent;
import com.midaza.tools.optionseditor.appl.ItemSelectionListener;
import com.midaza.tools.optionseditor.appl.MessagesDuringLoadDialog;
import com.midaza.tools.optionseditor.appl.MessagesDuringSaveDialog;
import com.midaza.tools.optionseditor.appl.MetaDataPathsDialog;
import com.midaza.tools.optionseditor.appl.OEMasterController;
import com.midaza.tools.optionseditor.appl.OptionEditorPanel;
import com.midaza.tools.optionseditor.appl.PathsDialog;
import com.midaza.tools.optionseditor.appl.SelectionAbortedException;
import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;
import com.midaza.tools.optionseditor.gui.OutputReporter;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.Configuration;
import com.midaza.tools.util.gui.GuiHelper;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * PoET toolkit main component for Option Editor application.
 *
 * <p>
 */
public class OptionEditorMain extends MainComponent implements Externalizable{
	static final long serialVersionUID = 2938749873432L;

	/** Switch for DEBUG messages */
	public final static boolean DEBUG = false;

	/** switch to controll tracing of arriving/departing events. */
	final static boolean TRACE_EVENTS = System.getProperty("poet.debug.trace.opted") != null;

	private CleanupDialog cleanDialog;
	private MessagesDuringLoadDialog loadDialog;
	private MessagesDuringSaveDialog saveDialog;
	private OptionEditorPanel optionEditorPanel;
	private BorderLayout borderLayout1 = new BorderLayout();
	private ConfigurationFileChooser confFileChooser = new ConfigurationFileChooser(Main.theApp);
	OEMasterController masterController;

	/** If we are operating on an option file, this is the component that shows ambiguities etc. */
	private OutputCollectionPanel steadyOutPanel;


	/** Menu item <i>Open</i> or file |-&gt; open. */
	public final AbstractAction fileOpenAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Open");
			putValue(Action.SHORT_DESCRIPTION, "Opens a file or database");
			putValue(Action.LONG_DESCRIPTION, "Use this to open a database file or option editor");
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				loadFromFile();
			} catch (ToolkitOpenException e) {
				System.err.println("while opening: "+e.toString());
			}
		}
	};

	/** Menu item <i>Save</i> or file |-&gt; save. */
	public final SaveAction fileSaveAction = new SaveAction(this);

	/** Menu item <i>Save As</i> or file |-&gt; save as. */
	public final AbstractAction fileSaveAsAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Save As");
			putValue(Action.SHORT_DESCRIPTION, "Saves options file as...");
		}

		public void actionPerformed(ActionEvent evt) {
			saveAs();
		}
	};

	/** Menu item <i>Add Index</i>. */
	public final AbstractAction indexAddAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Add Index");
			putValue(Action.SHORT_DESCRIPTION, "Adds an index description to the options file");
		}

		public void actionPerformed(ActionEvent evt) {
			masterController.addIndex();
		}
	};

	/** Menu item <i>Add Database</i>. */
	public final AbstractAction databaseAddAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Add Database");
			putValue(Action.SHORT_DESCRIPTION, "Adds an database definition to the options file");
		}

		public void actionPerformed(ActionEvent evt) {
			masterController.addDatabase();
		}
	};

	/** Menu item <i>Remove</i>. */
	public final RemoveAction itemRemoveAction = new RemoveAction(this);

	/** Menu item <i>Check Consistency</i>. Checks consistency and integrity. */
	public final AbstractAction checkConsistencyAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Check Consistency");
			putValue(Action.SHORT_DESCRIPTION, "Checks consistency with classpath information");
		}

		public void actionPerformed(ActionEvent evt) {
			cleanInteratively(getCurrentConfigurationSet(), true, true);
			OptionEditorMain.this.validate();
		}
	};

	/** Menu item <i>Reload</i>. Reloads options from disk. */
	public final AbstractAction reloadAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Reload from disk");
			putValue(Action.SHORT_DESCRIPTION, "Reload options file and classpath information");
		}

		public void actionPerformed(ActionEvent evt) {
			if (getCurrentConfigurationSet().isSaveable()) {
				int choosen = JOptionPane.showConfirmDialog(Main.theApp,
					"You have made unsaved changes to the options.\n"+
					"Do you want to revert to the last saved set of options?",
					"Warning: unsaved changes",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (choosen != JOptionPane.YES_OPTION) {
					return;
				}
			}
			reload();
		}
	};

	/** Menu item <i>Test</i>. Reports a test event. */
	public final AbstractAction reportTestAction = new AbstractAction() {
		{
			putValue(Action.NAME, "Test output");
			putValue(Action.SHORT_DESCRIPTION, "test");
		}

		public void actionPerformed(ActionEvent evt) {
			System.out.println("reportTestAction.actionPerformed()");
	      OutputCollectionMainComponent component = (OutputCollectionMainComponent)Main.theApp.openMainComponent(
			getURI(),
	         (outputCollectionComponentClass != null
	            ?  outputCollectionComponentClass :
	               (outputCollectionComponentClass = classForName("com.midaza.tools.dbtoolkit.OutputCollectionMainComponent"))));
			component.add(new JButton("Hallo"));
			component.invalidate();
			component.validate();
			component.repaint();
		}
	};

	/** Menu item <i>Change Enhance Path</i>. Enhancepath specifies classpath of persistence-capable classes. */
	public final AbstractAction changeEnhancePathAction = new AbstractAction() {
		{
			super.putValue(Action.NAME, "Set enhance path");
			super.putValue(Action.SHORT_DESCRIPTION, "Select the directory in which persistence-capable classes are found.");
		}

		public void actionPerformed(ActionEvent evt) {
			PathsDialog dia = new PathsDialog(Main.theApp);
			dia.setOptFile(OptionEditorMain.this.getCurrentConfigurationSet().getLocation());
			dia.setLocationFile(getEnhancePathDir());
			dia.init();

			GuiHelper.centerWindow(dia);
			dia.show();

			if (dia.getChoice() == JOptionPane.OK_OPTION) {
				OptionEditorMain.this.getCurrentConfigurationSet().setEnhancePath(new File[]{dia.getLocationFile()});
				// The cache is cleared after the path changes, so showFreshPanel rebuilds from the
				// new path rather than stale data.
				OptionEditorMain.this.getCurrentConfigurationSet().clearCache();
				showFreshPanel();
			}
		}


		private File getEnhancePathDir() {
			File[] enhanceFiles = OptionEditorMain.this.getCurrentConfigurationSet().getEnhancePath();
			switch (enhanceFiles.length) {
				// With an empty enhance path the dialog starts without a directory. With several
				// directories only the first is edited, and confirming replaces the whole path
				// with that single directory.
				case 0 :
					return null;
				case 1 :
					return enhanceFiles[0];
				default :
					System.err.println("Several directories in enhance path, ignoring all but first: "+Arrays.asList(enhanceFiles));
					return enhanceFiles[0];
			}
		}
	};

	/** Menu item <i>Change MetaData Path</i>. Sets the root directory of the JDO metadata. */
	public final AbstractAction changeMetaDataPathAction = new AbstractAction() {
		{
			super.putValue(Action.NAME, "Set MetaData path");
			super.putValue(Action.SHORT_DESCRIPTION, "Select the directory in which persistence-capable classes are found.");
		}

		public void actionPerformed(ActionEvent evt) {
			MetaDataPathsDialog dia = new MetaDataPathsDialog(Main.theApp);
			dia.setOptFile(OptionEditorMain.this.getCurrentConfigurationSet().getLocation());
			dia.setLocationFile(getMetaDataPathDir());
			dia.init();

			GuiHelper.centerWindow(dia);
			dia.show();

			if (dia.getChoice() == JOptionPane.OK_OPTION) {
				OptionEditorMain.this.getCurrentConfigurationSet().setJdoMetaDataRoot(dia.getLocationFile());
				OptionEditorMain.this.getCurrentConfigurationSet().clearCache();
				showFreshPanel();
			}
		}


		private File getMetaDataPathDir() {
			return OptionEditorMain.this.getCurrentConfigurationSet().getJdoMetaDataRoot();
		}
	};

	/** Cached class of the output collection component. */
	static Class outputCollectionComponentClass;

	/** Construct a default, empty option browser. */
	public OptionEditorMain() {
      // Externalizable needs this public no-argument constructor, and readExternal runs after it.
      // That is why masterController must already exist by then. Any exception here is only
      // printed, which leaves the fields after the failing step null.
      super();
		try {
			jbInit();
			cleanDialog = new CleanupDialog(Main.theApp, false);
			cleanDialog.setSize(400, 300);
			GuiHelper.centerWindow(cleanDialog);
			loadDialog = new MessagesDuringLoadDialog(Main.theApp, false);
			loadDialog.setSize(400, 300);
			GuiHelper.centerWindow(loadDialog);
			saveDialog = new MessagesDuringSaveDialog(Main.theApp, false);
			saveDialog.setSize(450, 150);
			GuiHelper.centerWindow(saveDialog);

			masterController = new OEMasterController(Main.theApp);
			addMcListener(new MainComponentListener() {
				public void mcActivated(MainComponentEvent evt) {
					if (TRACE_EVENTS)
						System.out.println("OptionEditorMain "+getURI()+" mcActivated(): "+evt.getId());
					activated();
				}
				public void mcDeactivated(MainComponentEvent evt) {}
			});
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Saves (maybe after re-open) the configurationFile. It should display
	 * parse errors and make a better impression regarding user communication than
	 * the save method in the <code>ConfigurationFile</code>.
	 */
	private void _save() throws IOException {
		OutputCollectionPanel p = new OutputCollectionPanel();
		OutputReporter r = new OutputReporter(p);
		saveDialog.setTitle("Saved options of "+FileHelper.getNicePath(masterController.getCurrentConfigurationSet().getLocation()));
		// Each save gets a fresh panel and reporter, so the message count covers only this save.
		saveDialog.addMessagesPanel(p);
		masterController.getCurrentConfigurationSet().save(r);
		if (r.getNumberOfCompilationMessages() > 0) {
			saveDialog.show();
		} else {
			// Hiding when there are no messages closes a dialog still showing messages from an
			// earlier save.
			saveDialog.hide();
		}
	}

	/**
	 * Called when this component is activated. Checks whether the options
	 * files were modified on disk and, if so, offers to reload them.
	 */
	private void activated() {
		try {
			getCurrentConfigurationSet().checkModifiedExternally();
		} catch (ConfigurationFile.ExternalModificationException e) {
			List filesChanged = e.getFiles();
			System.out.println("changed: " + filesChanged.toString());

			int choosen;
			// When the configuration is up to date, the disk version is reloaded without asking.
			// The user is asked only when the file changed both on disk and in memory.
			if (getCurrentConfigurationSet().isUpToDate()) {
				choosen = JOptionPane.YES_OPTION;
			} else {
				choosen = JOptionPane.showConfirmDialog(Main.theApp,
					Integer.toString(filesChanged.size())+" file(s) have changed on disk and in memory."+
					"\nDo you wish to revert to disk representation and lose changes?",
					"File(s) changed on disk and in memory", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			}

			if (choosen == JOptionPane.YES_OPTION) {
				reload();
			}
		}
	}

	static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException ex) {
         // Converting to the unchecked NoClassDefFoundError lets callers use this inside
         // expressions without a try block.
         throw new NoClassDefFoundError(ex.getMessage());
      }
	}

	/**
	 * Checks consistency of options with classpath information
	 * and corrects this.
	 *
	 * @return number of problems corrected, or the number found if the user
	 *  declined cleaning. -1 on cancel.
	 */
	final int cleanInteratively(ConfigurationFile conFile, boolean checkCons, boolean reportSuccess) {
		OutputCollectionPanel p = new OutputCollectionPanel();
		OutputReporter r = new OutputReporter(p);
		cleanDialog.setOutputCollectionPanel(p);

		int errorsFound = conFile.checkIntegrity(r);
		// Found counts add up. For example, 2 integrity problems plus 3 consistency problems give
		// 5, and only zero skips the dialog.
		if (checkCons) errorsFound += conFile.checkConsistency(r);
		int errorsFixed = 0;
		if (errorsFound != 0) {
			// The dialog is created non-modal. It is made modal here so show() blocks until
			// getChoice() holds the user's answer.
			cleanDialog.setModal(true);
			cleanDialog.setTitle("Cleaning options from: "+conFile);
			cleanDialog.show();

			switch (cleanDialog.getChoice()) {
			case JOptionPane.OK_OPTION:
				// Fix-up messages go to a persistent output component instead of the throwaway
				// panel used for the check.
				OutputCollectionPanel steadyPanel = getNewSteadyOutputPanel();
				r = new OutputReporter(steadyPanel);
				// Integrity is ensured before and again after the consistency pass, so whatever
				// the consistency fixes changed is checked once more. The returned count adds up
				// all passes, so one item fixed by two passes counts twice.
				errorsFixed = conFile.ensureIntegrity(r);
				if (checkCons) {
					errorsFixed += conFile.ensureConsistency(r);
					errorsFixed += conFile.ensureIntegrity(r);
				}
				if (reportSuccess) cleanSuccess(errorsFixed);
				return errorsFixed;
			case JOptionPane.NO_OPTION:
				return errorsFound;
			default :
				return -1;
			}
		} else {
			if (reportSuccess) cleanSuccess(errorsFixed);
			return 0;
		}
	}

	/** Reports the result of a consistency cleanup to the user. */
	private void cleanSuccess(int errorsFixed) {
		switch (errorsFixed) {
		case 0 :
			masterController.showModalMessage("Consistency check completed without errors.", "Success",
				JOptionPane.INFORMATION_MESSAGE);
			break;
		case 1 :
			masterController.showModalMessage("Corrected one inconsistency.", "Report", JOptionPane.INFORMATION_MESSAGE);
			break;
		default :
			masterController.showModalMessage("Corrected "+errorsFixed+" inconsistencies.", "Report",
				JOptionPane.INFORMATION_MESSAGE);
			break;
		}
}

	/**
	 * Initializes a fresh configuration for a newly created options file.
	 *
	 * @throws UserAbortException User cancelled procedure.
	 */
	private void createNewConfiguration() throws UserAbortException {
		try {
			ConfigurationFileChooser fc = confFileChooser;
			// The chooser is seeded with this file only when it holds no earlier choice, so a
			// previous choice is kept.
			if (fc.getLastOptionsFile() == null) {
				fc.setLastOptionsFile(getCurrentConfigurationSet().getLocation());
			}

			fc.ensureIsComplete(getCurrentConfigurationSet());
			// The fresh configuration is initialised only after ensureIsComplete succeeds. A
			// cancelled selection leaves it uninitialised and becomes UserAbortException.
			getCurrentConfigurationSet().initFreshly();
			getCurrentConfigurationSet().addChangeListener(fileSaveAction);
			showFreshPanel();
		} catch (SelectionAbortedException e) {
			throw new UserAbortException("enhancepath selection");
		}
	}

	/** Get menu items for this particular form shown in the menu. */
	public Action[] getActions() {
		return new Action[]{
			indexAddAction,
			databaseAddAction,
			itemRemoveAction,
			fileSaveAction,
			reloadAction,
			changeEnhancePathAction,
			changeMetaDataPathAction,
			fileSaveAsAction,
			checkConsistencyAction
			};
	}

	/** This options editor controlls only one configuration file at one time. */
	final ConfigurationFile getCurrentConfigurationSet() {
		return masterController.getCurrentConfigurationSet();
	}

	/** Returns the status icon for this editor. */
	public Icon getIcon() {
		return ImageProvider.getInstance().getIcon(33);
	}

	/**
	 * Creates and returns a panel that shows persistent output not related
	 * to any particular outline entry.
	 */
	private OutputCollectionPanel getNewSteadyOutputPanel() {
		steadyOutPanel = new OutputCollectionPanel();

	      // The component class is looked up once and cached in the static field. Concurrent first
	      // use at worst looks up the same class twice.
	      OutputCollectionMainComponent component = (OutputCollectionMainComponent)Main.theApp.openMainComponent(
			getURI(),
	         (outputCollectionComponentClass != null
	            ?  outputCollectionComponentClass :
	               (outputCollectionComponentClass = classForName("com.midaza.tools.dbtoolkit.OutputCollectionMainComponent"))));
			component.setReadOnly(true);
			component.add(steadyOutPanel);
		// The output component is re-validated whenever the steady panel's content changes.
		steadyOutPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				component.validate();
			}
		});
		return steadyOutPanel;
	}

	/** Returns a short title string for this editor. */
	public String getTitle() {
		if (getCurrentConfigurationSet() != null &&
			getCurrentConfigurationSet().getLocation() != null) {
			return "Options File "+FileHelper.getNicePath(getCurrentConfigurationSet().getLocation());
		} else {
			return "<no options file specified>";
		}
	}

/* URI */
	/** Returns the URI for this editor: Its Configuration file. */
	public String getURI() {
		// This requires a current configuration with a location; unlike getTitle() it does not
		// check for null.
		return getCurrentConfigurationSet().getLocation().getAbsolutePath();
	}
/* /URI */

	/**
	 * Initialize component for graphic representation.
	 */
	private void jbInit() throws Exception {
	this.setLayout(borderLayout1);
	}

	/**
	 * Notifies this MainComponent to read its current properties from a file.
	 * @throws SelectionAbortedException If user cancels procedure of choosing enhancepath etc.
	 * @throws IOException If the options cannot be read
	 */
	private void load() throws IOException, SelectionAbortedException {
			ConfigurationFileChooser fc = confFileChooser;
			if (fc.getLastOptionsFile() == null) {
				fc.setLastOptionsFile(getCurrentConfigurationSet().getLocation());
			}

			fc.ensureIsComplete(getCurrentConfigurationSet());

			OutputCollectionPanel p = new OutputCollectionPanel();
			OutputReporter r = new OutputReporter(p);

			getCurrentConfigurationSet().load(r);
			// Parse errors are counted before checkConsistency writes to the same reporter, so
			// this figure holds parse messages only.
			int parseErrors = r.getNumberOfCompilationMessages();
			int consistErrors = getCurrentConfigurationSet().checkConsistency(r);
			if (parseErrors > 0 || consistErrors > 0) {
				loadDialog.addMessagesPanel(p);
				loadDialog.setTitle("Loaded options from "+
					FileHelper.getNicePath(getCurrentConfigurationSet().getLocation()));
				loadDialog.show();
			}
		// This sets Save's enabled state after loading, overriding any enabling caused by changes
		// made during load().
		fileSaveAction.setEnabled(getCurrentConfigurationSet().isSaveable());
	}

	/**
	 * Loads current properties from a known configuration file
	 * @throws UserAbortException If user cancels procedure of choosing enhancepath etc.
	 * @throws ToolkitOpenException If some higher level exception occurs
	 */
	final void loadFromFile() throws ToolkitOpenException {
		try {
			getCurrentConfigurationSet().tryComplete();
			// The Save action listens for changes, so the first edit after loading enables it
			// through stateChanged().
			getCurrentConfigurationSet().addChangeListener(fileSaveAction);
			load();
			showFreshPanel();
		} catch (ConfigurationFile.ConfigurationContextException e) {
			masterController.showModalMessage("Could not parse options. "+e.getMessage(),
				"Error reading file. ", JOptionPane.ERROR_MESSAGE);
			throw new ToolkitOpenException("Could not parse options. "+e.getMessage());
		} catch (FileNotFoundException e) {
			masterController.showModalMessage("Could not find file. "+e.getMessage(), "Error loading file. ",
				JOptionPane.ERROR_MESSAGE);
			throw new ToolkitOpenException("Could not parse options. "+e.getMessage());
		} catch (IOException e) {
			masterController.showModalMessage("Could not load options. "+e.toString(), "Error loading from file.",
				JOptionPane.ERROR_MESSAGE);
			throw new ToolkitOpenException("Could not load options. "+e.getMessage());
		} catch (SelectionAbortedException e) {
			throw new UserAbortException("enhancepath selection");
		}
	}

	/** Open Editor. Tries to create file if not existent, shows error dialogs etc. */
	public void open(String uri, DBServiceRetriever retriever) throws ToolkitOpenException {
		// Every open starts from a new configuration object bound to the given path. Existing
		// files are loaded; missing ones are created and initialised empty.
		setCurrentConfigurationSet(new ConfigurationFile());
		File optFile = new File(uri);
		getCurrentConfigurationSet().setLocation(optFile);
		if (optFile.exists()) {
			loadFromFile();
		} else {
			try {
				optFile.createNewFile();
				createNewConfiguration();
			} catch (IOException ex) {
				masterController.showModalMessage("Could not create file. "+ex.getMessage(), "Error loading file. ",
					JOptionPane.ERROR_MESSAGE);
				throw new ToolkitOpenException("Cannot create '"+optFile+"':"+ex.toString());
			}
		}
	}

	/**
	 * Paints this component for the first time or after dataInvalidationEvent.
	 * Loads current properties from file.
	 * Inits widgets corresponding to file and shows them
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (! (getCurrentConfigurationSet() == null)) {
			// This is where a configuration restored by readExternal gets loaded for the first
			// time. isLoaded() stops later repaints from loading again after a success. On failure
			// the widgets are replaced by a plain message panel.
			if (!getCurrentConfigurationSet().isLoaded() && getCurrentConfigurationSet().isLoadable()) {
				try {
					loadFromFile();
				} catch (ToolkitOpenException e) {
					showPlainPanel(new String[] {
						"Unable to display "+getCurrentConfigurationSet().getLocation(),
						e.getMessage()});
				}
			}
		}
	}

	/**
	 * The object implements the readExternal method to restore its
	 * contents by calling the methods of DataInput for primitive
	 * types and Object for objects, String and arrays.  The
	 * readExternal method must read the values in the same sequence
	 * and with the same types as were written by writeExternal.
	 *
	 * @param in the stream to read data from in order to restore the
	 * object
	 * @exception IOException if I/O errors occur
	 * @serialData whether a configuration is present (boolean);
	 * 	if so, its enhance path (File[]) and its location (File)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// A false flag leaves no configuration set. Otherwise only the enhance path and location
		// are restored; the options themselves are loaded later, when paint() finds them not yet
		// loaded.
		boolean showThis = in.readBoolean();

		if (showThis) {
			File[] enhancePath = (File[])in.readObject();

			File optionsLocation = (File)in.readObject();

			ConfigurationFile conf = new ConfigurationFile();
			conf.setEnhancePath(enhancePath);
			conf.setLocation(optionsLocation);

			setCurrentConfigurationSet(conf);
		}
	}

	/**
	 * Discards properties in memory and rereads them from a known configuration file.
	 */
	final void reload() {
		try {
			getCurrentConfigurationSet().clearCache();
			getCurrentConfigurationSet().tryComplete();
			load();
			showFreshPanel();
		} catch (IOException e) {
			masterController.showModalMessage("caught: "+e,"Could not load.", JOptionPane.ERROR_MESSAGE);
		} catch (SelectionAbortedException e) {
			/* Ok!*/
		}
	}

	/**
	 * Saves the options represented by this component.
	 */
	public void save() {
		try {
			// A negative result means the user cancelled the cleanup dialog, so nothing is
			// written. Declining the cleanup returns the number of problems found, which is zero
			// or more, so the save still goes ahead with the problems left in place.
			int c = cleanInteratively(getCurrentConfigurationSet(), false, false);
			if (c >= 0) {
				_save();
				fileSaveAction.setEnabled(shouldSave());
			}
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "caught: "+ex, "Could not save.", JOptionPane.ERROR_MESSAGE);
		} finally {
			// This runs whether the save succeeded, failed or was cancelled, so the Save action
			// always ends up reflecting the current state of the file.
			fileSaveAction.setEnabled(shouldSave());
		}
	}

	/**
	 * Save current options content in a new file.
	 * ensureIsComplete() must have been called before on configurationFile.
	 * Set enable state for save action depending on saveability.
	 */
	final void saveAs() {
		try {
			File target = confFileChooser.browseForNewOptionFile();
			// The new location is set before ensureIsComplete and _save, so both work on the
			// chosen target file.
			getCurrentConfigurationSet().setLocation(target);
			// PropertyChangeSupport fires whenever old and new values are both null. Passing null
			// twice therefore always makes listeners fetch the new title.
			firePropertyChange("title", null, null); // force title retrieval
			confFileChooser.ensureIsComplete(getCurrentConfigurationSet());
			_save();
			// shouldSave() needs zero discards. Resetting them here lets the Save action become
			// enabled again after Save As.
			getCurrentConfigurationSet().resetNumberOfDiscards();
		} catch (SelectionAbortedException ex) {
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "caught: "+ex, "Could not save.",JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Notifies this component where to store options persistently */
	private void setCurrentConfigurationSet(ConfigurationFile newCurrentSet) {
		masterController.setCurrentConfigurationSet(newCurrentSet);
	}

	/**
	 * Adjusts states of several actions due to changes in this components state.
	 * Don't call this when component is currently showing something else, but connected to
	 * a configuration set.
	 * @see MainComponent
	 * @see #shouldSave()
	 */
	public void setEnabled(boolean someProperty) {
		super.setEnabled(someProperty);
		fileOpenAction.setEnabled(someProperty && getCurrentConfigurationSet() != null);
		// Save stays disabled while the component is disabled or shouldSave() is false, even if
		// other actions are enabled.
		fileSaveAction.setEnabled(someProperty && shouldSave());
		fileSaveAsAction.setEnabled(someProperty);
		indexAddAction.setEnabled(someProperty);
		databaseAddAction.setEnabled(someProperty);
	}

	/**
	 * Sets readonly state for this component.
	 *
	 * @param isReadOnly the new readonly state
	 */
	public void setReadOnly(boolean isReadOnly) {}

	/**
	 * Sets a new uri as location of the current configuration.
	 */
	public void setURI(String uri) {
		getCurrentConfigurationSet().setLocation(new File(uri));
	}

	public boolean shouldSave() {
		// Save is offered only for an existing configuration that is saveable and has no discards
		// recorded.
		return
			(getCurrentConfigurationSet() != null) &&
			getCurrentConfigurationSet().isSaveable() &&
			getCurrentConfigurationSet().getNumberOfDiscards() == 0;
	}

	/**
	 * Displays the entries and information from the configuration file.
	 */
	final void showFreshPanel() {
		// render panel
		removeAll();
		this.optionEditorPanel = new OptionEditorPanel();
		ClassesPersistenceConfiguration classPh = getCurrentConfigurationSet().getPersistenceConfiguration();
		this.optionEditorPanel.init(classPh, masterController);
		this.add(optionEditorPanel, BorderLayout.CENTER);
		this.optionEditorPanel.addItemSelectionListener(this.itemRemoveAction);
		this.invalidate();
		this.validate();
	}

	/**
	 * Replaces the content of this component by plain messages.
	 * This is used instead of the option widgets when for
	 * some reason the usual widgets cannot be displayed.
	 */
	private final void showPlainPanel(String[] text) {
		removeAll();
		add(GuiHelper.getPlainMessagePanel(text));
	}

	public void shutdown() {
	}

	public String toString() {
		return "OptionEditorMain: " + getCurrentConfigurationSet();
	}

	/**
	 * The object implements the writeExternal method to save its
	 * contents by calling the methods of DataOutput for its primitive
	 * values or calling the writeObject method of ObjectOutput for
	 * objects, strings, and arrays.
	 *
	 * @serialData whether a configuration is present (boolean);
	 * 	if so, its enhance path (File[]) and its location (File)
	 * @param out the stream to write the object to
	 * @exception IOException Includes any I/O exceptions that may occur
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		ConfigurationFile optFile = getCurrentConfigurationSet();
		if (optFile != null) {
			// The stream layout is a boolean flag, then the enhance path as File[], then the
			// location as File. readExternal reads the same order, so both methods must change
			// together.
			out.writeBoolean(true);

			out.writeObject(optFile.getEnhancePath());
			out.writeObject(optFile.getLocation());
		} else {
			out.writeBoolean(false);
		}
	}

	static class SaveAction extends AbstractAction implements ChangeListener {
		private final OptionEditorMain owner;

		SaveAction(OptionEditorMain aOwner) {
			this.owner = aOwner;
			putValue(Action.NAME, "Save");
			putValue(Action.SHORT_DESCRIPTION, "Saves options file changes");
		}

		public void actionPerformed(ActionEvent evt) {
			owner.save();
		}

		public void setEnabled(boolean isEnabled) {
			super.setEnabled(isEnabled);
		}

		public void stateChanged(ChangeEvent e) {
			// Any change to the configuration enables Save, whatever the change was.
			setEnabled(true);
		}
	}

	static class RemoveAction extends AbstractAction implements ItemSelectionListener {
		private final OptionEditorMain owner;
		private Configuration conf;
		private String typeName;
		private int type;

		RemoveAction(OptionEditorMain aOwner) {
			this.owner = aOwner;
			this.typeName = "";
			putValue(Action.NAME, "Remove");
			putValue(Action.SHORT_DESCRIPTION, "Removes the selected configuration item from the options file");
		}

		public void actionPerformed(ActionEvent evt) {
			// 1: database, 4: index definition, 12: schema
			switch (type) {
			case 1:
				owner.masterController.removeDatabase(conf.getName());
				break;
			case 4:
				owner.masterController.removeIndex(conf.getName());
				break;
			case 12 :
				owner.masterController.removeSchema(conf.getName());
				break;
			default :
				System.err.println("Unable to remove type: "+type);
			}
		}

		/** Something was selected. */
		public void itemSelected(ItemSelectionEvent evt) {
			this.type = evt.getType();
			switch (evt.getType()) {
			case 1:
				this.typeName = "database";
				break;
			case 4:
				this.typeName = "index definition";
				break;
			case 12 :
				this.typeName = "schema";
				break;
			// An unknown type resets the action to an empty state, so a later Remove only reaches
			// the default branch of actionPerformed and logs the type.
			default :
				this.typeName = "";
				this.type = -1;
				this.conf = null;
				putValue(Action.NAME, "Remove");
				return;
			}
			this.conf = evt.getConfiguration();
			// The action's name shows what will be removed, for example "Remove index definition"
			// followed by the item's name.
			putValue(Action.NAME, "Remove "+typeName+" "+conf.getName());
		}
	}
}

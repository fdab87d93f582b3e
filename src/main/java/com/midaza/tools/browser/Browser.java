package com.midaza.tools.browser;

import com.midaza.product.Product;
import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.classtree.ClassTree;
import com.midaza.tools.browser.collectiontable.CollectionTable;
import com.midaza.tools.browser.common.BrowserSelectionEvent;
import com.midaza.tools.browser.common.BrowserSelectionListener;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.DatabaseChangeEvent;
import com.midaza.tools.browser.common.DatabaseChangeListener;
import com.midaza.tools.browser.common.HasActions;
import com.midaza.tools.browser.common.ObjectView;
import com.midaza.tools.browser.objecttree.AbstractNode;
import com.midaza.tools.browser.objecttree.CollectionNode;
import com.midaza.tools.browser.objecttree.MapNode;
import com.midaza.tools.browser.objecttree.ObjectHistory;
import com.midaza.tools.browser.objecttree.ObjectHistoryItem;
import com.midaza.tools.browser.objecttree.ObjectTree;
import com.midaza.tools.misc.gui.ImageProvider;
import com.midaza.tools.misc.gui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.jdo.JDOUserException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * This is the base panel in a browser and contains the logic and panels to
 * navigate through a database. It contains four panels for database access:
 * <ul> <li>the extent table which displays the extent of the selected class
 * <li>a browse panel which displays the class hierarchy logically as a tree
 * <li>a browse panel which displays the selected object as tree
 * <li>a form based view on a selected object. </ul> <p>
 * 
 * The JSplitPanes mainSplitter, topSplitter and bottomSplitter divide the
 * panes of this JComponent. <p>
 */
public class Browser extends JComponent implements Externalizable, HasActions,
		DatabaseChangeListener, DBServiceRetriever {
	/**
	 * Shared by every Browser; only getActions reads it, to decide whether commit, abort and save
	 * are offered.
	 */
	public static boolean WRITE_SUPPORT = false;

	/**
	 * Directory where all persistent files from this browser will be stored.
	 */
	private static File settingsDir = Product.getOrGuessProduct()
			.getPersistentUserDir();

	private JSplitPane mainSplitter = new JSplitPane();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JSplitPane topSplitter = new JSplitPane();
	private JSplitPane bottomSplitter = new JSplitPane();

	private ObjectTree objectTree = new ObjectTree();
	private CollectionTable extentTable = new CollectionTable();
	private ObjectView objectView = new ObjectView();
	private ClassTree classTree;

	private JComboBox historyBox;

	/**
	 * A retriever for the database service.
	 */
	private transient DBServiceRetriever dbServiceRetriever;

	HistoryManager historyManager;

	private LayoutOptions layoutOptions;
	private transient ChangeListener optionsListener;

	/**
	 * The name under which this browser has been opened. It is stored with the
	 * externalized state.
	 */
	private String openName;

	/** Indicates, if this Browser has write transactions to commit or abort. */
	boolean shouldSave;

	/**
	 * Shared re-enabler queued with invokeLater, so recording stays off until the events queued by
	 * the selection change have run.
	 */
	private transient Runnable historyManagerEnabler = new Runnable() {
		public void run() {
			historyManager.setEnabled(true);
		}
	};

	/* ----- Actions ----- */
	private transient Action backAction;
	private transient Action forwardAction;
	transient Action commitAction;
	transient Action abortAction;
	private transient Action saveAction = new SaveAction(this);

	private static final long serialVersionUID = -6652984693241585413L;

	/**
	 * Constructor of <code>Browser</code>. A Browser wraps a number of
	 * different components in order to show them in a GUI.
	 */
	public Browser() {
		// A failing jbInit is only printed, so the component can be left with some panels unwired.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Checks if the history related actions should be enabled.
	 */
	private void checkHistoryButtons(JComboBox historyBox) {
		final int index = historyBox.getSelectedIndex();
		final int items = historyBox.getItemCount();
		forwardAction.setEnabled(index > 0);
		backAction.setEnabled(index < items - 1);
	}

	void classTree_classSelected(BrowserSelectionEvent event) {
		// Type 2 with an extent shows that extent; type 2 without an extent leaves the table
		// unchanged; any other type resets the table to the retriever alone.
		if (event.getSelectionType() == 2) {
			final ClassMetaData meta = (ClassMetaData) event.getSelection();
			if (((ClassMetaData) meta).getHasExtent()) {
				String className = meta.getName();
				extentTable.setSource(className, dbServiceRetriever);
			}
		} else
			extentTable.setSource(dbServiceRetriever);
	}

	void classTree_indexSelected(BrowserSelectionEvent event) {
	}

	void cleanSplitter() {
		// Empties every slot first, so switching layouts leaves no pane in a slot this layout does
		// not use.
		mainSplitter.setBottomComponent(null);
		mainSplitter.setTopComponent(null);
		topSplitter.setBottomComponent(null);
		topSplitter.setTopComponent(null);
		bottomSplitter.setBottomComponent(null);
		bottomSplitter.setTopComponent(null);
	}

	private void clearHistory() {
		historyBox.removeAllItems();
		saveObjectHistory();
	}

	void configureMainSpitterAM() {
		cleanSplitter();
		mainSplitter.setOrientation(JSplitPane.VERTICAL_SPLIT);
		topSplitter.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		topSplitter.add(classTree, JSplitPane.LEFT);
		topSplitter.add(extentTable, JSplitPane.RIGHT);
		mainSplitter.add(topSplitter, JSplitPane.TOP);
		bottomSplitter.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		bottomSplitter.add(objectTree, JSplitPane.LEFT);
		bottomSplitter.add(objectView, JSplitPane.RIGHT);
		mainSplitter.add(bottomSplitter, JSplitPane.BOTTOM);
	}

	/**
	 * Two-splitter layout: bottomSplitter and objectView are left out.
	 */
	void configureMainSpitterTK() {
		cleanSplitter();
		mainSplitter.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		mainSplitter.add(classTree, JSplitPane.LEFT);
		topSplitter.setOrientation(JSplitPane.VERTICAL_SPLIT);
		topSplitter.add(extentTable, JSplitPane.TOP);
		topSplitter.add(objectTree, JSplitPane.BOTTOM);
		mainSplitter.add(topSplitter, JSplitPane.RIGHT);
	}

	public void databaseChange(DatabaseChangeEvent event) {
		// Only event type 1 marks the browser as having changes to commit or abort.
		if (event.getEventType() == 1) {
			commitAction.setEnabled(true);
			abortAction.setEnabled(true);
			shouldSave = true;
			saveAction.setEnabled(true);
		}
	}

	void extentTable_noObjectSelected() {
		objectTree.setSource(null);
		objectView.setSource(null);
	}

	void extentTable_objectSelected(BrowserSelectionEvent event) {
		objectTree.setSource(event.getSelection());
	}

	public final Action[] getActions() {
		List classTreeActions = Arrays.asList(classTree.getActions());
		List extentTableActions = Arrays.asList(extentTable.getActions());
		List objectTreeActions = Arrays.asList(objectTree.getActions());
		List objectViewActions = Arrays.asList(objectView.getActions());

		// Order is back, forward, then the write actions when enabled, then each panel's actions.
		ArrayList result = new ArrayList();
		result.add(backAction);
		result.add(forwardAction);
		if (WRITE_SUPPORT) {
			result.add(commitAction);
			result.add(abortAction);
			result.add(saveAction);
		}
		result.addAll(classTreeActions);
		result.addAll(extentTableActions);
		result.addAll(objectTreeActions);
		result.addAll(objectViewActions);
		return (Action[]) result.toArray(new Action[0]);
	}

	/**
	 * Gives the actual DBService corresponding to this Browser.
	 * 
	 * @return the DBService for this Browser.
	 */
	public DBService getDBService() {
		return dbServiceRetriever.getDBService();
	}

	/**
	 * Returns the file where the history for the given URL is stored. If no
	 * such file is mapped yet, a new one is created and its mapping stored.
	 * 
	 * @param url
	 *          the URL of the database
	 * @return File, that has all information concerning the history, i.e. the
	 *         history file name.
	 */
	private static File getHistoryFileFor(String url) throws IOException {
		// browser.map.properties maps a database URL to a file name. An unmapped URL gets the
		// smallest free browser.db.N, starting at 1. With browser.db.1 and browser.db.3 already
		// used, the new file is browser.db.2. Every new mapping rewrites the whole index file.
		Properties historyFiles = new Properties();
		File historyIndexFile = new File(settingsDir, "browser.map.properties");
		if (historyIndexFile.isFile()) {
			FileInputStream isInStream = new FileInputStream(historyIndexFile);
			try {
				historyFiles.load(isInStream);
			} finally {
				isInStream.close();
			}
			String historyFileName;
			if ((historyFileName = historyFiles.getProperty(url)) != null) {
				return new File(settingsDir, historyFileName);
			}
		} else {
			historyIndexFile.createNewFile();
		}
		// File has not been created in a previous session, since
		// 1. No map.properties file was available OR
		// 2. There was no property entry.
		// Create a new history file, e.g. for a new database.
		int historyIndex = 1;
		boolean collision = false;
		// The loop ends once historyIndex names a file that no mapping uses.
		while (!collision) {
			if (historyFiles.values().contains("browser.db." + historyIndex)) {
				historyIndex++;
			} else {
				collision = true;
			}
		}
		File historyFile = new File(settingsDir, "browser.db."
				+ historyIndex);
		historyFile.createNewFile();
		historyFiles.put(url, "browser.db." + historyIndex);
		FileOutputStream osOutStream = new FileOutputStream(historyIndexFile);
		historyFiles
				.store(
						osOutStream,
						"These are the mappings from database URLs to files that store the object history for these databases");
		osOutStream.close();
		return historyFile;
	}

	/**
	 * Returns the name which has been used by readExternal to open this Browser.
	 * 
	 * @return String name
	 */
	public String getOpenName() {
		return openName;
	}

	/**
	 * Gives the connection URL of this Browser.
	 * 
	 * @see HistoryManager
	 * 
	 * @return String with the URL, or "none" if no database is connected.
	 */
	public String getTitle() {
		// "none" is also the key under which history is stored when no service is connected.
		if (dbServiceRetriever == null || getDBService() == null)
			return "none";
		return getDBService().getConnectionURL();
	}

	void history_path_selected(ActionEvent event) {
		JComboBox cb = (JComboBox) event.getSource();
		// Text typed into the editable box is tried first as an object id, then as a path; only a
		// path failure is shown to the user.
		if (!(cb.getSelectedItem() instanceof ObjectHistoryItem)) {
			// The item was not being selected but edited
			String oid = (String) cb.getEditor().getItem();
			if (oid != null && !oid.equals("")) {
				try {
					showObject(oid);
				} catch (PersistentObjectNotFoundException pex) {
					try {
						setCurrentPath(oid);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(this, ex.toString(),
								"FastObjects Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		} else {
			// an existing item has been selected by the user or by
			// the history box buttons.
			ObjectHistoryItem i = (ObjectHistoryItem) cb.getSelectedItem();
			// Recording is off while an existing entry is re-shown, so going back or forward adds
			// no new entry.
			historyManager.setEnabled(false);
			setCurrentPath(i.getPath());
			SwingUtilities.invokeLater(historyManagerEnabler);
		}
		checkHistoryButtons(cb);
	}

	private void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		classTree = new ClassTree();
		extentTable.addBrowserSelectionListener(new BrowserSelectionListener() {
			public void nodeSelected(BrowserSelectionEvent evt) {
				switch (evt.getSelectionType()) {
				case 1:
					extentTable_objectSelected(evt);
					break;

				case 6:
					extentTable_noObjectSelected();
					break;
				}
			}
		});
		objectTree.addBrowserSelectionListener(new BrowserSelectionListener() {
			public void nodeSelected(BrowserSelectionEvent evt) {
				switch (evt.getSelectionType()) {
				case 1:
				case 5:
					objectTree_objectSelected(evt);
					break;
				}
			}
		});
		objectTree
				.addBrowserSynchronizeListener(new BrowserSelectionListener() {
					public void nodeSelected(BrowserSelectionEvent evt) {
						switch (evt.getSelectionType()) {
						case 1:
							objectTree_synchronizeObject(evt);
						}
					}
				});
		classTree.addBrowserSelectionListener(new BrowserSelectionListener() {
			public void nodeSelected(BrowserSelectionEvent evt) {
				if (evt.getSelectionType() == 2
						|| evt.getSelectionType() == 3) {
					classTree_classSelected(evt);
				} else if (evt.getSelectionType() == 4) {
					classTree_indexSelected(evt);
				}
			}
		});

		classTree.setPreferredSize(new Dimension(290, 230));
		extentTable.setPreferredSize(new Dimension(310, 230));
		objectTree.setPreferredSize(new Dimension(290, 230));
		objectView.setPreferredSize(new Dimension(310, 230));
		// Must be a HistoryManager.HistoryBox; setHistory below casts it.
		historyBox = new HistoryManager.HistoryBox(new ObjectHistory());
		historyBox.setEditable(true);
		historyBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				history_path_selected(evt);
			}
		});
		historyManager = new HistoryManager();
		// This listener calls checkHistoryButtons, which needs the back and forward actions
		// created further down.
		historyManager
				.addHistoryChangeListener(new HistoryManager.HistoryChangeListener() {
					public void historyChanged(ObjectHistoryItem path) {
						checkHistoryButtons(historyBox);
					}
				});
		historyManager.setHistory((HistoryManager.HistoryBox) historyBox);
		historyManager.addPathProviderAt(classTree, 0);
		historyManager.addPathProviderAt(extentTable, 0);
		historyManager.addPathProviderAt(extentTable, 1);
		historyManager.addPathProviderAt(extentTable, 2);
		historyManager.addPathProviderAt(objectTree, 3);
		JToolBar nav = new JToolBar();
		backAction = new HistoryBackAction(this);
		ToolButton backToolButton = new ToolButton(backAction);
		forwardAction = new HistoryForwardAction(this);
		ToolButton forwardToolButton = new ToolButton(forwardAction);
		commitAction = new CommitAction(this);
		commitAction.setEnabled(false);
		// enabled by databaseChange, which is registered in setSource
		abortAction = new AbortAction(this);
		abortAction.setEnabled(false);

		nav.setLayout(new BorderLayout());
		final JPanel controlPanel = new JPanel();
		controlPanel.setBorder(BorderFactory.createEmptyBorder());
		controlPanel.add(backToolButton);
		controlPanel.add(forwardToolButton);
		nav.add(controlPanel, BorderLayout.WEST);
		nav.add(historyBox, BorderLayout.CENTER);
		this.add(nav, BorderLayout.NORTH);

		// honor options
		layoutOptions = (LayoutOptions) BasicOption
				.findOption("com.midaza.tools.browser.LayoutOptions");
		optionsListener = new LayoutOptionsListener();
		layoutOptions.addChangeListener(optionsListener);

		// The same layout choice is made in readExternal and in LayoutOptionsListener.
		if (layoutOptions.getSplitPaneLayout().equals("3-Pane Layout")) {
			configureMainSpitterTK();
		} else {
			configureMainSpitterAM();
		}
		this.add(mainSplitter, BorderLayout.CENTER);
	}

	void objectTree_objectSelected(BrowserSelectionEvent event) {
		// Assumes the selection is a TreePath whose last component is an AbstractNode.
		AbstractNode treeNode = (AbstractNode) ((TreePath) event.getSelection())
				.getLastPathComponent();
		Object oprop = treeNode.getValue();
		historyManager.updateNow();
		// For a map entry, type 1 shows the value and any other type (5) shows the key.
		if (oprop instanceof Map.Entry) {
			if (event.getSelectionType() == 1) {
				oprop = ((Map.Entry) oprop).getValue();
			} else {
				oprop = ((Map.Entry) oprop).getKey();
			}
		}
		objectView.setSource(oprop);
	}

	/**
	 * Re-roots the browser on the selected value: the class tree shows its class, the extent
	 * selection is cleared with -1, and the object tree shows the value. Values of any other kind
	 * are ignored.
	 */
	void objectTree_synchronizeObject(BrowserSelectionEvent event) {
		AbstractNode treeNode = (AbstractNode) ((TreePath) event.getSelection())
				.getLastPathComponent();
		Object oprop = treeNode.getValue();
		if (oprop instanceof GenericObject) {
			ClassMetaData dbinfo = ((GenericObject) oprop).getDatabaseClass();
			classTree.showClass(dbinfo);
			extentTable.select(-1);
			objectTree.setSource(oprop);
		} else if (oprop instanceof Collection) {
			// A Collection value implies a CollectionNode, whose real value is what gets
			// re-rooted.
			Object o = ((CollectionNode) treeNode).getRealValue();
			classTree.showClass(o.getClass().getName(), getDBService()
					.getPersistenceManager());
			extentTable.select(-1);
			objectTree.setSource(o);
		} else if (oprop instanceof Map) {
			Object o = ((MapNode) treeNode).getRealValue();
			classTree.showClass(o.getClass().getName(), getDBService()
					.getPersistenceManager());
			extentTable.select(-1);
			objectTree.setSource(o);
		}
	}

	/**
	 * Reads the browser state: applies the layout options, restores the
	 * divider locations of the splitters and the open name. <p>
	 * 
	 * @param in
	 *          the input stream from which the state is retrieved from
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// During deserialization the public constructor has already run jbInit; this replaces the
		// layout options listener and re-applies the current layout.
		if (layoutOptions != null && optionsListener != null)
			layoutOptions.removeChangeListener(optionsListener);
		layoutOptions = (LayoutOptions) BasicOption
				.findOption("com.midaza.tools.browser.LayoutOptions");
		optionsListener = new LayoutOptionsListener();
		layoutOptions.addChangeListener(optionsListener);

		if (layoutOptions.getSplitPaneLayout().equals("3-Pane Layout")) {
			configureMainSpitterTK();
		} else {
			configureMainSpitterAM();
		}

		// Read order must match writeExternal: three divider locations, then the open name.
		mainSplitter.setDividerLocation(in.readInt());
		topSplitter.setDividerLocation(in.readInt());
		bottomSplitter.setDividerLocation(in.readInt());
		openName = in.readUTF();
	}

	/**
	 * Forces a display update of all panels.
	 */
	private void refreshDisplay() {
		classTree.refreshDisplay();
		objectTree.refreshDisplay();
		extentTable.refreshDisplay();
		objectView.refreshDisplay();
	}

	/**
	 * Removes the splitters from the browser. Invoked when the browser is shut
	 * down. <p>
	 */
	private final void removeSplitter() {
		cleanSplitter();
		remove(mainSplitter);
	}

	/**
	 * Commits the changes of the underlying database. <p>
	 */
	public void save() {
		getDBService().commit();
	}

	/**
	 * Stores the object history and the reordered class infos to disk in the
	 * settings directory.
	 */
	void saveObjectHistory() {
		// Without a service nothing is written.
		if (dbServiceRetriever != null && getDBService() != null)
			try {
				File hfile = getHistoryFileFor(getTitle());
				BufferedWriter writer = new BufferedWriter(new FileWriter(hfile));
				historyManager.writeHistoryTo(writer);
				writer.close();
				//beginning of saving the class Info
				String ciFile = hfile.getAbsolutePath() + ".ci";
				File file = new File(ciFile);
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				Iterator cmds = getDBService().getAllClassMetaData();
				while (cmds.hasNext()) {
					ClassMetaData curMD = (ClassMetaData) cmds.next();
					ClassInfo curCI = ClassInfo.getClassInfo(curMD);
					if (curCI.isReordered()) {
						oos.writeObject(curMD.getName());
						oos.writeObject(curCI.getFieldMappings());
						oos.writeObject(curCI.getPrimaryFields());
					}
				}
				oos.close();
				//end of saving the class info
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, "Error writing to history.\n"
						+ ex.getMessage(), "FastObjects Error",
						JOptionPane.ERROR_MESSAGE);
			}
	}

	/**
	 * Sets the active state of this browser determining if time consuming
	 * updates are allowed. <p>
	 * 
	 * @param active
	 *          if true then the display is current, otherwise the view is
	 *          outdated
	 */
	public void setActive(boolean active) {
		// Null checks allow calls before the panel fields are set.
		if (extentTable != null)
			extentTable.setActive(active);
		if (objectTree != null)
			objectTree.setActive(active);
	}

	/**
	 * Selects an item in the browsers view. Can be used for connecting the
	 * browser to a history manager or for implementing an URL-functionality.
	 * 
	 * @see HistoryManager
	 */
	public void setCurrentPath(String path) {
		classTree.setCurrentPath(path);
		extentTable.setCurrentPath(path);
		objectTree.setCurrentPath(path);
		checkHistoryButtons(historyBox);
	}

	/**
	 * Sets the name which has been used by readExternal to open this Browser.
	 * 
	 * @param name
	 *          the name under which this browser is accessible
	 */
	public void setOpenName(String name) {
		openName = name;
	}

	/**
	 * Connects this browser to a database service.
	 * 
	 * @param dbServiceRetriever
	 *          the retriever of the database service. If it or its service is
	 *          null, only a warning is printed.
	 */
	public void setSource(DBServiceRetriever dbServiceRetriever) {
		if (dbServiceRetriever != null
				&& dbServiceRetriever.getDBService() != null) {
			// Must be stored before getDBService and getTitle are used below.
			this.dbServiceRetriever = dbServiceRetriever;
			// The saved reorderings are applied after generate, onto the generated class infos.
			ClassInfo.generate(getDBService().getAllClassMetaData());
			String fileName = getTitle();
			try {
				// For a new URL this call creates the mapping; the second call below finds it, so
				// both use the same file.
				File hfile = getHistoryFileFor(fileName);
				String ciFile = hfile.getAbsolutePath();
				File file = new File(ciFile + ".ci");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);
					ObjectInputStream ois = new ObjectInputStream(bis);
					// reads entries until the end of the file ends the loop
					// with an exception
					try {
						while (true) {
							String className = (String) ois.readObject();
							int[] fieldMapping = (int[]) ois.readObject();
							int[] primaryFields = (int[]) ois.readObject();
							ClassInfo ci = ClassInfo.getClassInfo(GenericSupport
									.getGenericClass(getDBService()
											.getPersistenceManager(), className));
							ci.setFieldMappings(fieldMapping);
							ci.setPrimaryFields(primaryFields);
						}
					} finally {
						ois.close();
					}
				}
			} catch (java.io.IOException ioe) {
			} catch (java.lang.ClassNotFoundException cnfe) {
			}
			classTree.setSource(this.dbServiceRetriever);
			// Panel selections are cleared so nothing from a previous source stays shown.
			extentTable.setSource(null);
			extentTable.setDBServiceRetriever(this.dbServiceRetriever);
			objectTree.setSource(null);
			objectTree.setDBServiceRetriever(this.dbServiceRetriever);
			objectView.setSource(null);
			objectView.setDBServiceRetriever(this.dbServiceRetriever);
			try {
				File hfile = getHistoryFileFor(fileName);
				BufferedReader reader = new BufferedReader(new FileReader(hfile));
				try {
					historyManager.readHistoryFrom(reader);
				} finally {
					reader.close();
				}
				checkHistoryButtons(historyBox);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this,
						"Warning: Cannot open history file." + ioe.getMessage(),
						"FastObjects Warning", JOptionPane.WARNING_MESSAGE);
				// clearHistory also writes the now-empty history back to the file.
				clearHistory();
			} catch (RuntimeException e) { // e.g. ClassCastException
				clearHistory();
			}
			// Registered last, so change events arrive only after the browser is wired to this
			// service.
			getDBService().addDatabaseChangeListener(this);
		} else {
			System.err
					.println("Warning: unsupported use of Browser. "
							+ "May not activate a new database, if one is already assigned.");
		}
	}

	/**
	 * Check if the Browser has changes to commit.
	 */
	public boolean shouldSave() {
		return shouldSave;
	}

	/**
	 * Displays the object with the given object id. <p>
	 * 
	 * @param objectId
	 *          the string representation of the object id to display
	 */
	public void showObject(java.lang.String objectId)
			throws PersistentObjectNotFoundException {
		// Null and empty ids fail at once without a database lookup.
		if (objectId == null || objectId.equals("")) {
			throw new PersistentObjectNotFoundException(
					"No valid ObjectId: " + objectId);
		}
		try {
			Object obj = getDBService().getPersistenceManager().getObjectById(
					com.midaza.jdo.ObjectIds.makeObjectId(objectId), true);
			if (obj instanceof GenericObject) {
				final ClassMetaData dbinfo = ((GenericObject) obj).getDatabaseClass();
				classTree.showClass(dbinfo);
			} else {
				classTree.showClass(obj.getClass().getName(), getDBService()
						.getPersistenceManager());
			}
			objectTree.setSource(obj);
		} catch (JDOUserException ex) {
			// Lookup failures all become PersistentObjectNotFoundException; history_path_selected
			// then retries the text as a path.
			throw new PersistentObjectNotFoundException("No such persistent object."
					+ ex.getMessage());
		}
                catch (NoSuchElementException ex)
                {
		  throw new PersistentObjectNotFoundException("No such persistent object."
	     	                + ex.getMessage());
                }
                catch (NumberFormatException ex)
                {
		  throw new PersistentObjectNotFoundException("No such persistent object."
	     	                + ex.getMessage());
                }
	}

	/**
	 * Any parent should invoke this method to ensure that all resources are
	 * released when this browser is to be disposed.
	 */
	public void shutdown() {
		this.grabFocus();
		// Uncommitted changes are discarded, not committed.
		if (dbServiceRetriever != null && getDBService() != null)
			getDBService().abort();
		//we do not want to track this anymore
		layoutOptions.removeChangeListener(optionsListener);

		classTree.dispose();
		extentTable.dispose();
		objectTree.dispose();
		objectView.dispose();

		removeSplitter();
		// Runs last, while the service is still reachable; it needs the URL and the class
		// metadata.
		saveObjectHistory();
	}

	/**
	 * Stores the browser state. <p>
	 * 
	 * @param out
	 *          the output stream where the state is stored in
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(mainSplitter.getDividerLocation());
		out.writeInt(topSplitter.getDividerLocation());
		out.writeInt(bottomSplitter.getDividerLocation());
		// getOpenName() must be non-null; writeUTF does not accept null.
		out.writeUTF(getOpenName());
	}

	static class HistoryBackAction extends AbstractAction {
		final Browser browser;

		public HistoryBackAction(Browser browser) {
			super("Back");
			this.browser = browser;
			this.putValue(Action.SMALL_ICON, ImageProvider.getInstance().getIcon(
					24));
		}

		public void actionPerformed(ActionEvent evt) {
			final int items = browser.historyBox.getItemCount();
			if (items > 0) {
				final int index = browser.historyBox.getSelectedIndex();
				// With nothing selected, back selects the newest entry at index 0.
				if (index != -1) {
					if (index + 1 < items) {
						browser.historyManager.setEnabled(false);
						browser.historyBox.setSelectedIndex(index + 1);
						SwingUtilities.invokeLater(browser.historyManagerEnabler);
					}
				} else {
					// no path in edit box -> select first path
					browser.historyManager.setEnabled(false);
					browser.historyBox.setSelectedIndex(0);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							browser.historyManager.setEnabled(true);
						}
					});
				}
			}
		}
	}

	private static class HistoryForwardAction extends AbstractAction {
		private final Browser browser;

		public HistoryForwardAction(Browser browser) {
			super("Forward");
			this.browser = browser;
			this.putValue(Action.SMALL_ICON, ImageProvider.getInstance().getIcon(
					23));
		}

		public void actionPerformed(java.awt.event.ActionEvent evt) {
			if (browser.historyBox.getItemCount() > 0) {
				final int index = browser.historyBox.getSelectedIndex();
				// Forward moves toward index 0, the newest entry.
				if (index > 0) {
					browser.historyManager.setEnabled(false);
					browser.historyBox.setSelectedIndex(index - 1);
					SwingUtilities.invokeLater(browser.historyManagerEnabler);
				}
			}
		}
	}

	// Begin: Just for WRITE_SUPPORT.
	private static class CommitAction extends AbstractAction {
		private final Browser browser;

		private CommitAction(Browser browser) {
			super("Commit");
			this.browser = browser;
		}

		public void actionPerformed(ActionEvent evt) {
			browser.getDBService().commit();
			// Commit, abort and save are all disabled together; databaseChange enables them again.
			browser.commitAction.setEnabled(false);
			browser.abortAction.setEnabled(false);
			browser.shouldSave = false;
			browser.saveAction.setEnabled(false);
		}
	}

	private static class AbortAction extends AbstractAction {
		private final Browser browser;

		private AbortAction(Browser browser) {
			super("Abort");
			this.browser = browser;
		}

		public void actionPerformed(ActionEvent evt) {
			browser.getDBService().abort();
			browser.commitAction.setEnabled(false);
			browser.abortAction.setEnabled(false);
			browser.shouldSave = false;
			browser.saveAction.setEnabled(false);
			// Shown values may predate the abort, so every panel is redrawn.
			browser.refreshDisplay();
		}
	}

	// End: Just for WRITE_SUPPORT.

	private class LayoutOptionsListener implements ChangeListener {
		LayoutOptionsListener() {
		}

		public void stateChanged(ChangeEvent evt) {
			LayoutOptions opt = (LayoutOptions) evt.getSource();
			if (opt.getSplitPaneLayout().equals("3-Pane Layout")) {
				configureMainSpitterTK();
			} else {
				configureMainSpitterAM();
			}
		}
	}
}

/*
 * Runs the main window of a desktop database toolkit: a JFrame that hosts browsers, options
 * editors and other MainComponent panels, either as tabs or as internal frames on a desktop pane,
 * and rebuilds that container whenever the layout option changes. Opening goes through
 * openMainComponent, which picks a component class, opens the database, reuses a matching open
 * component or else creates, registers and records a new one in a ten-entry history. Menu and tool
 * bar entries are MultiplexAction proxies that fireActiveChanged and updateActions rebind to the
 * same-named actions of the active component. The window serializes itself as Externalizable:
 * shutdown writes the workspace and a small start file, and ArgListener reads them back on the
 * event thread at start, falling back to a default window. init must run after construction or
 * deserialization to build the remaining menus and bind the options.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.product.Product;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.LayoutOptions;
import com.midaza.tools.browser.ViewOptions;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.SimpleDBServiceRetriever;
import com.midaza.tools.misc.gui.ActionMenu;
import com.midaza.tools.misc.gui.ExtensionFileFilter;
import com.midaza.tools.misc.gui.ImageProvider;
import com.midaza.tools.misc.gui.MDIDesktopPane;
import com.midaza.tools.misc.gui.PInternalFrame;
import com.midaza.tools.misc.gui.ToolButton;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

/**
 * Holds one toolkit window; the static theApp points at the live one, which findMainComponent and
 * the copy, cut and paste actions go through. A window comes from deserialization (the public
 * constructor plus readExternal) or from createDefaultMain, and init is called on it afterwards in
 * every shown path.
 */
public class Main extends JFrame implements Externalizable, ToolkitConstants {


	/**
	 * Lazily filled class references: each use site loads the class by name on first need and
	 * reuses the cached Class afterwards, and loadClassByName turns a missing class into
	 * NoClassDefFoundError.
	 */
	static Class optionEditorMainClassCache;
	static Class deployToolMainClassCache; 
	static Class browserMainClassCache;
	static Class databaseInfoClassCache;
	static Class jInternalFrameClassCache;
	
	/**
	 * Class of the options editor component, resolved once during class initialization; the
	 * options-file actions and the -edit argument open this class.
	 */
	static Class optionEditorClass;
	static {
		optionEditorClass = ( optionEditorMainClassCache != null ? 
			optionEditorMainClassCache : (optionEditorMainClassCache = loadClassByName( "com.midaza.tools.dbtoolkit.OptionEditorMain")));
	}
	/**
	 * Per-user settings directory taken from the product's persistent user directory; the history,
	 * workspace, start and log files all live in it. The block that sets it runs before the File
	 * fields below, which depend on it, because static initializers run in textual order.
	 */
	public static File poetDir;
	static Class deployToolMainClass;
	static Class browserMainClass;
	static {
		com.midaza.product.Product product = com.midaza.product.Product.getOrGuessProduct();
		poetDir = product.getPersistentUserDir();
		deployToolMainClass = ( deployToolMainClassCache != null ? 
			deployToolMainClassCache : (deployToolMainClassCache = loadClassByName( "com.midaza.tools.dbtoolkit.DeployToolMain")));
		browserMainClass = ( browserMainClassCache != null ? browserMainClassCache :
			(browserMainClassCache = loadClassByName( "com.midaza.tools.dbtoolkit.BrowserMain")));
	}
	/**
	 * One history entry per line in the form title,uri,class name; the constructor reads at most
	 * ten lines and save rewrites the whole file from databaseHistory.
	 */
	private final static File historyFile = new File(poetDir,	"toolkit.history");
	/**
	 * saveFile stores the project file path and the look-and-feel class name written by shutdown
	 * and read at start; defaultProject is the workspace file used until another project is set.
	 */
	private final static File saveFile =	new File(poetDir, "toolkit.main"),	defaultProject = new File(poetDir,		"toolkit.project");

	/**
	 * Passed inverted to setReadOnly for every new component, so components open read-only while
	 * this is false.
	 */
	private boolean readWriteMode = false;
	/**
	 * Every open component in the order it was added; writeExternal stores them in this order, and
	 * the per-frame iconified and maximized flags are indexed by the same positions.
	 */
	private transient java.util.List	mainComponents = new java.util.ArrayList();
	/**
	 * Most recent entries first, at most ten; entry i corresponds to item i of lastUsedMenu, which
	 * lastUsedListener relies on. writeExternal does not write it, so it survives only through
	 * historyFile.
	 */
	private java.util.LinkedList databaseHistory = new java.util.LinkedList();
	private transient javax.swing.JMenu lastUsedMenu,	windowMenu;
	private transient java.awt.event.ActionListener	lastUsedListener;
	private transient javax.swing.JMenuBar menuBar;
	/**
	 * At most one of tabbedPane and desktop is non-null once a layout is set, since cleanUpMode
	 * nulls the old one; fillWindowMenu and the next and previous actions tell the layouts apart
	 * by desktop being null.
	 */
	transient javax.swing.JTabbedPane tabbedPane;
	transient com.midaza.tools.misc.gui.MDIDesktopPane desktop;	
	/**
	 * The container currently added to the content pane, removed again by cleanUpMode before
	 * another one is added.
	 */
	private transient javax.swing.JComponent showingComponent;
	private transient javax.swing.JLabel statusBar;	
	
	/**
	 * Current layout mode, compared with the LayoutOptions constants; it is null until the first
	 * setLayoutMode, which is why cleanUpMode returns at once on a null old mode.
	 */
	transient String layoutMode;
	/**
	 * Layout option object watched by optionsListener, so a changed layout mode rebuilds the
	 * window through setLayoutMode.
	 */
	private LayoutOptions mDIOptions;
	private javax.swing.event.ChangeListener optionsListener;

	/**
	 * Listener attached to every internal frame; a new one is created each time a desktop is built
	 * or frames are read back.
	 */
	private transient javax.swing.event.InternalFrameAdapter internalFrameListener;
	/**
	 * Keeps currentMain in step with the selected tab; index -1 means no tab and makes the active
	 * component null. Events fire only when the selection really moves to another component.
	 */
	private transient javax.swing.event.ChangeListener	tabSelectionListener	= new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				int selectedIndex =	((javax.swing.SingleSelectionModel)	evt.getSource()).getSelectedIndex();
				MainComponent selectedComp =	selectedIndex == -1 ?	null : (MainComponent)tabbedPane.getComponentAt(selectedIndex);
				if(selectedComp != currentMain)
					fireActiveChanged( currentMain, selectedComp);
			}
		};

	/**
	 * Workspace file that save writes this window into; openProject and ArgListener set it to the
	 * file they loaded from.
	 */
	private File project = defaultProject;
	transient private javax.swing.JMenu actionMenu = new javax.swing.JMenu("Actions");
	/**
	 * Per-component frame states read by readExternal and applied once after the window is shown,
	 * then dropped; they start as empty arrays, so a default window has nothing to restore.
	 */
	private boolean[] iconified, maximized;
	/**
	 * Frame that was selected when the workspace was written; it is selected again after start-up.
	 */
	private javax.swing.JInternalFrame selectedFrame;
	/**
	 * Active component, null when none; only fireActiveChanged assigns it.
	 */
	MainComponent currentMain;
	static Main theApp;
	/**
	 * One file chooser shared by every window and action; getFileChooser resets its filters and
	 * title between uses.
	 */
	static private javax.swing.JFileChooser	filechooser;
	private static final long serialVersionUID = 4461102553656582148L;

	/**
	 * Runs for new windows and for deserialization, since Externalizable needs this public
	 * no-argument constructor; it only loads the history and builds the File menu, leaving the
	 * rest to init and readExternal.
	 */
	public Main() {
		actionMenu.setMnemonic('A');
		iconified = new boolean[0];
		maximized = new boolean[0];
		// Refreshes the window title when the active component's title changes, and the tab or
		// frame title for any component. A null property name, which means several properties
		// changed, counts as a title change.
		titleListener = new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				if((e.getPropertyName() == null) || (e.getPropertyName().equals("title"))) {
					MainComponent m =	(MainComponent)e.getSource();
					if(m == currentMainComponent())
						updateTitle();
					updateComponentsURI(m);
				}
			}
		};
		// Shared by the Actions, Indexes and View menus: on opening, each ActionMenu child is
		// filled from its action's Commands collection and enabled only if the action is; on
		// closing, the submenus are emptied again, so they always show the current commands.
		subMenuFillerListener = new javax.swing.event.MenuListener() {

			public void menuCanceled(javax.swing.event.MenuEvent e) {}

			public void menuSelected(javax.swing.event.MenuEvent e) {
				java.awt.Component comps[] = ((javax.swing.JMenu)e.getSource()).getMenuComponents();
				for(int i = 0; i < comps.length; i++) {
					if(!(comps[i] instanceof ActionMenu))
						continue;
					ActionMenu menu = (ActionMenu)comps[i];
					javax.swing.Action action = menu.getAction();
					if(action.isEnabled()) {
						fillSubMenu(menu, action);
						menu.setEnabled(true);
					} else {
						menu.setEnabled(false);
					}
				}
			}

			public void menuDeselected(javax.swing.event.MenuEvent e) {
				java.awt.Component comps[] = ((javax.swing.JMenu)e.getSource()).getMenuComponents();
				for(int i = 0; i < comps.length; i++) {
					if(comps[i] instanceof ActionMenu)
						((ActionMenu)comps[i]).removeAll();
				}
			}
		};
		// Button labels for the save dialogs; answers are compared by identity with these
		// elements, index 0 meaning save and index 2 cancel.
		saveOptions = new String[] { "Save", "Discard Changes", "Cancel" };
		// Closing the frame goes through shutdown; the close operation it sets decides whether the
		// frame then really closes, because JFrame applies the default close operation after the
		// window listeners have run.
		addWindowListener(new java.awt.event.WindowAdapter() {

			public void windowClosing(java.awt.event.WindowEvent e) {
				shutdown();
			}
		});
		try {
			if(poetDir.isDirectory()) {
				try {
					// A missing history file just leaves the history empty; lines past the tenth
					// are ignored.
					java.io.LineNumberReader s = new java.io.LineNumberReader(new java.io.FileReader(historyFile));
					try {
						String str;
						while((str = s.readLine()) != null && databaseHistory.size() < 10)
							databaseHistory.add(str);
					} finally {
						s.close();
					}
				} catch(java.io.FileNotFoundException e) { }
			}
			else
			if(poetDir.isFile()) {
				// A plain file where the settings directory belongs means nothing can be stored
				// there, so the user is warned and start-up goes on.
				javax.swing.JOptionPane.showMessageDialog(this,
						new StringBuffer("Couldn't create directory ").append(poetDir.toString())
							.append("\nYour settings and history will not be saved.")
							.toString(),
						"FastObjects Error", 0);
			} else {
				// Creates the settings directory on first run so the history and workspace can be
				// written later.
				poetDir.mkdir();
			}
		} catch(java.io.IOException e) {
			javax.swing.JOptionPane.showMessageDialog(this, e.getMessage(), "FastObjects Error", javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		// Only the File menu is added here; init appends the other menus to this same bar, so init
		// is meant to run once per window.
		menuBar = new javax.swing.JMenuBar();
		menuBar.add(makeFileMenu());
	}



	/**
	 * Finds an open component for a name and class. Browsers match when the connection URL
	 * registered for name equals the one registered for the component's URI, so two spellings of
	 * one database find the same browser; a name with no registered database gives null. Other
	 * classes need the exact class and a URI equal ignoring case, so app.PTJ finds a component
	 * opened as app.ptj.
	 */
	private MainComponent _findMainComponent(String name, Class cls) {
		if(cls == browserMainClass) {
			javax.jdo.PersistenceManagerFactory pmf = DatabaseManager.get().getDatabase(name);
			if(pmf == null)
				return null;
			String conURL = pmf.getConnectionURL();
			MainComponent m;
			Iterator iter = getMainComponents();
			do {
				if(!iter.hasNext())
					return null;
				m = (MainComponent) iter.next();
			} while( m.getClass() != browserMainClass || 
				!DatabaseManager.get().getDatabase(m.getURI()).getConnectionURL().equals(conURL) );
			return m;
		} else {
			MainComponent m;
			Iterator iter = getMainComponents();
			do {
				if(!iter.hasNext())
					return null;
				m = (MainComponent) iter.next();
			} while(!m.getURI().equalsIgnoreCase(name) || !(m.getClass() == cls));
			return m;
		}
	}

	/**
	 * Brings an existing component forward and returns it, or returns null so the caller creates
	 * one. In floating layout its internal frame is de-iconified, selected and raised; a vetoed
	 * change is only printed.
	 */
	private MainComponent activateMainComponent(String name, Class cls) {
		MainComponent comp = findMainComponent(name, cls);
		if(comp == null)
			return null;
		toFront();
		if(layoutMode.equals(LayoutOptions.TABBED_LAYOUT))
			tabbedPane.setSelectedComponent(comp);
		else
		if(layoutMode.equals(LayoutOptions.FLOATING_LAYOUT)) {
			javax.swing.JInternalFrame frame = (javax.swing.JInternalFrame)javax.swing.SwingUtilities.getAncestorOfClass( 
				( jInternalFrameClassCache != null ? jInternalFrameClassCache : 
					(jInternalFrameClassCache = loadClassByName( "javax.swing.JInternalFrame")) ), comp);
			try {
				frame.setIcon(false);
				frame.setSelected(true);
			} catch(java.beans.PropertyVetoException e) {
				System.out.println(e);
			}
			frame.moveToFront();
		}
		updateTitle();
		return comp;
	}

	/**
	 * Adds mc to whichever container exists, registers it and listens for its title. Selecting the
	 * new tab or frame right away makes it the active component through the tab listener or the
	 * internal frame listener.
	 */
	public void addMainComponent(MainComponent mc) {
		if(tabbedPane != null) {
			tabbedPane.addTab(mc.getTitle(), mc.getIcon(), mc);
			tabbedPane.setSelectedComponent(mc);
		}
		if(desktop != null) {
			javax.swing.JInternalFrame jif = new PInternalFrame(mc.getTitle(), true, true, true, true);
			if(mc.getIcon() != null)
				jif.setFrameIcon(mc.getIcon());
			jif.addInternalFrameListener(internalFrameListener);
			jif.getContentPane().add(mc);
			jif.pack();
			jif.setVisible(true);
			desktop.add(jif);
			jif.moveToFront();
			try {
				jif.setSelected(true);
			} catch(java.beans.PropertyVetoException _ex) { }
		}
		mainComponents.add(mc);
		updateTitle();
		mc.addPropertyChangeListener(titleListener);
	}

	/**
	 * Resolves a class by name at run time and turns ClassNotFoundException into
	 * NoClassDefFoundError, so a missing toolkit class surfaces as an Error instead of a checked
	 * exception.
	 */
	static Class loadClassByName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Tears down the current container before a new layout is built. The active component is
	 * deactivated first, while its container still exists. Components are not shut down:
	 * setLayoutMode adds them to the new container, which takes them out of their old parents.
	 */
	private void cleanUpMode(String oldMode) {
		if(oldMode == null)
			return;
		fireActiveChanged( currentMain, null);
		if(oldMode.equals(LayoutOptions.TABBED_LAYOUT)) {
			tabbedPane.getModel().removeChangeListener(tabSelectionListener);
			tabbedPane = null;
		}
		else
		if(oldMode.equals(LayoutOptions.FLOATING_LAYOUT)) {
			javax.swing.JInternalFrame jifs[] = desktop.getAllFrames();
			for(int i = 0; i < jifs.length; i++) {
				jifs[i].setVisible(false);
				desktop.remove(jifs[i]);
			}
			desktop = null;
		}
		if(showingComponent != null)
			getContentPane().remove(showingComponent);
	}

	/**
	 * Closes a component on request from code, as the tab popup and the deployment settings do: it
	 * leaves its tab or frame, is unregistered and is then shut down.
	 */
	void closeMainComponent(MainComponent mc) {
		if(layoutMode.equals(LayoutOptions.TABBED_LAYOUT)) {
			tabbedPane.remove(mc);
			removeMainComponent(mc);
			mc.shutdown();
		} else {
			javax.swing.JInternalFrame jif =
				(javax.swing.JInternalFrame)javax.swing.SwingUtilities.getAncestorOfClass( (jInternalFrameClassCache != null ?
					jInternalFrameClassCache : (jInternalFrameClassCache = loadClassByName( "javax.swing.JInternalFrame")) 
				), mc);
			try {
				jif.setClosed(true);
			} catch(java.beans.PropertyVetoException _ex) { }
			removeMainComponent(mc);
			mc.shutdown();
		}
	}

	/**
	 * Builds a fresh window when no workspace could be loaded: 80 percent of the screen with a
	 * floor of 700 by 560, so an 800 by 600 screen gives 640 by 480, raised to 700 by 560. theApp
	 * is set before init, and the floating layout is then forced whatever the option says.
	 */
	private static Main createDefaultMain() {
		java.awt.Dimension screenSize =	java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		Main main = new Main();
		theApp = main;
		int newHeight = (int)((double)screenSize.height * .80000000000000004D);
		if(newHeight < 560)
			newHeight = 560;
		int newWidth = (int)((double)screenSize.width * .80000000000000004D);
		if(newWidth < 700)
			newWidth = 700;
		main.setSize(newWidth, newHeight);
		main.init();
		main.setLayoutMode(LayoutOptions.FLOATING_LAYOUT);
		return main;
	}

	/**
	 * Tool bar along the top; the options-file button appears only when the product includes the
	 * options editor.
	 */
	private void createToolBar() {
		javax.swing.JToolBar bar = new javax.swing.JToolBar();
		bar.add(new ToolButton(databaseOpenAction));
		if(Product.get().optionsEditor())
			bar.add(new ToolButton(optionFileOpenAction));
		bar.add(new ToolButton(fileSaveAction));
		bar.add(new ToolButton(fileSaveAsAction));
		bar.add(new ToolButton(exitApplicationAction));
		getContentPane().add(bar, "North");
	}

	MainComponent currentMainComponent() {
		return currentMain;
	}

	/**
	 * Adds the JMenuItems stored under the action's Commands key. An empty collection gives one
	 * disabled Empty item, and a missing collection leaves the submenu empty.
	 */
	private void fillSubMenu(javax.swing.JMenu menu, javax.swing.Action action) {
		java.util.Collection items = (java.util.Collection)action.getValue("Commands");
		if(items != null) {
			Iterator iter = items.iterator();
			if(iter.hasNext()) {
				for(; iter.hasNext(); menu.add((javax.swing.JMenuItem) iter.next()));
			} else {
				javax.swing.JMenuItem emptyItem = new javax.swing.JMenuItem("Empty");
				emptyItem.setEnabled(false);
				menu.add(emptyItem);
			}
		}
	}

	/**
	 * Appends one check item per open component to the Window menu, checked for the selected tab
	 * or frame, and returns the added items so menuDeselected can remove exactly those. Tab
	 * children are passed as Component, which picks the constructor that takes the title from the
	 * MainComponent; desktop frames come in the desktop's order and pick the JInternalFrame
	 * constructor.
	 */
	private Iterator fillWindowMenu() {
		java.util.ArrayList items =	new ArrayList();
		if(desktop == null) {
			java.awt.Component comps[] = tabbedPane.getComponents();
			for(int i = 0; i < comps.length; i++) {
				ChildMenuItem item = new ChildMenuItem(this, comps[i]);
				item.setState(i == tabbedPane.getSelectedIndex());
				item.setIcon(tabbedPane.getIconAt(i));
				item.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(java.awt.event.ActionEvent e) {
						java.awt.Component comp = ((Main.ChildMenuItem)e.getSource()).getCorrComponent();
						tabbedPane.setSelectedComponent(comp);
					}
				});
				windowMenu.add(item);
				items.add(item);
			}
		} else {
			JInternalFrame jif[] = desktop.getAllFramesInOrder();
			for(int i = 0; i < jif.length; i++) {
				ChildMenuItem item = new ChildMenuItem(this, jif[i]);
				item.setState(jif[i].isSelected());
				item.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(java.awt.event.ActionEvent e) {
						java.awt.Component comp = ((Main.ChildMenuItem)e.getSource()).getCorrComponent();
						desktop.setSelectedFrame((JInternalFrame)comp);
					}
				});
				item.setIcon(jif[i].getFrameIcon());
				windowMenu.add(item);
				items.add(item);
			}
		}
		return items.iterator();
	}

	/**
	 * Static lookup for other classes; returns null while theApp is unset.
	 */
	public static MainComponent findMainComponent(String name, Class cls) {
		return theApp == null ? null : theApp._findMainComponent(name, cls);
	}

	/**
	 * The one place that changes the active component. Title, multiplexed actions and the Actions
	 * menu are refreshed first, then the previous component gets event 3002 and the new one event
	 * 3001, each carrying the other side as its argument. Either side may be null.
	 */
	protected void fireActiveChanged(MainComponent previous, MainComponent newc) {
		currentMain = newc;
		updateTitle();
		updateActions();
		if(previous != null)
			previous.processMcEvent(new MainComponentEvent(previous, 3002, newc));
		if(newc != null)
			newc.processMcEvent(new MainComponentEvent(newc, 3001, previous));
	}

	/**
	 * Called after mc has left mainComponents, so the sizes are the remaining counts: fewer than
	 * two disables next and previous, and none also disables tile and cascade.
	 */
	protected void fireMcClosed(MainComponent mc) {
		if(mainComponents.size() < 2) {
			nextWindowAction.setEnabled(false);
			previousWindowAction.setEnabled(false);
			if(mainComponents.size() == 0) {
				tileAction.setEnabled(false);
				cascadeAction.setEnabled(false);
			}
		}
		if(mc == currentMain)
			fireActiveChanged( mc, null);
	}

	/**
	 * Called after mc was added: tile and cascade are enabled only on the desktop, and next and
	 * previous need at least two components.
	 */
	protected void fireMcOpened(MainComponent mc) {
		if(layoutMode.equals(LayoutOptions.FLOATING_LAYOUT)) {
			tileAction.setEnabled(true);
			cascadeAction.setEnabled(true);
		}
		if(mainComponents.size() > 1) {
			nextWindowAction.setEnabled(true);
			previousWindowAction.setEnabled(true);
		}
	}

	/**
	 * Resends the activation event to a component that stayed active, naming itself as the other
	 * side.
	 */
	protected void fireReactivated(MainComponent mc) {
		if(mc != null)
			mc.processMcEvent(new MainComponentEvent(mc, 3001, mc));
	}

	/**
	 * The chooser keeps its directory between uses, starting at user.dir. Filters added by
	 * prepareForOptionsFiles are dropped on each later call and the title is reset, so every
	 * caller sets its own.
	 */
	final javax.swing.JFileChooser getFileChooser() {
		if(filechooser == null) {
			filechooser = new JFileChooser();
			filechooser.setCurrentDirectory(new File(System.getProperty("user.dir", "")));
		} else {
			filechooser.resetChoosableFileFilters();
		}
		filechooser.setDialogTitle("Select");
		return filechooser;
	}

	private Iterator getMainComponents() {
		return mainComponents.iterator();
	}

	private Iterator getMultiplexActions() {
		return muxActions.iterator();
	}

	/**
	 * Completes a window after construction or deserialization. The layout is set before the menus
	 * so that tabbedPane or desktop exists, the Actions menu is built from the current component,
	 * and all options are fired last, after every menu and the tool bar exist.
	 */
	private void init() {
		enableEvents(8L);
		javax.swing.FocusManager.setCurrentManager(new javax.swing.DefaultFocusManager());
		// A new text field hands out the keymap that text fields share, so these bindings send
		// copy, cut and paste through the toolkit actions in every such field, on the same keys as
		// the Edit menu accelerators.
		Keymap map = (new JTextField()).getKeymap();
		map.addActionForKeyStroke(KeyStroke.getKeyStroke(67, 2, false), copyAction);
		map.addActionForKeyStroke(KeyStroke.getKeyStroke(88, 2, false), cutAction);
		map.addActionForKeyStroke(KeyStroke.getKeyStroke(86, 2, false), pasteAction);
		// The layout option is looked up by class name. If readExternal already applied the same
		// mode, setLayoutMode returns at once; later changes arrive through optionsListener.
		mDIOptions = (LayoutOptions)BasicOption.findOption("com.midaza.tools.browser.LayoutOptions");
		optionsListener = new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				LayoutOptions source = (LayoutOptions)e.getSource();
				setLayoutMode(source.getMDILayoutMode());
			}
		};
		mDIOptions.addChangeListener(optionsListener);
		setLayoutMode(mDIOptions.getMDILayoutMode());
		menuBar.add(makeEditMenu());
		menuBar.add(makeDatabaseMenu());
		menuBar.add(makeIndexMenu());
		menuBar.add(makeViewMenu());
		if(Product.get().deploymentTools())
			menuBar.add(makeDeployMenu());
		// actionMenu already exists from its field initializer; makeActionMenu refills that same
		// object, so later calls from updateActions change the menu that sits on the bar.
		actionMenu = makeActionMenu();
		menuBar.add(actionMenu);
		menuBar.add(makeWindowMenu());
		menuBar.add(makeHelpMenu());
		setJMenuBar(menuBar);
		createToolBar();
		statusBar = new JLabel();
		getContentPane().add(statusBar, "South");
		BasicOption.fireAllOptions();
	}

	public static void main(String argv[]) {
		// The running instance may have another working directory, so files go over as absolute paths.
		for(int i = 0; i + 1 < argv.length; i++)
			if((argv[i].equalsIgnoreCase("-db") || argv[i].equalsIgnoreCase("-conf")) && new java.io.File(argv[i + 1]).exists())
				argv[i + 1] = new java.io.File(argv[i + 1]).getAbsolutePath();
		// Hands the arguments and an ArgListener to the argument handler; the listener's
		// initialize and newArguments callbacks do the real start-up work.
		com.midaza.tools.misc.ArgumentHandler.getInstance()
			 .startApplication(21983, argv, new ArgListener());
	}

	/**
	 * Rebuilds the Actions menu from the active component. Actions marked with Has Cmds become
	 * submenus filled on demand, the others plain items. The menu is enabled only if that
	 * component has at least one action. The filler listener is removed before it is added, so
	 * repeated rebuilds keep a single registration.
	 */
	private javax.swing.JMenu makeActionMenu() {
		actionMenu.removeAll();
		boolean enabled = false;
		MainComponent m = currentMainComponent();
		if(m != null) {
			javax.swing.Action actions[] = m.getActions();
			for(int i = 0; i < actions.length; i++)
				if(actions[i].getValue("Has Cmds") != null)
					actionMenu.add(new ActionMenu(actions[i]));
				else
					actionMenu.add(actions[i]);

			enabled = actions.length > 0;
		}
		actionMenu.setEnabled(enabled);
		actionMenu.removeMenuListener(subMenuFillerListener);
		actionMenu.addMenuListener(subMenuFillerListener);
		return actionMenu;
	}

	private javax.swing.JMenu makeDatabaseMenu() {
		javax.swing.JMenu menu = new javax.swing.JMenu("Databases");
		menu.setMnemonic('D');
		menu.add(databaseAddAction).setMnemonic('A');
		menu.add(dbCheckRefsAction).setMnemonic('R');
		menu.add(dbCheckLowLevelAction).setMnemonic('L');
		menu.add(dbInfoAction).setMnemonic('D');
		return menu;
	}

	private javax.swing.JMenu makeDeployMenu() {
		javax.swing.JMenu menu = new javax.swing.JMenu("Deploy");
		menu.setMnemonic('P');
		menu.add(deployAction).setMnemonic('T');
		menu.add(deploySettingsAction).setMnemonic('S');
		return menu;
	}

	private javax.swing.JMenu makeEditMenu() {
		javax.swing.JMenu menu = new javax.swing.JMenu("Edit");
		menu.setMnemonic('E');
		javax.swing.JMenuItem mitem = menu.add(cutAction);
		mitem.setAccelerator(KeyStroke.getKeyStroke(88, java.awt.event.InputEvent.CTRL_MASK));
		mitem.setMnemonic('T');
		mitem = menu.add(copyAction);
		mitem.setAccelerator(KeyStroke.getKeyStroke(67, java.awt.event.InputEvent.CTRL_MASK));
		mitem.setMnemonic('C');
		mitem = menu.add(pasteAction);
		mitem.setAccelerator(KeyStroke.getKeyStroke(86, java.awt.event.InputEvent.CTRL_MASK));
		mitem.setMnemonic('P');
		return menu;
	}

	/**
	 * Recently used items show the first comma-separated part of each history entry, the title; an
	 * entry with no token at all gets no item.
	 */
	private javax.swing.JMenu makeFileMenu() {
		javax.swing.JMenu menu = new javax.swing.JMenu("File");
		javax.swing.JMenuItem mitem;
		menu.setMnemonic('F');
		if(Product.get().optionsEditor())
			menu.add(optionFileNewAction);
		menu.addSeparator();
		menu.add(databaseOpenAction);
		if(Product.get().optionsEditor())
			menu.add(optionFileOpenAction);
		lastUsedMenu = new javax.swing.JMenu("Recently used");
		lastUsedMenu.setMnemonic('R');
		// Finds the clicked item's position and reads the history entry at the same position; for
		// example title,/data/shop,pkg.BrowserMain opens /data/shop with class pkg.BrowserMain. A
		// missing part or an unknown class leaves the click without effect.
		lastUsedListener = new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				javax.swing.JMenuItem sender = (javax.swing.JMenuItem)evt.getSource();
				int maxItems = lastUsedMenu.getItemCount();
				for(int i = 0; i < maxItems; i++)
					if(lastUsedMenu.getItem(i) == sender) {
						String full = (String) databaseHistory.get(i);
						StringTokenizer st = new StringTokenizer(full, ",");
						try {
						st.nextToken();
						String uri = st.nextToken();
						String clsName = st.nextToken();
						openMainComponent(uri, Class.forName(clsName));
						return;
						}
						catch(java.util.NoSuchElementException e) {
						}
						catch(ClassNotFoundException e) {
						}
					}

			}
		};
		java.util.Iterator iter = databaseHistory.iterator();
		while(iter.hasNext()) {
			String full =	iter.next().toString();
			StringTokenizer st = new StringTokenizer(full, ",");
			if(st.hasMoreTokens()) {
				mitem = new javax.swing.JMenuItem(st.nextToken());
				mitem.addActionListener(lastUsedListener);
				lastUsedMenu.add(mitem);
			}
		}
		menu.add(lastUsedMenu);
		menu.addSeparator();
		mitem = menu.add(fileSaveAction);
		mitem.setMnemonic('S');
		mitem.setAccelerator(KeyStroke.getKeyStroke(83, java.awt.event.InputEvent.CTRL_MASK));
		menu.add(fileSaveAsAction).setMnemonic('A');
		menu.addSeparator();
		menu.add(exitApplicationAction).setMnemonic('X');
		return menu;
	}

	private javax.swing.JMenu makeHelpMenu() {
		javax.swing.JMenu menu;
		menu = new javax.swing.JMenu("Help");
		menu.setMnemonic('H');
		menu.add(helpContentsAction).setMnemonic('C');
		menu.add(helpAboutAction).setMnemonic('A');
		return menu;
	}

	/**
	 * The Sort By Index submenu is filled when the Indexes menu opens, through
	 * subMenuFillerListener.
	 */
	private javax.swing.JMenu makeIndexMenu() {
		javax.swing.JMenu menu, menus;
		menu = new javax.swing.JMenu("Indexes");
		menu.setMnemonic('I');
		menu.add(indexAddAction).setMnemonic('A');
		menu.add(dbCheckIndexesAction).setMnemonic('C');
		menus = new ActionMenu(brSortByIndexAction);
		menus.setMnemonic('S');
		menu.addMenuListener(subMenuFillerListener);
		menu.add(menus);
		return menu;
	}

	/**
	 * Layout items come from every LayoutOptions option, where a null item stands for a separator.
	 * Then one radio item per installed look and feel follows, its action command carrying the
	 * class name for LAFActionListener, with the current one preselected by name.
	 */
	private javax.swing.JMenu makeLayoutMenu() {
		javax.swing.JMenu menu = new javax.swing.JMenu("Layout");
		menu.setMnemonic('L');
		javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
		java.util.Collection options = BasicOption.getAllOptions();
		BasicOption option;
		for(Iterator iter = options.iterator(); iter.hasNext();)
			if((option = (BasicOption)iter.next()) instanceof LayoutOptions) {
				javax.swing.JMenuItem items[] = option.getJMenuItems();
				for(int i = 0; i < items.length; i++)
					if(items[i] == null)
						menu.addSeparator();
					else
						menu.add(items[i]);

				if(items.length > 0)
					menu.addSeparator();
			}

		LAFActionListener listener = new LAFActionListener();
		javax.swing.ButtonGroup bgroup = new ButtonGroup();
		String currentPLAF = javax.swing.UIManager.getLookAndFeel().getName();
		javax.swing.UIManager.LookAndFeelInfo lnfs[] =
					javax.swing.UIManager.getInstalledLookAndFeels();
		for(int i = 0; i < lnfs.length; i++) {
			String lnfname =	lnfs[i].getName();
			javax.swing.JRadioButtonMenuItem mitem =	new javax.swing.JRadioButtonMenuItem( lnfname + " L&F");
			if(lnfname.equals(currentPLAF))
				mitem.setSelected(true);
			mitem.setActionCommand(lnfs[i].getClassName());
			mitem.addActionListener(listener);
			bgroup.add(mitem);
			menu.add(mitem);
		}

		return menu;
	}

	/**
	 * Collects the menu items of every ViewOptions option; if none supplies any, the
	 * DisplayOptions items are used instead.
	 */
	private javax.swing.JMenu makeOptionsMenu() {
		BasicOption o;
		javax.swing.JMenuItem mitems[];
		Iterator iter = BasicOption.getAllOptions().iterator();
		javax.swing.JMenu menu = new javax.swing.JMenu("Options");
		menu.setMnemonic('O');
		while(iter.hasNext()) {
			o = (BasicOption)iter.next();
			if(o instanceof ViewOptions) {
				mitems = o.getJMenuItems();
				for(int i = 0; i < mitems.length; i++)
					menu.add(mitems[i]);
			}
		}
		if(menu.getMenuComponentCount() == 0) {
			mitems = BasicOption.findOption("com.midaza.tools.browser.DisplayOptions").getJMenuItems();
			for(int i = 0; i < mitems.length; i++)
				menu.add(mitems[i]);
		}
		return menu;
	}

	/**
	 * The add and remove primary-field submenus are filled on opening by subMenuFillerListener,
	 * like the submenus of the Actions menu.
	 */
	private javax.swing.JMenu makeViewMenu() {
		javax.swing.JMenu menu, menuf;
		menu = new javax.swing.JMenu("View");
		menu.setMnemonic('V');
		menu.add(brShowAllAction).setMnemonic('A');
		menu.add(brShowNextAction).setMnemonic('N');
		menu.add(brShowKeyAction).setMnemonic('K');
		menu.add(brShowValueAction).setMnemonic('V');
		menu.add(brHideAction).setMnemonic('H');
		menuf = new ActionMenu(brAddToPrimaryAction);
		menuf.setMnemonic('T');
		menu.add(menuf);
		menuf = new ActionMenu(brRemoveFromPrimaryAction);
		menuf.setMnemonic('F');
		menu.add(menuf);
		menu.addMenuListener(subMenuFillerListener);
		menu.addSeparator();
		menu.add(makeOptionsMenu());
		menu.add(makeLayoutMenu());
		return menu;
	}

	/**
	 * Only the fixed items are added here; the per-component items are added each time the menu
	 * opens and removed each time it closes, by the listener below.
	 */
	private javax.swing.JMenu makeWindowMenu() {
		javax.swing.JMenuItem mitem;
		windowMenu = new javax.swing.JMenu("Window");
		windowMenu.setMnemonic('W');
		windowMenu.addMenuListener(new javax.swing.event.MenuListener() {
			private Iterator createdItems;
			public void menuCanceled(javax.swing.event.MenuEvent e) {
			}
			public void menuDeselected(javax.swing.event.MenuEvent e) {				
				while (createdItems.hasNext()) {
					windowMenu.remove( (javax.swing.JMenuItem)createdItems.next());					
				}
				}

			public void menuSelected(javax.swing.event.MenuEvent e) {
				createdItems = fillWindowMenu();				
			}
		});
		windowMenu.add(cascadeAction).setMnemonic('C');
		windowMenu.add(tileAction).setMnemonic('T');
		windowMenu.addSeparator();
		mitem = windowMenu.add(nextWindowAction);
		// Next and previous share one key, previous adding Shift.
		mitem.setAccelerator(KeyStroke.getKeyStroke(9, java.awt.event.InputEvent.CTRL_MASK));
		mitem.setMnemonic('N');
		mitem = windowMenu.add(previousWindowAction);
		mitem.setAccelerator(KeyStroke.getKeyStroke(9, java.awt.event.InputEvent.CTRL_MASK + java.awt.event.InputEvent.SHIFT_MASK));
		mitem.setMnemonic('P');
		windowMenu.addSeparator();
		return windowMenu;
	}

	/**
	 * Opens by URI and lets the file extension choose the component class.
	 */
	MainComponent openMainComponent(String uri) {
		return openMainComponent(uri, null);
	}

	/**
	 * Opens or reuses a component and returns it, or null after a failure or cancel. With no
	 * class, .opt and .ptj files pick the options editor and everything else the browser:
	 * conf/app.ptj opens the editor, while mydb and .profile open a browser, since the dot must
	 * come after the first character. For browsers and database info, name becomes the database's
	 * connection URL, so the lookup and the history use that form.
	 */
	MainComponent openMainComponent(String name, Class cls) {
		System.out.println("Opening: " + name);
		MainComponent mcomp;
		MainComponent mc = null;
		if(cls == null) {
			cls = browserMainClass;
			int idx = name.lastIndexOf('.');
			if(idx > 0) {
				String ext = name.substring(idx);
				if(ext.equalsIgnoreCase(".opt") || ext.equalsIgnoreCase(".ptj"))
					cls = ( optionEditorMainClassCache != null ? 
						optionEditorMainClassCache : (optionEditorMainClassCache = 
						loadClassByName( "com.midaza.tools.dbtoolkit.OptionEditorMain")) );
			}
		}
		DBService dbs = new DBService();
		if(cls == browserMainClass || cls == (databaseInfoClassCache != null ? 
				databaseInfoClassCache : (databaseInfoClassCache = loadClassByName( 
				"com.midaza.tools.dbtoolkit.DatabaseInfo"))) ) {
			try {
				dbs.openDB(name);
				dbs.startWrite();
				name = dbs.getConnectionURL();
			} catch(javax.jdo.JDOUserException e) {
				javax.swing.JOptionPane.showMessageDialog(this, "Could not open db. " + e.getMessage(),
						"FastObjects Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				return null;
			} catch(java.net.MalformedURLException e) {
				javax.swing.JOptionPane.showMessageDialog(this, "Couldn't open db. " + e.getMessage(),
						"FastObjects Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		// An already open component is preferred over creating a new one; the lookup uses the
		// resolved name.
		mc = activateMainComponent(name, cls);
		if(mc != null) {
			// The database is already shown, so the service opened above is given back.
			if(dbs.getPersistenceManager() != null) {
				dbs.getTransaction().rollback();
				DatabaseManager.get().close(name);
			}
			return mc;
		}
		// The class needs a no-argument constructor. Any exception from creating or opening it is
		// printed and turns into null, user cancel and open failures being reported in one line.
		try {			
			mcomp = (MainComponent)cls.newInstance();
			mcomp.setReadOnly(!readWriteMode);
			mcomp.open(name, new SimpleDBServiceRetriever(dbs));			
		} catch(UserAbortException e) {
			System.out.println("User canceled: " + e.getMessage());
			return null;
		} catch(ToolkitOpenException e) {
			System.out.println("Couldn't open component: " + e.getMessage());
			return null;
		}
		catch(Exception e) {
			System.out.println("Couldn't open component: " + e);
			e.printStackTrace();
			return null;
		}
		addMainComponent(mcomp);
		name = mcomp.getURI();
		updateComponentsURI(mcomp);
		// Only components that ask to be listed and report a non-empty URI are recorded.
		if(mcomp.wantAppearInList() && name.length() != 0) {
			StringBuffer sb = new StringBuffer(mcomp.getTitle());
			sb.append(",").append(name).append(",").append(mcomp.getClass().getName());
			// At ten entries the last one is dropped before any equal entry is removed and the new
			// one put first, so the history never exceeds ten. The menu follows the same order: an
			// item with the same title is removed before the new item goes to the top.
			if(databaseHistory.size() == 10)
				databaseHistory.remove(9);
			if(lastUsedMenu.getItemCount() == 10)
				lastUsedMenu.remove(9);
			databaseHistory.remove(sb.toString());
			databaseHistory.addFirst(sb.toString());
			javax.swing.JMenuItem mitem = new javax.swing.JMenuItem(mcomp.getTitle());
			mitem.addActionListener(lastUsedListener);
			for(int i = 0; i < lastUsedMenu.getItemCount(); i++)
				if(lastUsedMenu.getItem(i).getText().equals(mcomp.getTitle()))
					lastUsedMenu.remove(i);

			lastUsedMenu.insert(mitem, 0);
		}
		fireMcOpened(mcomp);
		return mcomp;
	}

	/**
	 * Switches to another workspace: the current one is saved, which also shuts down its
	 * components, and hidden; the new window is read, made theApp, completed by init and shown.
	 * Failures in either half are only printed.
	 */
	static void openProject(File newProject, Main inst) {
		System.out.print("Loading current workspace ...");
		System.out.flush();
		try {
			inst.save();
			inst.setVisible(false);
			System.out.println(" done.");
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(newProject)));
			Main main = (Main)ois.readObject();
			theApp = main;
			main.init();
			ois.close();
			main.show();
			main.project = newProject;
			main.updateTitle();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Options files are chosen as files only, with one filter per extension and a combined filter
	 * selected by default.
	 */
	static void prepareForOptionsFiles(JFileChooser fc) {
		fc.setFileSelectionMode(0);
		fc.addChoosableFileFilter(odmgOptionsFileFilter);
		fc.addChoosableFileFilter(cmdLineOptionsFileFilter);
		fc.addChoosableFileFilter(anyOptionsFileFilter);
		fc.setFileFilter(anyOptionsFileFilter);
	}

	/**
	 * Reads what writeExternal wrote, in the same order: window size and location, options,
	 * components, then a floating flag followed by per-frame geometry and states or by the
	 * selected tab index. Options are registered before the layout mode is taken from them, so
	 * setLayoutMode builds the container the saved components go into.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Dimension size = (Dimension)in.readObject();
		Point loc = (Point)in.readObject();
		setSize(size);
		setLocation(loc);
		int nopt = in.readInt();
		for(int i = 0; i < nopt; i++) {
			BasicOption bo = (BasicOption)in.readObject();
			BasicOption.put(bo.getName(), bo);
		}

		setLayoutMode(((LayoutOptions)BasicOption.findOption("com.midaza.tools.browser.LayoutOptions")).getMDILayoutMode());
		int ncomp = in.readInt();
		MainComponent mcs[] = new MainComponent[ncomp];
		// A component that cannot be restored leaves a null slot and is skipped later.
		for(int i = 0; i < ncomp; i++)
			try {
				mcs[i] = (MainComponent)in.readObject();
			} catch(InvalidObjectException e) {
				mcs[i] = null;
			}

		if(in.readBoolean()) {
			PInternalFrame jifs[] = new PInternalFrame[ncomp];
			iconified = new boolean[ncomp];
			maximized = new boolean[ncomp];
			// Frame data is read for every slot, null components included, so the stream stays
			// aligned with what writeExternal wrote.
			for(int i = 0; i < ncomp; i++) {
				jifs[i] = new PInternalFrame("", true, true, true, true);
				jifs[i].setSize((Dimension)in.readObject());
				jifs[i].setLocation((Point)in.readObject());
				iconified[i] = in.readBoolean();
				maximized[i] = in.readBoolean();
				if(in.readBoolean())
					selectedFrame = jifs[i];
			}
			// Frames are added to the desktop directly rather than through addMainComponent, which
			// would pack them and lose the saved size and location.
			internalFrameListener = new InternalBrowserListener(this);
			for(int i = 0; i < ncomp; i++)
				if(mcs[i] != null) {
					mainComponents.add(mcs[i]);
					jifs[i].getContentPane().add(mcs[i]);
					jifs[i].setTitle(mcs[i].getTitle());
					if(mcs[i].getIcon() != null)
						jifs[i].setFrameIcon(mcs[i].getIcon());
					jifs[i].setVisible(true);
					jifs[i].addInternalFrameListener(internalFrameListener);
					desktop.add(jifs[i]);
					fireMcOpened(mcs[i]);
				}

		} else {
			for(int i = 0; i < ncomp; i++)
				if(mcs[i] != null)
					addMainComponent(mcs[i]);

			// The tab selection is restored only after every tab exists.
			tabbedPane.setSelectedIndex(in.readInt());
		}
		updateTitle();
	}

	/**
	 * Unregisters mc without touching its container or shutting it down; callers do that
	 * themselves.
	 */
	final void removeMainComponent(MainComponent mc) {
		mainComponents.remove(mc);
		mc.removePropertyChangeListener(titleListener);
	}

	/**
	 * Writes the history file, serializes this window into the project file and then shuts down
	 * every component, so it is only for a window that is being left.
	 */
	private void save() throws IOException {
		java.io.Writer hfw =	new BufferedWriter(new FileWriter(historyFile.toString(), false));
		String s;
		Iterator iter = databaseHistory.iterator();
		// One entry per line, the format the constructor reads back.
		for(; iter.hasNext(); hfw.write(s + "\n"))
			s = iter.next().toString();

		hfw.close();
		java.io.ObjectOutputStream oos =	new java.io.ObjectOutputStream(
			new java.io.BufferedOutputStream(new java.io.FileOutputStream(project)));
		oos.writeObject(this);
		oos.close();
		MainComponent mc;
		for(iter = getMainComponents(); iter.hasNext(); mc.shutdown()) {
			mc = (MainComponent)iter.next();
			System.out.println(new StringBuffer("Saving Component ").append(mc.getTitle()).toString());
		}

	}

	/**
	 * Asks whether mc's unsaved changes should be saved and returns the chosen element of
	 * saveOptions, which callers compare by identity.
	 */
	final Object saveChoice(MainComponent mc) {
		javax.swing.JOptionPane pane	= new JOptionPane(new StringBuffer(String.valueOf(mc.getTitle())).append("\nhas unsaved changes.").toString(), 3, 1, null, saveOptions, saveOptions[2]);
		pane.selectInitialValue();
		pane.createDialog(this, "FastObjects Question").show();
		return pane.getValue();
	}

	/**
	 * Switches between tabbed and floating layout and does nothing if the mode is unchanged. Every
	 * registered component moves into the new container. The content pane is hidden and shown
	 * again so the replaced child is laid out, and a showing desktop is cascaded once the current
	 * event is done.
	 */
	private void setLayoutMode(String mode) {
		if(mode.equals(layoutMode))
			// nothing to do
		return;
		cleanUpMode(layoutMode);
		layoutMode = mode;
		if(mode.equals(LayoutOptions.TABBED_LAYOUT)) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addMouseListener(new TabbedPaneMouseListener(this));
			Iterator iter = getMainComponents();			
			while(iter.hasNext()) {
				MainComponent mainComp = (MainComponent)iter.next();
				tabbedPane.addTab(mainComp.getTitle(), mainComp.getIcon(), mainComp);
			}

			showingComponent = tabbedPane;
			cascadeAction.setEnabled(false);
			tileAction.setEnabled(false);
			tabbedPane.getModel().addChangeListener(tabSelectionListener);
			// In tabbed layout the selected tab becomes active at once, since the model listener
			// added just before only reports later changes; on the desktop, activation comes from
			// the frame listener.
			fireActiveChanged( null, (MainComponent)tabbedPane.getSelectedComponent());
		} else
		if(mode.equals(LayoutOptions.FLOATING_LAYOUT)) {
			desktop = new MDIDesktopPane();
			desktop.putClientProperty("JDesktopPane.dragMode",	"outline");
			internalFrameListener = new InternalBrowserListener(this);
			Iterator iter = getMainComponents();
			while(iter.hasNext()) {
				MainComponent mainComp = (MainComponent)iter.next();
				JInternalFrame jif = new PInternalFrame(
					mainComp.getTitle(), true, true, true, true);
				if(mainComp.getIcon() != null)
					jif.setFrameIcon(mainComp.getIcon());
				jif.addInternalFrameListener(internalFrameListener);
				jif.getContentPane().add(mainComp);
				jif.pack();
				jif.setVisible(true);
				desktop.add(jif);
			}
			showingComponent = desktop;
			cascadeAction.setEnabled(true);
			tileAction.setEnabled(true);
		}
		if(showingComponent != null) {
			getContentPane().add(showingComponent);
			updateTitle();
			getContentPane().setVisible(false);
			getContentPane().setVisible(true);
			if(desktop != null && desktop.isShowing())
				javax.swing.SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						desktop.cascadeFrames();
					}
				});
		}
	}

	/**
	 * Sets the workspace file for the next save and refreshes the title.
	 */
	void setProject(File newProject) {
		project = newProject;
		updateTitle();
	}

	public void setStatus(String str) { }

	/**
	 * Runs on window close and on Exit. Components with unsaved changes are listed in one dialog:
	 * Cancel keeps the window open and returns, Save saves each listed component. After that the
	 * workspace and the start file with project path and look-and-feel class are written, and the
	 * process exits even if writing failed.
	 */
	final void shutdown() {
		Iterator iter = getMainComponents();
		java.util.List cmps = new ArrayList();
		StringBuffer sb = new StringBuffer("The following component(s) has/have unsaved changes:\n");
		MainComponent mc;
		while(iter.hasNext()) {
			mc = (MainComponent)iter.next();
			if(mc.shouldSave()) {
				cmps.add(mc);
				sb.append(mc.getTitle()).append('\n');
			}
		}
		if(cmps.size() > 0) {
			javax.swing.JOptionPane pane =	new JOptionPane(sb.toString(), 3, 1, null, saveOptions, saveOptions[2]);
			pane.selectInitialValue();
			pane.createDialog(this, "FastObjects Question").show();
			Object answer = pane.getValue();
			if(answer == saveOptions[2]) {
				setDefaultCloseOperation(0);
				return;
			}
			if(answer == saveOptions[0]) {
				for(int i = 0; i < cmps.size(); i++)
					((MainComponent)cmps.get(i)).save();

			}
		}
		setDefaultCloseOperation(2);
		try {
			save();
		    java.io.ObjectOutputStream oos =	new java.io.ObjectOutputStream( new java.io.BufferedOutputStream(new java.io.FileOutputStream(saveFile)));
			oos.writeObject(project);
			oos.writeUTF(javax.swing.UIManager.getLookAndFeel()
							 .getClass().getName());
			oos.close();
		} catch(java.io.IOException e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}
	}

	/**
	 * Points every multiplexed action at the same-named action of the active component, or unbinds
	 * them all when none is active, then rebuilds the Actions menu.
	 */
	private final void updateActions() {
		MainComponent comp = currentMainComponent();
		Iterator iter;
		if(comp != null) {
			javax.swing.Action cmds[] = comp.getActions();
			for(iter = getMultiplexActions(); iter.hasNext();)
				((MultiplexAction)iter.next())
					.setDelegates(comp, cmds);

			comp.setEnabled(true);
		} else {
			for(iter = getMultiplexActions(); iter.hasNext();)
				((MultiplexAction)iter.next()).removeDelegate();

		}
		makeActionMenu();
	}

	/**
	 * Copies mc's title onto its tab or its internal frame.
	 */
	private void updateComponentsURI(MainComponent mc) {
	    String uri = mc.getURI();
		if(layoutMode.equals(LayoutOptions.TABBED_LAYOUT)) {
			int tabNo = tabbedPane.indexOfComponent(mc);
			tabbedPane.setTitleAt(tabNo, mc.getTitle());
		} else 
		if(layoutMode.equals(LayoutOptions.FLOATING_LAYOUT)) {
			JInternalFrame jif = (javax.swing.JInternalFrame) SwingUtilities.getAncestorOfClass( (
				jInternalFrameClassCache != null ? jInternalFrameClassCache : 
					(jInternalFrameClassCache = loadClassByName( "javax.swing.JInternalFrame")))
				, mc);
			jif.setTitle(mc.getTitle());
		}
	}

	/**
	 * The title is the fixed application name, followed by a dash and the active component's title
	 * when there is one.
	 */
	private final void updateTitle() {
		MainComponent comp = currentMainComponent();
		StringBuffer sb = new StringBuffer("FastObjects Database Toolkit");
		sb.append(comp == null ? "" : (new StringBuffer(" - ")).append(comp.getTitle()).toString());
		setTitle(sb.toString());
	}

	/**
	 * Shows the object named by details in the browser already open for fileNm; nothing happens if
	 * none is open.
	 */
	public void viewBadRef(String fileNm, String details) {
		MainComponent mc = activateMainComponent(fileNm, browserMainClass);
		if(mc != null)
			((BrowserMain)mc).showObject(details);
	}

	/**
	 * Writes the window state in the order readExternal reads it. An iconified window is restored
	 * first, and a window nearly filling the screen is stored at 90 percent: 1900 by 1060 on a
	 * 1920 by 1080 screen is larger than 1870 by 1030 and becomes 1728 by 972.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		int i = 0, ncomp = 0;
		if(getState() == 1)
			setState(0);
		Dimension size = getSize();
		Dimension screenSize =	Toolkit.getDefaultToolkit().getScreenSize();
		if(size.width > screenSize.width-50 && size.height > screenSize.height-50)
			size.setSize((int)Math.ceil((double)screenSize.width *.89999999999999999D), (int)Math.ceil((double)screenSize.height *.89999999999999999D));
		out.writeObject(size);
		// getLocationOnScreen needs the window to be showing on screen.
		out.writeObject(getLocationOnScreen());
		java.util.Collection col = BasicOption.getAllOptions();
		out.writeInt(col.size());
		javax.swing.JInternalFrame jif;
		for(Iterator iter = col.iterator(); iter.hasNext(); out.writeObject(iter.next()));
		ncomp = mainComponents.size();
		out.writeInt(ncomp);
		for(i = 0; i < ncomp; i++)
			out.writeObject(mainComponents.get(i));

		boolean bmodes = layoutMode.equals(LayoutOptions.FLOATING_LAYOUT);
		out.writeBoolean(bmodes);
		if(bmodes) {
			for(i = 0; i < ncomp; i++) {
				boolean maximum;
				jif = ((javax.swing.JInternalFrame)javax.swing.SwingUtilities.getAncestorOfClass( 
					(jInternalFrameClassCache != null ? jInternalFrameClassCache : 
						(jInternalFrameClassCache = loadClassByName( "javax.swing.JInternalFrame"))),
						(MainComponent)mainComponents.get(i)));
				// A maximized frame is restored first so its normal size and location are stored;
				// the maximized flag is written separately and applied again at start.
				if(maximum = jif.isMaximum())
					try {
						jif.setMaximum(false);
					} catch(java.beans.PropertyVetoException _ex) { }
				out.writeObject(jif.getSize());
				out.writeObject(jif.getLocation());
				out.writeBoolean(jif.isIcon());
				out.writeBoolean(maximum);
				out.writeBoolean(jif.isSelected());
			}

		} else {
			out.writeInt(tabbedPane.getSelectedIndex());
		}
	}

	/**
	 * Filters for options files; they are static, so all windows and the shared chooser use the
	 * same instances.
	 */
	static private final FileFilter odmgOptionsFileFilter	= new ExtensionFileFilter("opt", "FastObjects ODMG options file");
	static private final FileFilter cmdLineOptionsFileFilter = new ExtensionFileFilter("ptj",	"FastObjects command line options file");
	static private final FileFilter anyOptionsFileFilter = new ExtensionFileFilter(new String[] { "ptj", "opt"	}, "All known options files");
	/**
	 * Opens one or more database files. Multi-selection is on only for this dialog, and opening is
	 * posted to the event queue so the dialog is gone before the databases open.
	 */
	public final javax.swing.AbstractAction databaseOpenAction = new javax.swing.AbstractAction("Open Database") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int returnVal;
				final javax.swing.JFileChooser chooser =	getFileChooser();
				chooser.setDialogTitle("Select Database File");
				chooser.setFileFilter(null);
				chooser.setMultiSelectionEnabled(true);
				returnVal = chooser.showOpenDialog(Main.this);
				// read before multi-selection is switched off, which clears the selected files
				final File files[] = chooser.getSelectedFiles();
				chooser.setMultiSelectionEnabled(false);
				switch(returnVal) {
				case javax.swing.JFileChooser.APPROVE_OPTION:
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for(int i = 0; i < files.length; ++i)
								openMainComponent(files[i].getAbsolutePath());
						}

					});
					return;

				case 2:
				default:
					return;

				case javax.swing.JFileChooser.ERROR_OPTION:
					break;
				}
				javax.swing.JOptionPane.showMessageDialog(Main.this,
						"An error occurred opening the file.", "FastObjects Error", 0);
			}
		};

	/**
	 * Creates an options file by opening the options editor on a path from a save dialog, which
	 * may name a file that does not exist yet.
	 */
	public final javax.swing.AbstractAction optionFileNewAction = new javax.swing.AbstractAction("Create default options file") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int returnVal;
				javax.swing.JFileChooser chooser = getFileChooser();
				prepareForOptionsFiles(chooser);
				chooser.setDialogTitle("Create options file");
				chooser.setApproveButtonText("Save");
				returnVal = chooser.showSaveDialog(Main.this);
				switch(returnVal) {
				case javax.swing.JFileChooser.APPROVE_OPTION:
					File file =	chooser.getSelectedFile();
					openMainComponent(file.getPath(), optionEditorClass);
					break;

				case 2:
					return;

				default:
					return;

				case javax.swing.JFileChooser.ERROR_OPTION:
					javax.swing.JOptionPane.showMessageDialog(Main.this,
								"An error occurred opening the file.",
								"FastObjects Error", 0);
					break;
				}
			}
		};

	/**
	 * Opens an existing options file in the options editor; cancel does nothing.
	 */
	public final javax.swing.AbstractAction optionFileOpenAction = new javax.swing.AbstractAction("Open options file") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int returnVal;
				javax.swing.JFileChooser chooser = getFileChooser();
				prepareForOptionsFiles(chooser);
				chooser.setDialogTitle("Select Options File");
				returnVal = chooser.showOpenDialog(Main.this);
				if(returnVal == javax.swing.JFileChooser.APPROVE_OPTION)
					openMainComponent(chooser.getSelectedFile().getPath(), optionEditorClass);
				else
				if(returnVal == javax.swing.JFileChooser.ERROR_OPTION)
					javax.swing.JOptionPane.showMessageDialog(Main.this,
							"An error occurred opening the file.",
							"FastObjects Error", 0);
			}

		};
	public final javax.swing.AbstractAction exitApplicationAction;

	public final javax.swing.AbstractAction helpContentsAction;

	public final javax.swing.AbstractAction helpAboutAction = new javax.swing.AbstractAction("About") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				AboutBox dialog = new AboutBox(Main.this);
				dialog.pack();
				dialog.setLocationRelativeTo(Main.this);
				dialog.show();
			}
		};

	/**
	 * Tile and cascade act on the desktop; setLayoutMode and fireMcOpened enable them only in
	 * floating layout.
	 */
	public final javax.swing.AbstractAction cascadeAction = new javax.swing.AbstractAction("Cascade") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				desktop.cascadeFrames();
			}
		};

	public final javax.swing.AbstractAction tileAction = new javax.swing.AbstractAction("Tile") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				desktop.tileFrames();
			}
		};

	/**
	 * In tabbed layout the selection wraps: with three tabs, index 2 moves to 0. On the desktop
	 * the desktop pane picks the next frame.
	 */
	public final javax.swing.AbstractAction nextWindowAction = new javax.swing.AbstractAction("Next") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if(desktop == null) {
					int selected = tabbedPane.getSelectedIndex();
					if(selected != -1) {
						int next = (selected + 1) % tabbedPane.getTabCount();
						tabbedPane.setSelectedIndex(next);
						javax.swing.SwingUtilities.updateComponentTreeUI(getContentPane());
					}
				} else {
					desktop.nextFrameToFront();
				}
			}
		};

	/**
	 * The previous tab wraps from index 0 to the last tab; nothing moves when no tab is selected.
	 */
	public final javax.swing.AbstractAction previousWindowAction = new javax.swing.AbstractAction("Previous") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if(desktop == null) {
					int selected = tabbedPane.getSelectedIndex();
					int next = selected - 1 >= 0 ? selected - 1 : tabbedPane.getTabCount() - 1;
					if(selected != -1) {
						tabbedPane.setSelectedIndex(next);
						javax.swing.SwingUtilities.updateComponentTreeUI(getContentPane());
					}
				} else {
					desktop.previousFrameToFront();
				}
			}
		};
	/**
	 * Copy, cut and paste act on the current component of theApp, not of this window, and need an
	 * active component.
	 */
	public final javax.swing.AbstractAction copyAction = new CopyAction();
	public final javax.swing.AbstractAction cutAction = new TextAction("Cut") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				theApp.currentMainComponent().cut();
			}
		};

	public final javax.swing.AbstractAction pasteAction = new TextAction("Paste") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				theApp.currentMainComponent().paste();
			}
		};

	/**
	 * Opens the deployment tool; its empty name skips the database step, because the class is
	 * neither the browser nor database info.
	 */
	public final javax.swing.AbstractAction deployAction = new javax.swing.AbstractAction("Deployment Tool") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				openMainComponent("", deployToolMainClass);
			}
		};

	public final javax.swing.AbstractAction deploySettingsAction = new javax.swing.AbstractAction("Deployment Settings ...") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// An open deployment tool is rebuilt with the new settings.
				if(new DeploymentSettingsEditor(Main.this, true).showDialog() == JOptionPane.OK_OPTION) {
					MainComponent tool = findMainComponent("Deployment Tool", deployToolMainClass);
					if(tool != null) {
						closeMainComponent(tool);
						openMainComponent("", deployToolMainClass);
					}
				}
			}
		};

	/**
	 * Menu and tool bar actions that forward to the same-named action of the active component.
	 */
	public final MultiplexAction fileSaveAsAction;
	public final MultiplexAction indexAddAction;
	public final MultiplexAction dbCheckIndexesAction;
	public final MultiplexAction databaseAddAction;
	public final MultiplexAction dbCheckRefsAction;
	public final MultiplexAction dbCheckLowLevelAction;
	public final AbstractAction dbInfoAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brShowAllAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brShowNextAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brShowKeyAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brShowValueAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brHideAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brAddToPrimaryAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brRemoveFromPrimaryAction;
	public final com.midaza.tools.dbtoolkit.Main.MultiplexAction brSortByIndexAction;
	/**
	 * Every MultiplexAction registers itself here on construction, so updateActions can reach them
	 * all; being static, it is shared by all windows of the run.
	 */
	static ArrayList muxActions;
	private PropertyChangeListener titleListener;
	private MenuListener subMenuFillerListener;
	String saveOptions[];

	
	

	{
		// Instance initializers run in textual order together with the field initializers, before
		// the constructor body, so these actions exist by the time the constructor and init use
		// them.
		exitApplicationAction = new javax.swing.AbstractAction("Exit") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				shutdown();
			}
		};

		helpContentsAction = new javax.swing.AbstractAction("Contents") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					com.midaza.tools.misc.gui.HTMLViewer viewer = new com.midaza.tools.misc.gui.HTMLViewer(Main.class.getResource("doc/book1.htm"));
					viewer.setSize(640, 700);
					viewer.setVisible(true);
				} catch(Exception e2) {
					JOptionPane.showMessageDialog(Main.this, "Error: Cannot find help page.\n" + e2.getMessage(), "Error", 0);
				}
			}

		};

		fileSaveAsAction = new MultiplexAction("Save As", "Save the document under a different file name.");
		fileSaveAsAction.setIcon(7);
		fileSaveAsAction.setEnabled(true);

		
	}

	/**
	 * Save calls save on the bound component directly instead of forwarding the event like the
	 * other multiplexed actions.
	 */
	public final MultiplexAction fileSaveAction = new MultiplexAction("Save", "Save the document.") {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				getMainComponent().save();
			}

		};

	{
		fileSaveAction.setIcon(6);
	}

	{
		indexAddAction = new MultiplexAction("Add Index", "Adds an index");
		indexAddAction.setIcon(31);
	}
	
	{ dbCheckIndexesAction = new MultiplexAction("Check All Indexes", "Checks index consistency"); }

	{
		databaseAddAction = new MultiplexAction("Add Database", "Adds or creates a database");
		databaseAddAction.setIcon(1);
	}

	{ dbCheckRefsAction = new MultiplexAction("Check References", "Searches for unreferenced and deleted objects"); }
	{ dbCheckLowLevelAction = new MultiplexAction("Check Low Level", "Checks for low level consistency"); }

	{ dbInfoAction = new MultiplexAction("Database Info", "Information about the current database."); }

	{ brShowAllAction = new MultiplexAction("Show All", "Shows all elements of a collection or map."); }
	{ brShowNextAction = new MultiplexAction("Show Next", "Shows the next element in a collection or map."); }
	{ brShowKeyAction = new MultiplexAction("Show Key", "Shows the key part of a map entry."); }
	{ brShowValueAction = new MultiplexAction("Show Value", "Shows the value part of a map entry."); }
	{ brHideAction = new MultiplexAction("Hide", "Hides the current collection or map elemenmt."); }
	{ brAddToPrimaryAction = new MultiplexAction("Add to primary fields", "Adds the current field to the list of the primary displayed fields."); }
	{ brRemoveFromPrimaryAction = new MultiplexAction("Remove from primary fields", "Removes the current field from the list of the primary displayed fields."); }
	{ brSortByIndexAction = new MultiplexAction("Sort By Index", "Sorts the extent view by an index."); }


	static {
		// Created in a static block, which runs before any instance initializer can construct a
		// MultiplexAction.
		muxActions = new ArrayList();
	}


	/**
	 * Receives the start-up and later argument callbacks from the argument handler and keeps the
	 * window it made.
	 */
	private static class ArgListener implements com.midaza.tools.misc.ArgumentListener {

		Main window;

		// The listener thread hands both calls to the event dispatch thread, which builds the
		// windows and so also begins and uses the browsers' transactions.
		public void initialize() {
			onEventThread(new Runnable() {
				public void run() {
					initializeOnEventThread();
				}
			});
		}

		public void newArguments(final String ptjargs[]) {
			onEventThread(new Runnable() {
				public void run() {
					newArgumentsOnEventThread(ptjargs);
				}
			});
		}

		/**
		 * Runs r on the event dispatch thread and waits; an interrupt is restored on the calling
		 * thread, and an exception thrown by r is printed.
		 */
		private static void onEventThread(Runnable r) {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch(java.lang.reflect.InvocationTargetException e) {
				e.getCause().printStackTrace();
			}
		}

		/**
		 * Starts the application: log redirection, a centered splash window, then the window from
		 * the saved workspace or a default one. Loading reads the start file for the project path
		 * and look and feel, then the project file; any Throwable there, such as a missing start
		 * file on first run, falls back to createDefaultMain.
		 */
		void initializeOnEventThread() {
			// The embedded edition lets a browser's transaction, a check and the database info run
			// side by side only with parallel transactions. Set when the toolkit starts, not when
			// the class loads: ptj loads this class to find the toolkit.
			com.midaza.product.Product product = com.midaza.product.Product.getOrGuessProduct();
			if(product.getShortName().equals("j2"))
				product.parallel = true;
			// redirect console output to the log file if one exists
			if(!Boolean.getBoolean("poet.debug.log2console")) {
				// The log is used only when it already exists, and opening it this way truncates
				// it at every start.
				File log = new File(poetDir, "toolkit.log");
				if(log.exists()) {
					try {
						PrintStream logger = new PrintStream(new	FileOutputStream(log));
						System.setOut(logger);
						System.setErr(logger);
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}

			JWindow w = new javax.swing.JWindow();
			JLabel comp = new JLabel();
			java.net.URL url = getClass().getResource("j2splash-final.gif");
			if(url == null) {
				comp.setText("Warning: Splash image not found!");
				comp.setBorder(javax.swing.BorderFactory.createEmptyBorder( 40, 40, 40, 40));
			} else {
				comp.setIcon(new javax.swing.ImageIcon(url));
			}
			w.getContentPane().add(comp, "Center");
			w.pack();
			Dimension size = w.getPreferredSize();
			java.awt.Dimension screenSize =	java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the splash: on a 1920 by 1080 screen a 400 by 300 splash goes to 760, 390.
			w.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
			w.show();
			try {
				java.io.ObjectInputStream ois =		new java.io.ObjectInputStream(new	java.io.BufferedInputStream(new java.io.FileInputStream(saveFile)));
				
				File proj = (File)ois.readObject();
				String UIClass =	ois.readUTF();
				ois.close();
				// The look and feel is set before the workspace is read, so the deserialized
				// components are built with it.
				UIManager.setLookAndFeel(UIClass);
				ois = new java.io.ObjectInputStream(new	java.io.BufferedInputStream( new java.io.FileInputStream(proj)));
				window = (Main)ois.readObject();
				window.project = proj;
				window.init();
				window.updateTitle();
				ois.close();
			} catch(Throwable e) {
				e.printStackTrace();
				System.err.println( new StringBuffer("Ignored user preferences (")
					.append(e).append(")").toString());
				window = createDefaultMain();
			}
			// Set here because deserializing a window does not set theApp.
			theApp = window;
			Image imgIcon = com.midaza.tools.misc.gui.ImageProvider.getInstance().getImage(32, 0);
			window.setIconImage(imgIcon);
			window.show();
			w.hide();
			// Frame states exist only for the floating layout, so a tabbed window is done here.
			if(!window.layoutMode.equals(LayoutOptions.FLOATING_LAYOUT))
				return;
			try {
				// Iconified and maximized states are applied after the window is shown; the arrays
				// are indexed like mainComponents and dropped afterwards. A vetoed change stops
				// the remaining restores.
				for(int i = 0; i < window.mainComponents.size(); i++) {
					MainComponent m = (MainComponent)window.mainComponents.get(i);
					javax.swing.JInternalFrame frame = (javax.swing.JInternalFrame)	
						javax.swing.SwingUtilities .getAncestorOfClass( 
						(jInternalFrameClassCache != null ? jInternalFrameClassCache : 
							(jInternalFrameClassCache = Main.loadClassByName( "javax.swing.JInternalFrame"))),
							m);
					frame.setIcon(window.iconified[i]);
					frame.setMaximum(window.maximized[i]);
				}

				window.iconified = null;
				window.maximized = null;
				if(window.selectedFrame != null)
					window.selectedFrame.setSelected(true);
			} catch(java.beans.PropertyVetoException _ex) { }
		}

		/**
		 * Handles a later argument list. Flags may come in any order: -db and -conf take the
		 * following word, -other is skipped, and unknown words are kept in other. For example
		 * -browse -db /data/shop opens a browser, while -db alone opens nothing. -kill shuts down
		 * first, which exits unless the user cancels.
		 */
		void newArgumentsOnEventThread(String ptjargs[]) {
			boolean kill = false, browse = false, edit = false;
			String dbUri = "", confUri = "", other = "";
			for(int i = 0; i < ptjargs.length;) {
				// The window is shown, de-iconified and raised on each pass of the loop.
				window.show();
				window.setVisible(true);
				window.setState(0);
				window.toFront();
				String arg = ptjargs[i++];
				if(arg.equalsIgnoreCase("-other"))
					continue;
				if(arg.equalsIgnoreCase("-kill"))
					kill = true;
				else
				if(arg.equalsIgnoreCase("-browse"))
					browse = true;
				else
				if(arg.equalsIgnoreCase("-db")) {
					if(i < ptjargs.length)
						dbUri = ptjargs[i++];
				} else
				if(arg.equalsIgnoreCase("-edit"))
					edit = true;
				else
				if(arg.equalsIgnoreCase("-conf")) {
					if(i < ptjargs.length)
						confUri = ptjargs[i++];
				} else {
					other = arg;
				}
			}

			if(kill)
				window.shutdown();
			if(edit && confUri.length() > 0)
				window.openMainComponent(confUri, optionEditorClass);
			if(browse && dbUri.length() > 0)
				window.openMainComponent(dbUri, browserMainClass);			
		}

		ArgListener() {}
	}

	/**
	 * Window menu check item that remembers the tab component or internal frame it stands for, so
	 * its listener can select it.
	 */
	static class ChildMenuItem extends JCheckBoxMenuItem {
		private final Main owner;
		private java.awt.Component comp;

		public ChildMenuItem(Main owner, java.awt.Component comp) {
			super(((MainComponent)comp).getTitle());
			this.owner = owner;
			this.comp = comp;
		}

		public ChildMenuItem(Main owner, JInternalFrame comp) {
			super(((JInternalFrame) comp).getTitle());
			this.owner = owner;
			this.comp = comp;
		}

		public java.awt.Component getCorrComponent() {
			return comp;
		}
	}

	/**
	 * Switches the look and feel to the class named in the action command and updates the whole
	 * window's component tree; failures are shown in a dialog.
	 */
	private class LAFActionListener implements java.awt.event.ActionListener {

		public void actionPerformed(java.awt.event.ActionEvent e) {
			String lafname = e.getActionCommand();
			try {
				UIManager.setLookAndFeel(lafname);
				SwingUtilities.updateComponentTreeUI(Main.this);
				UIManager.getDefaults();
			} catch(Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(Main.this, ex.getMessage(), "FastObjects Error", 0);
			}
		}

		LAFActionListener() {}
	}

	/**
	 * Shows a Close popup for the tab under the mouse. Press and release are both checked because
	 * platforms differ in which of them is the popup trigger.
	 */
	static class TabbedPaneMouseListener extends MouseAdapter {
		final Main owner;

		private void maybeShowPopup(java.awt.event.MouseEvent e) {
			if(e.isPopupTrigger()) {
				final int selectedIndex =	owner.tabbedPane.getUI()
						.tabForCoordinate(owner.tabbedPane, e.getX(), e.getY());
				// The tab index is captured when the popup opens and resolved to a component only
				// when Close is chosen.
				if(selectedIndex != -1) {
					javax.swing.JPopupMenu pMenu = new JPopupMenu();
					javax.swing.JMenuItem mi = new JMenuItem("Close");
					mi.addActionListener(new java.awt.event.ActionListener() {

						public void actionPerformed(java.awt.event.ActionEvent e) {
							MainComponent sel = (MainComponent)	owner.tabbedPane.getComponentAt(selectedIndex);
							owner.closeMainComponent((MainComponent)sel);
						}

					});
					pMenu.add(mi);
					pMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}

		public void mousePressed(java.awt.event.MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(java.awt.event.MouseEvent e) {
			maybeShowPopup(e);
			int selectedIndex = owner.tabbedPane.getUI().tabForCoordinate( 
				owner.tabbedPane, e.getX(), e.getY());
		}

		TabbedPaneMouseListener(Main owner1) {
			owner = owner1;
		}
	}

	/**
	 * Connects internal frames to the window: activation changes the active component, and closing
	 * asks about unsaved changes.
	 */
	private static class InternalBrowserListener extends javax.swing.event.InternalFrameAdapter {

		private final Main owner;

		/**
		 * A frame's content pane holds its component as the first child.
		 */
		public void internalFrameActivated(javax.swing.event.InternalFrameEvent e) {
			MainComponent mc = (MainComponent) ((javax.swing.JInternalFrame) e.getSource()).getContentPane()
						.getComponent(0);
			if(mc != owner.currentMain)
				owner.fireActiveChanged( owner.currentMain, mc);
		}

		/**
		 * Cancel keeps the frame open through its close operation, which JInternalFrame applies
		 * after the closing listeners. Otherwise the component is saved if chosen, shut down,
		 * unregistered and reported closed, in that order so fireMcClosed sees the remaining
		 * count.
		 */
		public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
			final javax.swing.JInternalFrame src =	(javax.swing.JInternalFrame)e.getSource();
			MainComponent mcf =	(MainComponent)((javax.swing.JInternalFrame)e.getSource())
						.getContentPane().getComponent(0);
			if(mcf.shouldSave()) {
				Object userAnswer = owner.saveChoice(mcf);
				if(userAnswer == owner.saveOptions[2]) {
					src.setDefaultCloseOperation(0);
					return;
				}
				if(userAnswer == owner.saveOptions[0])
					mcf.save();
			}
			src.setDefaultCloseOperation(2);
			mcf.shutdown();
			owner.removeMainComponent(mcf);
			owner.fireMcClosed(mcf);
			super.internalFrameClosing(e);
		}

		/**
		 * De-iconifying is handed to the desktop manager of the frame's desktop.
		 */
		public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent e) {
			javax.swing.JInternalFrame jif = (javax.swing.JInternalFrame)e.getSource();
			jif.getDesktopPane().getDesktopManager().deiconifyFrame(jif);
		}

		InternalBrowserListener(Main owner1) {
			owner = owner1;
		}
	}

	/**
	 * Base for toolkit actions; setIcon stores an icon from the image provider under the SmallIcon
	 * key.
	 */
	abstract static class MyMainAction extends javax.swing.AbstractAction {

		protected void setIcon(int id) {
			putValue("SmallIcon",
					ImageProvider.getInstance().getIcon(id));
		}

	}

	/**
	 * Proxy action that forwards to the action of the active component whose Name matches its own.
	 * COMPONENT and ACTION hold that component and action; defaultEnabled is the state used while
	 * unbound. It listens to the bound action: enabled changes are mirrored and other property
	 * changes copied into its own values, which is how a Commands collection reaches fillSubMenu.
	 */
	static class MultiplexAction extends MyMainAction implements PropertyChangeListener {

		public static final String COMPONENT = "component";
		public static final String ACTION = "action";
		private boolean defaultEnabled;

		public void actionPerformed(ActionEvent e) {
			getDelegateAction().actionPerformed(e);
		}

		protected Action getDelegateAction() {
			return (Action)getValue(ACTION);
		}

		protected MainComponent getMainComponent() {
			return (MainComponent)getValue(COMPONENT);
		}

		/**
		 * Reports the bound action's state while bound, so menus see the delegate's state even
		 * before any property change arrives.
		 */
		public boolean isEnabled() {
			javax.swing.Action action = (javax.swing.Action)getValue(ACTION);
			if(action != null)
				return action.isEnabled();
			else
				return defaultEnabled;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getPropertyName().equals("enabled"))
				setEnabled(((Boolean)evt.getNewValue()).booleanValue());
			else
				putValue(evt.getPropertyName(), evt.getNewValue());
		}

		public void removeDelegate() {
			javax.swing.Action old = getDelegateAction();
			if(old != null) {
				old.removePropertyChangeListener(this);
				putValue(ACTION, null);
				putValue(COMPONENT, null);
			}
			setEnabled(defaultEnabled);
		}

		protected void setDefaultEnabled() {
			defaultEnabled = true;
		}

		/**
		 * Unbinds first so no listener stays on the previous delegate, then binds to an action
		 * whose Name equals this action's name; with no match it stays unbound with its default
		 * state.
		 */
		protected void setDelegates(MainComponent comp, Action cmds[]) {
			removeDelegate();
			String name = (String)getValue(Action.NAME);
			for(int i = 0; i < cmds.length; i++)
				if(name.equals(cmds[i].getValue("Name"))) {
					putValue(COMPONENT, comp);
					putValue(ACTION, cmds[i]);
					cmds[i].addPropertyChangeListener(this);
					setEnabled(cmds[i].isEnabled());
				}

		}

		/**
		 * Registers itself in muxActions and starts with defaultEnabled, which is false here.
		 */
		public MultiplexAction(String text, String desc) {
			defaultEnabled = false;
			muxActions.add(this);
			setEnabled(defaultEnabled);
			putValue("Name",	text);
			putValue(Action.SHORT_DESCRIPTION, desc);
		}

		public MultiplexAction() {
			this(null, null);
		}
	}

	/**
	 * Public copy action used both in the Edit menu and in the shared text keymap.
	 */
	public static class CopyAction extends TextAction {

		public void actionPerformed(ActionEvent e) {
			theApp.currentMainComponent().copy();
		}

		public CopyAction() {
			super("Copy");
		}
	}

}

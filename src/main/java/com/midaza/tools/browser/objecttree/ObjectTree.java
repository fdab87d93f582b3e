/*
 * Displays one object as a Swing tree: the root is the object, and its children are its field
 * values or collection elements, built by ObjectTreeModel. Each tree selection recomputes which of
 * six browser actions are enabled and passes the selected path to registered selection listeners,
 * while the Synchronize action notifies a separate list of synchronize listeners. Database change
 * events refresh one child of the selected node or of the root, and display-option changes redraw
 * the tree while keeping the selection. getCurrentPath and setCurrentPath turn the selection into
 * a slash-separated string and back. setDBServiceRetriever must get a non-null retriever before
 * setSource, setCurrentPath or getDBService run, since they all reach the database service through
 * it.
 */
package com.midaza.tools.browser.objecttree;

import com.midaza.jdo.ObjectIds;
import com.midaza.rt.generic.GenericObject;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.Historizable;
import com.midaza.tools.browser.common.ActionManager;
import com.midaza.tools.browser.common.BrowserAction;
import com.midaza.tools.browser.common.BrowserSelectionEvent;
import com.midaza.tools.browser.common.BrowserSelectionListener;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.DatabaseChangeEvent;
import com.midaza.tools.browser.common.DatabaseChangeListener;
import com.midaza.tools.browser.common.HasActions;
import com.midaza.tools.misc.gui.Editable;
import com.midaza.tools.misc.gui.GenericTransferable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree sits in a scroll pane, and showComponent adds or removes that pane, so without a source
 * object the component shows nothing at all.
 */
public class ObjectTree extends JComponent implements BrowserSelectionListener, Historizable, HasActions,
		DatabaseChangeListener, Editable, DBServiceRetriever
{

/**
 * Runs on each selection change: it sets the enabled state of every action for the new node and
 * then tells the browser selection listeners.
 */
class ObjectSelectionListener implements TreeSelectionListener

{	
	public void valueChanged(TreeSelectionEvent tse) 
	{
		// The selection mode is single, so the last path component is the only selected node; it
		// is null when the selection was cleared.
		AbstractNode node = (AbstractNode) tree.getLastSelectedPathComponent();
		
		// The actions come from staticGetActions, which looks up the instances held by
		// ActionManager for each action class.
		Action[] actions = getActions();
		
		if (node == null)
		{	 //disable all actions
			for (int i = 0, n = actions.length; i < n; i++)
				actions[i].setEnabled(false);
		}
		else
		{	//try all actions on node to determine if they should be enabled
			for (int i = 0, n = actions.length; i < n; i++) 
			{ 
				BrowserAction action = (BrowserAction) actions[i];
				// Only a result of 4 enables an action; any other value from canWorkOn disables
				// it.
				if (action.canWorkOn(node) == 4)
					actions[i].setEnabled(true);
				else
					actions[i].setEnabled(false);
			}
			
			TreePath path = tree.getSelectionPath();		
			// Listeners hear only about non-null selections, and fireNodeSelected drops the event
			// while refreshDisplay has dispatch switched off.
			fireNodeSelected(new BrowserSelectionEvent(ObjectTree.this, path, 1));
		}
	}
}
	 
/**
 * Both press and release are checked because platforms differ on which of the two reports
 * isPopupTrigger.
 */
static class PopupMenuShower extends MouseAdapter
{
	private final ObjectTree objectTree;

	PopupMenuShower(ObjectTree objectTree)
	{
		this.objectTree = objectTree;
	}

	private void maybeShowPopup(MouseEvent e) 
	{
		if (!e.isPopupTrigger())
			return;
		
		// getRowForLocation gives -1 outside any row and getPathForRow(-1) gives null, so a click
		// on empty space shows no popup.
		int row = objectTree.tree.getRowForLocation(e.getX(), e.getY());
		TreePath selPath = objectTree.tree.getPathForRow(row);
		if (selPath != null) 
		{
			Object node = selPath.getLastPathComponent();
			// Selecting the clicked row first runs ObjectSelectionListener, so the actions'
			// enabled states match the node before the popup is built.
			objectTree.tree.getSelectionModel().setSelectionPath(selPath);
				
			JPopupMenu popup = objectTree.actionManager.createPopupFor(node, objectTree);
			if (popup != null) 
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
				popup.requestFocus();
			}
		}
	}
		
	public void mousePressed(MouseEvent e) 
	{
		maybeShowPopup(e);
	}
	public void mouseReleased(MouseEvent e) 
	{
		maybeShowPopup(e);
	}
}
	
//
// Actions

static class HideAction extends BrowserAction
{
	private final ObjectTree objectTree;

	HideAction(ObjectTree objectTree)
	{
		super("Hide");
		this.objectTree = objectTree;
	}
	/**
	 * Removes the selected node from its parent through the tree model.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		AbstractNode n = (AbstractNode) objectTree.tree.getSelectionPath().getLastPathComponent();
		if (n == null) 
			return;
		ObjectTreeModel mdl = (ObjectTreeModel) objectTree.tree.getModel();
		mdl.removeFromParent(n);
	}
	/**
	 * Returns 4 only for a node whose parent is an AbstractCollectionNode, so only collection
	 * elements can be hidden; null and all other nodes give 1.
	 */
	public int canWorkOn(Object component)
	{
		if (component != null)
		{
			if (((AbstractNode) component).getParent() instanceof AbstractCollectionNode)
			    return 4;
			else
				return 1;
		}
		else
			return 1;
	}
}

static class ShowAllAction extends BrowserAction
{
	private final ObjectTree objectTree;

	ShowAllAction(ObjectTree objectTree)
	{
		super("Show All");
		this.objectTree = objectTree;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		AbstractNode n = (AbstractNode) objectTree.tree.getSelectionPath().getLastPathComponent();
		
		if (n == null)
			return;
		
		ObjectTreeModel mdl = (ObjectTreeModel) objectTree.tree.getModel();
		
		mdl.showAllChildren(n);
	}
	
	/**
	 * Enabled only while the collection reports more elements than it has child nodes: size 50
	 * with 20 children gives 4, size 20 with 20 children gives 8. Nodes that are not collections
	 * give 1.
	 */
	public int canWorkOn(Object component)
	{
		if (component instanceof AbstractCollectionNode)
		{
			AbstractCollectionNode node = (AbstractCollectionNode) component;
			int size = node.getSize();
			
			if (size > node.getChildCount())
				return 4;
			else
				return 8;
		}
		else
			return 1;
	}
}

static class ShowNextAction extends BrowserAction
{
	private final ObjectTree objectTree;

	ShowNextAction(ObjectTree objectTree)
	{
		super("Show Next");
		this.objectTree = objectTree;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		AbstractNode n = (AbstractNode) objectTree.tree.getSelectionPath().getLastPathComponent();
		
		if (n == null)
			return;
		
		ObjectTreeModel mdl = (ObjectTreeModel) objectTree.tree.getModel();
		
		mdl.showNext(n);
		
		// The node's siblings have changed, so the enabled state is worked out again for the same
		// node rather than waiting for a new selection.
		setEnabled(canWorkOn(n) == 4);
	}
	
	/**
	 * Decides whether the collection element right after this node is not yet shown. n.getIndex()
	 * is the element index, while parent.getIndex(n) is the node's position among the displayed
	 * children.
	 */
	public int canWorkOn(Object component)
	{
		if (component == null)
			return 1;
		
		AbstractNode n = (AbstractNode) component;
		AbstractNode parent = (AbstractNode) n.getParent();
		
		if (parent instanceof AbstractCollectionNode)
		{
			int nc = parent.getIndex(n);
			// The node is the last displayed child: 8 if it holds the collection's last element,
			// e.g. element 9 of size 10, otherwise 4, e.g. element 4 of size 10.
			if (parent.getChildCount() == (nc + 1))
			{
				if (parent.getSize() == (n.getIndex() + 1))
					return 8;
				else
					return 4;
			}
			else
			{
				// Otherwise compare with the next displayed sibling: element 3 followed by element
				// 4 is contiguous and gives 8, while element 3 followed by element 7 gives 4.
				AbstractNode sibling = (AbstractNode) parent.getChildAt(nc + 1);
				if ((n.getIndex() + 1) == sibling.getIndex())
					return 8;
				else
					return 4;
			}			
		}
		else
			return 1;
	}
}

static class SynchronizeAction extends BrowserAction
{
	private final ObjectTree objectTree;

	public SynchronizeAction (ObjectTree objectTree)
	{
		super("Synchronize all components on this");
		this.objectTree = objectTree;
	}
	
	public void actionPerformed(ActionEvent e)
    {
        TreePath path = objectTree.tree.getSelectionPath();
		// Goes to the synchronize listeners, not the selection listeners, and uses the action
		// itself as the event source.
		objectTree.fireSynchronize(new BrowserSelectionEvent(this, path, 1));
	}
	
	public int canWorkOn(Object component)
	{
		if (component instanceof ReferenceNode)
		{
			if (((ReferenceNode) component).getValue() != null)
				return 4;
			else 
				return 1;			
		}
		else if (component instanceof AbstractCollectionNode)
		{
			String rt = ((AbstractCollectionNode) component).getRealType();
			
			// A real type beginning with "[Ljava." is the JVM name of an array of java.* objects,
			// such as "[Ljava.lang.String;" for String[]; such arrays give 1 and other collections
			// give 4.
			if (rt.startsWith("[Ljava."))
				return 1;
			else
				return 4;
		}
		return 1;
	}
}

static class ShowKeyAction extends BrowserAction
{
	private final ObjectTree objectTree;

	public ShowKeyAction (ObjectTree objectTree)
	{
		super("Show Key");
		this.objectTree = objectTree;
	}
	
	/**
	 * Switches a map entry node from showing its value to showing its key. The old children are
	 * reported removed, the flag is flipped, and the new children are reported inserted, so the
	 * JTree rebuilds that subtree.
	 */
	public void actionPerformed(ActionEvent e)
    {
        TreePath path = objectTree.tree.getSelectionPath();
		MapEntryNode n = (MapEntryNode) path.getLastPathComponent();
		
		// The children are captured before setShowsValue, because the node's child set changes
		// once the flag flips.
		int[] removedIndexes = new int[n.getChildCount()];
		Object[] removedChildren = new Object[n.getChildCount()];
		
		for (int i = 0, c = n.getChildCount(); i < c; i++)
		{
			removedIndexes[i] = i;
			removedChildren[i] = n.getChildAt(i);			
		}
		
		objectTree.treeModel.nodesWereRemoved(n, removedIndexes, removedChildren);
		
		n.setShowsValue(false);
		
		int[] insertedIndexes = new int[n.getChildCount()]; 
		
		for (int i = 0, c = n.getChildCount(); i < c; i++)
			insertedIndexes[i] = i;		
		
		objectTree.treeModel.nodesWereInserted(n, insertedIndexes);

		// The two map-entry actions toggle each other directly: this one turns off and its
		// opposite turns on, without calling canWorkOn.
		setEnabled(false);
		objectTree.showValueAction.setEnabled(true);
		objectTree.fireNodeSelected(new BrowserSelectionEvent(objectTree, path, 5));
	}
	
	public int canWorkOn(Object component)
	{
		if (component instanceof MapEntryNode)
		{
			if (((MapEntryNode)component).showsValue())
				return 4;			
			else 
				return 8;			
		}
		else 
			return 1;			
	}
}

static class ShowValueAction extends BrowserAction
{
	private final ObjectTree objectTree;

	public ShowValueAction (ObjectTree objectTree)
	{
		super("Show Value");
		this.objectTree = objectTree;
	}
	
	/**
	 * Mirrors ShowKeyAction with the flag set back to true, which restores the value's children.
	 */
	public void actionPerformed(ActionEvent e)
    {
        TreePath path = objectTree.tree.getSelectionPath();
		MapEntryNode n = (MapEntryNode) path.getLastPathComponent();
		
		int[] removedIndexes = new int[n.getChildCount()];
		Object[] removedChildren = new Object[n.getChildCount()];
		
		for (int i = 0, c = n.getChildCount(); i < c; i++)
		{
			removedIndexes[i] = i;
			removedChildren[i] = n.getChildAt(i);			
		}
		
		objectTree.treeModel.nodesWereRemoved(n, removedIndexes, removedChildren);
		
		n.setShowsValue(true);
		
		int[] insertedIndexes = new int[n.getChildCount()]; 
		
		for (int i = 0, c = n.getChildCount(); i < c; i++)
			insertedIndexes[i] = i;		
		
		objectTree.treeModel.nodesWereInserted(n, insertedIndexes);

		setEnabled(false);
		objectTree.showKeyAction.setEnabled(true);
				objectTree.fireNodeSelected(new BrowserSelectionEvent(objectTree, path, 1));
	}
	
	public int canWorkOn(Object component)
	{
		if (component instanceof MapEntryNode)
		{
			if (((MapEntryNode)component).showsValue())
				return 8;			
			else 
				return 4;			
		}
		else 
			return 1;			
	}
}


/**
 * Cached action classes, each filled on the first staticGetActions call through classForName.
 */
static Class 
	hideActionClass,
	showAllActionClass,
	showNextActionClass,
	synchronizeActionClass,
	showKeyActionClass,
	showValueActionClass;

/**
 * Builds a new array on each call in a fixed order: hide, show all, show next, synchronize, show
 * key, show value.
 */
public static final Action[] staticGetActions() 
{	
	return new BrowserAction[] {
		ActionManager.findAction(hideActionClass != null ? hideActionClass : (hideActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$HideAction"))),
		ActionManager.findAction(showAllActionClass != null ? showAllActionClass : (showAllActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$ShowAllAction"))),
		ActionManager.findAction(showNextActionClass != null ? showNextActionClass : (showNextActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$ShowNextAction"))),
		ActionManager.findAction(synchronizeActionClass != null ? synchronizeActionClass : (synchronizeActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$SynchronizeAction"))),
		ActionManager.findAction(showKeyActionClass != null ? showKeyActionClass : (showKeyActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$ShowKeyAction"))),
		ActionManager.findAction(showValueActionClass != null ? showValueActionClass : (showValueActionClass = classForName("com.midaza.tools.browser.objecttree.ObjectTree$ShowValueAction"))),
	};
}


/**
 * Turns the checked ClassNotFoundException into an unchecked error so the call can sit inside the
 * array initializer expression.
 */
static Class classForName (String s)
{
	try
	{
		return Class.forName(s);
	}
	catch (ClassNotFoundException cnfe)
	{
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
}


private Object object;										//top level object being viewed

private JTree tree;
private JScrollPane scroll;
private ObjectTreeModel treeModel;

private DBServiceRetriever	dbServiceRetriever;

/**
 * Both lists are copy-on-write: add and remove install a changed clone, so the fire methods can
 * loop over the Vector they read without locking.
 */
private transient Vector browserSelectionListeners; 		//BrowserSelectionListener
private transient Vector browserSynchronizeListeners;	 	//BrowserSelectionListener

private ActionManager actionManager;

private transient ChangeListener optionsListener;

/**
 * Set to false by refreshDisplay so that restoring the selection after updateUI does not notify
 * the listeners again.
 */
private boolean selectionListenersEnabled = true;

/**
 * Held as fields so each map-entry action can enable the other after it runs.
 */
private BrowserAction showKeyAction,
						showValueAction;

public ObjectTree() 
{
	super();
	init();
}

/**
 * A listener that is already present is ignored, and the field is replaced only when the list
 * really changes.
 */
public synchronized void addBrowserSelectionListener(BrowserSelectionListener listener) 
{
	Vector v = browserSelectionListeners == null ? new Vector(2) : (Vector) browserSelectionListeners.clone();
    if (!v.contains(listener)) 
	{
        v.addElement(listener);
        browserSelectionListeners = v;
    }
}

public synchronized void addBrowserSynchronizeListener(BrowserSelectionListener listener) 
{
	Vector	v = browserSynchronizeListeners == null ? new Vector(2) : (Vector) browserSynchronizeListeners.clone();
	
    if (!v.contains(listener)) 
	{
        v.addElement(listener);
        browserSynchronizeListeners = v;
    }
}

/**
 * A reference node copies its GenericObject, or the text "null" when it is empty. A collection
 * node copies its real value only when that value is PersistenceCapable. Any other node copies its
 * toString text, and no selection copies nothing.
 */
public void copy(Component component) 
{
	Transferable	transferable;
	Object			value = tree.getLastSelectedPathComponent();
	
	if (value == null)
		return;
	if (value instanceof ReferenceNode)
	{
		GenericObject go = (GenericObject) ((ReferenceNode) value).getValue();
		
		if (go != null)
			transferable = new GenericTransferable(go);
		else
			transferable = new StringSelection("null");
	}
	else if (value instanceof AbstractCollectionNode)
	{
		Object obj = ((AbstractCollectionNode) value).getRealValue();
		
		if (obj instanceof PersistenceCapable)
			transferable = new GenericTransferable((PersistenceCapable) obj);
		else
		{
			System.err.println(obj.getClass().getName());
			return;
		}
	}
	else
		transferable = new StringSelection(value.toString());
	
	// The owner is empty because losing clipboard ownership needs no cleanup here.
	getClipboard().setContents(transferable, new ClipboardOwner() {public void lostOwnership(Clipboard clipboard, Transferable transferable) {}});
}

public void cut(Component component) 
{
	throw new UnsupportedOperationException();
}

/**
 * Handles only event type 1. The changed item is matched by identity, first against the selected
 * node and then, only if that fails, against the root. The child that refreshChildAt returns is
 * reported with nodeChanged, and a null child is not reported.
 */
public void databaseChange(DatabaseChangeEvent dce) 
{
	if (dce.getEventType() == 1)
	{
		int index = dce.getIndex();
		Object object = dce.getChangedItem();
	
		TreePath selectionPath = tree.getSelectionPath();
		TreeNode node = selectionPath == null ? null : (TreeNode) selectionPath.getLastPathComponent();

		if (node instanceof ReferenceNode && ((ReferenceNode) node).getValue() == object)
		{
			node = ((ReferenceNode) node).refreshChildAt(index);
			if (node != null)
				((ObjectTreeModel) tree.getModel()).nodeChanged(node);
		}
		else if ((node = (TreeNode)tree.getModel().getRoot()) instanceof ReferenceNode && ((ReferenceNode) node).getValue() == object)
		{
			node = ((ReferenceNode) node).refreshChildAt(index);
			if (node != null)
				((ObjectTreeModel) tree.getModel()).nodeChanged(node);
		}
	}
}

/**
 * Removes this tree from the display options and the database service, which both hold it as a
 * listener.
 */
public void dispose() 
{
	((DisplayOptions) BasicOption.findOption("com.midaza.tools.browser.DisplayOptions")).removeChangeListener(optionsListener);
	if (dbServiceRetriever != null && getDBService() != null)
		getDBService().removeDatabaseChangeListener(this);
}

/**
 * Uses the Vector that is current on entry; an add or remove during dispatch installs a new Vector
 * and does not change this loop.
 */
protected void fireNodeSelected(BrowserSelectionEvent ev) 
{
	if (browserSelectionListeners != null && selectionListenersEnabled) 
	{
		Vector	list = browserSelectionListeners;
		int count = list.size();
	
		for (int i = 0; i < count; i++)
			((BrowserSelectionListener) list.elementAt(i)).nodeSelected(ev);
	}
}

protected void fireSynchronize(BrowserSelectionEvent ev) 
{
	if (browserSynchronizeListeners != null) 
	{
		Vector list = browserSynchronizeListeners;
		int count = list.size();
		
		for (int i = 0; i < count; i++)
			((BrowserSelectionListener) list.elementAt(i)).nodeSelected(ev);
	}
}

public Action[] getActions() 
{
	return staticGetActions();
}

private Clipboard getClipboard() 
{
	Toolkit toolkit = getToolkit();
	return toolkit.getSystemClipboard();
}

/**
 * Builds "<class>/ / /<object id>" and then one segment per path step: "[i]" for a collection
 * element and the field name otherwise, e.g. "Person/ / /5/addresses/[2]". For a GenericObject
 * root the class is its database class. A selection must exist, since the path is used without a
 * null check.
 */
public String getCurrentPath() 
{
	TreePath tp = tree.getSelectionPath();
	AbstractNode n = (AbstractNode) tp.getPathComponent(0);
    
    String			className;
    StringBuffer	path;
    Object			value = n.getValue();
    
    if (value instanceof GenericObject)
    	className = ((GenericObject) value).getDatabaseClass().getName();
    else
    	className = value.getClass().getName();
    
    path = new StringBuffer(className);
	
	path.append("/ / /").append(n.getObjectId());
	for (int i = 1; i < tp.getPathCount(); i++) 
	{
		n = (AbstractNode) tp.getPathComponent(i);
		if (n.getParent() instanceof AbstractCollectionNode) 
		{
			int ndx = n.getIndex();
			path.append("/[").append(ndx).append("]");
		}
		else
			path.append("/").append(n.getFieldName());
	}
	return path.toString();
}
/**
 * Getter for property dbService.
 * @return Value of property dbService.
 */
public DBService getDBService() 
{
	return dbServiceRetriever.getDBService();
}

/**
 * The tree starts with an empty model, which setupModel replaces on the first setSource.
 */
private void init() 
{
		// Create tree
   	tree = new JTree(new Object[0]);
   	// Registration lets the tree show its renderer's tooltips.
   	ToolTipManager.sharedInstance().registerComponent(tree);
   	ObjectTreeCellRenderer renderer = new ObjectTreeCellRenderer(this);
	tree.setCellRenderer(renderer);

	tree.putClientProperty("JTree.lineStyle", "Angled");
	TreeSelectionModel tsm = tree.getSelectionModel();
	tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tsm.addTreeSelectionListener(new ObjectSelectionListener());

	scroll = new JScrollPane(tree);
	setLayout(new BorderLayout());
	add(scroll, BorderLayout.CENTER);

	// Every action starts disabled and is enabled only when a selected node passes its canWorkOn
	// check.
	actionManager = new ActionManager();
	HideAction hideAction = new HideAction(this);
	hideAction.setEnabled(false);
	actionManager.addAction(hideAction);

	ShowAllAction showAll = new ShowAllAction(this);
	showAll.setEnabled(false);
	actionManager.addAction(showAll);


	ShowNextAction showNext = new ShowNextAction(this);
	showNext.setEnabled(false);
	actionManager.addAction(showNext);


	SynchronizeAction synchronizeAction = new SynchronizeAction(this);
	synchronizeAction.setEnabled(false);
	actionManager.addAction(synchronizeAction);
	
	showKeyAction = new ShowKeyAction(this);
	showKeyAction.setEnabled(false);
	actionManager.addAction(showKeyAction);
	
	showValueAction = new ShowValueAction(this);
	showValueAction.setEnabled(false);
	actionManager.addAction(showValueAction);
	
	tree.addMouseListener(new PopupMenuShower(this));
	tree.setShowsRootHandles(false);
	
    com.midaza.tools.browser.DisplayOptions option = (com.midaza.tools.browser.DisplayOptions) BasicOption.findOption("com.midaza.tools.browser.DisplayOptions");
    
    // When display options change, the cell formatting and line style are updated and the tree is
    // redrawn with its selection kept.
    optionsListener = new javax.swing.event.ChangeListener()
    {
    	public void stateChanged(javax.swing.event.ChangeEvent e) 
    {
    	DisplayOptions o = (com.midaza.tools.browser.DisplayOptions) e.getSource();
    		
    	CellFormatter.get().adjustToOption(o);
    	tree.putClientProperty("JTree.lineStyle", o.getLinesGrids() ? "Angled" : "None");
    	ObjectTree.this.refreshDisplay();
    	}
    };
    option.addChangeListener(optionsListener);
}

public void nodeSelected(BrowserSelectionEvent selection) 
{
	// Only selection type 1 loads a new source, and the selection is cast to GenericObject.
	if (selection.getSelectionType() == 1)
		setSource((GenericObject) selection.getSelection());
}

public void paste(Component component)
{
	throw new UnsupportedOperationException();
}

public void refreshDisplay() 
{
	// updateUI can lose the selection, so the path is saved and restored while listener dispatch
	// is off and other views are not notified again.
	selectionListenersEnabled = false;
	TreePath tp = tree.getSelectionPath();
	tree.updateUI();
	tree.setSelectionPath(tp);
	selectionListenersEnabled = true;
}

public synchronized void removeBrowserSelectionListener(BrowserSelectionListener listener) 
{
	if (browserSelectionListeners != null && browserSelectionListeners.contains(listener)) 
	{
		Vector v = (Vector) browserSelectionListeners.clone();
		v.removeElement(listener);
		browserSelectionListeners = v;
	}
}

private void selectDefault() 
{
	// Row 0 is the root, because setupModel makes the root visible.
	tree.setSelectionRow(0);
}

/**
 * Clearing the selection and setting the same path again fires selection events, so actions and
 * listeners update when the view becomes active.
 */
public void setActive(boolean active) 
{
	if(active)
	{
		TreePath tp = tree.getSelectionPath();
		tree.setSelectionPath(null);
		tree.setSelectionPath(tp);
	}
}

/**
 * Reverses getCurrentPath. If the object id differs from the current root's id, that object is
 * loaded and becomes the source. The remaining tokens are then walked: field names under a
 * reference node and "[n]" under a collection node. The walk stops at the first step it cannot
 * follow, and the deepest node reached is selected.
 */
public void setCurrentPath(String path) 
{
	StringTokenizer st = new StringTokenizer(path, "/");
    ReferenceNode refNode = null;
    AbstractNode absNode = null;
    
	TreeNode node = null;
    ClassInfo classInfo = null;
    ClassInfo.FieldInfo[] fields = null;
    
    try
    {
    	// The " " segments that getCurrentPath writes are real tokens for StringTokenizer, so
    	// three tokens come before the id.
    	st.nextToken();		// type
    	st.nextToken();		// nothing?
    	st.nextToken();		// more nothing?
    	path = st.nextToken();	// object ID
    	
    	// should check that the path is correct
    	if(path == null || path.equalsIgnoreCase("null"))
    		return;
    	
    	PersistenceManager pm = getDBService().getPersistenceManager();
    	
    	// try to change to this path
    	Object id = DBService.getObjectId(object, pm);
    	// With no id for the current object, nothing is selected.
    	if (id == null)
    		return;
    	// The same id keeps the current tree without reloading it.
    	if(!path.equals(id.toString()))
    	{
    		try
    		{
    			id = ObjectIds.makeObjectId(path);
    			Object obj = pm.getObjectById(id, true);
    			setSource(obj);
    		}
    		catch(NullPointerException npe)	{}
    		catch(JDOUserException je)
    		{
				JOptionPane.showMessageDialog(getTopLevelAncestor(), "No Such Object: " + je.getMessage(),
							"FastObjects Error", JOptionPane.ERROR_MESSAGE);
    		}
    	}
    }
    catch(NoSuchElementException nse)
    {
    	// Fewer than four tokens means the path is ignored.
    	return;
    }
    
	TreePath tp = null;
    // A GenericObject source has a ReferenceNode root and is walked by field name; any other root
    // is walked by element index.
    if(object instanceof GenericObject)
    {
    	refNode = (ReferenceNode)treeModel.getRoot();
    	classInfo = ClassInfo.getClassInfo((GenericObject)object);
    	fields = classInfo.getFieldInfos();
    	tp = new TreePath(refNode);
    }
    else
    {
        absNode = (AbstractNode)treeModel.getRoot();
    	tp = new TreePath(absNode);
    }
	
	Object obj = null;
	while (st.hasMoreElements()) 
	{
        String s2 = st.nextToken();
        if(absNode == null)
        {
	        int i;
	        // A reference node's children are its non-primitive fields in order, so the i-th
	        // matching non-primitive is child i.
	        for(i = 0; i < classInfo.getNumberOfNonPrimitives(); i++)
	        {
	        	if(fields[classInfo.getNonPrimitiveIndex(i)].getName().equals(s2))
	        		break; 
	        }
	        node = refNode.getChildAt(i);
        }
		else
		{
			// Strips the brackets: "[3]" gives the child holding element 3.
			String sub = s2.substring(1, s2.length() - 1);
			int elem = Integer.parseInt(sub);
			node = null;
			// Hidden elements have no child node, so the match is on the element index and not the
			// position; with children holding elements 0, 1 and 5, "[5]" picks the third child.
			for (int j = 0; j < absNode.getChildCount(); j++)
				if (((AbstractNode) absNode.getChildAt(j)).getIndex() == elem)
					node = absNode.getChildAt(j);
			// An element past the loaded children is loaded, as getChildAt does.
			if (node == null && elem >= absNode.getChildCount())
				node = absNode.getChildAt(elem);
			if (node == null)
				break;
		}
        
		// The node is added before deciding whether to go deeper, so the last node that resolved
		// is part of the selected path.
		tp = tp.pathByAddingChild(node);
        
        if(node instanceof ReferenceNode)
        {
        	refNode = (ReferenceNode)node;
        	obj = refNode.getValue();
        	// A null reference falls through to break and ends the walk there.
        	if(obj != null)
       		{
        		classInfo = ClassInfo.getClassInfo((GenericObject)obj);
        		fields = classInfo.getFieldInfos();
 	        	absNode = null;
        		continue;
    	    }
    	}
        else if(node instanceof AbstractCollectionNode)
        {
            absNode = (AbstractNode)node;
            refNode = null;
        	continue;
        }
        
        break;
	}
      
	tree.scrollPathToVisible(tp);
	tree.setSelectionPath(tp);
	
}

/**
 * Setter for property dbServiceRetriever.
 * @param dbServiceRetriever New value of property dbServiceRetriever.
 */
public void setDBServiceRetriever(com.midaza.tools.browser.common.DBServiceRetriever dbServiceRetriever) 
{
	// Moves the database change listener from the old service to the new one; the new retriever
	// must be non-null.
	if (this.dbServiceRetriever != null && getDBService() != null)
		getDBService().removeDatabaseChangeListener(this);
	
	this.dbServiceRetriever = dbServiceRetriever;
	getDBService().addDatabaseChangeListener(this);
}

public void setSource(Object object) 
{
	// A null source only hides the scroll pane; the previous object and model stay.
	if (object == null) 
	{
		showComponent(null);
		return;
	}
	
	this.object = object;
	// The order matters: the model is built, row 0 is selected, which fires the selection
	// listeners, and then the pane is shown.
	setupModel();
	selectDefault();
	showComponent(scroll);
}

private void setupModel() 
{
	// A fresh model is built for each source and replaces the previous one.
	treeModel = new ObjectTreeModel(object, dbServiceRetriever);
	tree.setModel(treeModel);
	
	tree.setRootVisible(true);		
}

private void showComponent(JComponent component) 
{
	// This component holds at most one child, the scroll pane, so a count of 1 means something is
	// shown; showing that same component again does nothing.
	if (getComponentCount() == 1) 
	{
		Component c = getComponent(0);
		if (c == component)
			return;
		c.setVisible(false);
		remove(c);
	}
	
	if (component != null) 
	{
		add(component, BorderLayout.CENTER);
		component.setVisible(true);
	}
}

/**
 * Passes look-and-feel changes on to the scroll pane and to the renderer, which is not part of the
 * component hierarchy.
 */
public void updateUI() 
{
	scroll.updateUI();
	((ObjectTreeCellRenderer) tree.getCellRenderer()).updateUI();
}
}

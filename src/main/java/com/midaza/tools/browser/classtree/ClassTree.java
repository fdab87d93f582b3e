/*
 * Shows persistent class metadata as two tabbed Swing trees: an inheritance view rooted at the
 * metadata for java.lang.Object, and a package view built by splitting each class's package name
 * at its dots. setSource must run before the trees hold data, because it stores the retriever that
 * every getDBService call goes through and then builds both models. Selecting a class node in
 * either tree calls showClass to select that class in both trees, with selectionListenersEnabled
 * suppressing the nested selection events, and then notifies the registered
 * BrowserSelectionListeners. A listener on the shared DisplayOptions toggles tool-class visibility
 * and line style, then repaints while keeping the selections.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.product.Product;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.Historizable;
import com.midaza.tools.browser.common.BrowserSelectionEvent;
import com.midaza.tools.browser.common.BrowserSelectionListener;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.misc.gui.Editable;
import com.midaza.tools.misc.gui.GenericTransferable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jdo.PersistenceManager;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ClassTree extends JComponent
implements Historizable, Editable, DBServiceRetriever {
  
  /**
   * Supplies the DBService. It stays null until setSource, so getDBService throws a
   * NullPointerException if it is called earlier.
   */
  private DBServiceRetriever myDBServiceRetriever;
  private JTabbedPane tabbedPane;
  private JTree inheritanceTree;
  private JTree packageTree;
  /**
   * After init this holds the package view's scroll pane, because init reassigns it. currentTree
   * reads the selected tab instead of this field.
   */
  private JScrollPane scroll;
  private ClassTreeModel iTreeModel;
  private ClassTreeModel pTreeModel;
  private ClassTreeCellRenderer cellRenderer;
  /**
   * Path last built by showClass, reused for the inheritance pass and then the package pass.
   */
  private TreePath tPath;

  /**
   * Kept so that dispose can remove exactly this instance from the shared DisplayOptions.
   */
  transient private ChangeListener optionsListener;

  private PersClassTreeNode iTop; // top for the inheritance tree
  private PersClassTreeNode pTop; // top for the package tree
  /**
   * Copy-on-write list: add and remove replace the Vector with a modified clone under the lock, so
   * fireNodeSelected can iterate the snapshot it read without locking.
   */
  private transient Vector browserSelectionListeners;
  /**
   * While false, ClassSelectionListener ignores selection changes. It is cleared around
   * programmatic selections so that they do not fire events again.
   */
  private boolean selectionListenersEnabled = true;
  private JTextField tField;

  private DisplayOptions displayOptions;

  public ClassTree() {
    init();
  }
  /**
   * A listener that is already present is ignored. The first add creates a Vector with capacity 2.
   */
  public synchronized void addBrowserSelectionListener(BrowserSelectionListener listener) {
    Vector v = (browserSelectionListeners == null ?
      new Vector(2) : (Vector) browserSelectionListeners.clone());
    if (!v.contains(listener)) {
      v.addElement(listener);
      browserSelectionListeners = v;
    }
  }
  /**
   * Turns the checked ClassNotFoundException into an error, so the lazy objectClass initialisers
   * can call this inside an expression.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * A class node copies a GenericTransferable wrapping its ClassMetaData, and a package or
   * named-roots node copies nothing. Any other node, such as a field or index node, is copied as
   * its toString text.
   */
  public void copy(Component current) {


    JTree tree = (JTree) current;
    
    Object o = tree.getLastSelectedPathComponent();
    if (o == null) return;
    Transferable transfer;
    
    if (o instanceof PersClassTreeNode) {
      Object value = ((PersClassTreeNode) o).getUserObject();
      if (value instanceof ClassMetaData) {
        transfer = new GenericTransferable((ClassMetaData) value);
      } else {
        return;
      }
    } else {
      transfer = new StringSelection(o.toString());
    }
    // The anonymous owner ignores lost ownership; nothing has to be released.
    getClipboard().setContents
    (transfer,
      new ClipboardOwner() {
        public void lostOwnership(Clipboard c, Transferable t) {}
    });
  }
  /**
   * Relies on every tab being a JScrollPane whose view is a JTree, which init sets up.
   */
  private final JTree currentTree() {
    return (JTree)
      ((JScrollPane)
        tabbedPane.getSelectedComponent()).getViewport().getView();
  }
  public void cut(Component current) {
	  
	//  this operation is not allowed
	  
    throw new UnsupportedOperationException();
  }
  /**
   * Detaches from the shared DisplayOptions; otherwise later option changes would still refresh
   * this component.
   */
  public void dispose() {
    displayOptions.removeChangeListener(optionsListener);
  }
  /*
   * Notify all the listeners that the selection has occurred
   * in this tree
   */
  protected void fireNodeSelected(BrowserSelectionEvent e) {
    // Iterates the current snapshot, so a listener added during firing is not called this round.
    if (browserSelectionListeners != null) {
      Vector v = browserSelectionListeners;
      int count = v.size();
      for (int i = 0; i < count; i++)
        ((BrowserSelectionListener) v.elementAt(i)).nodeSelected(e);
    }
  }
  public Action[] getActions() {
    return new Action[0];
  }
  private Clipboard getClipboard() {
    return getToolkit().getSystemClipboard();
  }
  /**
   * Returns the history path of the selection: a class node's long name; "NAMED_ROOTS"; null when
   * nothing or a package is selected; for a non-class node, the long name of the nearest ancestor
   * class node, or "" if there is none.
   */
  public String getCurrentPath() {
    JTree tree = currentTree();
    ClassTreeNode val = (ClassTreeNode) tree.getLastSelectedPathComponent();
    if (val == null) return null;
    if (val instanceof PersClassTreeNode) {
      PersClassTreeNode node = (PersClassTreeNode) val;
      Object uo = node.getUserObject();
      if (uo != null) return node.getLongName();
      // A node without a user object is either the named-roots node or a package node, and
      // packages give null.
      if (node.getLongName().equals("NAMED_ROOTS"))
        return "NAMED_ROOTS";
      return null;
    }
    // find surrounding PersClassTreeNode (shortName)
    do {
      // Walks up the parents until it reaches a class-level node, for example from an index node
      // up to its class.
      val = val.getParent();
      if (val == null) return "";
    } while (!(val instanceof PersClassTreeNode));

    return ((PersClassTreeNode) val).getLongName();
  }
  public DBService getDBService() {
    return myDBServiceRetriever.getDBService();
  }
  /**
   * Both trees use single selection and share one renderer. They start with empty models until
   * setSource installs the real ones.
   */
  private void init() {
    tabbedPane = new JTabbedPane(JTabbedPane.TOP);

    // create the inheritance tree
    inheritanceTree = new JTree(new Object[0]);
    inheritanceTree.setShowsRootHandles(false);
    inheritanceTree.setRootVisible(false);

    // JTree shows per-cell tooltips only when registered with the ToolTipManager, and the renderer
    // sets those tooltips.
    ToolTipManager.sharedInstance().registerComponent(inheritanceTree);

    // Set the mode to allow single selections only
    TreeSelectionModel selectionModel =
      inheritanceTree.getSelectionModel();
    selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Each tree gets its own listener instance, but the listener reads the selected tab's tree
    // rather than the event source.
    selectionModel.addTreeSelectionListener(new ClassSelectionListener());
    inheritanceTree.putClientProperty("JTree.lineStyle", "Angled");
    cellRenderer = new ClassTreeCellRenderer();
    inheritanceTree.setCellRenderer(cellRenderer);
    inheritanceTree.setLargeModel(true);

    scroll = new JScrollPane(inheritanceTree);

    // Looked up by name; the cast assumes the registered option is a DisplayOptions.
    displayOptions = (DisplayOptions)
      BasicOption.findOption("com.midaza.tools.browser.DisplayOptions");
    optionsListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        DisplayOptions options = (DisplayOptions) e.getSource();
        // iTreeModel is null before setSource. pTreeModel is assumed to be set too, since
        // setSource builds both models.
        if (iTreeModel != null) {
          iTreeModel.setShowToolClasses(options.getToolClasses());
          pTreeModel.setShowToolClasses(options.getToolClasses());
        }
        CellFormatter.get().adjustToOption(options);
        inheritanceTree.putClientProperty("JTree.lineStyle", (options.getLinesGrids() ? "Angled" : "None"));
        packageTree.putClientProperty("JTree.lineStyle", (options.getLinesGrids() ? "Angled" : "None"));
        // Re-renders with the new formatting while preserving both selections.
        refreshDisplay();
      }
    };
    displayOptions.addChangeListener(optionsListener);

    packageTree = new JTree(new Object[0]);
    packageTree.setShowsRootHandles(true);
    packageTree.setRootVisible(false);
    ToolTipManager.sharedInstance().registerComponent(packageTree);
    TreeSelectionModel selectionModel2 = packageTree.getSelectionModel();
    selectionModel2.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    selectionModel2.addTreeSelectionListener(new ClassSelectionListener());
    packageTree.putClientProperty("JTree.lineStyle", "Angled");
    packageTree.setCellRenderer(cellRenderer);

    tabbedPane.addTab("Inheritance view", null, scroll);
    // Reassigning the field leaves it holding the package view's pane; the inheritance pane is
    // already in its tab.
    scroll = new JScrollPane(packageTree);
    tabbedPane.addTab("Package view", null, scroll);

    setLayout(new BorderLayout());
    add(tabbedPane, BorderLayout.CENTER);
  }
  public void paste(Component current) {

    //  this operation is not allowed

    throw new UnsupportedOperationException();
  }
  public void refreshDisplay() {
	  	// suppress selection events while the trees are refreshed
	  	// and their selections are restored
	    selectionListenersEnabled = false;
	    // Selection paths are saved before updateUI and reapplied afterwards, so each tree keeps
	    // its highlighted node.
	    TreePath infTP = inheritanceTree.getSelectionPath();
	    TreePath pckTP = packageTree.getSelectionPath();
	    inheritanceTree.updateUI();
	    packageTree.updateUI();
	    inheritanceTree.setSelectionPath(infTP);
        packageTree.setSelectionPath(pckTP);
        selectionListenersEnabled = true;
  }
  /**
   * Clones only when the listener is present, and leaves the snapshot alone otherwise.
   */
  public synchronized void removeBrowserSelectionListener(BrowserSelectionListener listener) {
    if (browserSelectionListeners != null &&
      browserSelectionListeners.contains(listener)) {
      Vector v = (Vector) browserSelectionListeners.clone();
      v.removeElement(listener);
      browserSelectionListeners = v;
    }
  }
  /**
   * Only the first "/"-separated token is used. For example, "com.x.Foo/field" shows com.x.Foo. An
   * empty path makes nextToken throw, and the catch leaves the selection unchanged.
   */
  public void setCurrentPath(String path) {
    StringTokenizer tok = new StringTokenizer(path, "/");
    try {
      showClass(tok.nextToken(), getDBService().getPersistenceManager());
    } catch (NoSuchElementException e) {
    }
  }
  /**
   * Order matters: the renderer and getDBService need the retriever before the two setup methods
   * query the database.
   */
  public void setSource(DBServiceRetriever r) {
    myDBServiceRetriever = r;
    cellRenderer.setDBServiceRetriever(r);
    setupInheritanceModel();
    setupPackageModel();
  }
  /**
   * Lazily cached Class of java.lang.Object, shared by both setup methods.
   */
  static Class objectClass;

  /**
   * The invisible root iTop gets the node for Object's metadata when the database has it, plus a
   * NAMED_ROOTS node when the product has named objects.
   */
  private void setupInheritanceModel() {

    DBService dbService = getDBService();

    // The root's empty name is never shown because the root is not visible.
    iTop = new PersClassTreeNode(null, "", null);

    ClassMetaData cmd = dbService.getClassMetaData(
      (objectClass != null ? objectClass :
        (objectClass = classForName("java.lang.Object"))).getName());
        
    if (cmd != null) {
      PersClassTreeNode child = new PersClassTreeNode(cmd, null, dbService);
      iTop.addChild(child);
    }
    
    PersClassTreeNode nr = new PersClassTreeNode(null, "NAMED_ROOTS", null);
    
    if (Product.get().hasNamedObjects())
      iTop.addChild(nr);

    iTreeModel = new ClassTreeModel(iTop);
    iTreeModel.setShowToolClasses(displayOptions.getToolClasses());
    inheritanceTree.setModel(iTreeModel);
    inheritanceTree.setRootVisible(false);
    inheritanceTree.setShowsRootHandles(true);
  }
  /** 
   * Builds the package tree from all class meta data.
   */

  private void setupPackageModel() {
    // Each class except java.lang.Object is hung under a chain of package nodes. For "a.b.C" with
    // package "a.b": the dot at index 1 yields node "a" under pTop, leaving "b"; with no dot left,
    // node "b" is placed under "a"; C then goes under "b". Classes with no package sit directly
    // under pTop.
    pTop = new PersClassTreeNode(null, "", null);
    pTreeModel = new ClassTreeModel(pTop);
    pTreeModel.setShowToolClasses(displayOptions.getToolClasses());
    PersClassTreeNode top = new PersClassTreeNode
      (null, "NAMED_ROOTS", null);
    if (Product.get().hasNamedObjects())
      pTop.addChild(top);
    
    Iterator it = getDBService().getAllClassMetaData();

    while (it.hasNext()) {
      ClassMetaData cmd = (ClassMetaData) it.next();
      // skip the java.lang.Object class
      if (cmd.getName().equals(
        ((objectClass != null) ? objectClass :
         (objectClass = classForName("java.lang.Object"))).getName()))
        continue;
      // Created without a parent; setParent is called once the node's place is known.
      PersClassTreeNode classNode = new PersClassTreeNode(cmd, (String) null, (PersClassTreeNode) null);
      String longPName = classNode.getPackageName();
      if (longPName == null) {  // the class is not within a package
        classNode.setParent(pTop);
        pTop.addChild(classNode);
      } else {
        // build the package hierarchy
        int i;
        PersClassTreeNode current = pTop;
        PersClassTreeNode pChild;
        while ((i = longPName.indexOf('.')) != -1) {
          pChild = new PersClassTreeNode(null, longPName.substring(0, i), current);
          // When getIndex reports a matching child, that child is reused instead of the new node,
          // so classes in the same package share package nodes. Passing true searches all
          // children, not only those the display filter shows.
          if (current.getIndex(pChild, true) == -1)
            current.addChild(pChild);
          else
            pChild = (PersClassTreeNode)
              current.getChildAt(current.getIndex(pChild, true), true);
          longPName = longPName.substring(i + 1);
          current = pChild;
        }
        pChild = new PersClassTreeNode
          (null, longPName, current);
        
        if (current.getIndex(pChild, true) == -1)
          current.addChild(pChild);
        else
          pChild = (PersClassTreeNode)
            current.getChildAt(current.getIndex(pChild, true), true);
        
        pChild.addChild(classNode);
        classNode.setParent(pChild);
      } // if
    } // while
    // The model is installed only after the whole hierarchy is built.
    packageTree.setModel(pTreeModel);
  }
  /** 
    * Selects the given class in the inheritance tree
    * and in the package tree.
    */

  public void showClass(ClassMetaData cmd) {

    // Lists cmd and its base classes root-first, then descends from iTop, matching each class by
    // name among the visible children. For C extends B extends Object, cmdList is [Object, B, C]
    // and the path is iTop, Object, B, C. If a class is not found, the parent stays the same and
    // the path ends at the deepest match.
    LinkedList tree = new LinkedList();
    LinkedList cmdList = new LinkedList();
    cmdList.add(cmd);
    ClassMetaData base = cmd;

    // first do the inheritance tree
    while ((base = base.getBaseClass()) != null)
      cmdList.addFirst(base);

    tree.add(iTop);
    Iterator it = cmdList.iterator();
    ClassTreeNode parent = iTop;

    // Uses the current filter so that child indices match what the model exposes.
    boolean showToolClasses = displayOptions.getToolClasses();

    CLASS:
    while (it.hasNext()) {
      ClassMetaData currCmd = (ClassMetaData) it.next();
      for (int ii = 0; ii < parent.getChildCount(showToolClasses); ii++) {
        Object o = parent.getChildAt(ii, showToolClasses);
        if (!(o instanceof PersClassTreeNode)) continue; // skip nodes that are not class nodes
        PersClassTreeNode child = (PersClassTreeNode) o;
        Object metaData = child.getUserObject();
        if (!(metaData instanceof ClassMetaData)) continue;
        if (currCmd.getName().equals(((ClassMetaData) metaData).getName())) {
          tree.add(child);
          parent = child;
          continue CLASS;
        }
      }
    }
    Object[] keys = tree.toArray();
    tPath = new TreePath(keys);
    // Setting the selection fires ClassSelectionListener. Callers that must not re-notify clear
    // selectionListenersEnabled first.
    inheritanceTree.expandPath(tPath.getParentPath());
    inheritanceTree.scrollPathToVisible(tPath);
    inheritanceTree.setSelectionPath(tPath);

    // then the package tree
    tree.clear();
    // The package path is made of newly constructed nodes named by the package segments, not of
    // nodes found in pTop's hierarchy.
    PersClassTreeNode classNode = new PersClassTreeNode(cmd, (String) null, (PersClassTreeNode) null);
    String longPName = classNode.getPackageName();
    if (longPName != null) { // the class is within a package
      StringTokenizer tok = new StringTokenizer(longPName, ".");
      String token;
      while (tok.hasMoreTokens()) {
        token = tok.nextToken();
        PersClassTreeNode pChild = new PersClassTreeNode(null, token, null);
        tree.add(pChild);
      }
    }
    tree.add(classNode);
    // Prepending pTop makes the path start at the root, for example pTop, "a", "b", C.
    tree.addFirst(pTop);
    tPath = new TreePath(tree.toArray());
    packageTree.expandPath(tPath.getParentPath());
    packageTree.scrollPathToVisible(tPath);
    packageTree.setSelectionPath(tPath);
  }

  /**
   * "NAMED_ROOTS" selects the named-roots child directly under each root. Any other name is
   * resolved to metadata through GenericSupport and handed to the metadata overload.
   */
  public void showClass(String name, PersistenceManager pm) {
    if (name.equals("NAMED_ROOTS")) {
      PersClassTreeNode child = new PersClassTreeNode
        (null, "NAMED_ROOTS", null);
      TreePath tPath = new TreePath(new Object[]{iTop, child});
      inheritanceTree.expandPath(tPath.getParentPath());
      inheritanceTree.scrollPathToVisible(tPath);
      inheritanceTree.setSelectionPath(tPath);

      tPath = new TreePath(new Object[]{pTop, child});
      packageTree.expandPath(tPath.getParentPath());
      packageTree.scrollPathToVisible(tPath);
      packageTree.setSelectionPath(tPath);
    } else {
      ClassMetaData cmd = GenericSupport.getGenericClass(pm, name);
      showClass(cmd);
    }
  }

  public void updateUI() {
    // The shared renderer is refreshed explicitly before the trees, so the trees redraw with its
    // new colours and icons.
    cellRenderer.updateUI();
    inheritanceTree.updateUI();
    packageTree.updateUI();
    super.updateUI();
  }
  
  class ClassSelectionListener implements TreeSelectionListener {
    /*
     * Called when selection changes in the tree
     * Fires event to the listeners of this tree
     */
    public void valueChanged(TreeSelectionEvent e) {
      // Set to false while selections are being set programmatically, so those changes produce no
      // events.
      if (!selectionListenersEnabled)
        return;
      JTree tree =
        (JTree) ((JScrollPane)
          tabbedPane.getSelectedComponent()).getViewport().getView();
      Object o = tree.getLastSelectedPathComponent();
      if (o == null)
        return;
      if (o instanceof PersClassTreeNode) {
        Object value = ((PersClassTreeNode) o).getUserObject();
        if (value instanceof ClassMetaData) {
          // Suppresses the events that showClass would trigger when it selects the class in both
          // trees, then restores them before notifying.
          selectionListenersEnabled = false;
          showClass((ClassMetaData) value);
          selectionListenersEnabled = true;
          fireNodeSelected(new BrowserSelectionEvent(this,
            value, 2));
        } else
        if ("NAMED_ROOTS".equals(((PersClassTreeNode) o).getLongName())) {
          selectionListenersEnabled = false;
          showClass("NAMED_ROOTS", getDBService().getPersistenceManager());
          selectionListenersEnabled = true;
          fireNodeSelected(new BrowserSelectionEvent(this,
            null, 3));
        }
      } else if (o instanceof IndexTreeNode) {
        // An index node fires two events: first its owning class's metadata, then the index name.
        // The cast requires the index node's parent to be a class node.
        Object value = ((PersClassTreeNode) ((ClassTreeNode) o).getParent()).getUserObject();
        fireNodeSelected(new BrowserSelectionEvent(this,
          value, 2));
        String name = ((IndexTreeNode) o).getIndexName();
        fireNodeSelected(new BrowserSelectionEvent(this,
          name, 4));
      }
    }
  }
}

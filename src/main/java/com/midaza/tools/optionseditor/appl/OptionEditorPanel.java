package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.classmodel.ClassHierarchyModel;
import com.midaza.tools.optionseditor.classmodel.ModelNodeOrLeaf;
import com.midaza.tools.optionseditor.gui.MasterController;
import com.midaza.tools.optionseditor.gui.PanelController;
import com.midaza.tools.optionseditor.gui.PanelControllerImpl;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

/**
* This is the OptionEditor-Panel.
*
* <p><b>Design decisions:</b><br>
* The tree is used as the left view.<br>
* The right view displays the configuration panel of the node
* selected in the tree.<br>
*
* This is the main GUI.
*
*/
public class OptionEditorPanel extends JPanel implements ModelChangeListener, ChangeListener {
    /**
     * Debug output follows the frame's flag, so both are switched on and off together.
     */
    static final boolean DEBUG = OptionEditorFrame.DEBUG;
    /**
     * Tracing is on whenever the property is set at all; its value is ignored.
     */
    static final boolean TRACE_EVENTS = System.getProperty("poet.debug.trace.opted") != null;

    private ClassHierarchyModel treeModel;

    BorderLayout borderLayout1 = new BorderLayout();
    JSplitPane splitPane = new JSplitPane();
    JScrollPane treeScrollPane = new JScrollPane();
    JScrollPane editorScrollPane = new JScrollPane();
    JTree tree = new JTree();
    private ClassesPersistenceConfiguration configuration;
    private MasterController masterController;

    private PanelController panelController;
    /*
     * Event-handling
     */
    private transient Vector changeListeners;
    private transient Vector itemSelectionListeners;

    JPanel rightPanel = new JPanel();
    BorderLayout borderLayout = new BorderLayout();

    /**
     * Only builds the layout. Errors are printed, not rethrown. init must run before the tree has
     * a model or the right side can show anything.
     */
    public OptionEditorPanel() {
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
    * Adds a listener for ChangeEvents to this panel.
    */
    public synchronized void addChangeListener(ChangeListener l) {
        // Copy-on-write: a fresh Vector is built and swapped in, so a fire loop already running
        // keeps its old list. Adding a listener that is already registered does nothing.
        Vector v = changeListeners == null ? new Vector(2) : (Vector) changeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }
    /**
    * Adds a listener for ItemSelectionEvents to this panel.
    */
    public synchronized void addItemSelectionListener(ItemSelectionListener l) {
        // Same copy-on-write scheme as the change listeners. Duplicates are ignored.
        Vector v = itemSelectionListeners == null ? new Vector(2) : (Vector) itemSelectionListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            itemSelectionListeners = v;
        }
    }
    /**
    * Something has changed in the underlying data model.
    * The display is then updated.
    */
    public void dataChanged(ModelChangeEvent modelChangeEvent) {
        // The whole tree model is rebuilt rather than patched.
        initTreeModel();
    }
    /**
    * Notifies all registered listeners that the selected item in
    * this panel is changed (new node in tree is selected).
    */
    protected void fireItemSelected(ItemSelectionEvent e) {
        if (TRACE_EVENTS) System.out.println("OptionEditorPanel, firing: " + e);

        // The field is null until the first listener is added, and after deserialization since it
        // is transient. Either way no one is notified.
        if (itemSelectionListeners != null) {
            // Reading the field once gives a snapshot, so listeners added or removed during the
            // loop take effect on the next event.
            Vector listeners = itemSelectionListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((ItemSelectionListener) listeners.elementAt(i)).itemSelected(e);
        }
    }
    /**
    * Notifies all registered listeners that the model of
    * this component has changed.
    */
    protected void fireStateChanged(ChangeEvent e) {
        if (changeListeners != null) {
            // Snapshot of the copy-on-write list; see fireItemSelected.
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
        }
    }
    public ClassHierarchyModel getTreeModel() { return treeModel; }
    //
    // tree interface
    //
    public TreeSelectionModel getTreeSelectionModel() {
        return tree.getSelectionModel();
    }
    /**
    * Init here and there.
    *
    * <p><b>Ensure</b> that we are listening to our components: <br>
    * tree - to events caused by selecting in the tree on the left-hand-side 'panel'
    */
    public void init(ClassesPersistenceConfiguration configuration, MasterController masterController) {
        // configuration must be set before initTreeModel, which reads it.
        this.configuration = configuration;
        this.masterController = masterController;
        // and tell the tooltip manager that we are interested in tooltips for our tree
        ToolTipManager.sharedInstance().registerComponent(tree);
        // set tree selection mode
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // This listener sits on the selection model and feeds fireItemSelected. The one added in
        // jbInit sits on the tree and swaps the right-hand panel. Both run on every selection
        // change.
        tree.getSelectionModel().addTreeSelectionListener(
            new TreeSelectionListener(){
            public void valueChanged(TreeSelectionEvent e) {
                tree_Selection_changed(e);
            }
        });

        initTreeModel();
        tree.setCellRenderer(new HierarchyTreeCellRenderer());
        // The controller is built from the same configuration the tree model was built from.
        panelController = new PanelControllerImpl(this.configuration, masterController);
    }
    /**
    * Init the model for our tree from our Configuration Model.
    */
    private void initTreeModel() {
        // A new model is created on every call and replaces the previous one in the tree.
        treeModel = new ClassHierarchyModel(configuration);
        treeModel.setIndexesConfiguration(configuration);
        boolean navajoOnly = configuration.getGlobalConfiguration().getBackend() == Backend.NAVAJO;
        tree.setModel(treeModel);
    }
    /**
    * GUI-Init stuff has to be after binds.
    */
    void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        splitPane.setContinuousLayout(true);
        // Registered on the JTree rather than its selection model, because tree_valueChanged casts
        // the event source to JTree.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                tree_valueChanged(e);
            }
        });
        rightPanel.setLayout(borderLayout);
        this.add(splitPane, BorderLayout.CENTER);
        splitPane.add(treeScrollPane, JSplitPane.LEFT);
        treeScrollPane.getViewport().add(tree, null);
        splitPane.add(editorScrollPane,  JSplitPane.RIGHT);
        editorScrollPane.getViewport().add(rightPanel, null);
        // A preferred size of 600 x 400 for the tree side drives the panel's packed size. The
        // divider then starts 120 pixels from the left.
        treeScrollPane.setPreferredSize(new Dimension(600, 400));
        splitPane.setDividerLocation(120);
    }
    public static void main(String[] args) {
        JFrame f = new JFrame("Test this out");
        OptionEditorPanel oep = new OptionEditorPanel();
        // Test entry point with an empty configuration and no master controller.
        oep.init(new ClassesPersistenceConfiguration(), null);
        f.getContentPane().add(oep);
        f.pack();
        f.setVisible(true);
    }
    /**
    * When the underlying data have changed (in other gui-components maybe)
    * the display will be refreshed.
    */
    public void refresh() {
        // Same rebuild as dataChanged.
        initTreeModel();
    }
    /**
    * Removes a ChangeListener from this panel.
    */
    public synchronized void removeChangeListener(ChangeListener l) {
        // Removing a listener that is not registered leaves the list untouched.
        if (changeListeners != null && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }
    /**
    * Removes an ItemSelectionListener from this panel.
    */
    public synchronized void removeItemSelectionListener(ItemSelectionListener l) {
        if (itemSelectionListeners != null && itemSelectionListeners.contains(l)) {
            Vector v = (Vector) itemSelectionListeners.clone();
            v.removeElement(l);
            itemSelectionListeners = v;
        }
    }
    /**
    * Something has changed in the underlying data model:<br>
    * the display is then refreshed and the event passed on.
    */
    public void stateChanged(ChangeEvent e) {
        // The tree is rebuilt before the same event is passed on, so listeners see the refreshed
        // model.
        if (TRACE_EVENTS) System.out.println("OptionEditorPanel event:" + e);

        initTreeModel();
        fireStateChanged(e);
    }

    /**
        * Called whenever the value of the selection in the left-hand-side tree changes.<br>
        * Tells the rest of the interested world about the user-node-selection.<br>
        */
    private void tree_Selection_changed(TreeSelectionEvent e) {
        // The cast requires every node the tree model hands out to be a ModelNodeOrLeaf.
        if (e.getNewLeadSelectionPath() == null) return;
        ModelNodeOrLeaf node = (ModelNodeOrLeaf) e.getNewLeadSelectionPath().getLastPathComponent();
        //
        // tell others about the selection
        //
        fireItemSelected(new ItemSelectionEvent(this, node));
    }
    /**
    * Called whenever the value of the selection in the left-hand-side tree changes.<br>
    * Shows the configuration panel of the selected node on the right-hand side.
    */
    void tree_valueChanged(javax.swing.event.TreeSelectionEvent e) {
        JTree tree = (JTree)e.getSource();
        // This is null when nothing is selected. It is still handed to the controller, whose null
        // panel clears the right side.
        Object node = tree.getLastSelectedPathComponent();
        if (DEBUG)
            System.out.println(
                "SelectionListener in OptionEditorPanel: valueChanged: "
                    + node
                    + (node == null ? "" : ", " + node.getClass()));
        JPanel panel = panelController.getConfigurationPanel(node, true);

        // The old panel is always removed. validate is needed after removeAll/add so the new
        // contents are laid out.
        if (panel != null) {
            rightPanel.removeAll();
            rightPanel.add(panel, BorderLayout.CENTER);
            rightPanel.validate();
        }
        else {
            rightPanel.removeAll();
            rightPanel.validate();
        }
    }
}

/*
 * Shows a collection of persistent objects as a two-part Swing table: the first source column sits
 * in a fixed row-header table and the rest scroll horizontally beside it. Each setSource variant
 * picks a source list (a class extent, the named roots, or one instance with class metadata). It
 * wraps that list in a CachingObjectList and a table model, then splits the model with
 * ColumnFilterTableModel into fixed and scroll views. Both tables share one single-selection
 * model, so a row selected in either is selected in both and reported to browser selection
 * listeners. For extents, the header renderers mark indexed and primary fields. Header clicks and
 * the three actions re-sort by index or change primary fields, and column moves are recorded in
 * ClassInfo. getCurrentPath and setCurrentPath turn the shown class, ordering and row into text
 * and back.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.Historizable;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.common.BrowserSelectionEvent;
import com.midaza.tools.browser.common.BrowserSelectionListener;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.DatabaseChangeEvent;
import com.midaza.tools.browser.common.DatabaseChangeListener;
import com.midaza.tools.browser.common.HasActions;
import com.midaza.tools.dbtoolkit.ToolkitConstants;
import com.midaza.tools.misc.gui.Editable;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jdo.JDOUserException;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class CollectionTable extends JComponent
        implements BrowserSelectionListener, Historizable, DatabaseChangeListener, HasActions,
        Editable, ToolkitConstants, DBServiceRetriever {
    /**
     * Source-model column indexes shown in the fixed table. The array must stay sorted ascending,
     * because createDefaultScrollFilter binary-searches it to leave these columns out of the
     * scroll view.
     */
    private static int[] FIXED_TABLE_COLUMNS = {0};

    /**
     * Full-width model for the current source. fixedModel and scrollModel are column-filtered
     * views over it, and every setSource variant replaces all three together.
     */
    private TableModel sourceModel;

    private TableModel fixedModel;

    /**
     * In the scroll model, column 0 is drawn with the OID header and column i+1 with field i of
     * the class, as setupHeaderRenderers and the primary-field code assume.
     */
    private TableModel scrollModel;

    JTable scrollTable;

    JTable fixedTable;

    JScrollPane scrollPane;

    private JLabel countLabel;

    private NumberFormat countFormat;

    /**
     * Shared by both tables in single-selection mode, so the fixed and scrolling halves of a row
     * can never show different selections.
     */
    private ListSelectionModel commonSelectionModel;

    /**
     * The current list of objects. Its runtime type decides which features work: sorting, primary
     * fields and the index part of the path need an ExtentObjectList, and the path also supports
     * RootsObjectList.
     */
    GenericObjectList sourceList;

    /**
     * Caching wrapper around sourceList, read by the models and by ObjectSelectionListener. It is
     * cleared whenever the ordering or source changes so that rows cached in the old order are not
     * shown again.
     */
    CachingObjectList cache;

    /**
     * Supplies the DBService. Until it is set by setDBServiceRetriever or a setSource variant,
     * getDBService cannot be called.
     */
    private DBServiceRetriever dbServiceRetriever;

    /**
     * This and the next four header renderers are built on the first setupHeaderRenderers call and
     * reused for every later source and sort.
     */
    private DefaultTableCellRenderer primaryIndexCellRenderer;

    private DefaultTableCellRenderer secondaryIndexCellRenderer;

    private DefaultTableCellRenderer secondaryIndexSelectedCellRenderer;

    private DefaultTableCellRenderer ascendingCellRenderer;

    private DefaultTableCellRenderer descendingCellRenderer;

    /**
     * Name of the index the extent is sorted by. null means OID ordering, which is also what
     * setSource(String, ...) resets it to.
     */
    private String index;

    /**
     * Sort direction of the current ordering. It is compared together with index in sortByIndex to
     * skip re-sorting when nothing changed.
     */
    private boolean useIndexAscending = true; // for index
    // sort direction

    private TableColumnModelListener columnMoveListener;

    /**
     * Non-null once the header sort listener is installed. The table headers outlive source
     * changes, so this keeps the listener from being added twice.
     */
    private HeaderSortListener headerSorter;

    /**
     * Non-null once the size-to-fit listeners are installed, for the same reason as headerSorter.
     */
    private CellSizeToFitListener cellSizer;

    /**
     * Kept so that dispose can detach the very listener that init attached to the shared display
     * options.
     */
    private transient ChangeListener optionsListener;

    /**
     * Enabled only while an extent is shown and a suitable column is selected. Its "Commands"
     * value holds menu items whose action command is a field index.
     */
    Action addToPrimaryAction;

    Action removeFromPrimaryAction;

    /**
     * Its "Commands" value holds one ascending and one descending menu item per index, built by
     * refreshSortAction.
     */
    Action sortByIndexAction;

    /**
     * Copy-on-write list: add and remove replace the whole Vector with a modified clone, so
     * fireObjectSelected can loop over the reference it read without locking.
     */
    private transient Vector browserSelectionListeners;

    /**
     * Object class used as the key for the default cell renderer. It is loaded on first use by
     * init.
     */
    static Class objectClass;

    /**
     * Builds the empty tables, scroll pane and actions. Nothing is listed until a setSource
     * variant is called.
     */
    public CollectionTable() {
        init();
    }

    /**
     * Ignores a listener that is already registered. Otherwise it publishes a new Vector holding
     * the addition, leaving any snapshot being iterated untouched.
     */
    public synchronized void addBrowserSelectionListener(
            BrowserSelectionListener listener) {
        Vector v = browserSelectionListeners == null
                ? new Vector(2) : (Vector)browserSelectionListeners.clone();
        if (!v.contains(listener)) {
            v.addElement(listener);
            browserSelectionListeners = v;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers such as
     * init need no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Turns on backing-store scrolling for the viewport. Runtimes that lack the method throw
     * NoSuchMethodError, which is caught so the viewport still works with its default mode.
     */
    private static void configureViewport(JViewport v) {
        try {
            v.setBackingStoreEnabled(true);
        } catch (NoSuchMethodError exc) {
            // method not available on this runtime
        }
    }

    /** Called when a copy is requested in this compontent.
     * @param component */
    public void copy(Component component) {
        // The component must be a JTable. Only the single cell at the selected row and column is
        // copied as text.
        JTable table = (JTable)component;
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();
        // Without a selected cell nothing is copied. A null cell value is copied as the text "null".
        if (row < 0 || col < 0) {
            return;
        }
        String s = table.getValueAt(row, col) == null ? "null"
                : table.getValueAt(row, col).toString();

        getClipboard().setContents(new StringSelection(s),
                new CopyClipboardOwner());
    }

    /**
     * Returns the static array itself, not a copy, so whatever receives it must not modify it.
     */
    private int[] createDefaultFixedFilter() {
        return FIXED_TABLE_COLUMNS;
    }

    /**
     * Builds the complement of FIXED_TABLE_COLUMNS. For example, 5 source columns with fixed {0}
     * give length 5-1=4 and the filter {1, 2, 3, 4}. With no source columns the length is clamped
     * to 0 and an empty filter results.
     */
    private int[] createDefaultScrollFilter() {
        int nCol = sourceModel.getColumnCount();
        int[] f = new int[(nCol - FIXED_TABLE_COLUMNS.length) > 0
                          ? (nCol - FIXED_TABLE_COLUMNS.length) : 0];
        // i walks every source column, while j advances only when a column is kept, so f fills
        // with no gaps.
        for (int i = 0, j = 0; i < nCol; i++) {
            if (Arrays.binarySearch(FIXED_TABLE_COLUMNS, i) < 0) {
                f[j] = i;
                j++;
            }
        }
        return f;
    }

    /** Called when a cut is requested in this compontent.
     * @param component */
    public void cut(Component component) {
        // Cutting is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Only event type 1 causes work. Every other type is ignored.
     */
    public void databaseChange(DatabaseChangeEvent event) {
        switch (event.getEventType()) {
        case 1:
            // force update of selected cells also
            final int[] scols = scrollTable.getSelectedColumns();
            final int[] srows = scrollTable.getSelectedRows();
            scrollTable.tableChanged(new TableModelEvent(scrollModel));
            for (int i = 0; i < scols.length; i++) {
                scrollTable.addColumnSelectionInterval(scols[i], scols[i]);
            }
            for (int i = 0; i < srows.length; i++) {
                scrollTable.addRowSelectionInterval(srows[i], srows[i]);
            }
            break;
        default:
            // no default
        }
    }

    /**
     * Adding wraps the column's current header renderer in a CompoundBorderHeaderRenderer.
     * Removing unwraps it, so when primary is false the column's header renderer must already be a
     * CompoundBorderHeaderRenderer or the cast fails.
     */
    private void displayColumnAsPrimary(TableColumn column, boolean primary) {
        if (primary) {
            TableCellRenderer basicRenderer = column.getHeaderRenderer();
            column.setHeaderRenderer(
                    new CompoundBorderHeaderRenderer(basicRenderer));
        } else {
            column.setHeaderRenderer(
                    ((CompoundBorderHeaderRenderer)column.getHeaderRenderer())
                    .getBackingRenderer());
        }
        // The header caches its layout, so it must be resized and repainted for the new border to
        // appear.
        scrollTable.getTableHeader().resizeAndRepaint();
    }

    /** Called when this component is no longer needed.
     */
    public void dispose() {
        // Detaches the listener that init added to the shared DisplayOptions instance. Without
        // this the option would keep updating this table after it is discarded.
        final BasicOption option = (DisplayOptions)BasicOption.findOption(
                "com.midaza.tools.browser.DisplayOptions");
        option.removeChangeListener(optionsListener);
    }

    /**
     * Reads the listener Vector once and iterates that snapshot. A concurrent add or remove swaps
     * in a new Vector and does not disturb this loop.
     */
    protected void fireObjectSelected(BrowserSelectionEvent e) {
        if (browserSelectionListeners != null) {
            Vector listeners = browserSelectionListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((BrowserSelectionListener)listeners.elementAt(i))
                        .nodeSelected(e);
            }
        }
    }

    /** Returns the actions relevant to his component
     * @return Action[] - The array of actions.
     */
    public Action[] getActions() {
        // Returns the same three action instances on every call, in the order add, remove, sort.
        return new Action[] {addToPrimaryAction, removeFromPrimaryAction,
                             sortByIndexAction};
    }

    private Clipboard getClipboard() {
        return getToolkit().getSystemClipboard();
    }

    /**
     * Returns the current path in the form
     * classname/index/position.
     */
    public String getCurrentPath() {
        // Example: an extent of "Person" sorted descending by "byName" with row 3 selected gives
        // "Person/byName-/3". When getIndex returns null, StringBuffer appends the text "null",
        // which setCurrentPath reads back as OID ordering. The named roots give "NAMED_ROOTS/ /3".
        // With no selected row the position is -1.
        String path;
        if (sourceList instanceof ExtentObjectList) {
            ExtentObjectList extentList = (ExtentObjectList)sourceList;
            String index = extentList.getIndex();
            int pos = fixedTable.getSelectedRow();
            path = new StringBuffer().append(extentList.getClassName())
                                  .append("/").append(index).toString();
            if (extentList.getDescendingMode()) {
                path += "-";
            }
            path += "/" + pos;
        } else if (sourceList instanceof RootsObjectList) {
            int pos = fixedTable.getSelectedRow();
            path = new StringBuffer("NAMED_ROOTS/ /").append(pos).toString();
        } else {
            // Any other source, including none, yields a path whose tokens are all blanks, so
            // setCurrentPath fails to parse its position and ignores it.
            path = " / / ";
        }
        return path;
    }

    /**
     * Delegates to the current retriever, so it throws a NullPointerException before a retriever
     * has been set.
     */
    public DBService getDBService() {
        return dbServiceRetriever.getDBService();
    }

    private void init() {
        // The selection model is created first because both tables are attached to it below, and
        // its listener turns row changes into browser selection events.
        commonSelectionModel = new DefaultListSelectionModel();
        commonSelectionModel
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        commonSelectionModel
                .addListSelectionListener(new ObjectSelectionListener());

        // A single renderer instance draws the cells of both tables.
        final CollectionTableCellRenderer cellRenderer
                = new CollectionTableCellRenderer(this);

        scrollTable = new JTable();
        scrollTable.setSelectionModel(commonSelectionModel);
        // With auto-resize off, columns keep their own widths and the always-visible horizontal
        // scrollbar pans across them instead of squeezing them.
        scrollTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Object is the key for the default renderer, which makes this renderer the fallback for
        // every column class.
        scrollTable.setDefaultRenderer(objectClass != null ? objectClass
                : (objectClass = loadClass("java.lang.Object")), cellRenderer);
        // listen to column order changes
        columnMoveListener = new ColumnMoveListener();
        // The listener stays on this column model for the table's lifetime, because setModel
        // rebuilds the columns inside the same model object.
        scrollTable.getColumnModel().addColumnModelListener(columnMoveListener);

        fixedTable = new JTable();
        fixedTable.setSelectionModel(commonSelectionModel);
        fixedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        fixedTable
                .setDefaultRenderer(objectClass != null ? objectClass
                        : (objectClass = loadClass("java.lang.Object")),
                        cellRenderer);
        // Initial width for the row header. Once a source is set it is replaced by the real total
        // width of the fixed column.
        fixedTable.setPreferredScrollableViewportSize(new Dimension(150, 200));

        // Set up the scroll pane
        scrollPane = new JScrollPane(scrollTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Applied before the tables are shown so that scrolling uses the backing store when the
        // runtime supports it.
        configureViewport(scrollPane.getViewport());
        countLabel = new JLabel("", JLabel.RIGHT);
        countFormat = NumberFormat.getNumberInstance();
        // As the row header, the fixed table scrolls vertically with the main table but never
        // horizontally. Its header fills the upper-left corner so that it lines up with the
        // scrolling header.
        scrollPane.setRowHeaderView(fixedTable);
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER,
                fixedTable.getTableHeader());
        // The row count goes in the lower-left corner. That corner always exists because the
        // horizontal scrollbar is always shown.
        scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, countLabel);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        // Must come after setRowHeaderView, since the workaround attaches a listener to the
        // row-header viewport.
        installHeaderScrollWorkaround();

        // DisplayOptions is looked up by class name. The listener registered here is removed again
        // in dispose.
        final BasicOption option = (DisplayOptions)BasicOption.findOption(
                "com.midaza.tools.browser.DisplayOptions");
        optionsListener = new DisplayOptionsListener();
        option.addChangeListener(optionsListener);

        // Init actions
        addToPrimaryAction = new AddToPrimaryAction(this);
        // All three actions carry the "Has Cmds" flag and start disabled. They are enabled once an
        // extent is shown and a column is selected, or once refreshSortAction or
        // refreshPrimaryActions runs.
        addToPrimaryAction.putValue("Has Cmds",
                Boolean.TRUE);
        addToPrimaryAction.setEnabled(false);

        removeFromPrimaryAction = new RemoveFromPrimaryAction(this);
        removeFromPrimaryAction.putValue("Has Cmds",
                Boolean.TRUE);
        removeFromPrimaryAction.setEnabled(false);

        sortByIndexAction = new SortByIndexAction(this);
        sortByIndexAction.setEnabled(false);
        sortByIndexAction.putValue("Has Cmds",
                Boolean.TRUE);

        // Enables exactly one of add and remove for the selected scroll column: remove if it is
        // already a primary field, add if not. Both stay disabled unless an extent is shown and
        // exactly one column is selected.
        scrollTable.getColumnModel().addColumnModelListener(
                new TableColumnModelAdapter() {
            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
                if (!(sourceList instanceof ExtentObjectList)) {
                    addToPrimaryAction.setEnabled(false);
                    removeFromPrimaryAction.setEnabled(false);
                    return;
                }
                if (scrollTable.getColumnModel()
                        .getSelectedColumnCount() != 1) {
                    addToPrimaryAction.setEnabled(false);
                    removeFromPrimaryAction.setEnabled(false);
                    return;
                }
                int col = scrollTable.getColumnModel()
                        .getSelectedColumns()[0];
                // The user may have dragged columns, so the view index is turned back into the
                // model index that ClassInfo uses.
                col = scrollTable.convertColumnIndexToModel(col);
                ClassInfo cIno = ClassInfo.getClassInfo(
                        cache.getGenericClass());
                if (cIno.isPrimaryField(col)) {
                    addToPrimaryAction.setEnabled(false);
                    removeFromPrimaryAction.setEnabled(true);
                } else {
                    addToPrimaryAction.setEnabled(true);
                    removeFromPrimaryAction.setEnabled(false);
                }
            }
        });
    }

    /**
     * When the row-header viewport moves on its own, for example when the wheel turns over the
     * fixed column, the vertical scrollbar is reset to match its position, extent and view height.
     */
    private final void installHeaderScrollWorkaround() {
        scrollPane.getRowHeader().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JViewport rowViewport = (JViewport)e.getSource();
                int fixedHeight = rowViewport.getExtentSize().height;
                int scrollHeight = rowViewport.getViewSize().height;

                // keep the scroll bar value within the valid range
                int val = Math.min(rowViewport.getViewPosition().y, scrollHeight - fixedHeight);
                val = Math.max(0, val);

                scrollPane.getVerticalScrollBar().setValues(val, fixedHeight,
                        0, scrollHeight);
            }
        });
    }

    /**
     * Runs after each model change, because setModel creates new TableColumn objects and the
     * handler must be attached to the new fixed column 0.
     */
    private final void installResizeWorkaround() {
        fixedTable.getColumnModel().getColumn(0).enableResizedPosting();
        FixedResizeHandler resizeHandler = new FixedResizeHandler();
        fixedTable.getColumnModel().getColumn(0)
                .addPropertyChangeListener(resizeHandler);
    }

    /**
     * Selections made in other browser components are ignored here.
     */
    public void nodeSelected(BrowserSelectionEvent e) {
    }

    /** Called when a paste is requested in this compontent.
     * @param component The component */
    public void paste(Component component) {
        // Pasting is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Goes through updateUI, so for an extent the header renderers are rebuilt before the look and
     * feel is reapplied.
     */
    public void refreshDisplay() {
        updateUI();
    }

    /**
     * Builds one menu item for OID and one for each field. Its action command is the field's
     * position, with "0" for OID and j+1 for field j. Each item is sent to the add or the remove
     * action depending on whether it is already primary. binarySearch needs getPrimaryFields
     * sorted ascending. Example: primary {0, 2} with fields a and b puts OID ("0") and b ("2")
     * under remove and a ("1") under add.
     */
    private void refreshPrimaryActions() {
        if (sourceList instanceof ExtentObjectList) {
            ArrayList addList = new ArrayList();
            ArrayList removeList = new ArrayList();
            ClassMetaData cmd = cache.getGenericClass();
            ClassInfo cinfo = ClassInfo.getClassInfo(cmd);
            int[] fields = cinfo.getPrimaryFields();

            JMenuItem item = new JMenuItem("OID");
            item.setActionCommand("0");
            if (Arrays.binarySearch(fields, 0) < 0) {
                item.addActionListener(addToPrimaryAction);
                addList.add(item);
            } else {
                item.addActionListener(removeFromPrimaryAction);
                removeList.add(item);
            }

            for (int j = 0; j < cmd.getNumberOfFields(); j++) {
                MetaData fmd = cmd.getFieldMetaData(j);
                item = new JMenuItem(fmd.getName());
                item.setActionCommand(String.valueOf(j + 1));
                if (Arrays.binarySearch(fields, j + 1) < 0) {
                    item.addActionListener(addToPrimaryAction);
                    addList.add(item);
                } else {
                    item.addActionListener(removeFromPrimaryAction);
                    removeList.add(item);
                }
            }

            // Each action's "Commands" value is replaced by a fresh list, and the action is
            // enabled only when its list has items.
            addToPrimaryAction.putValue("Commands", addList);
            addToPrimaryAction.setEnabled(addList.size() > 0);

            removeFromPrimaryAction.putValue("Commands", removeList);
            removeFromPrimaryAction.setEnabled(removeList.size() > 0);
        }
    }

    /**
     * Offers an ascending ("< name") and a descending ("> name") item for OID and for each used
     * index. SortByIndexAction later reads the direction from the first character and the name
     * from position 2. The list capacity is two entries per index plus the two for OID.
     */
    public void refreshSortAction() {
        if (sourceList instanceof ExtentObjectList) {
            ClassMetaData cmd = cache.getGenericClass();
            final Icon ascIcon
                    = ImageProvider.getInstance().getIcon(21);
            final Icon descIcon
                    = ImageProvider.getInstance().getIcon(22);
            try {
                Collection usedIndexes = cmd.getUsedIndexNames();
                ArrayList list
                        = new ArrayList(usedIndexes.size() * 2 + 2);
                JMenuItem item = new JMenuItem("OID", ascIcon);
                item.setActionCommand("< OID");
                item.addActionListener(sortByIndexAction);
                list.add(item);
                item = new JMenuItem("OID", descIcon);
                item.setActionCommand("> OID");
                item.addActionListener(sortByIndexAction);
                list.add(item);
                Iterator it = usedIndexes.iterator();
                while (it.hasNext()) {
                    String indexName = (String)it.next();
                    item = new JMenuItem(indexName, ascIcon);
                    item.setActionCommand("< " + indexName);
                    item.addActionListener(sortByIndexAction);
                    list.add(item);
                    item = new JMenuItem(indexName, descIcon);
                    item.setActionCommand("> " + indexName);
                    item.addActionListener(sortByIndexAction);
                    list.add(item);
                }
                sortByIndexAction.putValue("Commands", list);
                sortByIndexAction.setEnabled(true);
            } catch (JDOUserException exc) {
                sortByIndexAction.setEnabled(false);
            }
        } else {
            // Sources other than extents cannot be sorted, so the menu is cleared.
            sortByIndexAction.putValue("Commands", null);
            sortByIndexAction.setEnabled(false);
        }
    }

    /**
     * Does nothing for an unknown listener. Otherwise it swaps in a clone without the listener, so
     * an iteration in progress sees the old list unchanged.
     */
    public synchronized void removeBrowserSelectionListener(
            BrowserSelectionListener listener) {
        if (browserSelectionListeners == null
                || !browserSelectionListeners.contains(listener)) {
            return;
        } else {
            Vector v = (Vector)browserSelectionListeners.clone();
            v.removeElement(listener);
            browserSelectionListeners = v;
        }
    }

    /**
     * A negative index clears the selection. Otherwise the row is selected in both tables through
     * the shared model, which fires a browser selection event.
     */
    public void select(int idx) {
        if (idx < 0) {
            commonSelectionModel.clearSelection();
        } else {
            commonSelectionModel.setSelectionInterval(idx, idx);
        }
    }

    /**
     * Selects the first row when the source has any rows. An empty source is left with no
     * selection.
     */
    private void selectDefault() {
        if (sourceModel.getRowCount() > 0) {
            commonSelectionModel.setSelectionInterval(0, 0);
        }
    }

    /**
     * Activating rebuilds the sort and primary-field menus from the current source. Deactivating
     * only empties their "Commands" values and leaves the enabled flags as they were.
     */
    public void setActive(boolean active) {
        if (active) {
            refreshSortAction();
            refreshPrimaryActions();
        } else {
            sortByIndexAction.putValue("Commands", null);
            addToPrimaryAction.putValue("Commands", null);
            removeFromPrimaryAction.putValue("Commands", null);
        }
    }

    /**
     * Parses the class/index/position text made by getCurrentPath. Too few tokens or a position
     * that is not a number returns without changing anything. Because StringTokenizer skips empty
     * tokens, " / / " yields the blank position " ", which fails to parse.
     */
    public void setCurrentPath(String path) {
        StringTokenizer tok = new StringTokenizer(path, "/");
        try {
            String clsName = tok.nextToken();
            String idx = tok.nextToken();
            String pos = tok.nextToken();
            int posi = -1;
            try {
                posi = Integer.parseInt(pos);
            } catch (NumberFormatException ex) {
                return;
            }

            // A retriever with a live service must already be set, or this throws a
            // RuntimeException.
            if (getDBService() == null) {
                throw new RuntimeException("dbService must not be null");
            }

            // For named roots the index token, a blank in getCurrentPath's output, is not read.
            if (clsName.equals("NAMED_ROOTS")) {
                setSource(dbServiceRetriever);
            } else {
                // An unknown class name returns before any state changes.
                if (GenericSupport.getGenericClass(
                        getDBService().getPersistenceManager(), clsName) == null) {
                    return;
                }
                setSource(clsName, dbServiceRetriever);
                // The cast holds because setSource(String, ...) either keeps the current extent
                // list for the same class or installs a new one.
                ExtentObjectList list = (ExtentObjectList)sourceList;
                boolean descending = false;
                // A trailing '-' marks descending order, for example "byName-" gives index
                // "byName" with ascending false.
                if (idx.charAt(idx.length() - 1) == '-') {
                    descending = true;
                    idx = idx.substring(0, idx.length() - 1);
                }
                if ("null".equals(idx)) { // OID
                    sortByIndex(null, !descending);
                } else {
                    sortByIndex(idx, !descending);
                }
                // Only a position inside the extent starts the selection thread, which is given
                // the list, the position and this table.
                if (posi >= 0 && posi < list.getSize()) {
                    new ObjectSelectThread(list, posi, this).start();
                }
            }
            // The cache is cleared and both tables get a whole-table change event, so the new
            // source or ordering is read from the start before the row is selected.
            cache.clear();
            scrollTable.tableChanged(new TableModelEvent(scrollModel));
            fixedTable.tableChanged(new TableModelEvent(fixedModel));
            if (sourceModel.getRowCount() > posi) {
                fixedTable.getSelectionModel().setSelectionInterval(posi, posi);
            }
        } catch (NoSuchElementException ex) {
            return;
        }
    }

    /**
     * Stops receiving change events from the old service before switching, then registers with the
     * new one. The new retriever must not be null and must already have a service.
     */
    public void setDBServiceRetriever(DBServiceRetriever dbSRetriever) {
        if (dbServiceRetriever != null) {
            if (getDBService() != null) {
                getDBService().removeDatabaseChangeListener(this);
            }
        }
        this.dbServiceRetriever = dbSRetriever;
        getDBService().addDatabaseChangeListener(this);
    }

    /**
     * A null retriever clears the source and removes the scroll pane. Otherwise the object names
     * of the current LocalTransaction are shown as a RootsObjectList. Unlike setupModels, this
     * path puts a RootsTableModel around the row model and neither resets header renderers nor
     * selects a default row.
     */
    public void setSource(DBServiceRetriever retriever) {
        ListFromIterator list;
        if (retriever == null) {
            sourceList = null;
            showComponent(null);
            return;
        } else {
            setDBServiceRetriever(retriever);
            LocalTransaction tx = (LocalTransaction)getDBService()
                    .getTransaction();
            list = new ListFromIterator(tx.getObjectNames());
            sourceList = new RootsObjectList(list, this);
        }
        // The cached list feeds the row model, which RootsTableModel then wraps together with the
        // name list, so each row's name can be shown.
        cache = new CachingObjectList(sourceList, 150);
        ObjectListTableModel rawTableModel = new ObjectListTableModel(cache, this);
        sourceModel = new RootsTableModel(list, rawTableModel);
        fixedModel = new ColumnFilterTableModel(sourceModel,
                createDefaultFixedFilter());
        scrollModel = new ColumnFilterTableModel(sourceModel,
                createDefaultScrollFilter());
        scrollTable.setModel(scrollModel);
        fixedTable.setModel(fixedModel);
        // The row header is sized to the width of its fixed column.
        fixedTable.setPreferredScrollableViewportSize(
                new Dimension(fixedTable.getColumnModel()
                .getTotalColumnWidth(), 100));
        installResizeWorkaround();
        countLabel.setText(countFormat.format(sourceModel.getRowCount()));
        showComponent(scrollPane);
        // Named roots have no indexes, so sorting is switched off and its menu is cleared.
        sortByIndexAction.setEnabled(false);
        sortByIndexAction.putValue("Commands", null);
    }

    /**
     * Shows the elements of a single instance described by cmd. No database service is used, and
     * sorting is switched off because only extents can be sorted.
     */
    public void setSource(Object instance, ClassMetaData cmd) {
        sourceList = new ArrayObjectList(instance, cmd);
        setupModels();
        installResizeWorkaround();
        selectDefault();
        showComponent(scrollPane);
        sortByIndexAction.setEnabled(false);
        sortByIndexAction.putValue("Commands", null);
    }

    /**
     * Returns early when an extent of the same class is already shown through the same persistence
     * manager as the current service. This keeps the current ordering, selection and cache.
     */
    public void setSource(String clsName, DBServiceRetriever retriever) {
        if (sourceList instanceof ExtentObjectList) {
            ExtentObjectList list = (ExtentObjectList)sourceList;
            if (list.getClassName().equals(clsName) && list.getDBService()
                    .getPersistenceManager().equals(
                    getDBService().getPersistenceManager())) {
                return; // no change
            }
        }
        setDBServiceRetriever(retriever);
        sourceList = new ExtentObjectList(clsName, retriever);
        // A new extent always starts in ascending OID order.
        index = null;
        useIndexAscending = true;
        setupModels();
        installResizeWorkaround();
        // Apply the stored column order
        TableColumnModel colModel = scrollTable.getColumnModel();
        colModel.removeColumnModelListener(columnMoveListener);
        // The columns are copied out first because removing them from the model while enumerating
        // its columns would skip entries.
        Enumeration cols = colModel.getColumns();
        ArrayList colList = new ArrayList();
        while (cols.hasMoreElements()) {
            colList.add(cols.nextElement());
        }
        Iterator iter = colList.iterator();
        while (iter.hasNext()) {
            colModel.removeColumn((TableColumn)iter.next());
        }
        ClassMetaData cmd = ((ExtentObjectList)sourceList).getGenericClass();
        ClassInfo cinfo = ClassInfo.getClassInfo(cmd);
        // The columns are added back in the display order stored in ClassInfo. Display position i
        // gets the column whose model index is convertDisplayToClassIndex(i). colList is still in
        // model order because setupModels has just recreated the columns. For example, if position
        // 0 maps to 2, the column for model index 2 appears first. The count is the field count
        // plus one for OID.
        for (int i = 0; i < cmd.getNumberOfFields() + 1; i++) {
            colModel.addColumn(
                    (TableColumn)colList.get(cinfo.convertDisplayToClassIndex(
                    i)));
        }
        // The move listener is attached again only after the rebuild, so from here on it sees the
        // moves the user makes.
        scrollTable.getColumnModel().addColumnModelListener(columnMoveListener);
        // Header renderers are applied after the reorder, because setupHeaderRenderers finds
        // columns through their view positions.
        setupHeaderRenderers(((ExtentObjectList)sourceList).getGenericClass());
        setupHeaderMouseListener();
        selectDefault();
        showComponent(scrollPane);
        refreshSortAction();
    }

    /**
     * Adds double-click size-to-fit handling to the cells and headers of both tables.
     */
    private void setupCellResizerMouseListener() {
        // The tables and headers stay when the source changes, so the listeners are added once.
        if (cellSizer != null) {
            return;
        }
        // install mouse listener on cells
        cellSizer = new CellSizeToFitListener(this);
        scrollTable.addMouseListener(cellSizer);
        fixedTable.addMouseListener(cellSizer);
        // install mouse listener on headers
        HeaderSizeToFitListener headerSizer
                = new HeaderSizeToFitListener(this);
        scrollTable.getTableHeader().addMouseListener(headerSizer);
        fixedTable.getTableHeader().addMouseListener(headerSizer);
    }

    /**
     * Only extent sources reach this, since only they can be sorted from a header click.
     */
    private void setupHeaderMouseListener() {
        // The headers stay when the source changes, and one listener serves every extent.
        if (headerSorter != null) {
            return;
        }
        headerSorter = new HeaderSortListener(this);
        scrollTable.getTableHeader().addMouseListener(headerSorter);
        fixedTable.getTableHeader().addMouseListener(headerSorter);
    }

    /**
     * Builds header renderers tinted from the look-and-feel header background, applies them to the
     * OID column, and then applies them per field based on its indexes and primary status.
     */
    private void setupHeaderRenderers(ClassMetaData cmd) {
        final Color bkgColor = UIManager.getColor("TableHeader.background");
        final int r = bkgColor.getRed();
        final int g = bkgColor.getGreen();
        final int b = bkgColor.getBlue();
        // stronger red tint for indexed columns
        final Color primaryBkgColor = new Color(Math.min(r * 2, 255), g,
                b / 2);
        final Color secondaryBkgColor = new Color(Math.min(r * 2, 255), g, b);
        if (primaryIndexCellRenderer == null) {
            primaryIndexCellRenderer
                    = new CustomHeaderRenderer(this, UIManager.getBorder(
                            "TableHeader.cellBorder"), primaryBkgColor);
        }
        if (ascendingCellRenderer == null) {
            ascendingCellRenderer
                    = new CustomHeaderRenderer(this, BorderFactory
                            .createLoweredBevelBorder(), primaryBkgColor);
            final Icon ascIcon = ImageProvider.getInstance().getIcon(21);
            ascendingCellRenderer.setIcon(ascIcon);
        }
        if (descendingCellRenderer == null) {
            descendingCellRenderer
                    = new CustomHeaderRenderer(this, BorderFactory
                            .createLoweredBevelBorder(), primaryBkgColor);
            final Icon descIcon = ImageProvider.getInstance().getIcon(22);
            descendingCellRenderer.setIcon(descIcon);
        }
        if (secondaryIndexCellRenderer == null) {
            secondaryIndexCellRenderer
                    = new CustomHeaderRenderer(this, UIManager.getBorder(
                            "TableHeader.cellBorder"), secondaryBkgColor);
        }
        if (secondaryIndexSelectedCellRenderer == null) {
            secondaryIndexSelectedCellRenderer
                    = new CustomHeaderRenderer(this, BorderFactory
                            .createLoweredBevelBorder(), secondaryBkgColor);
        }
        ClassInfo cinfo = ClassInfo.getClassInfo(cmd);
        cinfo.getFieldMappings();
        // Model column 0 of the scroll table is the OID column. Its current view position is
        // looked up because the user may have moved it.
        int hdrIdx = scrollTable.convertColumnIndexToView(0);
        TableColumn tc = scrollTable.getColumnModel().getColumn(hdrIdx);
        // With OID ordering, the OID header shows the arrow for the current direction, and it is
        // wrapped in a compound border when OID is also a primary field.
        if (index == null) { // OID
            DefaultTableCellRenderer hdrRendr = useIndexAscending
                    ? ascendingCellRenderer : descendingCellRenderer;
            if (cinfo.isPrimaryField(0)) {
                tc.setHeaderRenderer(new CompoundBorderHeaderRenderer(
                        hdrRendr));
            } else {
                tc.setHeaderRenderer(hdrRendr);
            }
        } else {
            // With another index active, the OID header shows the plain primary color if OID is a
            // primary field and a plain header otherwise.
            if (cinfo.isPrimaryField(0)) {
                tc.setHeaderRenderer(new CompoundBorderHeaderRenderer(
                        primaryIndexCellRenderer));
            } else {
                tc.setHeaderRenderer(new PlainHeaderRenderer());
            }
        }
        // Field i sits at model column i+1. Fields that have neither kind of index keep the header
        // renderer they already have.
        ClassInfo.FieldInfo[] fields = cinfo.getFieldInfos();

        for (int i = 0; i < fields.length; i++) {
            // A field with primary indexes shows an arrow when one of those indexes is the active
            // one, and the primary color otherwise. With OID ordering index is null, so no name
            // matches.
            if (fields[i].getPrimaryIndexCount() > 0) {
                hdrIdx = scrollTable.convertColumnIndexToView(i + 1);
                tc = scrollTable.getColumnModel().getColumn(hdrIdx);
                Iterator iter = fields[i].getPrimaryIndices();
                boolean flag = false;
                while (iter.hasNext()) {
                    if (((IndexMetaData)iter.next()).getName().equals(index)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    if (useIndexAscending) {
                        tc.setHeaderRenderer(ascendingCellRenderer);
                    } else {
                        tc.setHeaderRenderer(descendingCellRenderer);
                    }
                } else {
                    tc.setHeaderRenderer(primaryIndexCellRenderer);
                }
            } else if (fields[i].getSecondaryIndexCount() > 0) {
                // A field with secondary indexes gets the lowered-bevel secondary renderer when
                // the active index is one of them.
                Iterator iter = fields[i].getSecondaryIndices();
                boolean flag = false;
                while (iter.hasNext()) {
                    if (((IndexMetaData)iter.next()).getName().equals(index)) {
                        flag = true;
                        break;
                    }
                }
                hdrIdx = scrollTable.convertColumnIndexToView(i + 1);
                tc = scrollTable.getColumnModel().getColumn(hdrIdx);
                if (flag) {
                    tc.setHeaderRenderer(secondaryIndexSelectedCellRenderer);
                } else {
                    tc.setHeaderRenderer(secondaryIndexCellRenderer);
                }
            }
            // fields belonging to the primary key get a compound border
            if (cinfo.isPrimaryField(i + 1)) {
                hdrIdx = scrollTable.convertColumnIndexToView(i + 1);
                tc = scrollTable.getColumnModel().getColumn(hdrIdx);
                TableCellRenderer render = tc.getHeaderRenderer();
                // The instanceof test keeps a header that is already compound from being wrapped a
                // second time.
                if (!(render instanceof CompoundBorderHeaderRenderer)) {
                    tc.setHeaderRenderer(new CompoundBorderHeaderRenderer(
                            render));
                }
            }
        }
    }

    /**
     * Builds the chain of cached list, ObjectListTableModel, and the fixed and scroll filter
     * views, then hands the views to the tables. Setting a model replaces the table's columns, so
     * header renderers and the fixed column's width must be applied again afterwards.
     */
    private void setupModels() {
        cache = new CachingObjectList(sourceList, 150);
        sourceModel = new ObjectListTableModel(cache, this);
        fixedModel = new ColumnFilterTableModel(sourceModel,
                createDefaultFixedFilter());
        scrollModel = new ColumnFilterTableModel(sourceModel,
                createDefaultScrollFilter());
        scrollTable.setModel(scrollModel);
        // HACK
        final PlainHeaderRenderer hdrRenderer = new PlainHeaderRenderer();
        // Every new scroll column shares one PlainHeaderRenderer. Later calls to
        // setupHeaderRenderers and displayColumnAsPrimary replace or wrap these per column.
        for (int i = 0; i < scrollTable.getColumnCount(); i++) {
            scrollTable.getColumnModel().getColumn(i).setHeaderRenderer(
                    hdrRenderer);
        }
        fixedTable.setModel(fixedModel);
        // The row header is sized to exactly the width of the fixed column.
        fixedTable.setPreferredScrollableViewportSize(
                new Dimension(fixedTable.getColumnModel()
                .getTotalColumnWidth(), 100));
        // The corner label shows the row count in the locale's number format, for example 12,345
        // in an English locale.
        countLabel.setText(countFormat.format(sourceModel.getRowCount()));
        setupCellResizerMouseListener();
    }

    /**
     * Makes the given component the only child in the center. Nothing happens when it is already
     * the single child, and null just removes the current child.
     */
    private void showComponent(JComponent component) {
        if (getComponentCount() == 1) {
            Component c = getComponent(0);
            if (c == component) {
                return;
            }
            remove(c);
        }
        if (component != null) {
            add(component, BorderLayout.CENTER);
            component.setVisible(true);
        }
    }

    /**
     * Skips all work when both the index name and the direction are unchanged. The comparison also
     * handles null, the OID ordering. Example: (null, true) followed by (null, false) differs in
     * direction and re-sorts. The source must be an ExtentObjectList.
     */
    public void sortByIndex(String indexName, boolean isAscending) {
        if (!(index == null ? index == indexName : index.equals(indexName))
                || isAscending != useIndexAscending) {
            index = indexName;
            useIndexAscending = isAscending;
            ((ExtentObjectList)sourceList).setIndex(indexName, isAscending);
            // The cache still holds rows in the old order, so it is emptied before the headers and
            // tables are refreshed.
            cache.clear();
            setupHeaderRenderers(cache.getGenericClass());
            // HACK
            scrollTable.tableChanged(new TableModelEvent(scrollModel));
            scrollTable.getTableHeader().resizeAndRepaint();
            fixedTable.tableChanged(new TableModelEvent(fixedModel));
            fixedTable.getTableHeader().resizeAndRepaint();
        }
    }

    /** Rebuilds the header renderers and updates the UI
     *  of the scroll pane.
     */
    public void updateUI() {
        // For an extent, the header renderers are rebuilt first so that the look-and-feel update
        // below repaints them.
        if (sourceList instanceof ExtentObjectList) {
            ClassMetaData cmd
                    = ((ExtentObjectList)sourceList).getGenericClass();
            setupHeaderRenderers(cmd);
        }
        // Applies the current look and feel to the scroll pane and everything inside it, including
        // both tables, their headers and the count label.
        SwingUtilities.updateComponentTreeUI(scrollPane);
    }

    /**
     * Keeps the row-header viewport as wide as the fixed column, so dragging that column's edge
     * widens or narrows the row header. The preferred height of 100 matches the value used in
     * setupModels.
     */
    class FixedResizeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("columWidth")
                    || evt.getPropertyName().equals("width")) {
                fixedTable.setPreferredScrollableViewportSize(new Dimension(
                        fixedTable.getColumnModel().getTotalColumnWidth(),
                        100));
            }
        }
    }

    /**
     * Adjusting events are ignored. An empty selection fires type 6 with no object, and otherwise
     * the cached object at the selected row is sent with type 1. The event's source is this
     * listener.
     */
    class ObjectSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            if (lsm.isSelectionEmpty()) {
                fireObjectSelected(new BrowserSelectionEvent(this, null, 6));
            } else {
                int selectedRow = lsm.getMinSelectionIndex();
                fireObjectSelected(new BrowserSelectionEvent(this,
                        cache.getObjectAt(selectedRow), 1));
            }
        }
    }

    /**
     * Returns itself for every header it draws, using the header's foreground and font but its own
     * fixed background and border.
     */
    static class CustomHeaderRenderer extends DefaultTableCellRenderer {
        private final CollectionTable owner;

        private Border customBorder;

        private Color customBackground;

        private CustomHeaderRenderer(CollectionTable owner, Border border,
                Color background) {
            this.owner = owner;
            this.customBorder = border;
            this.customBackground = background;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // The table may be null, as when HeaderSizeToFitListener measures a header. Colors and
            // font are then left as they were.
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(customBackground);
                    setFont(header.getFont());
                }
            }
            setText((value == null) ? "" : value.toString());
            setBorder(customBorder);
            return this;
        }

        /**
         * The tooltip repeats the header text, which helps when a column is too narrow to show it.
         */
        public String getToolTipText() {
            return getText();
        }
    }

    /**
     * Decorator that draws the backing renderer's header inside a 2-pixel line in the table
     * selection color, marking primary fields. getBackingRenderer lets displayColumnAsPrimary undo
     * the wrapping.
     */
    class CompoundBorderHeaderRenderer implements TableCellRenderer {
        private TableCellRenderer backingRenderer;

        public CompoundBorderHeaderRenderer(TableCellRenderer basicRenderer) {
            this.backingRenderer = basicRenderer;
        }

        public TableCellRenderer getBackingRenderer() {
            return backingRenderer;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            JComponent primeComp = (JComponent)backingRenderer
                    .getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            Border innerBorder = primeComp.getBorder();
            // A component whose border is already a CompoundBorder is left as is, so a reused
            // component that keeps its border is not nested again on every paint.
            if (!(innerBorder instanceof CompoundBorder)) {
                primeComp.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(UIManager.getColor(
                        "Table.selectionBackground"), 2), innerBorder));
            }
            return primeComp;
        }

        public void setBackingRenderer(TableCellRenderer backingRenderer) {
            this.backingRenderer = backingRenderer;
        }
    }

    /**
     * On a double-click over a cell, sets that column's width to the cell's preferred width plus
     * 10. For example, a preferred width of 80 gives a width of 90.
     */
    private static class CellSizeToFitListener extends MouseAdapter {
        private final CollectionTable owner;

        CellSizeToFitListener(CollectionTable owner) {
            this.owner = owner;
        }

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2) {
                return;
            }
            JTable tab = (JTable)e.getSource();
            int col = tab.columnAtPoint(e.getPoint());
            int row = tab.rowAtPoint(e.getPoint());
            if (col != -1 && row != -1) {
                TableCellRenderer rendr = tab.getCellRenderer(row, col);
                Object txt = tab.getValueAt(row, col);
                Dimension drd = rendr.getTableCellRendererComponent(tab, txt,
                        false, false, 0, 0).getPreferredSize();
                int width = drd.width;
                TableColumn tcol = tab.getColumnModel().getColumn(col);
                // The column's maximum or minimum width is widened first when the measured width
                // falls outside it.
                if (width > tcol.getMaxWidth()) {
                    tcol.setMaxWidth(width);
                }
                if (width < tcol.getMinWidth()) {
                    tcol.setMinWidth(width);
                }
                tcol.setWidth(width + 10);
                tab.sizeColumnsToFit(col);
                tab.tableChanged(new TableModelEvent(tab.getModel()));
                tab.getTableHeader().resizeAndRepaint();
            }
        }
    }

    /**
     * On a double-click over a header, sets that column's width to the header text's preferred
     * width. A column without its own header renderer is measured with the fallback renderer.
     */
    static class HeaderSizeToFitListener extends MouseAdapter {
        private final CollectionTable owner;

        private DefaultTableCellRenderer defaultHeaderRenderer;

        HeaderSizeToFitListener(CollectionTable owner) {
            this.owner = owner;
            defaultHeaderRenderer = new BlankHeaderRenderer();
        }

        public void mouseClicked(MouseEvent e) {
            JTableHeader head = (JTableHeader)e.getSource();
            JTable tab = head.getTable();
            if (e.getClickCount() < 2) {
                return;
            }
            // Returns -1 for a click to the right of the last column, and such clicks are ignored.
            int col = tab.getColumnModel().getColumnIndexAtX(e.getX());
            if (col == -1) {
                return;
            }
            TableColumn tcol = tab.getColumnModel().getColumn(col);
            TableCellRenderer rendr = tcol.getHeaderRenderer();
            if (rendr == null) {
                rendr = defaultHeaderRenderer;
            }
            Object txt = tcol.getHeaderValue();
            Dimension drd = rendr.getTableCellRendererComponent(null, txt,
                    false, false, 0, 0).getPreferredSize();
            int width = drd.width;
            if (width > tcol.getMaxWidth()) {
                tcol.setMaxWidth(width);
            }
            if (width < tcol.getMinWidth()) {
                tcol.setMinWidth(width);
            }
            tcol.setWidth(width);
            tab.sizeColumnsToFit(col);
            tab.tableChanged(new TableModelEvent(tab.getModel()));
            head.resizeAndRepaint();
        }
    }

    /**
     * Passes each drag of an extent column, as view positions from and to, to ClassInfo.moveField.
     * setSource(String, ...) reads that stored order back the next time the class is shown.
     */
    private class ColumnMoveListener extends TableColumnModelAdapter {
        ColumnMoveListener() {
        }

        /** Columns have been moved.
         * Modify the order of the fields accordingly
         */
        public void columnMoved(TableColumnModelEvent e) {
            int start = e.getFromIndex();
            int end = e.getToIndex();
            if (sourceList instanceof ExtentObjectList) {
                ClassInfo cinfo = ClassInfo.getClassInfo(
                        ((ExtentObjectList)sourceList).getGenericClass());
                cinfo.moveField(start, end);
            }
        }
    }

    private class DisplayOptionsListener implements ChangeListener {
        DisplayOptionsListener() {
        }

        /**
         * Applies the options to the shared CellFormatter and sets the grid on both tables. With
         * grid lines on, cells get 1-pixel spacing, and with them off, none.
         */
        public void stateChanged(ChangeEvent e) {
            final DisplayOptions option = (DisplayOptions)e.getSource();
            CellFormatter.get().adjustToOption(option);
            boolean showGridLines = option.getLinesGrids();
            Dimension interCellSpacing
                    = showGridLines ? new Dimension(1, 1) : new Dimension(0, 0);
            scrollTable.setShowGrid(showGridLines);
            scrollTable.setIntercellSpacing(interCellSpacing);
            fixedTable.setShowGrid(showGridLines);
            fixedTable.setIntercellSpacing(interCellSpacing);
            scrollTable.updateUI();
            fixedTable.updateUI();
        }
    }

    /**
     * Handles two kinds of command. Its own name, as sent by a plain button or menu item for the
     * action, adds the single selected scroll column. A numeric command from a
     * refreshPrimaryActions menu item adds that field and moves the item from this action's list
     * to the remove action's list.
     */
    private static class AddToPrimaryAction extends AbstractAction {
        private final CollectionTable owner;

        public AddToPrimaryAction(CollectionTable owner) {
            super("Add to primary fields");
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent ev) {
            int col = -1;
            if (ev.getActionCommand().equals("Add to primary fields")) {
                if (owner.scrollTable.getSelectedColumnCount() != 1) {
                    return; // should not happen
                }
                ClassInfo cinfo = ClassInfo.getClassInfo(
                        ((ExtentObjectList)owner.sourceList)
                                .getGenericClass());
                col = owner.scrollTable.getSelectedColumns()[0];
                cinfo.addPrimaryField(
                        owner.scrollTable.convertColumnIndexToModel(col));
            } else {
                // The command is a model index ("0" for OID). The item is rewired to the remove
                // action so that the next click on it undoes this step.
                col = Integer.valueOf(ev.getActionCommand()).intValue();
                ClassInfo cinfo = ClassInfo.getClassInfo(
                        ((ExtentObjectList)owner.sourceList)
                                .getGenericClass());
                cinfo.addPrimaryField(col);
                // adjust this commands
                Collection commands = (Collection)getValue("Commands");
                AbstractButton comp = (AbstractButton)ev.getSource();
                commands.remove(comp);
                putValue("Commands", commands);
                setEnabled(commands.size() > 0);
                // adjust remove commands
                commands = (Collection)owner.removeFromPrimaryAction
                        .getValue("Commands");
                commands.add(comp);
                comp.removeActionListener(this);
                comp.addActionListener(owner.removeFromPrimaryAction);
                owner.removeFromPrimaryAction.putValue("Commands", commands);
                owner.removeFromPrimaryAction.setEnabled(true);
                // mark the column header
                col = owner.scrollTable.convertColumnIndexToView(col);
            }
            // In both branches col is by now a view index, as getColumn expects.
            TableColumn tc = owner.scrollTable.getColumnModel().getColumn(col);
            owner.displayColumnAsPrimary(tc, true);
        }
    }

    /**
     * Mirror of AddToPrimaryAction: its own name removes the selected column, while a numeric
     * command removes that field and moves its menu item back to the add action's list.
     */
    private static class RemoveFromPrimaryAction extends AbstractAction {
        private final CollectionTable owner;

        public RemoveFromPrimaryAction(CollectionTable owner) {
            super("Remove from primary fields");
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent ev) {
            int col = -1;
            if (ev.getActionCommand().equals("Remove from primary fields")) {
                if (owner.scrollTable.getSelectedColumnCount() != 1) {
                    return; // should not happen
                }
                ClassInfo cinfo = ClassInfo.getClassInfo(
                        ((ExtentObjectList)owner.sourceList)
                                .getGenericClass());
                col = owner.scrollTable.getSelectedColumns()[0];
                cinfo.removePrimaryField(
                        owner.scrollTable.convertColumnIndexToModel(col));
            } else {
                // The command is a model index. The item is rewired to the add action, and its
                // header loses the primary border below.
                col = Integer.valueOf(ev.getActionCommand()).intValue();
                ClassInfo cinfo = ClassInfo.getClassInfo(
                        ((ExtentObjectList)owner.sourceList)
                                .getGenericClass());
                cinfo.removePrimaryField(col);
                // adjust this commands
                Collection commands = (Collection)getValue("Commands");
                AbstractButton comp = (AbstractButton)ev.getSource();
                commands.remove(comp);
                putValue("Commands", commands);
                setEnabled(commands.size() > 0);
                // adjust add commands
                commands = (Collection)owner.addToPrimaryAction
                        .getValue("Commands");
                commands.add(comp);
                comp.removeActionListener(this);
                comp.addActionListener(owner.addToPrimaryAction);
                owner.addToPrimaryAction.putValue("Commands", commands);
                owner.addToPrimaryAction.setEnabled(true);
                // unmark the column header
                col = owner.scrollTable.convertColumnIndexToView(col);
            }
            TableColumn tc = owner.scrollTable.getColumnModel().getColumn(col);
            owner.displayColumnAsPrimary(tc, false);
        }
    }

    /**
     * Reads commands of the form "< name" for ascending or "> name" for descending. Example: ">
     * byName" sorts descending by "byName", and "< OID" sorts ascending by OID. An index actually
     * named "OID" would also be read as OID ordering.
     */
    private static class SortByIndexAction extends AbstractAction {
        private final CollectionTable owner;

        public SortByIndexAction(CollectionTable owner) {
            super("Sort By Index");
            this.owner = owner;
        }

        public void actionPerformed(ActionEvent ev) {
            String command = ev.getActionCommand();
            boolean isAsc = false;
            if (command.startsWith("<")) {
                isAsc = true;
            }
            // substring(2) drops the direction sign and the space after it.
            String index = command.substring(2);
            if (index.equals("OID")) {
                owner.sortByIndex(null, isAsc);
            } else {
                owner.sortByIndex(index, isAsc);
            }
        }
    }
}

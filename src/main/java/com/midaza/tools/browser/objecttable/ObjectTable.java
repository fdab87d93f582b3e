/*
 * Shows the fields of one GenericObject as a two-column Name/Value table and keeps it in step with
 * the database service it was given. setSource moves this component's database-change registration
 * to the new service and builds an ObjectTableModel over the object. The cell renderer later finds
 * this component as the table's ancestor and formats values with that service's persistence
 * manager. Display option changes reapply formatting and grid lines, and dispose unregisters both
 * listeners.
 */
package com.midaza.tools.browser.objecttable;

import com.midaza.rt.generic.GenericObject;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.Browser;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.common.BrowserSelectionEvent;
import com.midaza.tools.browser.common.BrowserSelectionListener;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.DatabaseChangeEvent;
import com.midaza.tools.browser.common.DatabaseChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;

/**
 * A table representing an Object.
 */
public class ObjectTable extends JComponent implements BrowserSelectionListener, DatabaseChangeListener, DBServiceRetriever {

    /**
     * The Object that is displayed.
     */
    private GenericObject genericObject;

    private JTable table;

    private JScrollPane scroll;

    private ObjectTableModel tableModel;

    private ChangeListener optionsListener;

    private ObjectTableCellRenderer cellRenderer;

    private TableCellEditor cellEditor;

    private DBService dbService;
    
    /**
     * Create empty table.
     */
    public ObjectTable() {
        super();
        init();
    }

    static Class objectClass;

    /**
     * Loads a class by name, reporting a missing class as an error.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cfe) {
            throw new NoClassDefFoundError(cfe.getMessage());
        }
    }

    public void databaseChange(DatabaseChangeEvent evt) {
        // Only event type 1 refreshes the table. Through the override below, this also refreshes
        // the renderer colours, and the inner table is told that its data changed.
        if (evt.getEventType() == 1) {
            updateUI();
            // tableModel is null until the first setSource; the single-argument TableModelEvent
            // marks every row as changed, so all values are read again.
            if (tableModel != null) table.tableChanged(new TableModelEvent(tableModel));
        }
    }

    /**
     * Disconnect from event senders
     */
    public void dispose() {
        ((DisplayOptions)BasicOption.findOption(DisplayOptions.class.getName())).removeChangeListener(optionsListener);
        // dbService is null if setSource was never called, so in that case only the options
        // listener is removed.
        if (dbService != null)
           dbService.removeDatabaseChangeListener(this);
    }

    /**
     * @return the database service associated with this table
     */
    public DBService getDBService() {
        return dbService;
    }

    private void init() {
        table = new JTable();
        // renderer for primitive types
        cellRenderer = new ObjectTableCellRenderer();
        // Installed for Object, so it draws every cell that has no more specific renderer; it
        // casts the table model to ObjectTableModel when drawing unselected cells.
        table.setDefaultRenderer(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), cellRenderer);

        // editor for primitive types
        JTextField tf = new JTextField();
        tf.setBorder(new LineBorder(Color.black));
        // Without write support no editor is installed, and ObjectTableModel reports no cell as
        // editable in that case anyway.
        if (Browser.WRITE_SUPPORT) {
            cellEditor = new ObjectTableCellEditor(tf, this);
            // objectClass was filled just above, so this reuses the cached class.
            table.setDefaultEditor(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), cellEditor);
        }

        // build scrolled gui
        scroll = new JScrollPane(table);
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);

        // initialize options
        DisplayOptions options = (DisplayOptions)BasicOption.findOption(DisplayOptions.class.getName());
        optionsListener = new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                DisplayOptions options = (DisplayOptions)evt.getSource();
                CellFormatter.get().adjustToOption(options);
                boolean b = options.getLinesGrids();
                // One-pixel spacing leaves room for the grid lines; zero spacing makes the cells
                // touch when lines are off.
                Dimension dim = b ? new Dimension(1, 1) : new Dimension(0, 0);
                table.setShowGrid(b);
                table.setIntercellSpacing(dim);
                table.updateUI();
            }
        };
        options.addChangeListener(optionsListener);
    }

    /**
     * Selections should not occur in this table.
     */
    public void nodeSelected(BrowserSelectionEvent event) {
        // Always throws, so this table must not be registered to receive browser selections.
        throw new UnsupportedOperationException();
    }

    /**
     * Set GenericObject to display
     */
    public void setSource(GenericObject genericObject, DBService dbService) {
        this.genericObject = genericObject;
        // Unregistering from the previous service first stops its change events from refreshing a
        // table that now shows another object.
        if (this.dbService != null)
           this.dbService.removeDatabaseChangeListener(this);
        this.dbService = dbService;
        // dbService must be non-null, because it is registered here at once.
        this.dbService.addDatabaseChangeListener(this);
        setupModel();
    }

    private void setupModel() {
        // The model keeps this table as the parent for its error dialogs and the service for
        // writing edited values.
        tableModel = new ObjectTableModel(this, genericObject, dbService);
        table.setModel(tableModel);
    }

    public void updateUI() {
        // The renderer rereads its normal and highlight colours from Table.background before the
        // component itself is updated.
        cellRenderer.updateUI();
        super.updateUI();
    }
}

/*
 * Shows an array in a header-less Swing table whose model is an ArrayTableModel, with every cell
 * drawn by a right-aligned PrimitiveTableCellRenderer. init builds the table and registers a
 * listener on the shared DisplayOptions that reapplies cell formatting and grid lines. setSource,
 * called directly or from a type-1 selection event, replaces the model. dispose must be called
 * when the table is discarded to unregister that listener.
 */
package com.midaza.tools.browser.objecttable;

import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.common.BrowserSelectionEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A table representing an Array.
 */
public class ArrayTable extends JComponent {

    /**
     * The array being displayed
     */
    private Object array;

    private JTable table;

    private JScrollPane scroll;

    private ArrayTableModel tableModel;

    private transient ChangeListener optionsListener;

    /**
     * Create empty table.
     */
    public ArrayTable() {
        super();
        // init must run before setSource, because setupModel installs the model on the table that
        // init creates.
        init();
    }

    /**
     * Create table with array to display.
     */
    public ArrayTable(Object array) {
        super();
        init();

        setSource(array);
    }

    /**
     * Class object for java.lang.Object, loaded lazily on the first init and then shared by all
     * instances.
     */
    static Class objectClass;

    /**
     * Loads a class by name, reporting a missing class as an error.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cfe) {
            // Converts the checked exception to an Error so callers need not declare it.
            throw new NoClassDefFoundError(cfe.getMessage());
        }
    }

    /**
     * Disconnect from event senders
     */
    public void dispose() {
        DisplayOptions options = (DisplayOptions)BasicOption.findOption(DisplayOptions.class.getName());
        // Removes the listener registered in init so option changes stop reaching this table.
        options.removeChangeListener(optionsListener);
    }

    private void init() {
        table = new JTable();
        table.setRowSelectionAllowed(false);
        table.setDefaultRenderer(objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")), 
                new PrimitiveTableCellRenderer());
        table.setTableHeader(null);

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
                // With grid lines on, a one-pixel gap is left between cells for the lines; with
                // them off the cells touch.
                Dimension dim = b ? new Dimension(1, 1) : new Dimension(0, 0);
                table.setShowGrid(b);
                table.setIntercellSpacing(dim);
                table.updateUI();
            }
        };
        options.addChangeListener(optionsListener);
    }

    /**
     * Displays the selection when the event has selection type 1.
     */
    public void nodeSelected(BrowserSelectionEvent event) {
        if (event.getSelectionType() == 1)
            setSource(event.getSelection());
    }

    /**
     * Set Array to display
     */
    public void setSource(Object array) {
        this.array = array;
        setupModel();
    }

    private void setupModel() {
        // Each call builds a fresh model, and the old one is dropped when the table takes the new
        // one.
        tableModel = new ArrayTableModel(array);
        table.setModel(tableModel);
    }
}

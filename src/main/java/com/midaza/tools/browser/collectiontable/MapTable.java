/*
 * Shows a Map as two tables side by side in a split pane, keys on the left and values on the
 * right, so that row n of both tables is the same entry. The two tables share one selection model,
 * and their vertical scrollbars are tied together so the rows stay aligned. setSource builds both
 * table models over one entry list and picks the column class separately for the keys and for the
 * values. init registers a listener on the DisplayOptions option for grid and format changes, and
 * dispose must later remove that listener.
 */
package com.midaza.tools.browser.collectiontable;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.ObjectView;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;

public class MapTable extends JComponent implements DBServiceRetriever
{
	private JSplitPane splitPane;
	private JTable keyTable;
	private JTable valuesTable;
	private JScrollPane mapKeyScrollPane;
	private CollectionTableCellRenderer editedCellRenderer;
	/**
	 * Supplies getDBService and is handed on to the key model, while the value model receives this
	 * component instead; both paths reach the same service.
	 */
	private DBServiceRetriever myDBServiceRetriever;

	/**
	 * Kept in a field so that dispose can remove exactly the listener instance that init
	 * registered.
	 */
	private transient ChangeListener optionsListener;

	public MapTable(DBServiceRetriever dbServiceRetriever)
	{
		myDBServiceRetriever = dbServiceRetriever;
		init();
	}

	/**
	 * Looks up the option by the same name as init does and detaches the listener; without this
	 * the listener stays registered and keeps updating these tables.
	 */
	public void dispose()
	{
		DisplayOptions options=(DisplayOptions) BasicOption.findOption("com.midaza.tools.browser.DisplayOptions");
		options.removeChangeListener(optionsListener);
	}

	public DBService getDBService()
	{
		return myDBServiceRetriever.getDBService();
	}

	private void init()
	{
		// both tables share one selection model so rows stay selected together
		ListSelectionModel sm = new DefaultListSelectionModel();
		// Several separate entries can be selected at once, and through the shared model the same
		// rows are highlighted in both tables.
		sm.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// One renderer instance draws every Object cell of both tables.
		editedCellRenderer = new CollectionTableCellRenderer(this);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		keyTable = new JTable();
		keyTable.setDefaultRenderer(Object.class, editedCellRenderer);
		// Columns keep their own widths instead of being squeezed, so a class with many fields
		// gets a horizontal scrollbar; setSource sums these widths for the viewport.
		keyTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		keyTable.setSelectionModel(sm);

		valuesTable = new JTable();
		valuesTable.setDefaultRenderer(Object.class, editedCellRenderer);
		valuesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		valuesTable.setSelectionModel(sm);


		// only the values pane shows a vertical scrollbar; the key pane follows it
		mapKeyScrollPane = new JScrollPane(keyTable, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// The key pane's vertical bar is hidden but still holds a scroll position, so setting its
		// value scrolls the key table.
		final JScrollBar verticalScrollBar=mapKeyScrollPane.getVerticalScrollBar();
		JScrollPane valueScrollPane = new JScrollPane(valuesTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		final JScrollBar verticalValueScrollBar=valueScrollPane.getVerticalScrollBar();
		// Copies the new value of either bar to the other one. For example, moving the value bar
		// to 120 sets the key bar to 120, which calls this listener again; setting the value bar
		// to the 120 it already has fires no further event, so the echo ends there.
		AdjustmentListener al=new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				Adjustable source=e.getAdjustable();
				int value=e.getValue();
				if (source.equals(verticalScrollBar))
				{
					verticalValueScrollBar.setValue(value);
				}
				else
				{
					verticalScrollBar.setValue(value);
				}
			}
		};
		verticalScrollBar.addAdjustmentListener(al);
		verticalValueScrollBar.addAdjustmentListener(al);

		mapKeyScrollPane.setPreferredSize(new Dimension(175, 250));
		valueScrollPane.setPreferredSize(new Dimension(175, 250));
		// In a HORIZONTAL_SPLIT the top component is placed on the left and the bottom component
		// on the right.
		splitPane.setTopComponent(mapKeyScrollPane);
		splitPane.setBottomComponent(valueScrollPane);
		splitPane.setDividerSize(4);

		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

		// follow changes of the display options
		DisplayOptions options=(DisplayOptions) BasicOption.findOption("com.midaza.tools.browser.DisplayOptions");
		optionsListener=new ChangeListener()
		{
			// Applies the option to the shared CellFormatter first, then updates the grid lines of
			// both tables, and finally refreshes both tables.
			public void stateChanged(ChangeEvent event)
			{
				DisplayOptions options=(DisplayOptions) event.getSource();
				CellFormatter.get().adjustToOption(options);

				boolean visible=options.getLinesGrids();
				Dimension newCellSpacing=null;
				// Visible grid lines need 1 pixel of spacing between cells to be drawn; with the
				// grid off the spacing drops to 0 so cells touch.
				if (visible)
				{
					newCellSpacing=new Dimension(1, 1);
				}
				else
				{
					newCellSpacing=new Dimension(0, 0);
				}
				keyTable.setShowGrid(visible);
				keyTable.setIntercellSpacing(newCellSpacing);

				valuesTable.setShowGrid(visible);
				valuesTable.setIntercellSpacing(newCellSpacing);

				// refresh the tables
				keyTable.updateUI();
				valuesTable.updateUI();
			}
		};
		options.addChangeListener(optionsListener);
	}

	/**
	 * The source must be a Map, or the cast throws ClassCastException. Both models read the same
	 * entry list, which keeps keys and values on matching rows.
	 */
	public void setSource(Object source)
	{
		Map map = (Map) source;
		// Built from the entry-set iterator and the map size, once, for both models.
		ListFromIterator listFromIterator = new ListFromIterator(map.entrySet().iterator(), map.size());
		ClassMetaData keyGenericClass = ObjectView.findBestClass(map.keySet(), getDBService().getPersistenceManager());
		MapKeysTableModel keyTableModel = new MapKeysTableModel(listFromIterator, keyGenericClass, myDBServiceRetriever);

		ClassMetaData valuesGenericClass = ObjectView.findBestClass(map.values(), getDBService().getPersistenceManager());
		MapValuesTableModel valuesTableModel = new MapValuesTableModel(listFromIterator, valuesGenericClass, this);

		keyTable.setModel(keyTableModel);
		// A whole-table event makes the view re-read rows and columns before the next line sums
		// the column widths.
		keyTable.tableChanged(new TableModelEvent(keyTableModel));
		// The viewport is as wide as all columns together, with a height of 100.
		keyTable.setPreferredScrollableViewportSize(new Dimension(keyTable.getColumnModel().getTotalColumnWidth(), 100));

		valuesTable.setModel(valuesTableModel);
		valuesTable.tableChanged(new TableModelEvent(valuesTableModel));
		valuesTable.setPreferredScrollableViewportSize(new Dimension(valuesTable.getColumnModel().getTotalColumnWidth(), 100));
	}

	/**
	 * Passes a look-and-feel change down the split pane with both tables and scroll panes.
	 */
	public void updateUI()
	{
		SwingUtilities.updateComponentTreeUI(splitPane);
	}
}

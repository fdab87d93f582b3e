package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.IndexConfiguration;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Display of a group of indexes, one line per index. */

public class IndexesListPanel extends JPanel {
	private static final boolean DEBUG = false;

	private IndexDisplayLine indexLine[];
	IndexConfiguration indexes[];

	/** Empty constructor, for bean use only. */
	public IndexesListPanel() {
	}

	/** Construct the panel for the Array of indexes. */
	public IndexesListPanel(
		IndexConfiguration indexes[],
		String selectedIndexes[],
		IndexesChoicePanel panel) {

		init(indexes, selectedIndexes, panel);
	}

	private transient Vector changeListeners;

	/** Add a listener that is informed about
	 * a state change by this component.
	 */
	public synchronized void addChangeListener(ChangeListener l) {
		// Copy-on-write: a new Vector replaces the old one, so a dispatch already iterating the
		// previous list is not disturbed. Adding a listener that is already registered does
		// nothing.
		Vector v =
			(changeListeners == null
				? new Vector(2)
				: (Vector) changeListeners.clone());
		if (!v.contains(l)) {
			v.addElement(l);
			changeListeners = v;
		}
	}

	private void addIndexCheckBox(int i, String selected[]) {
		add(indexLine[i]);
	}

	/** Inform listeners about a state change by this component.
	 */
	protected void fireStateChanged(ChangeEvent event) {
		if (changeListeners != null) {
			// Holding this reference gives a stable snapshot without locking, because add and
			// remove replace the Vector and never modify it.
			Vector targets = changeListeners;
			int cnt = targets.size();
			for (int i = 0; i < cnt; i++) {
				ChangeListener target = (ChangeListener) targets.elementAt(i);
				target.stateChanged(event);
			}
		}
	}

	public IndexConfiguration getActiveIndexConfiguration() {
		System.out.println("IndexesListPanel.getActiveIndexConfiguration() ");
		return null;
	}

	/** Return the names of the displayed indexes. */
	public String[] getSelectedIndexes() {
		// Requires init to have run; with the empty constructor indexLine is null. One name is
		// returned per displayed line, in display order.
		Vector selected = new Vector();
		for (int i = 0; i < indexLine.length; i++) {
			selected.add(indexLine[i].getIndexName());
		}
		return (String[]) selected.toArray(new String[selected.size()]);
	}

	/** Construct the list of index lines. */
	public void init(
		IndexConfiguration indexes[],
		String selectedIndexes[],
		final IndexesChoicePanel panel) {

		VerticalFlowLayout layout = new VerticalFlowLayout();
		setLayout(layout);

		this.indexes = indexes;
		// An empty indexes array yields no lines and a panel height of 0.
		indexLine = new IndexDisplayLine[indexes.length];

		int height = 0;
		// Display all indexes known to the schema.
		for (int i = 0; i < indexes.length; i++) {
			indexLine[i] = new IndexDisplayLine();
			indexLine[i].setConfigModel(indexes[i]);

			// The loop variable is copied into a final local so the listeners can use it. The
			// index is looked up in this.indexes when the event fires, not when the listener is
			// created.
			final int index = i;
			indexLine[i].addEditActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					panel.editIndex(IndexesListPanel.this.indexes[index]);
				}
			});

			indexLine[i].addRemoveActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					panel.removeIndex(IndexesListPanel.this.indexes[index]);
				}
			});

			indexLine[i].addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					fireStateChanged(event);
				}
			});
			addIndexCheckBox(i, selectedIndexes);
			// For example, three lines of preferred height 20 with a vertical gap of 5 give a
			// height of 75.
			height += indexLine[i].getPreferredSize().height + layout.getVgap();
		}

		// Width may vary between 10 and 400, but the height is fixed to the summed line heights.
		setMinimumSize(new Dimension(10, height));
		setPreferredSize(new Dimension(100, height));
		setMaximumSize(new Dimension(400, height));

	}

	void makeValid() {
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (changeListeners != null && changeListeners.contains(l)) {
			Vector v = (Vector) changeListeners.clone();
			v.removeElement(l);
			changeListeners = v;
		}
	}

	/** Adjust the enabled status of the panel and of its index lines.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Requires init to have run, because indexLine is null until then.
		for (int i = 0; i < indexLine.length; i++) {
			indexLine[i].setEnabled(enabled);
		}

	}
}

/*
 * Panel holding one LocationPanel set up to choose a directory, with an explanation label above
 * it. Grid bag filler panels take up the spare height. Its two handlers relay the LocationPanel's
 * present and almost-present events unchanged to this panel's own listeners, which is how the
 * dialog learns of edits. Each listener list is copy-on-write: add and remove install a new
 * Vector, while fire iterates whatever Vector was current when it started.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to provide for selection of one path: the location of the JDO metadata
 */
public class MetaDataPathsPanel extends JPanel {
	LocationPanel pathPanel = new LocationPanel();
	JLabel explanationLabel = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel topFillPanel = new JPanel();
	JPanel bottomFillPanel = new JPanel();
	/**
	 * Null until the first add; a new Vector replaces the old on every change, so a dispatch loop
	 * already running keeps iterating an unchanged list.
	 */
	private transient Vector locationAlmostPresentListeners;
	private transient Vector locationPresentListeners;

	public MetaDataPathsPanel() {
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public synchronized void addLocationAlmostPresentListener(
			LocationAlmostPresentListener listener) {
		// Clones instead of mutating, starting with capacity 2 on first use; a listener that is
		// already registered leaves the field untouched, so it is never notified twice.
		Vector list = (locationAlmostPresentListeners == null ? new Vector(2)
				: (Vector) locationAlmostPresentListeners.clone());
		if (!list.contains(listener)) {
			list.addElement(listener);
			locationAlmostPresentListeners = list;
		}
	}

	public synchronized void addLocationPresentListener(
			LocationPresentListener listener) {
		Vector list = (locationPresentListeners == null ? new Vector(2)
				: (Vector) locationPresentListeners.clone());
		if (!list.contains(listener)) {
			list.addElement(listener);
			locationPresentListeners = list;
		}
	}

	protected void fireDataChanged(LocationAlmostPresentEvent event) {
		if (locationAlmostPresentListeners != null) {
			// Takes the current Vector reference once, without locking; listeners added during
			// this loop are reached only on the next fire.
			Vector listeners = locationAlmostPresentListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((LocationAlmostPresentListener) listeners.elementAt(i))
						.dataChanged(event);
			}
		}
	}

	protected void fireDataChanged(LocationPresentEvent event) {
		if (locationPresentListeners != null) {
			Vector listeners = locationPresentListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((LocationPresentListener) listeners.elementAt(i))
						.dataChanged(event);
			}
		}
	}

	public File getLocationFile() {
		return pathPanel.getLocationFile();
	}

	public void init() {
		// The inner LocationPanel is reset first, then validated.
		pathPanel.init();
		makeValid();
	}

	void jbInit() throws Exception {
		this.setLayout(gridBagLayout1);
		explanationLabel
				.setText("Please select the root of the JDO xml metadata for this options file.");
		pathPanel.addLocationPresentListener(new LocationPresentListener() {
			public void dataChanged(LocationPresentEvent event) {
				pathPanel_dataChanged(event);
			}
		});
		pathPanel.addLocationAlmostPresentListener(
				new LocationAlmostPresentListener() {
					public void dataChanged(LocationAlmostPresentEvent event) {
						pathPanel_dataChanged(event);
					}
				});
		pathPanel.setTargetDisplay("directory");
		pathPanel.setPrompt("XML metadata root");
		// Rows by gridy: 0 top filler, 1 label, 2 location panel, 3 bottom filler. The location
		// panel alone has weightx 1 with fill BOTH, so it widens with the panel. The two fillers
		// each have weighty 1, so spare height is split between them and centres the label and
		// location panel vertically.
		this.add(pathPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(explanationLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		this.add(topFillPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		this.add(bottomFillPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
	}

	/**
	 * Standalone check that shows the panel in a bare frame.
	 */
	public static void main(String[] args) {
		MetaDataPathsPanel p;
		JFrame f = new JFrame();
		f.getContentPane().add(p = new MetaDataPathsPanel());
		p.init();
		f.pack();
		f.show();
	}

	public void makeValid() {
		pathPanel.makeValid();
	}

	void pathPanel_dataChanged(LocationAlmostPresentEvent event) {
		fireDataChanged(event);
	}

	void pathPanel_dataChanged(LocationPresentEvent event) {
		fireDataChanged(event);
	}

	public synchronized void removeLocationAlmostPresentListener(
			LocationAlmostPresentListener listener) {
		// Removing a listener that was never added, or removing before any add, changes nothing.
		if ((locationAlmostPresentListeners != null)
				&& locationAlmostPresentListeners.contains(listener)) {
			Vector list = (Vector) locationAlmostPresentListeners.clone();
			list.removeElement(listener);
			locationAlmostPresentListeners = list;
		}
	}

	public synchronized void removeLocationPresentListener(
			LocationPresentListener listener) {
		if ((locationPresentListeners != null)
				&& locationPresentListeners.contains(listener)) {
			Vector list = (Vector) locationPresentListeners.clone();
			list.removeElement(listener);
			locationPresentListeners = list;
		}
	}

	public void setLocationFile(File locFile) {
		pathPanel.setLocationFile(locFile);
	}
}

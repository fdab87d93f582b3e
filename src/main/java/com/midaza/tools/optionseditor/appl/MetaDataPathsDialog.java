/*
 * Modal dialog in which the user picks the directory that holds the JDO XML metadata, with a
 * MetaDataPathsPanel above an OK/Revert/Cancel button row. Callers set the options file and
 * starting location, call init, show the dialog, then read getChoice and getLocationFile. Location
 * events from the panel turn OK on or off. Apply copies the panel's location into locationFile and
 * closes; cancel closes without touching it; revert reruns init to restore the starting location.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.optionseditor.gui.ApplyEvent;
import com.midaza.tools.optionseditor.gui.ApplyListener;
import com.midaza.tools.optionseditor.gui.CancelEvent;
import com.midaza.tools.optionseditor.gui.CancelListener;
import com.midaza.tools.optionseditor.gui.OkRevertCancelPanel;
import com.midaza.tools.optionseditor.gui.RevertEvent;
import com.midaza.tools.optionseditor.gui.RevertListener;
import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog for user to select the full path to the JDO xml metadata.
 */
public class MetaDataPathsDialog extends JDialog {

	/**
	 * Read once when the class loads, and true if the property is set to any value; each traced
	 * event then prints one line to standard output.
	 */
	static final boolean TRACE_EVENTS = System.getProperty("poet.debug.trace.opted") != null;

	private File optFile;

	// 0 = applied, 2 = cancelled
	private int choice = 2;
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	MetaDataPathsPanel pathsPanel = new MetaDataPathsPanel();
	OkRevertCancelPanel okRevertCancelPanel = new OkRevertCancelPanel();
	/**
	 * Holds the caller-set starting location, and is overwritten with the panel's location only on
	 * apply.
	 */
	private File locationFile;

	MetaDataPathsDialog() {
		this(null);
	}

	public MetaDataPathsDialog(Frame owner) {
		// true makes the dialog modal, so show blocks the caller until apply or cancel disposes
		// it.
		super(owner, true);
		try {
			jbInit();
			pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public int getChoice() {
		return choice;
	}

	public File getLocationFile() {
		return locationFile;
	}

	/**
	 * Must run after setOptFile and setLocationFile, because it copies locationFile into the panel
	 * and builds the title from optFile.
	 */
	public void init() {
		setTitle("JDO XML metadata path" + (optFile != null ? (" for options file '" + FileHelper.getNicePath(optFile) + "'") : ""));
		pathsPanel.init();
		pathsPanel.setLocationFile(locationFile);
		makeValid();
	}

	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		pathsPanel
				.addLocationPresentListener(new LocationPresentListener() {
					public void dataChanged(LocationPresentEvent event) {
						pathsPanel_dataChanged(event);
					}
				});
		pathsPanel.addLocationAlmostPresentListener(
				new LocationAlmostPresentListener() {
					public void dataChanged(LocationAlmostPresentEvent event) {
						pathsPanel_dataChanged(event);
					}
				});
		okRevertCancelPanel.addApplyListener(new ApplyListener() {
			public void dataChanged(ApplyEvent event) {
				okRevertCancelPanel_dataChanged(event);
			}
		});
		okRevertCancelPanel.addCancelListener(new CancelListener() {
			public void dataChanged(CancelEvent event) {
				okRevertCancelPanel_dataChanged(event);
			}
		});
		okRevertCancelPanel.addRevertListener(new RevertListener() {
			public void dataChanged(RevertEvent event) {
				okRevertCancelPanel_dataChanged(event);
			}
		});
		getContentPane().add(panel1);
		panel1.add(pathsPanel, BorderLayout.CENTER);
		panel1.add(okRevertCancelPanel, BorderLayout.SOUTH);
	}

	/**
	 * Standalone check: args[0] is the options file and args[1] the starting location, and both
	 * must be given.
	 */
	public static void main(String[] args) {
		MetaDataPathsDialog d = new MetaDataPathsDialog();
		d.setOptFile(new File(args[0]));
		d.setLocationFile(new File(args[1]));
		d.init();
		d.pack();
		d.show();
	}

	private void makeValid() {
		// OK stays disabled while the panel yields no location, so apply can never store null from
		// an empty selection.
		okRevertCancelPanel.setOkAllowed(pathsPanel.getLocationFile() != null);
		pathsPanel.makeValid();
		this.invalidate();
	}

	void okRevertCancelPanel_dataChanged(ApplyEvent event) {
		if (TRACE_EVENTS)
			System.out.println("MetaDataPathDialog:\tapply");
		choice = 0;
		// Saving before dispose means getLocationFile already returns the chosen value once show
		// returns to the caller.
		save();
		dispose();
	}

	void okRevertCancelPanel_dataChanged(CancelEvent event) {
		if (TRACE_EVENTS)
			System.out.println("MetaDataPathDialog: cancel");
		choice = 2;
		dispose();
	}

	void okRevertCancelPanel_dataChanged(RevertEvent event) {
		if (TRACE_EVENTS)
			System.out.println("MetaDataPathDialog: revert");
		// Revert works because locationFile changes only on apply, so init pushes the original
		// starting location back into the panel.
		init();
	}

	void pathsPanel_dataChanged(LocationAlmostPresentEvent event) {
		// Only disables OK; a later present event re-enables it through makeValid.
		okRevertCancelPanel.setOkAllowed(false);
	}

	void pathsPanel_dataChanged(LocationPresentEvent event) {
		if (TRACE_EVENTS)
			System.out.println("MetaDataPathDialog:\tlocation present");
		makeValid();
	}

	private void save() {
		locationFile = pathsPanel.getLocationFile();
	}

	public void setLocationFile(File locationFile) {
		this.locationFile = locationFile;
	}

	public void setOptFile(File optFile) {
		this.optFile = optFile;
	}
}

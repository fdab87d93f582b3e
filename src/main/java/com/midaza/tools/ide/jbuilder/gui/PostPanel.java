/*
 * Swing panel with three check boxes for the post-compile steps: enhancer, registration and
 * copying JDO files. Toggling a box fires an event with its new selected state to the listeners
 * registered for that step. Each step has its own listener Vector. The synchronized add and remove
 * methods replace that Vector with an altered clone and never change it in place, so the fire
 * methods can walk the Vector they read without locking. The constructor runs jbInit to build the
 * layout and wire each box, and only prints any exception it throws.
 */
package com.midaza.tools.ide.jbuilder.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PostPanel extends JPanel {
	JLabel postCompileLabel = new JLabel();
	VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
	JCheckBox enhancerCheckBox = new JCheckBox();
	JCheckBox registrationCheckBox = new JCheckBox();
	JCheckBox copyJdoFilesCheckBox = new JCheckBox();
	Border border1;
	TitledBorder titledBorder1;
	/**
	 * Null until the first listener of this kind is added; being transient, the listener lists are
	 * skipped when the panel is serialized.
	 */
	private transient Vector automaticRegistrationListeners;
	private transient Vector automaticEnhanceListeners;
	private transient Vector automaticCopyJdoFilesListeners;

	public PostPanel() {
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public synchronized void addAutomaticCopyJdoFilesListener(AutomaticCopyJdoFilesListener l) {
		// Copy-on-write: l is added to a clone, and the field is swapped only if l was not already
		// present, so a duplicate registration is ignored and a dispatch in progress keeps walking
		// the old Vector.
		Vector v = automaticCopyJdoFilesListeners == null ? new Vector(2) : (Vector) automaticCopyJdoFilesListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			automaticCopyJdoFilesListeners = v;
		}
	}

	public synchronized void addAutomaticEnhanceListener(AutomaticEnhanceListener l) {
		Vector v = automaticEnhanceListeners == null ? new Vector(2) : (Vector) automaticEnhanceListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			automaticEnhanceListeners = v;
		}
	}

	public synchronized void addAutomaticRegistrationListener(AutomaticRegistrationListener l) {
		Vector v = automaticRegistrationListeners == null ? new Vector(2) : (Vector) automaticRegistrationListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			automaticRegistrationListeners = v;
		}
	}

	/**
	 * JCheckBox reports both selection and deselection, including programmatic setSelected
	 * changes, so listeners receive true as well as false.
	 */
	void copyJdoFilesCheckBox_itemStateChanged(ItemEvent e) {
		fireDataChanged(new AutomaticCopyJdoFilesEvent(this, copyJdoFilesCheckBox.isSelected()));
	}

	void enhancerCheckBox_itemStateChanged(ItemEvent e) {
		fireDataChanged(new AutomaticEnhanceEvent(this, enhancerCheckBox.isSelected()));
	}

	/**
	 * The field is copied to a local and count is fixed before the loop, so a listener added or
	 * removed during dispatch swaps the field without disturbing this pass.
	 */
	protected void fireDataChanged(AutomaticCopyJdoFilesEvent ev) {
		if (automaticCopyJdoFilesListeners != null) {
			Vector listeners = automaticCopyJdoFilesListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AutomaticCopyJdoFilesListener) listeners.elementAt(i)).dataChanged(ev);

		}
	}

	/**
	 * Uses the same snapshot dispatch as the copy-JDO-files variant, for enhancer listeners.
	 */
	protected void fireDataChanged(AutomaticEnhanceEvent ev) {
		if (automaticEnhanceListeners != null) {
			Vector listeners = automaticEnhanceListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AutomaticEnhanceListener) listeners.elementAt(i)).dataChanged(ev);

		}
	}

	/**
	 * Uses the same snapshot dispatch, for registration listeners.
	 */
	protected void fireDataChanged(AutomaticRegistrationEvent ev) {
		if (automaticRegistrationListeners != null) {
			Vector listeners = automaticRegistrationListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AutomaticRegistrationListener) listeners.elementAt(i)).dataChanged(ev);

		}
	}

	void jbInit() throws Exception {
		// Etched border of type 0 (RAISED) with a white highlight and a grey shadow, wrapped in
		// the titled border below.
		border1 = new EtchedBorder(0, Color.white, new Color(134, 134, 134));
		titledBorder1 = new TitledBorder(border1, "Post Compile Steps");
		postCompileLabel.setText("Invoke as post compile steps:");
		setLayout(verticalFlowLayout);
		enhancerCheckBox.setToolTipText("post compiles class files of persistence-aware classes");
		enhancerCheckBox.setMnemonic('E');
		enhancerCheckBox.setText("Enhancer");
		// Each anonymous listener only forwards to a named handler method, so behavior changes
		// belong in those handlers.
		enhancerCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				enhancerCheckBox_itemStateChanged(e);
			}
		});
		registrationCheckBox.setToolTipText("updates/creates schema of persistence-capable classes");
		registrationCheckBox.setMnemonic('R');
		registrationCheckBox.setText("Registration");
		registrationCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				registrationCheckBox_itemStateChanged(e);
			}
		});
		// The tooltip uses HTML so that it can break across several lines.
		copyJdoFilesCheckBox
				.setToolTipText("<html>Copies jdo files to the output directory besides the class files.<br>If jdo files with equal names already exist there, these will be<br>overwritten without warning!<br><br>For more information click on the Help button.</html>");
		copyJdoFilesCheckBox.setText("Copy (and overwrite) jdo files");
		copyJdoFilesCheckBox.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				copyJdoFilesCheckBox_itemStateChanged(e);
			}
		});
		setBorder(titledBorder1);
		// VerticalFlowLayout stacks the components in the order they are added: the label, then
		// the enhancer, registration and copy boxes.
		add(postCompileLabel, null);
		add(enhancerCheckBox, null);
		add(registrationCheckBox, null);
		add(copyJdoFilesCheckBox, null);
	}

	void registrationCheckBox_itemStateChanged(ItemEvent e) {
		fireDataChanged(new AutomaticRegistrationEvent(this, registrationCheckBox.isSelected()));
	}

	public synchronized void removeAutomaticCopyJdoFilesListener(AutomaticCopyJdoFilesListener l) {
		// Returns early when there is nothing to remove, so no clone is made and a null field
		// stays null.
		if (automaticCopyJdoFilesListeners == null || !automaticCopyJdoFilesListeners.contains(l))
			return;
		Vector v = (Vector) automaticCopyJdoFilesListeners.clone();
		v.removeElement(l);
		automaticCopyJdoFilesListeners = v;
	}

	public synchronized void removeAutomaticEnhanceListener(AutomaticEnhanceListener l) {
		if (automaticEnhanceListeners == null || !automaticEnhanceListeners.contains(l))
			return;
		Vector v = (Vector) automaticEnhanceListeners.clone();
		v.removeElement(l);
		automaticEnhanceListeners = v;
	}

	public synchronized void removeAutomaticRegistrationListener(AutomaticRegistrationListener l) {
		if (automaticRegistrationListeners == null || !automaticRegistrationListeners.contains(l))
			return;
		Vector v = (Vector) automaticRegistrationListeners.clone();
		v.removeElement(l);
		automaticRegistrationListeners = v;
	}
}

/*
 * Edits one class or interface configuration through an embedded ExtentPanel and an editable alias
 * combo box. setConfigModel must run before load or save, since both read configModel. It rebuilds
 * the alias presets; load then copies the configuration into the widgets with the alias item
 * listener detached, and save writes the alias and extent values back. Edits in the combo box or
 * the extent panel reach registered ChangeListeners as ChangeEvents, and makeValid pushes the
 * panel's enabled state down to both editors.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.ClassOrInterfaceConfiguration;
import com.midaza.tools.ptj.configuration.SchemataManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClassOrInterfacePanel extends JPanel {

	static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

	/**
	 * Replaced by a fresh instance in setConfigModel; until then the combo box keeps its own
	 * default model.
	 */
	private AliasNamesComboBoxModel aliasComboModel = new AliasNamesComboBoxModel();
	/**
	 * Attached only by load, so selection changes made before the first load notify no one.
	 */
	private ItemListener aliasComboListener = new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				aliasComboBox_itemStateChanged(e);
			}

	};

	JPanel aliasPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JLabel aliasLabel = new JLabel();
	BorderLayout borderLayout2 = new BorderLayout();
	ExtentPanel extentPanel1 = new ExtentPanel();
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	ClassOrInterfaceConfiguration configModel;
	JComboBox aliasComboBox = new JComboBox();

	public ClassOrInterfacePanel() {

		// Layout failures are printed and swallowed, and the panel is still constructed.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * listeners to the change events.
	 */
	private transient Vector changeListeners;

	/**
	 * Adds a listener for the changeevent posted after the underlying data changes.
	 */
    synchronized public void addChangeListener(ChangeListener l) {
        // Copy-on-write: a new vector replaces the field, so a fireStateChanged already iterating
        // keeps its old snapshot.
        Vector v = changeListeners == null ? new Vector(2)
            : (Vector) changeListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }

	void aliasComboBox_actionPerformed(ActionEvent e) {

		if (TRACE_EVENTS) {
			System.out
				.println("ClassOrInterfacePanel: aliasComboBox_actionPerformed()" +
				e);
		}
		this.aliasComboModel.addElement(
			(String) this.aliasComboBox.getSelectedItem());
		this.fireStateChanged(new ChangeEvent(this));

	}

	void aliasComboBox_itemStateChanged(ItemEvent e) {

		if (TRACE_EVENTS) {
			System.out
				.println(
				"ClassOrInterfacePanel.aliasComboBox_itemStateChanged()" +
				e);
		}

		// Fires on every ItemEvent; a JComboBox selection change usually produces both a deselect
		// and a select event, so listeners can receive two ChangeEvents for one change.
		this.fireStateChanged(new ChangeEvent(this));
	}

	/**
	 * always fire further.
	 */
	void extentPanel1_stateChanged(ChangeEvent e) {

        if (TRACE_EVENTS) {
            System.out
                .println("ClassOrInterfacePanel.extentPanel1_stateChanged()"
                    + e);
        }        

		// The extent panel's event is passed on unchanged, so its source stays the extent panel
		// rather than this panel.
		this.fireStateChanged(e);

	}

	protected void fireStateChanged(ChangeEvent evt) {

		if (changeListeners != null) {
			// Reading the field once gives a stable snapshot, because add and remove replace the
			// vector instead of mutating it.
			Vector listeners = changeListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {

				((ChangeListener) listeners.elementAt(i)).stateChanged(evt);
			}
		}

	}

	void jbInit() throws Exception {

		this.setLayout(verticalFlowLayout1);
		aliasPanel.setLayout(borderLayout1);
		aliasPanel.setMinimumSize(new Dimension(114, 21));
		aliasPanel.setPreferredSize(new Dimension(114, 21));
		aliasLabel.setMaximumSize(new Dimension(34, 25));
		aliasLabel.setMinimumSize(new Dimension(34, 25));
		aliasLabel.setPreferredSize(new Dimension(34, 25));
		aliasLabel.setText("Alias: ");
		verticalFlowLayout1.setHgap(0);
		aliasComboBox.setToolTipText("Alias name to be used in the schema.");
		// Editable so the user can type an alias that is not among the presets.
		aliasComboBox.setEditable(true);
		aliasComboBox.setMaximumRowCount(4);
		extentPanel1.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					ClassOrInterfacePanel.this.extentPanel1_stateChanged(e);
				}

		});
		add(extentPanel1, null);
		add(aliasPanel, null);
		aliasPanel.add(aliasLabel, BorderLayout.WEST);
		aliasPanel.add(aliasComboBox, BorderLayout.CENTER);

	}

	/**
	 * Method to be called when loading data from configuration.
	 */
	public void load() {

        if (TRACE_EVENTS) {
            System.out.println("load(), starts");
        }        
		// Detaching the listener stops the programmatic selection below from firing ChangeEvents
		// that would look like user edits; removing a listener that is not attached, as on the
		// first load, has no effect.
		aliasComboBox.removeItemListener(aliasComboListener);
		this.aliasComboBox.setSelectedItem(this.configModel.getAlias());
		// Only a true flag changes the selection, to the none entry; false leaves the configured
		// alias selected.
		aliasComboModel.setNonSelected(this.configModel.getAliasIsDefault());
		aliasComboBox.addItemListener(aliasComboListener);
		extentPanel1.load();
		makeValid();
        if (TRACE_EVENTS) {
            System.out.println("load(), ends");
        }
	}

	/**
	 * Method to be called when changing data changes the state of the
     * configuration object.
	 */
	public void makeValid() {
		// The panel's own enabled state drives both children, so disabling the panel disables
		// alias and extent editing.
		final boolean enabled = isEnabled();
		extentPanel1.setEnabled(enabled);
		extentPanel1.makeValid();
		aliasComboBox.setEnabled(enabled);
	}

	/**
	 * Removes a listener previously added with <I>addChangeListener()</I>.
	 */
    synchronized public void removeChangeListener(ChangeListener l) {
        if (changeListeners != null && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
	}

	/**
	 * Writes the panel state back to the configuration object.
	 */
	public void save() {
		// The default flag comes from whether the none entry is selected; the alias text is stored
		// as well, so with none selected the stored alias is that entry's text.
		this.configModel.setAliasIsDefault(this.aliasComboModel.isNoneSelected());
		this.configModel.setAlias((String) this.aliasComboBox.getSelectedItem());
		this.extentPanel1.save();
	}

	/**
	 * Method setConfigModel.
	 *  
	 * @param configModel the model to be set
     * @param mgr the schemata manger used for resolving schema names
	 */
	public void setConfigModel(final ClassOrInterfaceConfiguration configModel,
        SchemataManager mgr) {
        if (TRACE_EVENTS) {
            System.out.println("setting config Model, start");
        }
		// Action events to this panel are masked while the model and presets are swapped, and
		// enabled again afterwards.
		disableEvents(AWTEvent.ACTION_EVENT_MASK);
		this.configModel = configModel;
		extentPanel1.setConfigModel(configModel);

		// A new model instance is filled for each configuration, so entries of earlier classes
		// are not kept.
		aliasComboModel = new AliasNamesComboBoxModel();
		// Example: for the class name a.b.Foo the presets are the none entry, Foo and a_b_Foo; the
		// configured alias is then added unless it equals one of these, because the model drops
		// duplicates.
		aliasComboModel.initAliases(configModel.getName());
		aliasComboModel.addElement(configModel.getAlias());
		// The none entry, added first, is the model's initial selection until load selects the
		// configured alias.
		aliasComboBox.setModel(aliasComboModel);

		// re-enable action events.
		enableEvents(AWTEvent.ACTION_EVENT_MASK);
        if (TRACE_EVENTS) {
            System.out.println("setting config Model, end");
        }
	}
}

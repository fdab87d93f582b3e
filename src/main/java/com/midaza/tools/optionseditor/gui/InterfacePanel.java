/*
 * Edits one InterfaceConfiguration through three widgets: a three-state persistence-capable
 * choice, a nested ClassOrInterfacePanel, and a combo box of implementation class names supplied
 * by the PcTypeManager. setConfigModel must be called before load, since load reads both the
 * configuration and the type manager. load fills the widgets, and makeValid then enables either
 * the nested panel or the combo box according to the persistence value. Edits in any child widget
 * are passed on as ChangeEvents to registered listeners. save writes the widget values back into
 * the configuration, either when called directly or when a SaveEvent arrives through dataChanged.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.BoxLayout2;
import com.midaza.tools.ptj.configuration.InterfaceConfiguration;
import com.midaza.tools.ptj.configuration.PcTypeManager;
import com.midaza.tools.ptj.configuration.SchemataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InterfacePanel
	extends JPanel
	implements SaveListener {

	static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

	private InterfaceConfiguration configModel;
	private PcTypeManager typeManager;
	private ClassesComboBoxModel implementationModel;

	/**
	 * Kept in a field so load can detach and reattach this same instance around the model swap, so
	 * the selection load sets is not reported to listeners as a user change.
	 */
	private ItemListener implementationClassNameComboListener =
		new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			implementationClassNameComboBox_itemStateChanged(e);
		}
	};
	BorderLayout borderLayout1 = new BorderLayout();
	Border border1;
	TitledBorder titledBorder1;
	JPanel InterfaceSettingsPanel = new JPanel();
	JPanel implementationPanel = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JLabel implementationLabel = new JLabel();
	Border border2;
	TitledBorder mainBorder;
	BoxLayout2 boxLayout21 = new BoxLayout2();
	JPanel indentationPanel = new JPanel();
	JPanel subPersistentPanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	ClassOrInterfacePanel classOrInterfacePanel1 = new ClassOrInterfacePanel();
	BorderLayout borderLayout5 = new BorderLayout();
	JPanel persistencePanel = new JPanel();
	private boolean clean;
	ThreeStatePanel persistenceThreeStatePanel = new ThreeStatePanel();
	JComboBox implementationClassNameComboBox = new JComboBox();

	/** Construct the panel */
	public InterfacePanel() {
		// Any exception from jbInit is only printed, so the panel is still created, possibly with
		// a partly built layout.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private transient Vector changeListeners;

	/** Add a listener that is informed about
	 * a state change by this component.
	 */
	public synchronized void addChangeListener(ChangeListener l) {
		// Copy-on-write: the vector is replaced rather than changed, so a fireStateChanged loop
		// already running keeps its own list; a listener already present is not added twice.
		Vector v = changeListeners == null
			? new Vector(2)
			: (Vector) changeListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			changeListeners = v;
		}
	}

	void classOrInterfacePanel1_stateChanged(ChangeEvent e) {
		if (TRACE_EVENTS)
			System.out.println("InterfacePanel, event:" + e);
		fireStateChanged(e);
	}

	/**
	 * Each SaveEvent triggers a full save, whatever the event carries.
	 */
	public void dataChanged(SaveEvent e) {
		save();

	}

	/** Inform listeners about a state change by this component.
	 */
	protected void fireStateChanged(ChangeEvent event) {
		if (changeListeners != null) {
			// The local reference fixes the list for this loop, because add and remove only ever
			// swap in a new vector.
			Vector targets = changeListeners;
			int cnt = targets.size();
			for (int i = 0; i < cnt; i++) {
				ChangeListener target = (ChangeListener) targets.elementAt(i);
				target.stateChanged(event);
			}
		}
	}

	/** The configuration object that is displayed in this panel.
	 */
	public InterfaceConfiguration getConfigModel() {
		return configModel;
	}

	void implementationClassNameComboBox_itemStateChanged(ItemEvent e) {
		if (TRACE_EVENTS)
			System.out.println("InterfacePanel, event:" + e);
		// JComboBox fires item events for both the deselected and the selected entry, so one user
		// choice can produce two ChangeEvents here.
		fireStateChanged(new ChangeEvent(e));
	}

	/** Construct panel.
	 */
	void jbInit() throws Exception {
		// mainBorder starts with a generic title, which load later replaces with the interface
		// name.
		border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142));
		titledBorder1 = new TitledBorder(border1,
				"Persistence Options");
		border2 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142, 142));
		mainBorder = new TitledBorder(border2,
				"Interface Settings");
		this.setLayout(borderLayout1);
		implementationPanel.setLayout(borderLayout3);
		implementationLabel.setToolTipText("References to this non-persistence-capable interface are registered as if being of selected persistence-capable class.");
		implementationLabel.setText("Register as (implementation): ");
		InterfaceSettingsPanel.setLayout(boxLayout21);
		InterfaceSettingsPanel.setBorder(mainBorder);
		boxLayout21.setAxis(BoxLayout.Y_AXIS);
		indentationPanel.setMinimumSize(new Dimension(20, 10));
		indentationPanel.setPreferredSize(new Dimension(20, 10));
		subPersistentPanel.setLayout(borderLayout2);
		persistencePanel.setLayout(borderLayout5);
		persistenceThreeStatePanel.setTrueLabel("pc");
		persistenceThreeStatePanel.setFalseLabel("non pc");
		persistenceThreeStatePanel.setTitle("Persistence Capability Settings");
		persistenceThreeStatePanel.setTrueDisplay("persistence-capable");
		persistenceThreeStatePanel.setFalseDisplay(
				"non persistence-capable");
		// A persistence toggle has to re-run makeValid, so it goes through its own handler instead
		// of being forwarded directly.
		persistenceThreeStatePanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				persistenceThreeStatePanel_actionPerformed(e);
			}
		});
		classOrInterfacePanel1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				classOrInterfacePanel1_stateChanged(e);
			}
		});
		this.add(InterfaceSettingsPanel, BorderLayout.NORTH);
		InterfaceSettingsPanel.add(persistencePanel, null);
		persistencePanel.add(persistenceThreeStatePanel, BorderLayout.CENTER);
		InterfaceSettingsPanel.add(subPersistentPanel, null);
		subPersistentPanel.add(classOrInterfacePanel1, BorderLayout.CENTER);
		subPersistentPanel.add(indentationPanel, BorderLayout.WEST);
		InterfaceSettingsPanel.add(implementationPanel, null);
		implementationPanel.add(implementationLabel, BorderLayout.WEST);
		implementationPanel.add(
			implementationClassNameComboBox,
			BorderLayout.CENTER);
	}

	/** Initially load the configured data into the display.
	 * <b>Must</b> be called prior to the first 'save'.
	 */
	public void load() {

		// With no configuration set, load fails with a RuntimeException instead of showing empty
		// widgets.
		if (configModel != null) {
			mainBorder.setTitle(
				"Interface: "
					+ configModel.getName()
					+ " ");
			persistenceThreeStatePanel.setDefaultValue(
				configModel.getPersistenceCapableDefault());
			persistenceThreeStatePanel.setActualValue(
				configModel.getPersistenceCapable());
			persistenceThreeStatePanel.setActualIsDefault(
				configModel.getPersistenceCapableIsDefault());
			persistenceThreeStatePanel.init();

			// The combo box model is rebuilt on every load from the implementation class names the
			// type manager lists for this interface.
			implementationModel =
				new ClassesComboBoxModel(
					typeManager.getInterfaceImplementationClassesNames(
						configModel.getName()));
			String cname = configModel.getImplementation();

			implementationClassNameComboBox.removeItemListener(
				implementationClassNameComboListener);
			implementationClassNameComboBox.setModel(implementationModel);
			// The "none" option is turned on before selecting, so a null or empty stored
			// implementation can be shown as none selected; otherwise the stored name is passed to
			// ensureIsOffered before it is selected.
			implementationModel.setOfferNoneSelected(true);
			if (cname != null && !cname.equals("")) {
				implementationModel.ensureIsOffered(cname.toString());
				implementationModel.setSelectedItem(cname.toString());
			} else {
				implementationModel.setNoneSelected(true);
			}
			implementationClassNameComboBox.addItemListener(
				implementationClassNameComboListener);

			classOrInterfacePanel1.load();

			// Runs after all values are loaded, so the enabled states match the loaded persistence
			// value and not the previous one.
			makeValid();
		} else {
			throw new RuntimeException(
				"InterfacePanel: configModel not set.");
		}

	}

	void makeValid() {
		// For example, when the value is pc, the nested panel is enabled and the combo box
		// disabled; when it is non pc, the reverse holds. Exactly one of the two is editable.
		boolean isPc = persistenceThreeStatePanel.isActualValue();
		classOrInterfacePanel1.setEnabled(isPc);

		implementationClassNameComboBox.setEnabled(!isPc);
		classOrInterfacePanel1.makeValid();
		persistenceThreeStatePanel.makeValid();
	}

	/**
	 * Enabled states are updated before listeners hear of the change, so a listener sees the new
	 * state; the panel itself is the event source.
	 */
	void persistenceThreeStatePanel_actionPerformed(ActionEvent e) {
		makeValid();
		fireStateChanged(new ChangeEvent(this));
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (changeListeners != null && changeListeners.contains(l)) {
			Vector v = (Vector) changeListeners.clone();
			v.removeElement(l);
			changeListeners = v;
		}
	}

	/** Save the values displayed by this panel into the configured object.
	 */
	void save() {
		if (configModel != null) {
			// The implementation is written only while the combo box is enabled, that is, while
			// the value at the last makeValid was non pc. When none is selected, null is stored.
			if (implementationClassNameComboBox.isEnabled()) {
				if (!implementationModel.isNoneSelected()) {
					configModel.setImplementation(
						implementationModel.getSelectedItem().toString());
				} else {
					configModel.setImplementation(null);
				}
			}
			// The nested panel is saved only while enabled, so its values are left unchanged for a
			// non pc interface.
			if (classOrInterfacePanel1.isEnabled()) {
				classOrInterfacePanel1.save();
			}
			// copy information from the panels to the object.
			configModel.setPersistenceCapableIsDefault(
				persistenceThreeStatePanel.isActualIsDefault());
			// The persistence settings are written on every save, whichever branch ran above.
			configModel.setPersistenceCapable(
				persistenceThreeStatePanel.isActualValue());
		}
	}

	private void setClean(boolean clean) {
		this.clean = clean;
	}

	/** Specify, which object is edited by this panel. */
	public void setConfigModel(
		InterfaceConfiguration configModel,
		SchemataManager schemataManager,
		PcTypeManager typeManager) {

		// Only stores the references and passes the configuration to the nested panel; the widgets
		// are not refreshed until load is called.
		this.configModel = configModel;
		classOrInterfacePanel1.setConfigModel(configModel, schemataManager);
		this.typeManager = typeManager;
	}

}

/*
 * Edits the per-class storage settings of one ClassConfiguration in a Swing panel: a storage-mode
 * choice, a class-or-interface subpanel, an index selection and two three-state choices for String
 * and blob member storage. Callers set the options flags, then call setConfigModel, then load;
 * load throws if no model was set. makeValid enables the sub settings only while the
 * persistence-capable mode is selected. save writes the widgets back into the model and runs when
 * a SaveEvent arrives. Edits in the child panels are passed on to this panel's ChangeListeners,
 * kept in a copy-on-write Vector.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.SchemataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClassPanel extends JPanel implements SaveListener
{
	/**
	 * When true, the event handlers below print each event to standard output.
	 */
	static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

	/** whether the displayed data is clean */
	private boolean clean;
	/** determine whether to allow selection of embedded classes. */
	private boolean embeddedChoiceEnabled = true;
	/** Listener for changes */
	private ChangeListener myChangeListener = new ChangeListener() {
		// Attached to the storage choice only by loadStorageChoice. It runs makeValid before
		// notifying, so listeners see the sub panels already enabled or disabled for the new mode,
		// and it reports this panel, not the choice panel, as the source.
		public void stateChanged(ChangeEvent e) {
			makeValid();
			fireStateChanged(new ChangeEvent(ClassPanel.this));
		}
	};
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel subPersistentPanel = new JPanel();
	IndexesChoicePanel indexesChoicePanel1 = new IndexesChoicePanel();
	JPanel indentationPanel = new JPanel();
	JPanel persistencePanel = new JPanel();
	BorderLayout borderLayout5 = new BorderLayout();
	/**
	 * Set by setConfigModel; load and makeValid dereference it, so it must be set before either
	 * runs.
	 */
	private ClassConfiguration configModel;
	/** contains possible indexes and related lookup methods */
	private IndexesController indexesController;
	TitledBorder mainBorder;
	Border border3;
	TitledBorder titledBorder5;
	OptionChoicePanel storageChoicePanel = new OptionChoicePanel();
	/** signals that a class can be exported and persisted */
	private OptionAlternative referenceAlternative = new OptionAlternative(
			"persistence-capable");
	/** the class is stored embedded */
	private OptionAlternative embeddedAlternative = new OptionAlternative("embedded");
	/** the class is not persistence capable */
	private OptionAlternative nonPcAlternative = new OptionAlternative(
			"non-persistence-capable");
	/** the same as non-persistence-capable but defaulting to false */
	private OptionAlternative defaultAlternative = new OptionAlternative("default",
			nonPcAlternative);
	/**
	 * Combined with the persistence-capable check in makeValid, so a change takes effect only at
	 * the next makeValid.
	 */
	private boolean offerUnicodeSetting = true;
	private boolean offerIncrementalSetting = true;
	/**
	 * Copy-on-write: add and remove install a modified clone under the lock, so fireStateChanged
	 * can walk the current Vector without locking, and a listener added during dispatch is not
	 * called for that event.
	 */
	private transient Vector changeListeners;
	ClassOrInterfacePanel classOrInterfacePanel1 = new ClassOrInterfacePanel();
	ThreeStatePanel unicodeThreeStatePanel = new ThreeStatePanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	ThreeStatePanel incrementalPanel = new ThreeStatePanel();

	/**
	 * Default constructor 
	 */
	public ClassPanel()
	{
		// A failure in jbInit is only printed, which leaves a partly built panel rather than
		// failing construction.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void addChangeListener(ChangeListener l)
	{
		// Adding a listener that is already registered leaves the Vector untouched, so each
		// listener is called once per event.
		Vector v = changeListeners == null ? new Vector(2)
				: (Vector) changeListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			changeListeners = v;
		}
	}

	void classOrInterfacePanel1_stateChanged(ChangeEvent e)
	{
		if (TRACE_EVENTS) {
			System.out.println("ClassPanel. event" + e);
		}
		// Passes the original event on, so its source is the class-or-interface panel; the other
		// handlers wrap a new event with this panel as source.
		fireStateChanged(e);
	}

	/**
	 * Called when the save process starts
	 * 
	 * @param saveEvent the save event
	 * @see com.midaza.tools.optionseditor.gui.SaveListener#dataChanged(SaveEvent)
	 */
	public void dataChanged(SaveEvent saveEvent)
	{
		// Copies the current widget state into the configuration model.
		this.save();
	}

	protected void fireStateChanged(ChangeEvent event)
	{
		if (changeListeners != null) {
			// Reads the reference once; a concurrent add or remove replaces the field with a new
			// Vector and leaves this one unchanged.
			Vector v = changeListeners;
			int count = v.size();
			for (int i = 0; i < count; i++) {
				((ChangeListener) v.elementAt(i)).stateChanged(event);
			}
		}
	}

	private ClassConfiguration getConfigModel()
	{
		return configModel;
	}

	void incrementalPanel_actionPerformed(ActionEvent e)
	{
		if (TRACE_EVENTS) {
			System.out.println("Classpanel. event (incremental):" + e);
		}
		fireStateChanged(new ChangeEvent(this));
	}

	void indexesChoicePanel1_stateChanged(ChangeEvent e)
	{
		if (TRACE_EVENTS) {
			System.out.println("ClassPanel. event (index choice)" + e);
		}
		fireStateChanged(new ChangeEvent(this));
	}

	public boolean isOfferIncrementalSetting()
	{
		return offerIncrementalSetting;
	}

	/**
	 * Returns the Unicode panel's enabled state, not the flag, so it is false whenever
	 * persistence-capable is not selected, even if setOfferUnicodeSetting(true) was called.
	 */
	public boolean isOfferUnicodeSetting()
	{
		return unicodeThreeStatePanel.isEnabled();
	}

	/**
	 * Component initialization
	 * 
	 * @throws Exception
	 */
	void jbInit() throws Exception
	{
		// The title set here is replaced by the class name in load.
		mainBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white,
				new Color(134, 134, 134)), "Class Settings");
		border3 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(142, 142,
				142));
		titledBorder5 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
				new Color(142, 142, 142)), "Index selection");
		this.setLayout(borderLayout1);
		subPersistentPanel.setLayout(gridBagLayout1);
		// The empty 20-pixel panel placed WEST indents the sub settings beneath the storage choice
		// in NORTH.
		indentationPanel.setMinimumSize(new Dimension(20, 10));
		indentationPanel.setPreferredSize(new Dimension(20, 10));
		indexesChoicePanel1.setBorder(titledBorder5);
		indexesChoicePanel1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				indexesChoicePanel1_stateChanged(e);
			}
		});
		this.setBorder(mainBorder);
		storageChoicePanel.setTitle("Storage mode");
		unicodeThreeStatePanel.setTrueLabel("Unicode");
		unicodeThreeStatePanel.setFalseLabel("ISO-Latin 1");
		unicodeThreeStatePanel.setDefaultLabel("Use package setting");
		unicodeThreeStatePanel
				.setTrueToolTip("Explicitly choose to store Strings as 16-bit unicode");
		unicodeThreeStatePanel
				.setFalseToolTip("Explicitly choose to store members as 8-bit ISO Latin 1");
		unicodeThreeStatePanel.setTitle("String member storage");
		unicodeThreeStatePanel
				.setDefaultToolTip("Use the implicitly specified value from the package settings.");
		unicodeThreeStatePanel.setFalseDisplay("ISO-Latin 1");
		unicodeThreeStatePanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				unicodeThreeStatePanel_actionPerformed(e);
			}
		});
		incrementalPanel.setFalseLabel("All at once");
		incrementalPanel.setTitle("Blob member storage");
		incrementalPanel.setTrueLabel("Incremental");
		incrementalPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				incrementalPanel_actionPerformed(e);
			}
		});
		this.add(subPersistentPanel, BorderLayout.CENTER);
		// Rows run from 1 to 4: class-or-interface, Unicode, incremental, then indexes. Only the
		// indexes panel has weight 1.0 and BOTH fill, and its gridheight of 0 (REMAINDER) lets it
		// take all remaining space.
		subPersistentPanel.add(indexesChoicePanel1, new GridBagConstraints(0, 4, 1, 0,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		subPersistentPanel.add(classOrInterfacePanel1, new GridBagConstraints(0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		subPersistentPanel.add(unicodeThreeStatePanel, new GridBagConstraints(0, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		subPersistentPanel.add(incrementalPanel, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(indentationPanel, BorderLayout.WEST);
		this.add(persistencePanel, BorderLayout.NORTH);
		persistencePanel.setLayout(borderLayout5);
		persistencePanel.add(storageChoicePanel, BorderLayout.NORTH);
		classOrInterfacePanel1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)
			{
				classOrInterfacePanel1_stateChanged(e);
			}
		});
	}

	public void load()
	{
		if (configModel == null) {
			// Guards against load being called before setConfigModel.
			throw new RuntimeException("ClassPanel.load(): configuration incomplete");
		}
		mainBorder.setTitle("Class: " + configModel.getName() + " ");
		loadStorageChoice();
		// Each three-state panel receives its actual, is-default and default values before init is
		// called on it.
		unicodeThreeStatePanel.setActualIsDefault(configModel.getUnicodeIsDefault());
		unicodeThreeStatePanel.setActualValue(configModel.getUnicode());
		unicodeThreeStatePanel.setDefaultValue(configModel.getUnicodeDefault());
		unicodeThreeStatePanel.init();
		incrementalPanel.setActualValue(configModel.getIncremental());
		incrementalPanel.setActualIsDefault(configModel.getIncrementalIsDefault());
		incrementalPanel.setDefaultValue(configModel.getIncrementalDefault());
		incrementalPanel.init();
		classOrInterfacePanel1.load();
		indexesChoicePanel1.load();
		// Runs last so the enabled state matches the storage mode just restored.
		makeValid();
	}

	/**
	 * Inspect the model and restore the GUI.
	 */
	private void loadStorageChoice()
	{
		// Detaching first means the programmatic selection below fires neither makeValid nor
		// listeners, and repeated loads never attach the listener twice.
		storageChoicePanel.removeChangeListener(myChangeListener);
		// The embedded test comes first, so an explicit embedded flag wins over an explicit
		// persistence-capable one. For example, embedded true with embeddedIsDefault true, and
		// persistenceCapableIsDefault true, falls through every test to the default alternative.
		if (configModel.getEmbedded() && !configModel.getEmbeddedIsDefault()) {
			storageChoicePanel.setSelectedAlternative(embeddedAlternative);
		} else if (configModel.getPersistenceCapable()
				&& !configModel.getPersistenceCapableIsDefault()) {
			storageChoicePanel.setSelectedAlternative(referenceAlternative);
		} else if (!configModel.getPersistenceCapable()
				&& !configModel.getPersistenceCapableIsDefault()) {
			storageChoicePanel.setSelectedAlternative(nonPcAlternative);
		} else {
			storageChoicePanel
					.setSelectedAlternative(defaultAlternative); /* default is false for pc member */
		}
		storageChoicePanel.addChangeListener(myChangeListener);
	}

	void makeValid()
	{
		// the sub settings only apply to persistence capable classes
		boolean isPCSelected = storageChoicePanel.getSelectedAlternative() == referenceAlternative;
		classOrInterfacePanel1.setEnabled(isPCSelected);
		classOrInterfacePanel1.makeValid();
		indexesChoicePanel1.setEnabled(isPCSelected);
		indexesChoicePanel1.makeValid();
		unicodeThreeStatePanel.setEnabled(isPCSelected && offerUnicodeSetting);
		// The default values are re-read from the model on each pass before init, so the displayed
		// defaults follow the current model.
		unicodeThreeStatePanel.setDefaultValue(configModel.getUnicodeDefault());
		unicodeThreeStatePanel.init();
		unicodeThreeStatePanel.makeValid();
		incrementalPanel.setEnabled(isPCSelected && offerIncrementalSetting);
		incrementalPanel.setDefaultValue(configModel.getIncrementalDefault());
		incrementalPanel.init();
		incrementalPanel.makeValid();
	}

	void persistenceThreeStatePanel_actionPerformed(ActionEvent e)
	{
		this.makeValid();
		this.fireStateChanged(new ChangeEvent(this));
	}

	/**
	 * Clones only when the listener is present; removing an unknown listener changes nothing.
	 */
	public synchronized void removeChangeListener(ChangeListener l)
	{
		if (changeListeners != null && changeListeners.contains(l)) {
			Vector v = (Vector) changeListeners.clone();
			v.removeElement(l);
			changeListeners = v;
		}
	}

	void save()
	{
		// The sub panels save first, then the four storage flags are derived from the single
		// selection. Default gives persistenceCapable false, both is-default flags true and
		// embedded false. Embedded gives embedded true and the rest false, which loadStorageChoice
		// maps back to embedded. Non-persistence-capable sets all four false, which maps back to
		// non-persistence-capable.
		classOrInterfacePanel1.save();
		indexesChoicePanel1.save();
		OptionAlternative selectedAlternative = storageChoicePanel
				.getSelectedAlternative();
		configModel.setPersistenceCapable(selectedAlternative == referenceAlternative);
		configModel
				.setPersistenceCapableIsDefault(selectedAlternative == defaultAlternative);
		configModel.setEmbeddedIsDefault(selectedAlternative == defaultAlternative);
		configModel.setEmbedded(selectedAlternative == embeddedAlternative);
		configModel.setUnicodeIsDefault(unicodeThreeStatePanel.isActualIsDefault());
		configModel.setUnicode(unicodeThreeStatePanel.isActualValue());
		configModel.setIncrementalIsDefault(incrementalPanel.isActualIsDefault());
		configModel.setIncremental(incrementalPanel.isActualValue());
	}

	/**
	 * Marks whether the visible appearance represents correct data.
	 * 
	 * @param newValue true if the object is clean
	 *            (displays actual data that can be saved).
	 */
	private void setClean(boolean newValue)
	{
		this.clean = newValue;
	}

	public void setConfigModel(ClassConfiguration classConfiguration,
			SchemataManager classToSchemaManager, IndexesController indexModel)
	{
		this.configModel = classConfiguration;
		classOrInterfacePanel1.setConfigModel(classConfiguration, classToSchemaManager);
		indexesChoicePanel1.setConfigModel(indexModel, configModel);
		// setEmbeddedChoiceEnabled must be called before this method; a later change has no effect
		// until setConfigModel runs again. With embedding enabled the choice lists four
		// alternatives in this order, otherwise three.
		OptionAlternative[] alternatives = embeddedChoiceEnabled ? new OptionAlternative[] {
				referenceAlternative, embeddedAlternative, nonPcAlternative,
				defaultAlternative } : new OptionAlternative[] { referenceAlternative,
				nonPcAlternative, defaultAlternative };
		storageChoicePanel.setAlternatives(new Vector(Arrays.asList(alternatives)));
		storageChoicePanel.init();
	}

	public void setEmbeddedChoiceEnabled(boolean embeddedChoiceEnabled)
	{
		this.embeddedChoiceEnabled = embeddedChoiceEnabled;
	}

	/** dictate whether the incremental blob setting is offered */
	public void setOfferIncrementalSetting(boolean offerIncrementalSetting)
	{
		this.offerIncrementalSetting = offerIncrementalSetting;
	}

	public void setOfferUnicodeSetting(boolean offerUnicodeSetting)
	{
		this.offerUnicodeSetting = offerUnicodeSetting;
	}

	void unicodeThreeStatePanel_actionPerformed(ActionEvent e)
	{
		if (TRACE_EVENTS) {
			System.out.println("Classpanel. event (unicode):" + e);
		}
		fireStateChanged(new ChangeEvent(this));
	}
}

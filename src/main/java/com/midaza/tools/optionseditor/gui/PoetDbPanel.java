package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.ptj.configuration.PtDBConfiguration;
import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a shared parent panel that contains the Logical Name, Physical Name
 * (location), and OneFile components. This is a general facility with a
 * configModel object.
 * 
 * The caller of the panel needs to perform the following steps: 1) construct
 * it, 2) call setConfigModel, 3) call setDefaultDir, if it is known at
 * construction time, 4) call load(), 5) Set the physical location field
 * enabled or disabled, as needed, 6) addInputAlmostPresentListener &
 * addInputPresentListener, if required, 7) Perhaps call save(), as needed.
 * 
 * Several of the caller object's actions result in fire events that it may
 * choose to listen to.
 */
public class PoetDbPanel extends JPanel {
//******************************************************************************* 
// Constants
// *******************************************************************************
    static final boolean DEBUG = PanelControllerImpl.DEBUG;
    static final boolean TRACE = PanelControllerImpl.TRACE_EVENTS;

    private PtDBConfiguration configModel;  //normally SchemaConfiguration
// *******************************************************************************
// Members
// *******************************************************************************

    JPanel logicalNamePanel = new JPanel();
    JTextField logicalNameTextField = new JTextField();
    JLabel logicalLabel = new JLabel();

    public PoetDbPanel() {
	try {
	    jbInit();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel oneFilePanel1 = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	ThreeStatePanel oneFileStatePanel = new ThreeStatePanel();
	LocationPanel locationPanel = new LocationPanel();

    private File defaultDir;

//******************************************************************************* 
// Properties
// *******************************************************************************

    private boolean
	allowNameEdit;

//******************************************************************************* 
// Events for Listeners
// *******************************************************************************

    /**
     * Event listener structure for various events.
     */
    private transient Vector
	inputPresentListeners,
	changeListeners,
	inputAlmostPresentListeners;

    /** register an InputPresentListener */
    public synchronized void
      addInputPresentListener(InputPresentListener l) {
	// Listener lists are copy-on-write. Each add builds a new Vector and swaps the reference, so a
	// fire loop that already holds the old Vector never sees it change. Adding a listener that is
	// already registered does nothing.
	Vector v = inputPresentListeners == null ? new Vector(2)
	  : (Vector)inputPresentListeners.clone();
	if (!v.contains(l)) {
	    v.addElement(l);
	    inputPresentListeners = v;
	}
    }

    /** remove an InputPresentListener */
    public synchronized void
      removeInputPresentListener(InputPresentListener l) {
	// Removing a listener that is not registered, or removing before any add, leaves the list as
	// it is; otherwise a fresh copy replaces it.
	if (inputPresentListeners == null ||
	  !inputPresentListeners.contains(l)) {
	} else {
	    Vector v = (Vector)inputPresentListeners.clone();
	    v.removeElement(l);
	    inputPresentListeners = v;
	}
    }

    /** register an InputAlmostPresentListener */
    public synchronized void
      addInputAlmostPresentListener(InputAlmostPresentListener l) {
	Vector v = inputAlmostPresentListeners == null ? new Vector(2)
	  : (Vector)inputAlmostPresentListeners.clone();
	if (!v.contains(l)) {
	    v.addElement(l);
	    inputAlmostPresentListeners = v;
	}
    }

    /** remove an InputAlmostPresentListener */
    public synchronized void
      removeInputAlmostPresentListener(InputAlmostPresentListener l) {
	if (inputAlmostPresentListeners == null ||
	  !inputAlmostPresentListeners.contains(l)) {
	} else {
	    Vector v = (Vector)inputAlmostPresentListeners.clone();
	    v.removeElement(l);
	    inputAlmostPresentListeners = v;
	}
    }

    /**
     * register an ChangeListener
     */
    public synchronized void
      addChangeListener(ChangeListener l) {
	Vector v = changeListeners == null ? new Vector(2)
	  : (Vector)changeListeners.clone();
	if (!v.contains(l)) {
	    v.addElement(l);
	    changeListeners = v;
	}
    }

    /**
     * remove an ChangeListener
     */
    public synchronized void
      removeChangeListener(ChangeListener l) {
	if (changeListeners == null ||
	  !changeListeners.contains(l)) {
	} else {
	    Vector v = (Vector)changeListeners.clone();
	    v.removeElement(l);
	    changeListeners = v;
	}
    }

    protected void
      fireDataChanged(InputPresentEvent e) {
	// if we have no listeners, do nothing...
	if (inputPresentListeners != null) {
	    // The current Vector is read once without locking. Since add and remove never change a
	    // published Vector, listeners added or removed during dispatch count only from the next
	    // fire.
	    Vector targets = inputPresentListeners;

	    // walk through the listener list and
	    // call us for each one
	    int i, cnt = targets.size();
	    for (i = 0; i < cnt; i++) {
		((InputPresentListener)targets.elementAt(i)).dataChanged(e);
	    }
	}
    }

    protected void
      fireOngoingChange(InputAlmostPresentEvent e) {
	// if we have no listeners, do nothing...
	if (inputAlmostPresentListeners != null) {
	    Vector targets = inputAlmostPresentListeners;

	    // walk through the listener list and
	    // call us for each one
	    int i, cnt = targets.size();
	    for (i = 0; i < cnt; i++) {
		((InputAlmostPresentListener)targets.elementAt(i)).ongoingChange(e);
	    }
	}
    }

    protected void
      fireStateChanged(ChangeEvent e) {
	// if we have no listeners, do nothing...
	if (changeListeners != null) {
	    Vector targets = changeListeners;

	    // walk through the listener list and
	    // call us for each one
	    int i, cnt = targets.size();
	    for (i = 0; i < cnt; i++) {
		((ChangeListener)targets.elementAt(i)).stateChanged(e);
	    }
	}
    }

    /**
     * Utility to get the expected displayed location from the configModel. This
     * relies on the defaultDir data member. It returns null if none is
     * present.
     */
    private File
      getDisplayLocation(PtDBConfiguration configModel) {
	File
	  result = null;

	// A default physical name gives null, which makes the location panel show its no-location
	// text. Otherwise the physical name goes to FileHelper together with defaultDir. configModel
	// must not be null here.
	if (!configModel.getPhysicalNameIsDefault()) {
	    result = FileHelper.getAbsoluteFileInDir(defaultDir
		, configModel.getPhysicalName());
	} else {
	    result = null;
	}

	return result;
    }

    public boolean
      isAllowNameEdit() {
	return allowNameEdit;
    }

    private boolean
      isNamePresent() {
	String
	  name = logicalNameTextField.getText();
	// Empty text counts as no name. Whitespace-only text counts as a name until logicalNameEdited
	// trims it.
	return name != null && !name.equals("");
    }

    void
      jbInit() throws Exception {
	setLayout(verticalFlowLayout1);
	// Placeholder text that load() overwrites. Before load, isNamePresent() is true because of it.
	logicalNameTextField.setText("jTextField1");
	// Focus loss and Enter both run logicalNameEdited, so pressing Enter and then leaving the
	// field fires the events twice.
	logicalNameTextField.addFocusListener(new java.awt.event.FocusAdapter() {
	    public void focusLost(FocusEvent e) {
		logicalNameTextField_focusLost(e);
	    }
	});
	logicalNameTextField.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		logicalNameTextField_actionPerformed(e);
	    }
	});
	logicalLabel.setText("Logical Name: ");
	logicalNamePanel.setLayout(borderLayout1);
	oneFilePanel1.setLayout(borderLayout3);
	oneFileStatePanel.setFalseLabel("multi file");
	oneFileStatePanel.setTitle("File storage");
	oneFileStatePanel.setTrueLabel("one file");
	oneFileStatePanel.setTrueToolTip("Store as single file (deprecated)");
	oneFileStatePanel.setFalseToolTip("Store as directory (recommended)");
	oneFileStatePanel.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		oneFileStatePanel_actionPerformed(e);
	    }
	});
	locationPanel.setTargetDisplay("physical location");
	locationPanel.setPrompt("Physical Name ");
	locationPanel.setNoLocationText("<not specified (use logical name)>");
	locationPanel.setLocationToolTip("Physical name of the database (location in file system.)");
	// Both location listeners call the overloaded locationPanel_dataChanged. The event type picks
	// the overload.
	locationPanel.addLocationAlmostPresentListener(new com.midaza.tools.util.gui.LocationAlmostPresentListener() {
	    public void dataChanged(LocationAlmostPresentEvent e) {
		locationPanel_dataChanged(e);
	    }
	});
	locationPanel.addLocationPresentListener(new com.midaza.tools.util.gui.LocationPresentListener() {
	    public void dataChanged(LocationPresentEvent e) {
		locationPanel_dataChanged(e);
	    }
	});
	add(logicalNamePanel, null);
		logicalNamePanel.add(logicalLabel, BorderLayout.WEST);
	logicalNamePanel.add(logicalNameTextField, BorderLayout.CENTER);
	add(locationPanel, null);
	add(oneFilePanel1, null);
	    oneFilePanel1.add(oneFileStatePanel, BorderLayout.CENTER);
    }

    /**
     * Load data into member components. The caller must configure the defaultDir
     * and the configModel first.
     */
    public void
      load() {
	if (DEBUG) {
	    System.out.println("PoetDbPanel.load(), defaultDir: " + defaultDir);
	}

	// load() needs a configModel and throws if none was set, unlike save(), which checks for null.
	logicalNameTextField.setText(configModel.getName());

	locationPanel.setLocationFile(
	  getDisplayLocation(configModel));
	locationPanel.setDefaultDir(defaultDir);

	oneFileStatePanel.setActualValue(
	  configModel.getOneFile());
	oneFileStatePanel.setDefaultValue(
	  configModel.getOneFileDefault());
	oneFileStatePanel.setActualIsDefault(
	  configModel.getOneFileIsDefault());
	oneFileStatePanel.init();

	// allowNameEdit takes effect on the text field only here and in later makeValid calls, not in
	// setAllowNameEdit itself.
	makeValid();
    }

    /**
     * whenever both the physical name and the logical name are present, pass
     * through this fact.
     */
    void
      locationPanel_dataChanged(LocationPresentEvent e) {
	makeValid();
	// The event reports only whether the logical name is present, even though a location change
	// triggered it.
	fireDataChanged(new InputPresentEvent(PoetDbPanel.this, isNamePresent()));
	fireStateChanged(new ChangeEvent(this));
    }

    /** While the location is being typed, pass on the ongoing change. */
    void
      locationPanel_dataChanged(LocationAlmostPresentEvent e) {
	fireOngoingChange(new InputAlmostPresentEvent(PoetDbPanel.this));
    }

    /**
     * Process user edit of the logical name. This is used to process both
     * focus lost and action performed (<enter> pressed.)
     */
    private void
      logicalNameEdited() {

	// Trimming and writing the text back means save() stores the name without surrounding spaces
	// and a blank name counts as absent.
	logicalNameTextField.setText(logicalNameTextField.getText().trim());

	makeValid();
	fireDataChanged(new InputPresentEvent(this, isNamePresent()));
	fireStateChanged(new ChangeEvent(this));
    }

    void
      logicalNameTextField_actionPerformed(ActionEvent e) {
	logicalNameEdited();
    }

    void
      logicalNameTextField_focusLost(FocusEvent e) {
	logicalNameEdited();
    }

    /**
     * Used to turn on and off indicators that show which GUI items need
     * editing.
     */
    void
      makeValid() {
	logicalNameTextField.setEditable(allowNameEdit);
	oneFileStatePanel.makeValid();
	locationPanel.makeValid();
    }

    void
      oneFileStatePanel_actionPerformed(ActionEvent e) {
	// Listeners get the ActionEvent as the ChangeEvent source, not this panel as with the other
	// state changes.
	this.fireStateChanged(new ChangeEvent(e));
    }

    /**
     * save data into the configModel. This should be done in a separate action
     * performed by the calling program.
     */
    public void
      save() {
	// Without a configModel, save() silently does nothing.
	if (configModel != null) {
	    configModel.setName(logicalNameTextField.getText());

	    // also normalize away any unneeded details.
	    String physicalName = FileHelper.getNicePath(locationPanel.getLocationFile());

	    configModel.setPhysicalName(physicalName);
	    // A null or empty path marks the physical name as default, so the next load() shows no
	    // location.
	    configModel.setPhysicalNameIsDefault(physicalName == null
	      || physicalName.equals(""));

	    // When the one-file control is disabled, the model's one-file settings are left unchanged.
	    if (oneFileStatePanel.isEnabled()) {
		configModel.setOneFile(oneFileStatePanel.isActualValue());
		configModel.setOneFileIsDefault(oneFileStatePanel.isActualIsDefault());
	    }
	}
    }

    public void
      setAllowNameEdit(boolean allowNameEdit) {
	this.allowNameEdit = allowNameEdit;
    }

    public void
      setConfigModel(PtDBConfiguration configModel) {
	if (DEBUG) {
	    System.out.println("PoetDbPanel.setConfigModel()");
	}
	this.configModel = configModel;
    }

    public void
      setDefaultDir(File defaultDir) {
	this.defaultDir = defaultDir;
    }

    void setOneFileChoiceEnabled(boolean b) {
	if (b) {
	    // Container.add first takes the component out of its current parent, so repeated calls
	    // never duplicate it; it is re-added at the end of the vertical layout. Removing it hides
	    // the choice but does not disable it, so save() still writes its values.
	    this.add(oneFilePanel1);
	} else {
	    this.remove(oneFilePanel1);
	}
    }
}

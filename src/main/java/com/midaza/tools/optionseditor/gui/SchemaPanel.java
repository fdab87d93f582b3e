/*
 * Wraps one PoetDbPanel under a titled "Schema Settings" border and passes work both ways. The
 * owner's calls (model, default directory, load, save, name editing, one-file choice) go to the
 * inner panel, which reads and writes the SchemaConfiguration. Events the inner panel raises for
 * complete input, an ongoing location edit or a state change are re-fired unchanged to this
 * panel's own listeners. As a SaveListener it also saves when a SaveEvent arrives. Set the model
 * and default directory before calling load.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.SchemaConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel contains the Logical Name and Physical Name (location) components.
 */
public class SchemaPanel extends JPanel implements SaveListener {
//******************************************************************************* 
// Constants
// *******************************************************************************
    static final boolean DEBUG = PanelControllerImpl.DEBUG;
// *******************************************************************************
// Members
// *******************************************************************************

    private SchemaConfiguration configModel;

    BorderLayout borderLayout1 = new BorderLayout();
    PoetDbPanel poetDbPanel1 = new PoetDbPanel();
    TitledBorder titledBorder1;

    public SchemaPanel() {
	try {
	    // Layout failures are printed and swallowed, so the panel is still built, possibly without
	    // its border or inner listeners.
	    jbInit();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

//******************************************************************************* 
// Properties
// *******************************************************************************

    private boolean
	clean;

//******************************************************************************* 
// Event handling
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
	// Copy-on-write: the list is cloned and then swapped in, so a fire loop already running keeps
	// its old snapshot, and a listener already present is not added a second time.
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
	// Removing an absent listener, or removing before any were added, changes nothing; after the
	// last removal an empty Vector remains rather than null.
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
	    // Reading the field once into a local means listeners added or removed during this loop do
	    // not change which ones are called now.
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

    public void
      dataChanged(SaveEvent e) {
	// Reached when an owner fires a SaveEvent at this panel; copies the inner panel's field values
	// into the model.
	save();
    }

    public SchemaConfiguration
      getConfigModel() {
	return configModel;
    }

    public boolean
      isAllowNameEdit() {
	return poetDbPanel1.isAllowNameEdit();
    }

    void
      jbInit() throws Exception {
	// Raised etched border with a white highlight and a mid-grey shadow.
	titledBorder1 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(134, 134, 134)), "Schema Settings");
	setLayout(borderLayout1);
	setBorder(titledBorder1);
	poetDbPanel1.addInputPresentListener(new InputPresentListener() {
	    public void dataChanged(InputPresentEvent e) {
		poetDbPanel1_dataChanged(e);
	    }
	});
	poetDbPanel1.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		poetDbPanel1_stateChanged(e);
	    }
	});
	add(poetDbPanel1, BorderLayout.CENTER);
	poetDbPanel1.addInputAlmostPresentListener(new InputAlmostPresentListener() {
	    public void ongoingChange(InputAlmostPresentEvent e) {
		poetDbPanel1_ongoingChange(e);
	    }
	});
    }

    public void
      load() {
	// The inner load dereferences the model for name, physical location and one-file settings, so
	// setConfigModel must come first; the default directory is read here too to build the
	// displayed location.
	poetDbPanel1.load();

	makeValid();
    }

    void
      makeValid() {
	poetDbPanel1.makeValid();
    }

    // when the inputPresent event is fired, let our parent know.
    void
      poetDbPanel1_dataChanged(InputPresentEvent e) {
	// The event is passed on as is, so its source is still the inner PoetDbPanel, not this panel.
	fireDataChanged(e);
    }

    // when an ongoing change is fired, let our parent know.
    void
      poetDbPanel1_ongoingChange(InputAlmostPresentEvent e) {
	fireOngoingChange(e);
    }

    void
      poetDbPanel1_stateChanged(ChangeEvent e) {
	fireStateChanged(e);
    }

    /**
     * save the panel's data into the configModel.
     */
    void
      save() {
	// Does nothing when no model is set; otherwise writes the name, the normalised physical path
	// and, only if the one-file control is enabled, the one-file choice.
	poetDbPanel1.save();
    }

    public void
      setAllowNameEdit(boolean allowNameEdit) {
	poetDbPanel1.setAllowNameEdit(allowNameEdit);
    }

    private void
      setClean(boolean clean) {
	this.clean = clean;
    }

    public void
      setConfigModel(SchemaConfiguration configModel) {
	this.configModel = configModel;
	// Kept here for getConfigModel and handed to the inner panel, which does the actual reading
	// and writing.
	poetDbPanel1.setConfigModel(configModel);
    }

    public void
      setDefaultDir(File defaultDir) {
	// Combined with a non-default physical name to form the displayed location, so it takes effect
	// at the next load.
	poetDbPanel1.setDefaultDir(defaultDir);
    }

    void setOneFileChoiceEnabled(boolean enabled) {
	// The inner panel adds or removes its whole one-file section from its layout.
	poetDbPanel1.setOneFileChoiceEnabled(enabled);
    }
}

package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.DatabaseConfiguration;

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
 * Wraps a single PoetDbPanel under a titled border and republishes its input-present,
 * ongoing-change and change events to this panel's own listeners. Model, load, save and validity
 * calls are all passed on to that inner panel.
 */
public class DatabasePanel
    extends JPanel implements SaveListener {

    static final boolean DEBUG = false;

    static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

    /**
     * The configuration model object.
     */
    private DatabaseConfiguration configModel;

    /**
     * The layout manager.
     */
    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * The database panel for this panel.
     */
    PoetDbPanel poetDbPanel1 = new PoetDbPanel();

    /**
     * The group label.
     * @label The group label.
     */
    TitledBorder titledBorder1;

    /**
     * Clean state indication.
     */
    private boolean clean;

    /**
     * A set of input present listener objects.
     */
    private transient Vector inputPresentListeners;

    /**
     * A set of change listener objects.
     */
    private transient Vector changeListeners;

    /**
     * A set of objects that are informed, if some input change is on-going.
     */
    private transient Vector inputAlmostPresentListeners;

    /**
     * Creates a new instance of this class.
     */
    public DatabasePanel() {
        // A failure in jbInit is printed and swallowed, so the constructor always returns,
        // possibly with a partly built panel.
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a {@link ChangeListener}.
     * @param listener The listener to add. */
    public synchronized void addChangeListener(ChangeListener listener) {
        // Copy-on-write: a clone is changed and then swapped in, so a fire loop already holding
        // the old Vector never sees it change. A listener already present (by equals) is ignored
        // and the field is left untouched.
        Vector targets = this.changeListeners == null ?
            new Vector(2) : (Vector) this.changeListeners.clone();
        if (!targets.contains(listener)) {
            targets.addElement(listener);
            this.changeListeners = targets;
        }
    }

    /** Adds an {@link InputAlmostPresentListener}.
     * @param listener The listener to add. */
    public synchronized void addInputAlmostPresentListener(InputAlmostPresentListener listener) {
        // Same copy-on-write rule as addChangeListener; duplicates are ignored.
        Vector targets = this.inputAlmostPresentListeners == null ?
            new Vector(2) : (Vector) this.inputAlmostPresentListeners.clone();
        if (!targets.contains(listener)) {
            targets.addElement(listener);
            this.inputAlmostPresentListeners = targets;
        }
    }

    /** Adds an {@link InputPresentListener}.
     * @param listener The listener to add. */
    public synchronized void addInputPresentListener(InputPresentListener listener) {
        // Same copy-on-write rule as addChangeListener; duplicates are ignored.
        Vector targets = this.inputPresentListeners == null ?
            new Vector(2) : (Vector) this.inputPresentListeners.clone();
        if (!targets.contains(listener)) {
            targets.addElement(listener);
            this.inputPresentListeners = targets;
        }
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.optionseditor.gui.SaveListener#dataChanged(com.midaza.tools.optionseditor.gui.SaveEvent)
     */
    public void dataChanged(SaveEvent event) {
        // The event content is not examined; any save notification writes the inner panel's state
        // to the model.
        save();
    }

    /**
     * Fires an input present event, thus informing listeners.
     * @param event The event to fire.
     */
    protected void fireDataChanged(InputPresentEvent event) {
        // No listener was ever added, so there is no Vector and nothing to dispatch.
        if (this.inputPresentListeners == null) {
            return;
        }
        // The field is read once into a local. Additions or removals during dispatch replace the
        // field with a new Vector, so they take effect only from the next fire.
        Vector targets = this.inputPresentListeners;
        int cnt = targets.size();
        for (int i = 0; i < cnt; i++) {
            ((InputPresentListener) targets.elementAt(i)).dataChanged(event);
        }
    }

    /**
     * Fires an input almost present event, thus informing listeners.
     * @param event The event to fire.
     */
    protected void fireOngoingChange(InputAlmostPresentEvent event) {
        if (this.inputAlmostPresentListeners == null) {
            return;
        }
        Vector targets = this.inputAlmostPresentListeners;
        int cnt = targets.size();
        for (int i = 0; i < cnt; i++) {
            ((InputAlmostPresentListener) targets.elementAt(i)).ongoingChange(event);
        }
    }

    /**
     * Fires an event to all listeners.
     * @param event The event to fire.
     */
    protected void fireStateChanged(ChangeEvent event) {
        if (this.changeListeners == null) {
            return;
        }
        Vector targets = this.changeListeners;
        int cnt = targets.size();
        for (int i = 0; i < cnt; i++) {
            ((ChangeListener) targets.elementAt(i)).stateChanged(event);
        }
    }

    /** Returns the configuration model object for this panel.
     * @return The configuration model object.
     */
    public DatabaseConfiguration getConfigModel() {
        return this.configModel;
    }

    /** Returns the edit status for the database name.
     * @return The edit status. */
    public boolean isAllowNameEdit() {
        return this.poetDbPanel1.isAllowNameEdit();
    }

    /**
     * Initializes this component.
     * @throws Exception if something goes wrong.
     */
    void jbInit() throws Exception {
        this.titledBorder1 = new TitledBorder(new EtchedBorder(
            EtchedBorder.RAISED,Color.white,new Color(134, 134, 134)),
            "Database Settings");
        this.setLayout(this.borderLayout1);
        this.setBorder(this.titledBorder1);
        // Inner events are forwarded as the same objects, so listeners of this panel see the inner
        // panel as the event source.
        this.poetDbPanel1.addInputPresentListener(
            new InputPresentListener() {
                public void dataChanged(InputPresentEvent e) {
                    poetDbPanel1_dataChanged(e);
                }
            });
        this.poetDbPanel1.addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    poetDbPanel1_stateChanged(e);
                }
            }
        );
        this.poetDbPanel1.addInputAlmostPresentListener(
            new InputAlmostPresentListener() {
                public void ongoingChange(InputAlmostPresentEvent e) {
                    poetDbPanel1_ongoingChange(e);
                }
            }
        );
        // CENTER lets the inner panel take all the space inside the border.
        this.add(this.poetDbPanel1, BorderLayout.CENTER);
    }

    /**
     * Loads the data into the components.
     */
    public void load() {
        this.poetDbPanel1.load();
        // makeValid runs after loading so enabled states match the freshly loaded values.
        makeValid();
    }

    /**
     * Enables all components in a way so they reflect the configuration state.
     */
    public void makeValid() {
        this.poetDbPanel1.makeValid();
    }

    /** Callback method: DataChanged. This method is called, if the PoetDB
     * sub-panel changes.
     * @param event The InputPresentEvent object.
     */
    void poetDbPanel1_dataChanged(InputPresentEvent event) {
        fireDataChanged(event);
    }

    /**
     * Callback method: OngoingChange. This method is called, if the PoetDB
     * sub-panel changes.
     * @param event The InputAlmostPresentEvent object.
     */
    void poetDbPanel1_ongoingChange(InputAlmostPresentEvent event) {
        fireOngoingChange(event);
    }

    /**
     * Callback method: poetDbPanel1_stateChanged. This method is called, if
     * the PoetDB sub-panel changes.
     * @param event The ChangeEvent object.
     */
    void poetDbPanel1_stateChanged(ChangeEvent event) {
        if (TRACE_EVENTS) {
            System.out.println("DatabasePanel. event:" + event);
        }
        fireStateChanged(event);
    }

    /** Removes a {@link ChangeListener}.
     * @param listener The listener to remove. */
    public synchronized void removeChangeListener(ChangeListener listener) {
        // Removing a listener that was never added, or removing from a panel with no listeners,
        // changes nothing. Otherwise a clone without the listener replaces the Vector, so a
        // dispatch in progress is not disturbed.
        if (this.changeListeners != null && this.changeListeners.contains(listener)) {
            Vector targets = (Vector) this.changeListeners.clone();
            targets.removeElement(listener);
            this.changeListeners = targets;
        }
    }

    /** Removes an {@link InputAlmostPresentListener}.
     * @param listener The listener to remove. */
    public synchronized void removeInputAlmostPresentListener(InputAlmostPresentListener listener) {
        if (this.inputAlmostPresentListeners != null && this.inputAlmostPresentListeners.contains(listener)) {
            Vector targets = (Vector) this.inputAlmostPresentListeners.clone();
            targets.removeElement(listener);
            this.inputAlmostPresentListeners = targets;
        }
    }

    /** Removes an {@link InputPresentListener}.
     * @param listener The listener to remove. */
    public synchronized void removeInputPresentListener(InputPresentListener listener) {
        if (this.inputPresentListeners != null && this.inputPresentListeners.contains(listener)) {
            Vector targets = (Vector) this.inputPresentListeners.clone();
            targets.removeElement(listener);
            this.inputPresentListeners = targets;
        }
    }

    /** Passes save events to an inner component. */
    public void save() {
        this.poetDbPanel1.save();
    }

    /** Sets the name edit capability of the database name field.
     * @param allowNameEdit The new edit capability. */
    public void setAllowNameEdit(boolean allowNameEdit) {
        this.poetDbPanel1.setAllowNameEdit(allowNameEdit);
    }

    /**
     * Encloses the clean state property.
     * @param clean The new property value.
     */
    private void setClean(boolean clean) {
        this.clean = clean;
    }

    /** Sets the new configuration model. All local settings are merely
     * redundant copies of the values in this object.
     * @param model The new configuration model.
     */
    public void setConfigModel(DatabaseConfiguration model) {
        // The model is kept here for getConfigModel and also passed down, since the inner panel is
        // what reads and writes it.
        this.configModel = model;
        this.poetDbPanel1.setConfigModel(model);
    }

    /** Sets the default directory to be used by the file browser to show.
     * @param defaultDir The default directory to set to. */
    public void setDefaultDir(File defaultDir) {
        this.poetDbPanel1.setDefaultDir(defaultDir);
    }

    /** Sets the enabled status of the OneFileChoice checkbox.
     * @param status The new status.
     */
    void setOneFileChoiceEnabled(boolean status) {
        this.poetDbPanel1.setOneFileChoiceEnabled(status);
    }

}

/* end of file */

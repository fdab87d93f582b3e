package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.ClassOrInterfaceConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits two three-state options of a class or interface configuration: extent maintenance and the
 * weak (garbage collection) setting. Each option is either an explicit true or false, or falls
 * back to a default shown on the default button.
 */
public class ExtentPanel extends JPanel {

    /**
     * A line border.
     */
    Border border1;

    /**
     * The layout manager.
     */
    BorderLayout borderLayout1 = new BorderLayout();

    /** The group panel containing only the maintain extent option. */
    JPanel maintainExtentPanel = new JPanel();

    /** The group panel containing only the weak option. */
    JPanel weakPanel = new JPanel();

    /** The layout manager of the maintain extent panel. */
    BorderLayout borderLayout2 = new BorderLayout();

    /** The layout manager of the weak panel. */
    BorderLayout borderLayout3 = new BorderLayout();

    /**
     * The configuration model object.
     */
    ClassOrInterfaceConfiguration configModel;

    /**
     * This panel implements the maintain extent option.
     */
    ThreeStatePanel extentThreeStatePanel = new ThreeStatePanel();

    /**
     * This panel implements the weak option.
     */
    ThreeStatePanel weakThreeStatePanel = new ThreeStatePanel();

    /**
     * A set of change listener objects.
     */
    private transient Vector changeListeners;

    /**
     * The default constructor.
     */
    public ExtentPanel() {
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
        Vector targets = this.changeListeners == null ?
            new Vector(2) : (Vector) this.changeListeners.clone();
        if (!targets.contains(listener)) {
            targets.addElement(listener);
            this.changeListeners = targets;
        }
    }

    /**
     * Updates the panels enabled and disabled state after the inner panel has
     * been changed.
     * @param event The ActionEvent object.
     */
    void extentThreeStatePanel_actionPerformed(ActionEvent event) {
        // The enabled state is refreshed before listeners are told. The event carries this panel
        // as its source, not the inner panel's action event.
        makeValid();
        fireStateChanged(new ChangeEvent(this));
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
    public ClassOrInterfaceConfiguration getConfigModel() {
        return this.configModel;
    }

    /**
     * Initializes this panel.
     * @throws Exception if something goes wrong
     */
    void jbInit() throws Exception {
        // Height is capped at 76 pixels while width is unbounded, so a layout that honours maximum
        // sizes can stretch the panel only sideways.
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        this.border1 = BorderFactory.createLineBorder(
            SystemColor.controlText,1);
        this.setLayout(this.borderLayout1);
        this.maintainExtentPanel.setLayout(this.borderLayout2);
        this.weakPanel.setLayout(this.borderLayout3);

        this.extentThreeStatePanel.setTrueLabel("Maintain extent");
        this.extentThreeStatePanel.setFalseLabel("No extent");
        this.extentThreeStatePanel.setDefaultLabel("Use package setting");
        this.extentThreeStatePanel.setTitle("Extent maintenance");
        this.extentThreeStatePanel.setTrueToolTip("Explicitly force extent maintenance");
        this.extentThreeStatePanel.setFalseToolTip("Explicitly surpress extent maintenace");
        this.extentThreeStatePanel.setDefaultToolTip("Use the value specified in package setting");
        this.extentThreeStatePanel.setFalseDisplay("Don't maintain extent");
        this.extentThreeStatePanel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    extentThreeStatePanel_actionPerformed(e);
                }
            }
        );


        this.weakThreeStatePanel.setFalseLabel("Prevent GC");
        this.weakThreeStatePanel.setTrueLabel("Allow GC");
        this.weakThreeStatePanel.setDefaultLabel("Use default");
        this.weakThreeStatePanel.setDefaultToolTip("Use default");
        this.weakThreeStatePanel.setTitle("Garbage collection policy");
        this.weakThreeStatePanel.setFalseToolTip("Explicitly prevent garbage collection");
        this.weakThreeStatePanel.setTrueToolTip("Explicitly allow garbage collection");
        this.weakThreeStatePanel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    weakThreeStatePanel_actionPerformed(e);
                }
            }
        );



        this.add(this.maintainExtentPanel, BorderLayout.NORTH);
        // Each option sits at NORTH of its own wrapper so it keeps its preferred height instead of
        // being stretched by the BorderLayout.
        this.maintainExtentPanel.add(this.extentThreeStatePanel, BorderLayout.NORTH);
        this.add(this.weakPanel, BorderLayout.CENTER);
        this.weakPanel.add(this.weakThreeStatePanel, BorderLayout.NORTH);
    }

    /** Loads the data into the components. */
    public void load() {
        // Requires a model to be set, since unlike save, load has no null check. Default, actual
        // and is-default are all set before init, which builds the display from them.
        this.extentThreeStatePanel.setDefaultValue(
            this.configModel.getHasExtentDefault());
        this.extentThreeStatePanel.setActualValue(
            this.configModel.getHasExtent());
        this.extentThreeStatePanel.setActualIsDefault(
            this.configModel.getExtentIsDefault());
        this.extentThreeStatePanel.init();
        this.weakThreeStatePanel.setDefaultValue(
            this.configModel.getWeakDefault());
        this.weakThreeStatePanel.setActualValue(
            this.configModel.getWeak());
        this.weakThreeStatePanel.setActualIsDefault(
            this.configModel.getWeakIsDefault());
        this.weakThreeStatePanel.init();
        makeValid();
    }


    /** Updates the embedded component.
     */
    public void makeValid() {
        // The inner panels follow this panel's own enabled flag. Because save writes only from
        // enabled panels, disabling this panel and calling makeValid keeps save from touching the
        // model.
        boolean enabled = this.isEnabled();
        this.extentThreeStatePanel.setEnabled(
            enabled);
        this.extentThreeStatePanel.makeValid();
        this.weakThreeStatePanel.setEnabled(
            enabled);
        this.weakThreeStatePanel.makeValid();
    }

    /** Removes a {@link ChangeListener}.
     * @param listener The listener to remove. */
    public synchronized void removeChangeListener(ChangeListener listener) {
        if (this.changeListeners != null && this.changeListeners.contains(listener)) {
            Vector targets = (Vector) this.changeListeners.clone();
            targets.removeElement(listener);
            this.changeListeners = targets;
        }
    }

    /**
     * Writes the received settings back to the configuration model objects.
     */
    public void save() {
        // With no model there is nothing to write to.
        if (this.configModel == null) {
            return;
        }
        // A disabled option leaves the model's existing value as it is.
        if (this.extentThreeStatePanel.isEnabled()) {
            // The is-default flag and the actual value are both stored, so the explicit value is
            // written even while the default is in effect.
            this.configModel.setExtentIsDefault(
                this.extentThreeStatePanel.isActualIsDefault());
            this.configModel.setHasExtent(
                this.extentThreeStatePanel.isActualValue());
        }
        if (this.weakThreeStatePanel.isEnabled()) {
            this.configModel.setWeakIsDefault(
                this.weakThreeStatePanel.isActualIsDefault());
            this.configModel.setWeak(
                this.weakThreeStatePanel.isActualValue());
        }
    }

    /** Sets the new configuration model. All local settings are merely
     * redundant copies of the values in this object.
     * @param model The new configuration model.
     */
    public void setConfigModel(ClassOrInterfaceConfiguration model) {
        // Setting the model does not reload the display; call load afterwards to show its values.
        this.configModel = model;
    }

    /**
     * Updates the panels enabled and disabled state after the inner panel has
     * been changed.
     * @param event The ActionEvent object.
     */
    void weakThreeStatePanel_actionPerformed(ActionEvent event) {
        makeValid();
        fireStateChanged(new ChangeEvent(this));
    }

}

/* end of file */

/*
 * Wizard step that asks for a working directory through a LocationPanel and keeps the wizard's
 * validity in step with it. Events from the location panel drive validity. An 'almost present'
 * event marks the step invalid, a 'present' event recomputes validity from whether a file is
 * selected, and both notify the wizard's change listeners. readSettings loads the model's working
 * directory into the location panel and storeSettings copies the selected file back, so the model
 * must be a PtjCompilerWizardModel.
 */
package com.midaza.tools.ide.forte.ptjwizard;

import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public class WorkingDirPanel extends JPanel implements WizardDescriptor.Panel {
    
    private Collection myChangeListeners = new ArrayList(3);
    
    private JLabel explanationLabel;
    
    private LocationPanel locPanel;
    
    private boolean valid;
    
    
    public WorkingDirPanel() {
        initComponents();
        
        // Both listeners are attached before locPanel.init() and makeValid(), so any event those
        // calls raise already reaches this panel.
        LocationAlmostPresentListener lap = new LocationAlmostPresentListener() {


            public void dataChanged(com.midaza.tools.util.gui.LocationAlmostPresentEvent evt) {
                locationAlmostPresent(evt);
            }
        };
        locPanel.addLocationAlmostPresentListener(lap);
        
        LocationPresentListener lp = new LocationPresentListener() {


            public void dataChanged(com.midaza.tools.util.gui.LocationPresentEvent evt) {
                locationPresent(evt);
            }
        };
        locPanel.addLocationPresentListener(lp);
        
        locPanel.init();
        locPanel.makeValid();
        
        // Sets the starting validity from the location panel's current file, whatever events came
        // before.
        makeGuiValid();    
        
    }
    
    public synchronized void addChangeListener(ChangeListener listener) {
        myChangeListeners.add(listener);
    }
    
    /**
     * The two location callbacks call this after changing valid, so each registered listener can
     * ask isValid again.
     */
    protected synchronized void fireStateChanged(ChangeEvent event) {
        for (Iterator i = myChangeListeners.iterator(); i.hasNext(); ) {
            ChangeListener listener = (ChangeListener) i.next();
            listener.stateChanged(event);
        }
    }
    
    public Component getComponent() {
        return this;
    }
    
    public HelpCtx getHelp() {
        return null;
    }
    
    private void initComponents() {
        explanationLabel = new JLabel();
        locPanel = new LocationPanel();

        setLayout(new GridBagLayout());

        explanationLabel.setText("Please choose the working directory");
        explanationLabel.setHorizontalAlignment(2);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(explanationLabel, gridBagConstraints1);

        locPanel.setNoLocationText("<please select directory>");
        locPanel.setLocationToolTip("Parent directory of database/dictionary");
        locPanel.setPrompt("Directory");
        // Row 1 holds the location panel, which stretches across the width with a 6-pixel left
        // indent under the label in row 0.
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints2.weightx = 1.0;
        add(locPanel, gridBagConstraints2);

    }
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * A partly entered location counts as no location. The step turns invalid at once and stays so
     * until a present event recomputes it.
     */
    private void locationAlmostPresent(LocationAlmostPresentEvent evt) {
        valid = false;
        fireStateChanged(new ChangeEvent(this));
    }
    
    /**
     * Validity is recomputed rather than set to true, so a present event while getLocationFile is
     * still null leaves the step invalid.
     */
    private void locationPresent(LocationPresentEvent evt) {
        makeGuiValid();
        fireStateChanged(new ChangeEvent(this));
    }
    
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new WorkingDirPanel());
        frame.show();
    }
    
    /**
     * Valid exactly when the location panel has a file. A null file, as before any choice, blocks
     * the step.
     */
    void makeGuiValid() {
        valid = locPanel.getLocationFile() != null;
    }
    
    /**
     * Throws ClassCastException if the model has another type. This method fires no change event
     * itself; validity is refreshed quietly after the location panel is reloaded and revalidated.
     */
    public void readSettings(Object model) {
        PtjCompilerWizardModel pecwm = (PtjCompilerWizardModel) model;
        locPanel.setLocationFile(pecwm.getWorkingDir());
        locPanel.makeValid();
        
        makeGuiValid();
    }
    
    public synchronized void removeChangeListener(ChangeListener listener) {
        myChangeListeners.remove(listener);
    }
    
    /**
     * Copies the panel's file, which may be null, into the model.
     */
    public void storeSettings(Object model) {
        PtjCompilerWizardModel pecwm = (PtjCompilerWizardModel) model;
        pecwm.setWorkingDir(locPanel.getLocationFile());
    }
}

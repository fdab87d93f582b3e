/*
 * Panel that shows an explanation and a LocationPanel for choosing an enhance path, and relays the
 * LocationPanel's present and almost-present events to its own listeners. A containing dialog
 * registers for both event kinds, calls init to set up the location panel, and reads the chosen
 * path back through getLocationFile. setLocationFile and makeValid pass straight through to the
 * location panel. The two listener lists are kept copy-on-write, so dispatch runs over a list that
 * later adds and removes do not touch.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Lets the user choose an enhance path.
*/
public class PathsPanel extends JPanel {
    LocationPanel enhancePathPanel = new LocationPanel();
    JLabel explanationLabel = new JLabel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JPanel topFillPanel = new JPanel();
    JPanel bottomFillPanel = new JPanel();
    /*
    * listeners
    */
    private transient Vector locationAlmostPresentListeners;
    /**
     * Both listener lists stay null until the first listener is added, and the fire methods skip
     * dispatch while they are null.
     */
    private transient Vector locationPresentListeners;

    public PathsPanel() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
    * add a LocationAlmostPresentListener to this panel.
    */
    public synchronized void addLocationAlmostPresentListener(LocationAlmostPresentListener l) {
        // A new Vector replaces the old one instead of being changed in place, so a fire loop
        // already iterating the old Vector sees no change; a listener already present is not added
        // twice.
        Vector v =
            locationAlmostPresentListeners == null
                ? new Vector(2)
                : (Vector) locationAlmostPresentListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            locationAlmostPresentListeners = v;
        }
    }
    /**
    * add a LocationPresentListener to this panel.
    */
    public synchronized void addLocationPresentListener(LocationPresentListener l) {
        Vector v = locationPresentListeners == null ? new Vector(2) : (Vector) locationPresentListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            locationPresentListeners = v;
        }
    }
    void enhancePathPanel_dataChanged(LocationAlmostPresentEvent e) {
        // The same event object is passed on unchanged rather than a new one with this panel as
        // its source.
        fireDataChanged(e);
    }
    void enhancePathPanel_dataChanged(com.midaza.tools.util.gui.LocationPresentEvent e) {
        fireDataChanged(e);
    }
    /**
    * Notifies all registered listeners that the data in this
    * object has changed.
    */
    protected void fireDataChanged(LocationAlmostPresentEvent e) {
        if (locationAlmostPresentListeners != null) {
            // Reading the field once into a local keeps the loop on one snapshot even if a
            // listener is added or removed during dispatch, since those methods swap in a new
            // Vector.
            Vector listeners = locationAlmostPresentListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((LocationAlmostPresentListener) listeners.elementAt(i)).dataChanged(e);
        }
    }
    /**
    * Notifies all registered listeners that the data in this
    * object has changed.
    */
    protected void fireDataChanged(LocationPresentEvent e) {
        if (locationPresentListeners != null) {
            Vector listeners = locationPresentListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((LocationPresentListener) listeners.elementAt(i)).dataChanged(e);
        }
    }
    /**
    * get the enhance path from our enhance path panel
    */
    public File getLocationFile() {
        // Returns whatever the location panel currently holds, which may be null; PathsDialog
        // relies on this to decide whether to enable its OK button.
        return enhancePathPanel.getLocationFile();
    }
    public void init() {
        enhancePathPanel.init();
        makeValid();
    }
    void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        explanationLabel.setText("Please select the enhance path belonging to this options file.");
        enhancePathPanel.addLocationPresentListener(new LocationPresentListener() {
            public void dataChanged(LocationPresentEvent e) {
                enhancePathPanel_dataChanged(e);
            }
        });
        enhancePathPanel.addLocationAlmostPresentListener(new LocationAlmostPresentListener() {
            public void dataChanged(LocationAlmostPresentEvent e) {
                enhancePathPanel_dataChanged(e);
            }
        });
        enhancePathPanel.setTargetDisplay("directory or jar file");
        enhancePathPanel.setPrompt("Enhance path");
        // The location panel sits in row 2 with weightx 1 so it takes all extra width, while
        // weighty 0 keeps its height at its preferred size.
        this.add(
            enhancePathPanel,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The label in row 1 is anchored WEST with no fill, so it keeps its preferred size at the
        // left edge.
        this.add(
            explanationLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The empty top and bottom fillers in rows 0 and 3 each get weighty 1, so extra vertical
        // space is split between them and the label and location panel stay centred vertically.
        this.add(
            topFillPanel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(
            bottomFillPanel,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    public static void main(String[] args) {
        JFrame f = new JFrame();
        PathsPanel pp = new PathsPanel();
        f.getContentPane().add(pp);
        pp.init();
        f.pack();
        f.show();
    }
    public void makeValid() {
        enhancePathPanel.makeValid();
    }
    /**
    * Removes a LocationAlmostPresentListener from this panel.
    */
    public synchronized void removeLocationAlmostPresentListener(LocationAlmostPresentListener l) {
        // Nothing is cloned when the listener is absent or the list is null, so removing an
        // unknown listener costs only the contains check.
        if (locationAlmostPresentListeners != null && locationAlmostPresentListeners.contains(l)) {
            Vector v = (Vector) locationAlmostPresentListeners.clone();
            v.removeElement(l);
            locationAlmostPresentListeners = v;
        }
    }
    /**
    * Removes a LocationPresentListener from this panel.
    */
    public synchronized void removeLocationPresentListener(LocationPresentListener l) {
        if (locationPresentListeners != null && locationPresentListeners.contains(l)) {
            Vector v = (Vector) locationPresentListeners.clone();
            v.removeElement(l);
            locationPresentListeners = v;
        }
    }
    public void setLocationFile(File locationFile) {
        this.enhancePathPanel.setLocationFile(locationFile);
    }
}

package com.midaza.tools.customization.gui;

import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The ForteCustomizerPanel permits a developer to specify options to use
 * when customizing Forte for Java.  The user of makes his selections
 * in this panel. ForteLink specifies to permit removing a previous installation
 * of ForteLink or updating a previous installaton of POET/ForteLink.  This
 * and can specify whether to do this at all.
 */
public class ForteCustomizerPanel extends AbstractCustomizerPanel implements StateChangedListener {
    /**
     * Only a compile-time switch; nothing in this class reads it.
     */
    static final boolean DEBUG = false;

    //explanation string used if a Forte installation is found.
    private static final String EXPLANATION_STRING = "The FastObjects Forte Link will help you maintain your FastObjects projects with Sun's (TM) Forte(TM) for Java(TM) development environment\n";
    //same string used if Forte installation was not discovered
    private static final String NOT_FOUND_STRING = "The FastObjects Forte Link will help you maintain your FastObjects projects with Sun's (TM) Forte(TM) for Java(TM) development environment\nForte for Java was not found on your machine.  Please either specify location or choose 'skip'.\n";



    BorderLayout borderLayout1 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    AddRemovePanel addRemovePanel = new AddRemovePanel();
    BorderLayout borderLayout2 = new BorderLayout();
    LocationPanel locationPanel = new LocationPanel();

  /**
   * Copy-on-write list: add and remove build a new Vector and swap it in, so a Vector already
   * handed to a fire loop is never changed under it.
   */
  private transient java.util.Vector allowedControlsListeners;
    Border border1;
    TitledBorder titledBorder1;

    /**Constructor creates user interface*/
    public ForteCustomizerPanel() {
        // Exceptions from jbInit are printed and swallowed, so the panel can come up partly built.
        try  {
            jbInit();
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }

    /**Add listener interested in allowedControlsEvents.  A separate event is
     * needed to update the cancel and next/finish buttons
     */
    public synchronized void addAllowedControlsListener(AllowedControlsListener l) {
        // A listener already present is ignored. The first add starts a two-slot Vector.
        Vector v = this.allowedControlsListeners == null ? new Vector(2) : (Vector)allowedControlsListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            allowedControlsListeners = v;
        }
  }

    /**
     * invoked when StateChangedEvent received from AddRemovePanel.
     * handles for case when new state is NOTHING
     */
    public void dataChanged(StateChangedEvent e) {
        //side-effect of this call is fire AllowedControls Event possibly.
        makeValid();
        //store the state
        this.getCustomizer().setRequestedMode(e.getState());
        // Makes listeners re-check okToLeave; choosing mode 0 lets the user leave without a
        // location.
        this.fireDataChanged(new AllowedControlsEvent(this));
    }


    /**Helps gui to cycle through events requesting that the 'next' button be
     * enabled/disabled
     */
    protected void fireDataChanged(AllowedControlsEvent ace) {
        if (allowedControlsListeners != null) {
            // The field is read once, so listeners added or removed during the loop take part only
            // from the next fire.
            Vector v = allowedControlsListeners;
            int count = v.size();
            for (int i = 0; i < count; i++) {
                ((AllowedControlsListener)v.elementAt(i)).dataChanged(ace);
            }
        }
    }

    /**
     * @return a URL to the Forte for Java help text file.
     */
    public URL getHelpTextUrl() {
        // getResource returns null if the help file is not on the class path.
        return this.getClass().getResource("/com/midaza/tools/customization/forte/help.html");
    }

    /**Return a File to the location.  Simplifies treatment of Installation
     * dispatch through customizers.
     */
    public File getLocationDir() {
        return locationPanel.getLocationFile();
    }


  /**Should be called to get the panel initialized.  jbInit does some initialization while
     * this method continues.  Init finishes what jbInit cannot do.
     */
    void init() {
        // Needs the customizer to be set already. A null directory selects the not-found
        // explanation below.
        File locationDir = this.getCustomizer().getLocationDir();
        // Writes the directory back to the customizer as well as to the location panel.
        this.setLocationDir(locationDir);
        this.locationPanel.init();
        this.locationPanel.setTargetDisplay("Forte installation directory");
        this.initExplanationText(locationDir != null);
        this.addRemovePanel.addStateChangedListener(this);
        setState(this.getCustomizer().getRequestedMode());
        this.makeValid();
    }


  private void initExplanationText(boolean hasForteCustomizer) {
        addRemovePanel.setExplanation1(hasForteCustomizer ? EXPLANATION_STRING : NOT_FOUND_STRING);
    }


  /**Used by JBuilder Designer to initialize GUI components*/
    void jbInit() throws Exception {
      border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142));
      titledBorder1 = new TitledBorder(border1,"FastObjects ForteLink for Java(TM) Customization");
      this.setLayout(borderLayout1);
      mainPanel.setLayout(borderLayout2);
      mainPanel.setBorder(titledBorder1);
      addRemovePanel.setPreferredSize(new Dimension(388, 180));
      locationPanel.setTargetDisplay("Forte installation directory");
      locationPanel.addLocationPresentListener(new LocationPresentListener() {
        public void dataChanged(LocationPresentEvent e) {
          locationPanel_dataChanged(e);
        }
      });
      locationPanel.addLocationAlmostPresentListener(new LocationAlmostPresentListener() {
        public void dataChanged(LocationAlmostPresentEvent e) {
          locationPanel_dataChanged(e);
        }
      });
      this.add(mainPanel, BorderLayout.CENTER);
      mainPanel.add(addRemovePanel, BorderLayout.CENTER);
      mainPanel.add(locationPanel,  BorderLayout.SOUTH);
      // start in "add" mode
      addRemovePanel.setState(1);
    }

  /**
   * A partly entered location stores nothing; it only makes listeners re-check okToLeave.
   */
  void locationPanel_dataChanged(LocationAlmostPresentEvent e) {
    this.fireDataChanged(new AllowedControlsEvent(this));
  }

    /**
     * A confirmed location goes to the panel and the customizer, and the explanation switches to
     * the found text even if init saw no directory.
     */
    void locationPanel_dataChanged(LocationPresentEvent e) {
        this.setLocationDir(e.getLocation());
        this.initExplanationText(true);
        this.makeValid();
        this.fireDataChanged(new AllowedControlsEvent(this));
    }

    /**Enables or disables location panel depending upon addRemovePanel Value*/
    private void makeValid() {
        // Mode 0 (nothing to do) disables the location; modes 1 and -1 keep it enabled.
        this.locationPanel.setEnabled(this.addRemovePanel.getState() != 0);
        this.locationPanel.makeValid();
        this.addRemovePanel.makeValid();
    }

    /**isOkToLeaveMethod to determine whether the panel's condition requires that
     * the panel remain present.  Used for:
     * 1.  Location panel is present but no directory.
     */
    public boolean okToLeave() {
        // Leaving needs an existing directory unless the mode is 0. A path to a plain file or a
        // missing folder keeps the user on this panel.
        return (this.locationPanel.isLocationPresent()
                && this.locationPanel.getLocationFile().exists()
                && this.locationPanel.getLocationFile().isDirectory())
            || this.addRemovePanel.getState() == 0;
    }


    /** Remove interest in allowedControlsEvents */
    public synchronized void removeAllowedControlsListener(AllowedControlsListener l) {
        if (allowedControlsListeners != null && allowedControlsListeners.contains(l)) {
            Vector v = (Vector) allowedControlsListeners.clone();
            v.removeElement(l);
            allowedControlsListeners = v;
        }
    }


  /**
     * Used when GUI is handling the product installation order.  In this case,
     * some customizers must be saved later.
     */
    void save() {
      // Copies the current location and mode into the customizer, so a later save uses what the
      // panel shows now.
      this.getCustomizer().setLocationDir(this.getLocationDir());
      this.getCustomizer().setRequestedMode(this.addRemovePanel.getState());
    }


    public void setLocationDir(File locator) {
        locationPanel.setLocationFile(locator);
        this.getCustomizer().setLocationDir(locator);
    }

    /**Set whether you want to allow removal. For some customizers,
      * there may be no option to remove the feature.  */
    public void setRemoveAllowed(boolean isAllowed) {
        addRemovePanel.setRemoveAllowed(isAllowed);
    }

  /**
   * Set the state of the panel to one of the three choices.
   */
    void setState(int mode) {
        addRemovePanel.setState(mode);
    }
}

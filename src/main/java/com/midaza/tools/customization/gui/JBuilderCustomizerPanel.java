package com.midaza.tools.customization.gui;

import com.midaza.tools.customization.jbuilder.JBCustomizer;
import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPanel;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The JBuilderCustomizerPanel handles a developer's customization wishes
 * for JBuilder.
 */
public class JBuilderCustomizerPanel extends AbstractCustomizerPanel implements StateChangedListener {

    private static boolean DEBUG = false;
    /**
     * Starts true and keeps its previous value whenever the user directory check throws.
     */
    private boolean userSettingsAllowed = true;

    //explanation string used if a JBuilder installation is found.
    private static final String EXPLANATION_STRING = "FastObjects JBuilderLink helps you maintain your FastObjects projects with JBuilder(TM), Version 4.0 or higher.\n";

    //same string used if JBuilder installation was not discovered
    private static final String NOT_FOUND_STRING = "FastObjects JBuilderLink helps you maintain your FastObjects projects with JBuilder(TM), Version 4.0 or higher.\nBorland JBuilder was not found on your machine.  Please either specify location or choose 'skip'.\n";



    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    AddRemovePanel addRemovePanel = new AddRemovePanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel componentSelectionPanel = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JCheckBox integrationBox = new JCheckBox();
    JCheckBox defaultProjectBox = new JCheckBox();
    JCheckBox addLibraryBox = new JCheckBox();

  /**
   * Copy-on-write list: add and remove replace the Vector, so a fire loop keeps iterating its own
   * snapshot.
   */
  private transient java.util.Vector allowedControlsListeners;
    Border border1;
    TitledBorder titledBorder1;
    LocationPanel locationPanel = new LocationPanel();
    private static final String JBUILDER_NOT_RUN = "Requires that JBuilder has run at least once.";

    /**Constructor creates user interface*/
    public JBuilderCustomizerPanel() {
        try  {
            jbInit();
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }

    public synchronized void addAllowedControlsListener(AllowedControlsListener l) {
        // A listener already present is ignored.
        Vector v = this.allowedControlsListeners == null ? new Vector(2) : (Vector)allowedControlsListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            allowedControlsListeners = v;
        }
  }

    /**
     * The default project box depends on this box, so toggling it re-runs the enabling rules.
     */
    void addLibraryBox_itemStateChanged(ItemEvent e) {
        this.makeValid();
    }

    /**
     * Take action when the state changes.  Set labels, etc.
     */
    private void changeDisplayToMode(int state) {
        // -1 is the "remove" mode
        if (state == -1) {
            changeToRemove();
        }
        else {
            // Mode 0 also shows the add labels; makeValid then disables the boxes.
            changeToAdd();
        }
    }
    /**Changes display to change the labels to 'Add/Update...' */
    private void changeToAdd() {
        this.integrationBox.setText("Add/update FastObjects JBuilderLink.");
        this.integrationBox.setToolTipText("Adds FastObjects JBuilderLink as an add-on to JBuilder.");
        this.addLibraryBox.setText("Add/update FastObjects library to your libraries.");
        this.defaultProjectBox.setText("Add/update FastObjects libraries to your JBuilder default project.");
        // Only the add labels refresh the library tooltips here; remove mode sets its own in
        // changeToRemove.
        this.makeUserSettingsValid();
    }
    /** Changes display to indicate that a removal will be performed. */
    private void changeToRemove() {
        this.integrationBox.setText("Remove FastObjects JBuilderLink.");
        this.integrationBox.setToolTipText("Remove JBuilderLink from JBuilder configuration file.");
        this.addLibraryBox.setText("Remove FastObjects library from your libraries.");
        this.defaultProjectBox.setText("Remove FastObjects library from your JBuilder default project.");
        //only enable these tooltips if the features are present
        if (this.userSettingsAllowed) {
            this.addLibraryBox.setToolTipText("Remove FastObjects library from user's libraries.");
            this.defaultProjectBox.setToolTipText("Do not include FastObjects library in future projects.");
        }
        else {
            this.addLibraryBox.setToolTipText(JBUILDER_NOT_RUN);
            this.defaultProjectBox.setToolTipText(JBUILDER_NOT_RUN);
        }
    }


    /**
     * invoked when StateChangedEvent received from AddRemovePanel.
     * handles for case when new state is NOTHING
     */
    public void dataChanged(StateChangedEvent e) {

        if (DEBUG)  System.out.println("JBuilderCustomizer.dataChanged(State) " + e.getSource());
        // Must be stored before makeValid, which resets the add/remove panel from the customizer's
        // mode; in the other order the new choice would snap back.
        this.getCustomizer().setRequestedMode(e.getState());
        this.changeDisplayToMode(e.getState());
        //side-effect of this call is fire AllowedControls Event possibly.
        this.makeValid();
        this.fireDataChanged(new AllowedControlsEvent(this));
    }

    /**
     * Ignores LocationPresentEvents.
     */
    public void dataChanged(LocationPresentEvent e) {
    }

    protected void fireDataChanged(AllowedControlsEvent ace) {
        if (DEBUG)  System.out.println("JBuilderCustomizerPanel.fireDataChanged(): " + ace);
        if (allowedControlsListeners != null) {
            // The field is read once, so listener changes during the loop apply only from the next
            // fire.
            Vector v = allowedControlsListeners;
            int count = v.size();
            for (int i = 0; i < count; i++) {
                ((AllowedControlsListener)v.elementAt(i)).dataChanged(ace);
            }
        }
    }

    /**
     * @return a URL to the JBuilder help text file.
     */
    public URL getHelpTextUrl() {
        // getResource returns null if the help file is not on the class path.
        return this.getClass().getResource("/com/midaza/tools/customization/jbuilder/help.html");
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
    public void init() {
        //gather data from installation to maintain state
        this.initUserSettingsAllowed();
        this.addRemovePanel.addStateChangedListener(this);
        int state = getCustomizer().getRequestedMode();
        this.setState(state);
        // changeDisplayToMode reads userSettingsAllowed, so it has to follow
        // initUserSettingsAllowed.
        this.changeDisplayToMode(state);
        // Both library boxes are selected again on every init, whatever was chosen before.
        this.initUserSettings();
        File javaDir = getCustomizer().getLocationDir();
        // A null directory selects the not-found explanation.
        this.initExplanationText(javaDir != null);
        //set the JBuilder location onto the locationPanel
        this.setLocationDir(javaDir);

        this.locationPanel.setTargetDisplay("JBuilder installation directory");
        this.locationPanel.init();
        this.makeValid();
    }

    private void initExplanationText(boolean hasJavaCustomizer) {
        addRemovePanel.setExplanation1(hasJavaCustomizer ? EXPLANATION_STRING : NOT_FOUND_STRING);
    }

    /**Selects the library and default project boxes. */
    private void initUserSettings() {
        //always default to occur if library is to occur.
        this.addLibraryBox.setSelected(true);
        this.defaultProjectBox.setSelected(true);
    }

    /**Turns off the user project settings if we couldn't find any user settings
     *worth changing.  If user specified a JBuilder location and a .jbuilder
     * dir could not be found, then the directory has not yet been created.
     *Note that this method is also called when JBuilderCustomizerPanel is not
     * visible but still updated.
     */
    private void initUserSettingsAllowed() {
        try {
            // Any exception, including a customizer that is not a JBCustomizer, is logged and
            // leaves the previous value.
            this.userSettingsAllowed = ((JBCustomizer)super.getCustomizer()).isJBuilderUserDirPresent();
        }
        catch (Exception e) {
            System.err.println("ignoring in JBuilderCustomizerPanel: " + e);
            e.printStackTrace();
        }
    }


    void integrationBox_itemStateChanged(ItemEvent e) {
        if (DEBUG)  System.out.println("JBuilder Customizer JPanel: itemState changed.");
        this.makeValid();
    }

    void integrationBox_propertyChange(PropertyChangeEvent e) {
        if (DEBUG)  System.out.println("JBuilder Customizer JPanel: property changed.");
        this.makeValid();
    }

    /**
     * @return true is a location is mandatory for the current selection configuration.
     */
    private boolean isLocationRequired() {
        // Mode 1 with integration checked gives true; mode 1 unchecked gives false; mode -1 always
        // true; mode 0 false.
        boolean toReturn = (
                   (this.addRemovePanel.getState() == 1 && this.integrationBox.isSelected())
                || this.addRemovePanel.getState() == -1 );
        if (DEBUG)  System.out.println("JBuilderCustomizerPanel.isLocationRequired(). " + toReturn);
        return toReturn;
    }


    /**Used by JBuilder Designer to initialize GUI components*/
    void jbInit() throws Exception {
      border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142));
      titledBorder1 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142)),"FastObjects JBuilder(TM) Link Customization");
      this.setLayout(borderLayout2);
      mainPanel.setLayout(borderLayout3);
      componentSelectionPanel.setLayout(gridLayout1);
      integrationBox.setText("FastObjects JBuilderLink in JBuilder installation");
      integrationBox.setSelected(true);
      integrationBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          integrationBox_itemStateChanged(e);
        }
      });
      defaultProjectBox.setText("FastObjects library in your default project");
      defaultProjectBox.setSelected(true);
      addLibraryBox.setText("FastObjects library among your JBuilder libraries");
      addLibraryBox.setSelected(true);
      addLibraryBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          addLibraryBox_itemStateChanged(e);
        }
      });
      // One column by four rows: the three boxes, then the location panel.
      gridLayout1.setColumns(1);
      gridLayout1.setRows(4);
      mainPanel.setBorder(titledBorder1);
      addRemovePanel.setPreferredSize(new Dimension(388, 180));
      locationPanel.addLocationAlmostPresentListener(new LocationAlmostPresentListener() {
        public void dataChanged(LocationAlmostPresentEvent e) {
          locationPanel_dataChanged(e);
        }
      });
      locationPanel.addLocationPresentListener(new LocationPresentListener() {
        public void dataChanged(LocationPresentEvent e) {
          locationPanel_dataChanged(e);
        }
      });
      this.add(mainPanel, BorderLayout.CENTER);
      mainPanel.add(addRemovePanel, BorderLayout.CENTER);
      mainPanel.add(componentSelectionPanel, BorderLayout.SOUTH);
      componentSelectionPanel.add(integrationBox, null);
      componentSelectionPanel.add(addLibraryBox, null);
      componentSelectionPanel.add(defaultProjectBox, null);
    componentSelectionPanel.add(locationPanel, null);
    }

  /**
   * A partly entered location stores nothing; it only makes listeners re-check okToLeave.
   */
  void locationPanel_dataChanged(LocationAlmostPresentEvent e) {
    this.fireDataChanged(new AllowedControlsEvent(this));
  }

  /**handles update from location panel.
     */
    void locationPanel_dataChanged(LocationPresentEvent e) {
        if (DEBUG)  System.out.println("JBuilderCustomizerPanel.dataChanged(): " + e.getLocation());
        this.setLocationDir(e.getLocation());
        this.initExplanationText(true);
        // A newly chosen location may contain a JBuilder user directory, so the check reruns
        // before tooltips and enabling are refreshed.
        this.initUserSettingsAllowed();
        this.makeUserSettingsValid();
        this.makeValid();
        this.fireDataChanged(new AllowedControlsEvent(this));
    }

    private void makeUserSettingsValid() {
        if (this.userSettingsAllowed) {
            this.addLibraryBox.setToolTipText("Simplifies inclusion of FastObjects library into JBuilder projects.");
            this.defaultProjectBox.setToolTipText("Automatically includes FastObjects library into future projects.");
        }
        else {
            this.addLibraryBox.setToolTipText(JBUILDER_NOT_RUN);
            this.defaultProjectBox.setToolTipText(JBUILDER_NOT_RUN);
        }
    }

    /**
     * Enables or disables location panel depending upon addRemovePanel Value.
     * Enables or disables the user settings per installation criteria.
     * Enables or disables the customization option boxes.
     */
   void makeValid() {
        if (DEBUG)  System.out.println("JBuilderCustomizer.makeValid() ");
        //note which JBuilder extras demanded

        boolean libraryIntegration = this.addLibraryBox.isSelected();

        //only perform if post-install configuration requested
        this.integrationBox.setEnabled(this.addRemovePanel.getState() == 1);
        // Library options need mode 1 and a JBuilder user directory; the default project box also
        // needs the library box selected.
        this.addLibraryBox.setEnabled(this.addRemovePanel.getState() == 1 &&
                        this.userSettingsAllowed);
        //only perform if library integration requested and post-install configuration requested
        this.defaultProjectBox.setEnabled(libraryIntegration
            && this.addRemovePanel.getState() == 1
            && this.userSettingsAllowed);
        //location only enabled in two cases
        //1)  performing config file integration and adding new functionality.
        //2)  removing functionality
        this.locationPanel.setEnabled(this.isLocationRequired());
        {
            //handle setting state as in init()
          //set state in the locationPanel to reflect the state panel
            this.locationPanel.makeValid();
            // Forces the add/remove panel back to the customizer's mode, so a new mode must be
            // stored in the customizer before this runs.
            this.addRemovePanel.setState(getCustomizer().getRequestedMode());
            this.addRemovePanel.makeValid();
        }
  }

  public boolean okToLeave() {
        // Leaving is allowed with an existing directory, or whenever no location is required, e.g.
        // mode 1 with integration unchecked.
        boolean toReturn = (this.locationPanel.isLocationPresent() && this.locationPanel.getLocationFile().exists() && this.locationPanel.getLocationFile().isDirectory())
            || !this.isLocationRequired();
        if (DEBUG)  System.out.println("JBuilderCustomizerPanel: ok to leave?" + toReturn);
        return toReturn;
    }


    public synchronized void removeAllowedControlsListener(AllowedControlsListener l) {
        if (allowedControlsListeners != null && allowedControlsListeners.contains(l)) {
            Vector v = (Vector) allowedControlsListeners.clone();
            v.removeElement(l);
            allowedControlsListeners = v;
        }
    }

    /**
     * Used to put installation into proper state when user presses "next" button.
     * Sets whether to do Library Integration, adding JBuilder to configuration, etc.
     */
    void save() {
        if (DEBUG)  System.out.println("JBuilderPanel.save()");
        JBCustomizer c = (JBCustomizer)this.getCustomizer();
        c.setLocationDir(this.getLocationDir());
        int requestedMode = this.addRemovePanel.getState();
        c.setRequestedMode(requestedMode);
        //only save the settings if removing or adding/updating files.
        switch (requestedMode) {
            // Remove and add/update store the same three flags from the boxes.
            case -1:
                c.setDoConfigFile(this.integrationBox.isSelected());
                c.setDoDefaultProject(this.defaultProjectBox.isSelected());
                c.setDoLibrary(this.addLibraryBox.isSelected());
                break;
            case 1:
                c.setDoConfigFile(this.integrationBox.isSelected());
                c.setDoDefaultProject(this.defaultProjectBox.isSelected());
                c.setDoLibrary(this.addLibraryBox.isSelected());
                break;
            // Mode 0 leaves the customizer's flags as they were.
            default:
                break;
        }
    }

    /**
     * Only important when user forces change by setting the location dir explicitly
     * on the JBuilderCustomizerPanel class.
     */
    public void setLocationDir(File locator) {
        locationPanel.setLocationFile(locator);
        // The customizer is updated at once, not only on save.
        getCustomizer().setLocationDir(locator);
    }

    /**Set whether you want to allow removal. For some customizers,
      * there may be no option to remove the feature.  */
    public void setRemoveAllowed(boolean isAllowed) {
        addRemovePanel.setRemoveAllowed(isAllowed);
    }

  /**
   * Set the state of the panel to one of the three choices.
   */
    void setState(int state) {
        // Modes used here are 1 (add/update), -1 (remove) and 0 (nothing).
        addRemovePanel.setState(state);
    }
}

package com.midaza.tools.util.gui;

import com.midaza.rt.util.misc.FileHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

  /** A panel to specify a location and browse for one.
    */
public class LocationPanel extends JPanel {
  /**
   * Enables some debug output if true
   */
  public static boolean DEBUG = false;

  /**
   * Text equal to this, to the current no-location text, or blank is read as no location rather
   * than as a file name.
   */
  private static String DEFAULT_NO_LOCATION_TEXT = "<please select location>";

  private File location;
  private File defaultDir;

  /**
   * The Browse button defaults to the most recently browsed directory
   */
  private static File lastChosenFile;

  BorderLayout borderLayout1 = new BorderLayout();
  JLabel locationLabel = new JLabel();
  JTextField locationTextField = new JTextField();
  JButton browseButton = new JButton();

  /**
   * Listeners notified when a location has been entered or chosen.
   */
  private transient Vector locationPresentListeners;

  /**
   * Listeners notified while the location text is being edited.
   */
  private transient Vector locationAlmostPresentListeners;

  public LocationPanel() {
    // Errors while building the components are printed, and the panel is still constructed.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registers the specified listener to receive LocationAlmostPresentEvents
   */
  public synchronized void addLocationAlmostPresentListener(LocationAlmostPresentListener listener) {
    // Copy-on-write: the list is replaced by an extended clone instead of being changed in place,
    // so a fire loop keeps iterating the vector it read. A listener already present is not added
    // twice.
    Vector v = locationAlmostPresentListeners == null ?
        new Vector(2) : (Vector) locationAlmostPresentListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      locationAlmostPresentListeners = v;
    }
  }

  /**
   * Registers the specified listener to receive LocationPresentEvents
   */
  public synchronized void addLocationPresentListener(LocationPresentListener listener) {
    Vector v = locationPresentListeners == null ?
        new Vector(2) : (Vector) locationPresentListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      locationPresentListeners = v;
    }
  }

  void browseButton_actionPerformed(ActionEvent e) {
    // Take over whatever is currently in the text field as the location
    // before browsing, and refresh the display string.
    setLocationFromTextField();
    // Normalises the text field before the dialog opens, so the display matches the location.
    makeValid();
    JFileChooser l = new JFileChooser();
    // The dialog starts at the current location, then defaultDir, then the file last chosen in any
    // LocationPanel. It may be null.
    l.setCurrentDirectory(getBrowseStart());
    l.setFileSelectionMode(fileSelectionMode);
    l.setApproveButtonToolTipText("Select as " + getTargetDisplay());
    l.setDialogTitle("Please choose " + getTargetDisplay());
    int action = l.showDialog(LocationPanel.this, "Select");
    if(DEBUG) System.out.println("browse Button: Loc JPanel FileDialog returned " + action);
    // On cancel, the location stays as taken from the text field and no event is fired.
    if(action == JFileChooser.APPROVE_OPTION) {
      setLocationFile(l.getSelectedFile());
      // Since we've just selected a file from the file dialog, default the
      // next time we show the file dialog to be this directory
      lastChosenFile = getLocationFile();
      if(DEBUG) System.out.println("LocationPanel: " + getLocationFile());
      makeValid(); // get the text field displayed correctly!
      fireDataChanged(new LocationPresentEvent(this, getLocationFile()));
    }
  }

  /** Notifies the listeners that the location text is being edited */
  protected void fireDataChanged(LocationAlmostPresentEvent e) {
    if (locationAlmostPresentListeners != null) {
      // The field is read once. Add and remove replace the vector rather than change it, so this
      // snapshot cannot change during the loop.
      Vector listeners = locationAlmostPresentListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((LocationAlmostPresentListener) listeners.elementAt(i)).dataChanged(e);
      }
    }
  }

  /** Notifies the listeners that a location has been selected
   * (or typed in) and is therefore "present" */
  protected void fireDataChanged(LocationPresentEvent e) {
    if (locationPresentListeners != null) {
      Vector listeners = locationPresentListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((LocationPresentListener) listeners.elementAt(i)).dataChanged(e);
      }
    }
  }

  private File getBrowseStart() {
    return location != null ? location :
        defaultDir != null ? defaultDir :
        lastChosenFile;
  }

  /**
   * Takes JFileChooser selection modes. The default allows directories only.
   */
  private int fileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
  public int getFileSelectionMode() { return fileSelectionMode; }

  public final File getLocationFile() {
    return location;
  }

  public String getLocationToolTip() {
    return locationTextField.getToolTipText();
  }

  public String getNoLocationText() { return noLocationText; }

  private String prompt = "Location Directory";
  public String getPrompt() { return prompt; }

  private String targetDisplay = "directory";
  public String getTargetDisplay() { return targetDisplay; }

  public void init() {
    if(DEBUG) System.out.println("LocationPanel.init().");
    locationTextField.selectAll();
    browseButton.setToolTipText("Browse for the " + getTargetDisplay());
  }

  private boolean fileDisplayUpToDate;
  public final boolean isFileDisplayUpToDate() { return fileDisplayUpToDate; }

  /**
   * False after any key other than Enter is typed, until the text is taken over again by Enter,
   * focus loss or browsing.
   */
  public final boolean isLocationPresent() {
    return location != null && fileDisplayUpToDate;
  }

  void jbInit() throws Exception {
    // This label stays until setPrompt replaces it.
    locationLabel.setText("Installation Directory: ");
    this.setLayout(borderLayout1);
    locationTextField.setToolTipText("Installation directory.");
    locationTextField.setText(DEFAULT_NO_LOCATION_TEXT);
    locationTextField.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        locationTextField_focusLost(e);
      }
    });
    locationTextField.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        locationTextField_keyTyped(e);
      }
    });
    locationTextField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        locationTextField_actionPerformed(e);
      }
    });
    browseButton.setText("Browse");
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseButton_actionPerformed(e);
      }
    });
    add(locationLabel, BorderLayout.WEST);
    add(locationTextField, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);

  }

  /**
   * Enter and focus loss both fire a present event, even when the resulting location is null.
   */
  void locationTextField_actionPerformed(ActionEvent e) {
    // Parse the typed text so the underlying location is set and the
    // text field shows the normalized path before listeners are notified.
    setLocationFromTextField();
    makeValid();
    fireDataChanged(new LocationPresentEvent(this, getLocationFile()));
  }

  void locationTextField_focusLost(FocusEvent e) {
    setLocationFromTextField();
    makeValid();
    fireDataChanged(new LocationPresentEvent(this, getLocationFile()));
  }

  void locationTextField_keyTyped(KeyEvent e) {
    // Enter is left to actionPerformed, which takes the text over.
    if(e.getKeyChar() != '\n') {
      // The displayed text no longer matches the location until it is
      // taken over again.
      fileDisplayUpToDate = false;
      // Since the user typed in something that may or may not end up being
      // "present", we first fire a "nearly present" event to the listeners,
      // so that, for example, they have the chance to disable/enable buttons
      // etc.
      fireDataChanged(new LocationAlmostPresentEvent(this));
    }
  }

  /**
   * Updates the components (enabled state, text field) to be
   * synchronized with the current location.
   */
  public void makeValid() {
    if(DEBUG) System.out.println("LocationPanel.makeValid()");
    // the child components follow this panel's enabled state
    browseButton.setEnabled(isEnabled());
    locationLabel.setEnabled(isEnabled());
    locationTextField.setEnabled(isEnabled());
    // Display the actual location, if we have one,
    // otherwise show the no location text
    if(location != null && !location.equals("")) {
      // Text set here passes back through the text field, so the display always comes from the
      // location.
      locationTextField.setText(FileHelper.getNicePath(location));
    }
    else {
      locationTextField.setText(getNoLocationText());
    }
    // The display matches the location again until the next typed key.
    fileDisplayUpToDate = true;
    repaint();
  }

  /** Unregisters the specified listener */
  public synchronized void removeLocationAlmostPresentListener(LocationAlmostPresentListener listener) {
    // Removal also swaps in a clone. An unregistered listener is ignored.
    if (locationAlmostPresentListeners != null &&
        locationAlmostPresentListeners.contains(listener)) {
      Vector v = (Vector) locationAlmostPresentListeners.clone();
      v.removeElement(listener);
      locationAlmostPresentListeners = v;
    }
  }

  /** Unregisters the specified listener */
  public synchronized void removeLocationPresentListener(LocationPresentListener listener) {
    if (locationPresentListeners != null &&
        locationPresentListeners.contains(listener)) {
      Vector v = (Vector) locationPresentListeners.clone();
      v.removeElement(listener);
      locationPresentListeners = v;
    }
  }

  public void setDefaultDir(File defaultDir) {
    this.defaultDir = defaultDir;
  }

  public void setFileSelectionMode(int mode) {
    fileSelectionMode = mode;
  }

  /**
   * Neither refreshes the text field nor fires events. Call makeValid afterwards to update the
   * display.
   */
  public final void setLocationFile(File location) {
    this.location = location;
  }

  private void setLocationFromTextField() {
    // This will consider the two messages from the text
    // field as noLocationSpecified rather than attempting to create a file
    // from it.
    String current = locationTextField.getText().trim();
    // The placeholder texts are never turned into a file, so showing "no location" and reading it
    // back gives null.
    boolean noLocationSpecified =
        current.equals("") ||
        current.equals(getNoLocationText()) ||
        current.equals(DEFAULT_NO_LOCATION_TEXT);

    File currentLocation =
        noLocationSpecified ? null :
        FileHelper.getAbsoluteFileInDir( defaultDir, current);

    setLocationFile( currentLocation);

  }

  public void setLocationToolTip(String locationToolTip) {
    locationTextField.setToolTipText(locationToolTip);
  }

  /**
   * Takes effect at the next makeValid. The default text is still recognised as no location
   * afterwards.
   */
  public void setNoLocationText(String noLocationText) { this.noLocationText = noLocationText; }
  private String noLocationText = DEFAULT_NO_LOCATION_TEXT;

  public void setPrompt(String prompt) {
    this.prompt = prompt;
    // The label shows the prompt plus a colon, so "Target" gives "Target: ".
    locationLabel.setText(this.prompt + ": ");
  }

  /**
   * Used for the dialog title, the approve tooltip and, in init, the browse tooltip. Set it before
   * init.
   */
  public void setTargetDisplay(String targetDisplay) { this.targetDisplay = targetDisplay; }
}

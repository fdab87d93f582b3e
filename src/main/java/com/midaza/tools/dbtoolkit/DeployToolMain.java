/*
 * Builds a Swing panel for choosing which deployable components of a runtime SDK jar go into a
 * deployment jar, then computes the classes those components need and writes them to a jar,
 * showing class count and size. The SDK is loaded through a separate URLClassLoader, and its
 * component objects are reached only by reflection. open must run first: it resets state, builds
 * the UI through initComponents and fillSelectionPanel, then restores the last destination and
 * checked buttons from a per-user settings file, which save (called from shutdown) writes back.
 * Item listeners on the toggle buttons keep selectedComponents in step with the UI. A background
 * thread runs the calculation, writing to a temp jar for Calculate or to the chosen destination
 * for Create.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.product.Product;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.deploy.Deployer;
import com.midaza.tools.misc.gui.ExtensionFileFilter;
import com.midaza.tools.util.bytecode.ClassFile;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.Manifest;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Tool panel hosted by the toolkit application; readExternal ignores the stream and reopens the
 * panel from settings, and writeExternal writes nothing.
 */
public class DeployToolMain extends MainComponent implements Externalizable {

  private static final long serialVersionUID = -6176092170965284784L;

  /**
   * Component objects from the loaded SDK (not buttons) to hand to the deployer; addSelection
   * keeps it free of duplicates, and calculate copies it before the worker thread reads it.
   */
  ArrayList selectedComponents = new ArrayList();

  /**
   * Deployables the SDK reports as required; the remote serialization listener uses it to re-check
   * their boxes.
   */
  private List requiredComponents;

  /**
   * Scratch jar for size calculation, marked deleteOnExit and deleted again in shutdown; stays
   * null if createTempFile threw.
   */
  private File tmpFile;

  /**
   * save writes the destination path (or the literal "null") on the first line, then one line per
   * checked, enabled button label; open reads the same format.
   */
  private static File saveFile = new File(
      Product.getOrGuessProduct().getPersistentUserDir(), "deployer.settings");

  private File jarFile;

  private boolean calculationNeeded;

  private ArrayList allClasses;

  private JFileChooser fc;

  private static final String TITLE = "Deployment Tool";

  private String title;

  /**
   * Every CompCB and CompRB adds itself here from its constructor, so this holds all component
   * buttons in creation order; save, open and the remote serialization listener work through it.
   */
  private ArrayList selectableButtons;

  /**
   * Created only when a "Pagewise (pgws)" deployable exists, so the null checks on it also test
   * whether the freespace radio group was built; it is disabled and changed only by the remote
   * serialization listener.
   */
  private JCheckBox freespaceMgrCB;

  private CompRB pageWiseRB;

  private CompRB globalStackRB;

  private CompCB remoteSerialCB;

  /**
   * Looked up by class name from BasicOption; supplies the SDK, sc and JDO jar paths.
   */
  DeployOptions settings;

  public static FileFilter jarFileFilter = new ExtensionFileFilter("jar",
      "JAR Archive");

  /**
   * The same action object serves the Create button and getActions, so every entry point runs
   * createButtonActionPerformed.
   */
  private final AbstractAction createJarAction = new AbstractAction() {
    {
      putValue(Action.NAME, "Create Jar");
      putValue(Action.SHORT_DESCRIPTION,
          "Creates a Runtime Jar with the selected components.");
    }

    public void actionPerformed(ActionEvent e) {
      createButtonActionPerformed(e);
    }
  };

  private final AbstractAction calculateAction = new AbstractAction() {
    {
      putValue(Action.NAME, "Calculate size");
      putValue(Action.SHORT_DESCRIPTION,
          "Calculates the size and the class count of the selected components.");
    }

    public void actionPerformed(ActionEvent e) {
      calculateButtonActionPerformed(e);
    }
  };

  private ButtonGroup freespaceBG;

  private JPanel selectionPanel;

  private JPanel calculationResultsPanel;

  private JLabel sizeLabel;

  JLabel sizeResultLabel;

  private JLabel countLabel;

  JLabel countResultLabel;

  private JPanel buttonPanel;

  private JPanel jPanel1;

  private JTextField jarFileTF;

  private JButton browseButton;

  private JPanel jPanel2;

  private JButton createButton;

  private JButton calculateButton;

  private JButton cancelButton;

  /**
   * Only prepares state; the UI is built later by open. A temp file failure shows a dialog but
   * construction goes on with tmpFile null.
   */
  public DeployToolMain() {
    try {
      tmpFile = File.createTempFile("FastObjects", ".jar");
      tmpFile.deleteOnExit();
    } catch (IOException e) {
      JOptionPane
          .showMessageDialog(
              this,
              "Error: cannot create a temporary file.\n" + e.getMessage(),
              "FastObjects Error", JOptionPane.ERROR_MESSAGE);
    }
    jarFile = null;
    calculationNeeded = true;
    allClasses = new ArrayList();
    fc = new JFileChooser();
    title = TITLE;
    selectableButtons = new ArrayList();

    settings = (DeployOptions) BasicOption
        .findOption("com.midaza.tools.dbtoolkit.DeployOptions");
  }

  private void abort() {
  }

  /**
   * Adds only objects not already present, so toggling the same button twice never duplicates an
   * entry.
   */
  private void addSelection(Object ccs) {
    if (!selectedComponents.contains(ccs)) {
      selectedComponents.add(ccs);
      calculationNeeded = true;
    }
  }

  /**
   * The chooser is limited to jar files; the text field is updated only when the chooser returns a
   * file.
   */
  private void browseButtonActionPerformed(ActionEvent e) {
    fc.setFileFilter(jarFileFilter);
    fc.showDialog(this, "Select");
    jarFile = fc.getSelectedFile();
    if (jarFile != null) {
      jarFileTF.setText(jarFile.getAbsolutePath());
    }
  }

  /**
   * The component names are resolved by reflection because the objects come from the SDK class
   * loader, whose types this class cannot name. Deployer then computes the class set against the
   * SDK jar and writes it into file. The wait cursor is set on both the window and this panel
   * before the thread starts.
   */
  private void calculate(final File file) {
    final File f = file;
    // Snapshot, so buttons toggled while the worker runs do not change the list it iterates.
    final ArrayList comps = new ArrayList(selectedComponents);
    SwingUtilities.windowForComponent(this).setCursor(
        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Thread t = new Thread(new Runnable() {

      public void run() {
        try {
          // Read from settings on every run, so it reflects the path initComponents stored,
          // including a guessed default.
          File rt = settings.getRtJarPath();
          if (rt == null) {
            JOptionPane
                .showMessageDialog(
                    DeployToolMain.this,
                    "Please check the deployment settings. No valid FastObjects SDK Jar is specified."
                        + "\nRestart the deployment tool after you corrected the settings!",
                    "FastObjects Error", JOptionPane.INFORMATION_MESSAGE);
            return;
          }
          String[] compnames = new String[comps.size()];

          // Looked up once on the first component's class and reused for each element, so all
          // selected components are invoked through that one Method.
          Method getName = comps.get(0).getClass().getMethod(
              "getName");

          for (int i = 0; i < compnames.length; i++) {
            compnames[i] = (String) getName.invoke(comps.get(i));
            System.out.println("selectedComponents.get(i): "
                + comps.get(i) + " .. "
                + comps.get(i).getClass());
          }

          // Returns the class closure of the named components, resolved from the SDK jar at rt.
          ClassFile[] deployClasses = com.midaza.tools.deploy.Deployer
              .calculateClasses(compnames, rt.getAbsolutePath());

          // calculate size
          com.midaza.tools.deploy.Deployer.createJar(deployClasses, f);
          // Size comes from the written file's real length, using integer division: 2047 bytes
          // shows "1 KB", and anything under 1024 bytes shows "0 KB".
          countResultLabel.setText(String.valueOf(deployClasses.length));
          sizeResultLabel
              .setText(String.valueOf(f.length() / 1024 + " KB"));
        } catch (IOException e) {
          // Raised by Deployer while calculating or writing; the message names the target file,
          // which for Calculate is the temp jar.
          JOptionPane.showMessageDialog(DeployToolMain.this,
              "Could not create JAR File: " + f.getAbsolutePath() + ".\n"
                  + e.getMessage(), "FastObjects Error",
              JOptionPane.ERROR_MESSAGE);
        } catch (Deployer.RequiredClassNotFoundException e) {
          JOptionPane
              .showMessageDialog(
                  DeployToolMain.this,
                  "Please check the deployment settings.\nThe specified Jar is no FastObjects SDK Jar.\n"
                      + "Class definition " + e.getMessage()
                      + " is missing.\n"
                      + "Restart the deployment tool after you corrected the settings!",
                  "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        } catch (NoSuchMethodException e) {
          JOptionPane
              .showMessageDialog(
                  DeployToolMain.this,
                  "Please check the deployment settings.\nThe version number of the FastObjects SDK Jar is probably too low."
                      + "\nRestart the deployment tool after you corrected the settings!",
                  "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        } catch (InvocationTargetException e) {
          JOptionPane
              .showMessageDialog(
                  DeployToolMain.this,
                  "Calculation error.\nProbable reason: The specified SDK Jar path name is incorrect.\n"
                      + "Restart the deployment tool after you corrected the settings!",
                  "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        } catch (IllegalAccessException e) {
          JOptionPane
              .showMessageDialog(
                  DeployToolMain.this,
                  "Please check the deployment settings.\nThe version number of the FastObjects SDK Jar is probably too low."
                      + "\nRestart the deployment tool after you corrected the settings!",
                  "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        } finally {
          // Restoring the cursor in finally, posted to the event thread, covers the early return
          // for a missing SDK jar and every caught exception.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              SwingUtilities.windowForComponent(DeployToolMain.this)
                  .setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              DeployToolMain.this.setCursor(Cursor
                  .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          });
        }
      }
    });
    t.start();
  }

  /**
   * Writes to the temp jar, so only the result labels change; create runs the same path against
   * the user's destination.
   */
  final void calculateButtonActionPerformed(ActionEvent e) {
    calculate(tmpFile);
  }

  private void cancelButtonActionPerformed(ActionEvent e) {
    // The host application removes this panel; no settings are saved here, and that happens in
    // shutdown.
    Main.theApp.closeMainComponent(this);
  }

  /**
   * One listener for all plain component buttons. A ButtonGroup sends DESELECTED to the old radio
   * button and SELECTED to the new one, so switching freespace managers swaps them in the
   * selection.
   */
  private void componentButtonItemStateChanged(ItemEvent e) {
    ComponentHaver cb = (ComponentHaver) e.getSource();
    if (e.getStateChange() == ItemEvent.SELECTED) {
      addSelection(cb.getComponent());
    } else {
      removeSelection(cb.getComponent());
    }

  }

  /**
   * Checks the destination in order: empty text, then an existing non-file such as a directory,
   * then asks before overwriting an existing file. Otherwise it creates an empty file, so a bad
   * path fails here and not in the worker. It then calculates straight into that file.
   */
  private void create() {
    if (jarFileTF.getText().length() == 0) {
      JOptionPane.showMessageDialog(this,
          "Just must first specify a destination Jar.",
          "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    jarFile = new File(jarFileTF.getText());
    // The title is set as soon as the path is parsed, before the checks below.
    setTitle("Deployment Tool " + jarFile.getAbsolutePath());
    if (jarFile.exists()) {
      if (!jarFile.isFile()) {
        JOptionPane.showMessageDialog(this,
            "The specified destination Jar is no valid file.",
            "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Only an explicit No aborts; closing the dialog returns CLOSED_OPTION, and the jar is then
      // overwritten.
      if (JOptionPane.showConfirmDialog(this, jarFile.getAbsolutePath()
          + " already exists. Overwrite?",
          "FastObjects Question", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
        return;
      }
    } else {
      try {
        jarFile.createNewFile();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(this,
            "The specified destination Jar is no valid file.",
            "FastObjects Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    // Writes back the absolute form, so a relative entry is shown resolved against the working
    // directory.
    jarFileTF.setText(jarFile.getAbsolutePath());
    calculate(jarFile);
  }

  final void createButtonActionPerformed(ActionEvent e) {
    create();
  }

  /**
   * Required deployables come first, as checked, disabled boxes that are also added to the
   * selection. Three deployables are matched by their toString text. "Pagewise (pgws)" builds a
   * radio group with the global stack deployable, and "Remote Serialization Support" gets a box
   * that excludes the others. "Generic Support" gets no button. Every remaining deployable gets a
   * plain checkbox, sorted by label.
   */
  private void fillSelectionPanel(ClassLoader loader) throws Exception {
    Class[] nc = new Class[0];
    Object[] nargs = new Object[0];

    GridBagConstraints gc = new GridBagConstraints();
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.anchor = GridBagConstraints.WEST;
    GridBagConstraints gc2 = new GridBagConstraints();
    gc2.gridheight = GridBagConstraints.REMAINDER;
    gc2.anchor = GridBagConstraints.WEST;

    ItemListener il = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        componentButtonItemStateChanged(e);
      }
    };

    // Calls the static Product.get through the SDK loader; the loader has no parent, so this is
    // the SDK's Product and not the one this tool runs with.
    Object product = loader.loadClass("com.midaza.product.Product").getMethod(
        "get", nc).invoke(null, nargs);
    Object[] depl = (Object[]) product.getClass().getMethod(
        "getRequiredDeployables", nc).invoke(product, nargs);
    Method getShortDescMethod = loader.loadClass(
        "com.midaza.product.Deployable").getMethod("getShortDescription", nc);
    requiredComponents = Arrays.asList(depl);
    // Collects deployables that already have a button or must stay hidden; the sorted loop below
    // skips these.
    HashSet remainingRequired = new HashSet();
    for (int i = 0; i < depl.length; i++) {
      CompCB b = new CompCB(this, depl[i], false);
      b.setToolTipText((String) getShortDescMethod
          .invoke(depl[i], nargs));
      b.addItemListener(il);
      selectionPanel.add(b, gc);
      addSelection(depl[i]);
      remainingRequired.add(depl[i]);
    }

    Object[] deployables = (Object[]) product.getClass().getMethod(
        "getDeployables", nc).invoke(product, nargs);

    // String.compareTo, looked up by reflection for the TreeMap comparator below.
    Method m = String.class.getMethod("compareTo", new Class[]{Object.class});
    for (int i = 0; i < deployables.length; i++) {
      // On reaching pagewise, the inner loop scans the whole array for both radio members, so
      // global stack joins the group wherever it appears in the array.
      if (deployables[i].toString().equals("Pagewise (pgws)")) {
        ButtonGroup bg = new ButtonGroup();
        JPanel rb_panel = new JPanel(new GridBagLayout());
        freespaceMgrCB = new JCheckBox("Freespace Manager", true);
        freespaceMgrCB.setEnabled(false);
        rb_panel.add(freespaceMgrCB, gc2);
        for (int j = 0; j < deployables.length; j++) {
          if (deployables[j].toString().equals("Pagewise (pgws)")) {
            pageWiseRB = new CompRB(this, deployables[j]);
            pageWiseRB.setToolTipText((String) getShortDescMethod
                .invoke(deployables[j], nargs));
            // Pagewise is the group's default choice.
            pageWiseRB.setSelected(true);
            pageWiseRB.addItemListener(il);
            bg.add(pageWiseRB);
            remainingRequired.add(deployables[j]);
          } else if (deployables[j].toString().equals(
              "Global Stack (glbs) - deprecated")) {
            globalStackRB = new CompRB(this, deployables[j]);
            globalStackRB.setToolTipText((String) getShortDescMethod.invoke(
                deployables[j], nargs));
            globalStackRB.addItemListener(il);
            bg.add(globalStackRB);
            remainingRequired.add(deployables[j]);
          }
        }
        // Pagewise is added above global stack, and the freespace checkbox sits in its own column
        // beside them through gc2's REMAINDER height.
        if (pageWiseRB != null) {
          rb_panel.add(pageWiseRB, gc);
        }
        if (globalStackRB != null) {
          rb_panel.add(globalStackRB, gc);
        }
        selectionPanel.add(rb_panel, gc);
      } else if (deployables[i].toString().equals(
          "Remote Serialization Support")) {
        remoteSerialCB = new CompCB(this, deployables[i]);
        remoteSerialCB.setToolTipText((String) getShortDescMethod.invoke(
            deployables[i], nargs));
        selectionPanel.add(remoteSerialCB, gc);
        remainingRequired.add(deployables[i]);
        // Checking remote serialization excludes everything else. Every other registered button is
        // cleared and disabled, and both freespace managers leave the selection. Unchecking
        // re-checks required boxes and re-enables the others, which stay unchecked, then makes
        // pagewise the selected default again.
        remoteSerialCB.addItemListener(new ItemListener() {

          public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              Iterator it = selectableButtons.iterator();
              while (it.hasNext()) {
                JToggleButton cb = (JToggleButton) it.next();
                // Clearing a box that carries the shared listener fires DESELECTED, which removes
                // its component from selectedComponents; this includes the required boxes.
                if (!cb.equals(remoteSerialCB)) {
                  cb.setSelected(false);
                  cb.setEnabled(false);
                }
              }
              if (freespaceMgrCB != null) {
                freespaceMgrCB.setSelected(false);
                // Freespace radio buttons have their selection removed explicitly as well.
                removeSelection(pageWiseRB.getComponent());
                if (globalStackRB != null) {
                  removeSelection(globalStackRB.getComponent());
                }
              }
              addSelection(remoteSerialCB.getComponent());
            } else {
              Iterator it = selectableButtons.iterator();
              while (it.hasNext()) {
                JToggleButton cb = (JToggleButton) it.next();
                ComponentHaver ch = (ComponentHaver) cb;
                // Required boxes are re-checked, which re-adds them through the shared listener;
                // they are not re-enabled, so they stay locked as created.
                if (requiredComponents.contains(ch.getComponent())) {
                  cb.setSelected(true);
                } else {
                  cb.setEnabled(true);
                }
              }
              if (freespaceMgrCB != null) {
                freespaceMgrCB.setSelected(true);
                addSelection(pageWiseRB.getComponent());
                // Selecting pagewise deselects global stack in the ButtonGroup, which removes
                // global stack through its listener.
                pageWiseRB.setSelected(true);
              }
              removeSelection(remoteSerialCB.getComponent());
            }

          }
        });
      } else if (deployables[i].toString().equals("Generic Support")) {
        remainingRequired.add(deployables[i]);
      }
    }

    // Orders the remaining checkboxes by label through String.compareTo; if the reflective call
    // fails, the comparator returns 0, which the TreeMap treats as equal keys.
    TreeMap t = new TreeMap(new Comparator() {
      public int compare(Object o1, Object o2) {
        try {
          return ((Integer) m.invoke(o1, new Object[]{o2})).intValue();
        } catch (InvocationTargetException e) {
          return 0;
        } catch (IllegalAccessException e) {
          return 0;
        }
      }
    });
    for (int i = 0; i < deployables.length; i++) {
      boolean req = false;
      for (int j = 0; j < depl.length; j++) {
        if (depl[j].equals(deployables[i])) {
          req = true;
          break;
        }
      }
      // Only deployables without a button that are not hidden get a plain checkbox here.
      if (!remainingRequired.contains(deployables[i])) {
        CompCB b = new CompCB(this, deployables[i]);
        b.setToolTipText((String) getShortDescMethod.invoke(deployables[i],
            nargs));
        b.addItemListener(il);
        t.put(deployables[i].toString(), b);
      }
    }

    // Added last, so the panel shows required boxes, then the freespace group and remote
    // serialization box in array order, then the sorted rest.
    Iterator i = t.values().iterator();
    while (i.hasNext()) {
      selectionPanel.add((CompCB) i.next(), gc);
    }
  }

  /**
   * The two actions the host can show outside this panel, with the same behavior as the Create and
   * Calculate buttons.
   */
  public Action[] getActions() {
    return new Action[]{createJarAction, calculateAction};
  }

  public String getTitle() {
    return title;
  }

  /**
   * The URI is always the fixed title; setURI discards its argument.
   */
  public String getURI() {
    return TITLE;
  }

  /**
   * Resolves the SDK jar and builds a class loader over it plus the optional sc and JDO jars. It
   * fills the selection panel from that loader, then lays out the result labels and buttons.
   * Exceptions propagate to open, which maps each type to a dialog.
   */
  private void initComponents() throws Exception {
    GridBagLayout gridBagLayout;

    gridBagLayout = new GridBagLayout();
    selectionPanel = new JPanel();
    selectionPanel.setLayout(gridBagLayout);

    File rtPath = settings.getRtJarPath();
    File scPath = settings.getScPath();

    if (rtPath == null) {
      // The guessed path is stored back in settings, so calculate later reads the same jar.
      rtPath = new File(DeploymentSettingsEditor.findJcSdk());
      settings.setRtPath(rtPath);
    }

    ArrayList urls0 = new ArrayList();
    urls0.add(rtPath.toURL());
    if (scPath != null) {
      urls0.add(scPath.toURL());
    }
    if (settings.getJdoJarPath() != null) {
      urls0.add(settings.getJdoJarPath().toURL());
    }
    URL[] urls = (URL[]) urls0.toArray(new URL[urls0.size()]);
    // A null parent means classes resolve only from these jars and the bootstrap loader, which
    // keeps the SDK apart from the tool's own classpath.
    URLClassLoader loader = new URLClassLoader(urls, null);
    String manifPath = "/meta-inf/MANIFEST.mf";
    Manifest mf = null;
    URL uf = loader.findResource(manifPath);
    if (loader.getResourceAsStream(manifPath) != null) {
      mf = new Manifest();
    }

    fillSelectionPanel(loader);

    calculationResultsPanel = new JPanel();
    sizeLabel = new JLabel();
    sizeResultLabel = new JLabel();
    countLabel = new JLabel();
    countResultLabel = new JLabel();
    buttonPanel = new JPanel();
    jPanel1 = new JPanel();
    jarFileTF = new JTextField(40);
    browseButton = new JButton();
    jPanel2 = new JPanel();
    createButton = new JButton();
    calculateButton = new JButton();
    cancelButton = new JButton();

    // BoxLayout ignores the BorderLayout constraints passed to add below, so the three panels
    // stack top to bottom in the order they are added.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    selectionPanel.setBorder(BorderFactory.createTitledBorder("Components"));

    add(selectionPanel, BorderLayout.NORTH);

    // With 2 rows and 4 labels, GridLayout uses (4+2-1)/2 = 2 columns, so each caption sits beside
    // its result.
    calculationResultsPanel.setLayout(new GridLayout(2, 1));

    calculationResultsPanel.setBorder(BorderFactory
        .createTitledBorder("Calculation"));
    sizeLabel.setText("Estimated size:");
    calculationResultsPanel.add(sizeLabel);

    sizeResultLabel.setText("N/A");
    calculationResultsPanel.add(sizeResultLabel);

    countLabel.setText("Number of classes:  ");
    calculationResultsPanel.add(countLabel);

    countResultLabel.setText("N/A");
    calculationResultsPanel.add(countResultLabel);

    add(calculationResultsPanel, BorderLayout.CENTER);

    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

    JLabel jarLabel = new JLabel("Destination Jar:");
    buttonPanel.add(jarLabel);

    jPanel1.add(jarFileTF);

    browseButton.setText("Browse ...");
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        browseButtonActionPerformed(evt);
      }
    });

    jPanel1.add(browseButton);

    buttonPanel.add(jPanel1);

    createButton.setText("Create");
    // The action is attached only as a listener, so the button keeps the text set just above.
    createButton.addActionListener(createJarAction);

    jPanel2.add(createButton);

    calculateButton.setText("Calculate");
    calculateButton.addActionListener(calculateAction);

    jPanel2.add(calculateButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelButtonActionPerformed(evt);
      }
    });

    jPanel2.add(cancelButton);

    buttonPanel.add(jPanel2);

    add(buttonPanel, BorderLayout.SOUTH);

  }

  /**
   * Rebuilds the panel from scratch on each call, clearing both button and selection lists first
   * so nothing from a previous open survives. Each known failure of initComponents shows a dialog,
   * leaves an explanatory label in the panel and rethrows as ToolkitOpenException. Saved state is
   * restored afterwards; a missing or unreadable settings file is ignored and the defaults stay.
   */
  public void open(String uri, DBServiceRetriever registry)
      throws ToolkitOpenException {
    setURI(uri);
    removeAll();
    selectableButtons.clear();
    selectedComponents.clear();
    try {
      initComponents();
    } catch (FileNotFoundException e) {
      JOptionPane
          .showMessageDialog(
              this,
              "No SDK Jar could be determined automatically.\n"
                  + "Please select one in the deployment settings!",
              "FastObjects Error", JOptionPane.INFORMATION_MESSAGE);
      add(new JLabel(
          "Deployment settings are incomplete. Please complete them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (MalformedURLException e) {
      JOptionPane
          .showMessageDialog(this,
              "Please check the deployment settings. The specified path is not valid.",
              "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      add(new JLabel(
          "Deployment settings are incorrect. Correct them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (ClassNotFoundException e) {
      JOptionPane.showMessageDialog(this,
          "Please check the deployment settings.\n"
              + "The specified Jar is no FastObjects SDK Jar.\n"
              + "Class definition " + e.getMessage() + " is missing.",
          "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      add(new JLabel(
          "Deployment settings are incorrect. Correct them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (NoSuchMethodException e) {
      JOptionPane
          .showMessageDialog(
              this,
              "Please check the deployment settings.\n"
                  + "The version number of the FastObjects SDK Jar is probably too low.",
              "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      add(new JLabel(
          "Deployment settings are incorrect. Correct them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (InvocationTargetException e) {
      JOptionPane.showMessageDialog(this,
          "Please check the deployment settings.\n"
              + "The specified Jar path name(s) are incorrect.",
          "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      add(new JLabel(
          "Deployment settings are incorrect. Correct them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (IllegalAccessException e) {
      JOptionPane
          .showMessageDialog(
              this,
              "Please check the deployment settings.\nThe version number of the FastObjects SDK Jar is probably too low.",
              "FastObjects Error", JOptionPane.ERROR_MESSAGE);
      add(new JLabel(
          "Deployment settings are incorrect. Correct them and restart the deployment tool."));
      throw new ToolkitOpenException("");
    } catch (Exception e) {
      throw new ToolkitOpenException(e.getMessage());
    }
    try {
      LineNumberReader r = new LineNumberReader(new BufferedReader(
          new FileReader(saveFile)));
      try {
        String line = r.readLine();
        // "null" is the marker save writes when no destination was chosen.
        if (line != null && !line.equals("null")) {
          jarFile = new File(line);
          jarFileTF.setText(line);
          fc.setCurrentDirectory(jarFile.getParentFile());
        } else {
          jarFile = null;
        }
        // Each remaining line is matched to a button by its label, and the first match wins.
        // Checking a button fires its listener, so the component joins the selection; unmatched
        // lines are ignored.
        while (r.ready()) {
          line = r.readLine();
          for (int i = 0; i < selectableButtons.size(); i++) {
            JToggleButton cb = (JToggleButton) selectableButtons.get(i);
            if (cb.getText().equals(line)) {
              cb.setSelected(true);
              break;
            }
          }
        }
      } finally {
        r.close();
      }
    } catch (IOException e) {
    }
  }

  /**
   * Ignores the stream contents and rebuilds the panel with an empty URI; an open failure is
   * swallowed, leaving whatever open added to the panel.
   */
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    try {
      open("", null);
    } catch (ToolkitOpenException e) {
    }
  }

  /**
   * Removing an absent object changes nothing in the list.
   */
  private void removeSelection(Object ccs) {
    selectedComponents.remove(ccs);
    calculationNeeded = true;
  }

  /**
   * Counterpart of open. Disabled buttons are skipped because open restores them itself: required
   * boxes from the SDK, and those disabled by remote serialization. Write failures are ignored.
   */
  public void save() {
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(saveFile));
      try {
        if (jarFile != null) {
          out.write(jarFile.getAbsolutePath() + "\n");
        } else {
          out.write("null\n");
        }
        Iterator cs = selectableButtons.iterator();
        while (cs.hasNext()) {
          JToggleButton cb = (JToggleButton) cs.next();
          if (cb.isSelected() && cb.isEnabled()) {
            out.write(cb.getText() + "\n");
          }
        }
      } finally {
        out.close();
      }
    } catch (IOException e) {
    }
  }

  public void setReadOnly(boolean r) {
  }

  private void setTitle(String s) {
    title = s;
  }

  public void setURI(String uri) {
  }

  /**
   * Saves first, so the settings file holds the state at the time of closing.
   */
  public void shutdown() {
    save();
    if (tmpFile != null) {
      tmpFile.delete();
    }
  }

  public boolean wantAppearInList() {
    return false;
  }

  /**
   * Lets listeners get the deployable behind a checkbox or radio button without caring which kind
   * it is.
   */
  private interface ComponentHaver {
    public Object getComponent();
  }

  /**
   * Radio button labelled with the component's toString; registers itself in the owner's
   * selectableButtons when built.
   */
  private static class CompRB extends JRadioButton implements ComponentHaver {

    private final DeployToolMain dt;

    private Object component;

    public CompRB(DeployToolMain dt, Object component) {
      super(component.toString());
      this.dt = dt;
      this.component = component;
      // Registration here means save, open and the remote serialization listener all see this
      // button.
      dt.selectableButtons.add(this);
    }

    public Object getComponent() {
      return component;
    }
  }

  /**
   * Checkbox form of the component button; its label is also the text save writes and open
   * matches.
   */
  private static class CompCB extends JCheckBox implements ComponentHaver {

    private final DeployToolMain dt;

    private Object component;

    public CompCB(DeployToolMain dtM, Object component) {
      this(dtM, component, true);
    }

    /**
     * With selectable false the box is checked and locked before any listener is attached, so no
     * event fires; fillSelectionPanel adds those components to the selection itself.
     */
    public CompCB(DeployToolMain dtM, Object component, boolean selectable) {
      super(component.toString());
      this.dt = dtM;
      this.component = component;
      dtM.selectableButtons.add(this);
      if (!selectable) {
        this.setSelected(true);
        this.setEnabled(false);
      }
    }

    public Object getComponent() {
      return component;
    }
  }

  /**
   * Nothing is written; readExternal rebuilds state from the settings file.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
  }
}

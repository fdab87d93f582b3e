/*
 * Swing dialog for choosing the FastObjects runtime jar and, when the class path has none, the JDO
 * jar, checking the choice against the target VM before OK can be pressed. Its fields start as
 * copies of the shared DeployOptions values. init builds the rows, searches the class path for
 * jars when none are stored, and runs checkSDKPath, which each later edit runs again. That check
 * loads the chosen jars in isolated class loaders, probes for a JDK 1.1 marker class and reads a
 * version string. Any failure turns the field red and disables OK; save() writes the copies back
 * when OK is pressed.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;
import com.midaza.tools.browser.BasicOption;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class DeploymentSettingsEditor extends JDialog {
private JFileChooser fc
    = new JFileChooser();
private JLabel sdkVersionLabel;

private JTextField sdkJarTF;
private JTextField jdoTF;

private JButton browseJdoButton;
private JLabel    jdoLabel;

private JTextField scTF = new JTextField(40);
private JButton browseScButton;
private JLabel    scLabel;

private JButton okButton
    = new JButton("Ok");
/**
 * Looked up by class name; the four fields below copy its values once at construction, so most
 * edits change only the copies until save() runs.
 */
private DeployOptions settings
    = (DeployOptions) BasicOption.findOption("com.midaza.tools.dbtoolkit.DeployOptions");
private int targetVm
    = settings.getTargetVm();
private File sdkJar
    = settings.getRtJarPath();
private File scJar
    = settings.getScPath();
private File jdoJar
    = settings.getJdoJarPath();

/**
 * Stays CANCEL_OPTION unless the OK handler runs, so Cancel and closing the window both report
 * cancel.
 */
private int dialogResult = JOptionPane.CANCEL_OPTION;

public DeploymentSettingsEditor(Frame owner, boolean modal) {
    super(owner, modal);
    init();
}

/**
 * Runs only for a JDK_11 target: the chosen collections jar must itself contain
 * java/util/Collection.class, or OK stays disabled.
 */
private void checkCollectionsPath() {
	try {
        scTF.setText(scJar.getAbsolutePath());
        scTF.setForeground(UIManager.getColor("TextField.foreground"));
        URL url = scJar.toURL();
        // findResource searches only this jar, so the running VM's own
        // java.util.Collection cannot satisfy the check.
        URLClassLoader classLoader = new URLClassLoader(new URL[] {url}, null);
        try {
            if (classLoader.findResource("java/util/Collection.class") == null) {
                // Thrown only to reach the shared failure branch below, which marks the field red
                // and disables OK.
                throw new ClassNotFoundException("java.util.Collection");
            }
        } finally {
            closeLoader(classLoader);
        }
        okButton.setEnabled(true);
	} catch (ClassNotFoundException ignore){
		scTF.setForeground(Color.red);
		okButton.setEnabled(false);
    }catch (MalformedURLException ignore){
		scTF.setForeground(Color.red);
		okButton.setEnabled(false);
    }
}

/**
 * Shows the jar path, points the file chooser at its folder and reads the SDK version; a
 * successful check leaves OK enabled unless the JDK_11 collections check then fails.
 */
private void checkSDKPath() {
    try {
        sdkJarTF.setText(sdkJar.getAbsolutePath());
        fc.setCurrentDirectory(sdkJar.getParentFile());
        sdkJarTF.setForeground(UIManager.getColor("TextField.foreground"));
        sdkVersionLabel.setText(getSDKVersion());
        sdkVersionLabel.setForeground(UIManager.getColor("Label.foreground"));
        if(targetVm == DeployOptions.JDK_11) {
        	checkCollectionsPath();
        } else {
	        okButton.setEnabled(true);
        }
    } catch (FileNotFoundException ignore){
        sdkJarTF.setForeground(Color.red);
        sdkVersionLabel.setText(ignore.getMessage());
        sdkVersionLabel.setForeground(Color.red);
        okButton.setEnabled(false);
    }
}
/**
 * @return String
 */
static String findJcSdk()  throws FileNotFoundException {
	// Returns the first class path entry that contains FastObjects and ends with JC_SDK.jar, e.g.
	// for lib/FastObjects/JC_SDK.jar:other.jar the first entry. When nothing matches, the
	// exception carries no message.
	String clp = System.getProperty("java.class.path");
	StringTokenizer st = new StringTokenizer(clp, System.getProperty("path.separator"));
	while(st.hasMoreElements()){
		String e = st.nextToken();
		if(e.indexOf("FastObjects") != -1 && e.endsWith(JC_SDK_SUFFIX)){
			return e;
		}
	}
	throw new FileNotFoundException();
}

/**
 * Substring match, so any entry whose path contains jdo.jar is taken; null tells init to add
 * fields for entering the jar by hand.
 */
static String findJdoJar(){
    String clp = System.getProperty("java.class.path");
    StringTokenizer st = new StringTokenizer(clp, System.getProperty("path.separator"));
    while(st.hasMoreElements()){
        String e = st.nextToken();
        if(e.indexOf("jdo.jar") != -1){
            return e;
        }
    }
    return null;
}
    /**
     * @return String
     */
    private String findSDKJar()  throws FileNotFoundException {
        // A JDK_11 target searches for the SC jar and any other target for the JC jar; the result
        // is also stored in sdkJar, which checkSDKPath reads next.
        String  path = null;
        if (targetVm == DeployOptions.JDK_11) {
            path = findScSdk();
        } else {
            path = findJcSdk();
        }
        sdkJar = new File(path);
        return path;
    }
/**
 * @return String
 */
static String findScSdk()  throws FileNotFoundException {
	// Same search as findJcSdk, but for the SC_SDK.jar suffix.
	String clp = System.getProperty("java.class.path");
	StringTokenizer st = new StringTokenizer(clp, System.getProperty("path.separator"));
	while(st.hasMoreElements()){
		String e = st.nextToken();
		if(e.indexOf("FastObjects") != -1 && e.endsWith(SC_SDK_SUFFIX)){
			return e;
		}
	}
	throw new FileNotFoundException();
}
/**
 * @return String
 * @throws FileNotFoundException
 */
private String getSDKVersion() throws FileNotFoundException {
    // Succeeds only when the marker class is present exactly for a JDK_11 target and the version
    // lookup works; otherwise it throws FileNotFoundException with text meant for the user.
    URLClassLoader classLoader = null;
    try {
        URL url = sdkJar.toURL();
        // The collections jar, when set, is searched too; the null parent keeps the running VM's
        // class path out of the lookup.
        if (scJar != null) {
            classLoader =
                new URLClassLoader(new URL[] { url, scJar.toURL()}, null);
        } else {
            classLoader = new URLClassLoader(new URL[] { url }, null);
        }
    } catch (MalformedURLException ignore) {
        throw new FileNotFoundException(
            "The specified location(s) is/are invalid. " + ignore.getMessage());
    }
    boolean sdkTypeOk = false;
    try {
    	// Marker found: for a JDK_11 target need1_2 is false, so the check passes; for any other
    	// target it is true, so the check fails with a mismatch.
    	boolean need1_2 = targetVm != DeployOptions.JDK_11;
    	Class.forName("com.midaza.rt.db.jdk11weak.WeakReference", false, classLoader);
    	sdkTypeOk = !need1_2;
    } catch (ClassNotFoundException cnfe) {
    	// A missing marker means a non-1.1 SDK, which is right only for a target other than
    	// JDK_11.
    	sdkTypeOk = targetVm != DeployOptions.JDK_11;
    } finally {
    	closeLoader(classLoader);
    }
    if(!sdkTypeOk) {
        throw new FileNotFoundException("SDK not found OR selected VM and SDK mismatch.");
    }
    // Anything written to System.err during the version lookup is discarded, process-wide; the old
    // stream comes back in finally, even when the lookup throws.
    PrintStream oldStderr = System.err;
    PrintStream newStderr = new PrintStream(new DiscardingOutputStream());
    System.setErr(newStderr);    
    try {
        Version versionInfo = Version.getVersionInfo();
        return versionInfo.getVersionNumberAsString();
    } catch (VersionException ignore) {
        throw new FileNotFoundException("Check the location(s)");
    } finally {
    	System.setErr(oldStderr);
    }
}

    /**
     * Close errors are ignored, so a finally block cannot replace the result or exception already
     * on its way out.
     */
    private static void closeLoader(URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignore) {
        }
    }

    private void init() {
        setTitle("Deployment Settings");
        JPanel mainPanel = new JPanel();
        // One column with rows set to 0 lets the grid add a row for each panel.
        GridLayout mainLayout = new GridLayout();
        mainLayout.setColumns(1);
        mainLayout.setRows(0);
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(BorderFactory.createTitledBorder("Deployment target"));

        sdkVersionLabel = new JLabel();
        mainPanel.add(sdkVersionLabel);

        JLabel sdkJarLabel =
            new JLabel("Location of FastObjects Runtime Jar (JDO/ODMG):");
        sdkJarTF = new JTextField(40);
        JPanel panel = new JPanel();
        panel.add(sdkJarLabel);
        panel.add(sdkJarTF);

        sdkJarTF.addActionListener(
            new java.awt.event.ActionListener() {
                public void actionPerformed(
                    java.awt.event.ActionEvent actionEvent) {
                    // Unlike Browse, pressing Enter here also writes the path into settings at
                    // once, before save().
                    settings.setRtPath(sdkJar = new File(sdkJarTF.getText()));
                    checkSDKPath();
                    fc.setCurrentDirectory(
                        settings.getRtJarPath().getParentFile());
                }
            });
        AbstractButton browseJdoJarButton = new JButton("Browse ...");
        browseJdoJarButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    fc.setFileFilter(DeployToolMain.jarFileFilter);
                    fc.showDialog(DeploymentSettingsEditor.this, "Select");
                    File selected = fc.getSelectedFile();
                    // Without a selection the current jar and its check stay as they were.
                    if (selected != null) {
                        sdkJar = selected;
                        checkSDKPath();
                    }
                }
            });
        panel.add(browseJdoJarButton);

        mainPanel.add(panel);
        // Check the System Classpath if SDK jar is there then set the
        // current path to this
        try {
            // A path already stored in the options skips the search; either way checkSDKPath
            // validates it and sets OK.
            if (sdkJar == null) {
                findSDKJar();
            }
            checkSDKPath();
        } catch (FileNotFoundException ignore) {
            // Only findSDKJar can throw here, because checkSDKPath handles its own failures.
            sdkJarTF.setText(ignore.getMessage());
        }
        // Without a stored path the class path is searched; only when that fails too does the
        // dialog get a row for entering the jar.
        if (jdoJar == null) {
        	String jdoJarPath = findJdoJar();
            if(jdoJarPath != null) {
                jdoJar = new File(jdoJarPath);
            } else {
	            panel = new JPanel();
	            jdoLabel = new JLabel("Location of the Jdo jar");
	            panel.add(jdoLabel);
	            jdoTF = new JTextField(40);
	            jdoTF.addActionListener(
	                new java.awt.event.ActionListener() {
	                    public void actionPerformed(
	                        java.awt.event.ActionEvent actionEvent) {
	                        // A typed JDO path is just kept; unlike Browse it triggers no SDK
	                        // check.
	                        jdoJar = new File(jdoTF.getText());
	                        fc.setCurrentDirectory(jdoJar.getParentFile());
	                    }
	                });
	            panel.add(jdoTF);

	            browseJdoButton = new JButton("Browse ...");
	            browseJdoButton.addActionListener(
	                new ActionListener() {
	                    public void actionPerformed(ActionEvent actionEvent) {
	                        fc.setFileFilter(DeployToolMain.jarFileFilter);
	                        fc.showDialog(DeploymentSettingsEditor.this, "Select");
	                        File selected = fc.getSelectedFile();
	                        if (selected != null) {
	                            jdoTF.setText(selected.getAbsolutePath());
	                            jdoJar = selected;
	                            // Re-runs the SDK check, which also recomputes whether OK is
	                            // enabled.
	                            checkSDKPath();
	                        }
	                    }
	                });
	            panel.add(browseJdoButton);
            }
        }
        // When the JDO jar is known, panel still refers to the SDK row, which is already last, so
        // adding it again (AWT moves it to the end) leaves the layout unchanged.
        mainPanel.add(panel);

        panel = new JPanel();
        okButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // The copies are stored before the window goes away.
                    save();
                    dispose();
                    dialogResult = JOptionPane.OK_OPTION;
                }
            });
        panel.add(okButton);
        AbstractButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // No save(), so the edited copies are dropped and dialogResult stays
                    // CANCEL_OPTION.
                    dispose();
                }
            });
        panel.add(cancelButton);
        mainPanel.add(panel);

        getContentPane().add(mainPanel);
    }

    /**
     * Copies the four working values back into the shared options, including a null jar path.
     */
    public void save() {
        settings.setTargetVm(targetVm);
        settings.setRtPath(sdkJar);
        settings.setScPath(scJar);
        settings.setJdoJarPath(jdoJar);
    }
    /**
     * @return int
     */
    public int showDialog(){
        // Blocks only if the dialog was built modal; a non-modal one returns right after showing
        // it, still with CANCEL_OPTION.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return dialogResult;
    }

    /**
     * Matched against the end of class path entries by findJcSdk and findScSdk.
     */
    private static String JC_SDK_SUFFIX = "JC_SDK.jar";
    private static String SC_SDK_SUFFIX = "SC_SDK.jar";
    private static String NOT_REQUIRED = "Not required";
    private static String REQUIRED = "required";
}

/*
 * Command-line driver that adapts the JBCustomizer and ForteCustomizer integrations to the
 * installed product. checkOptions reads the switches, builds the user interface (a Swing class
 * loaded by name, or the text DefaultUserInterface under -noedit), and selects which customizers
 * to offer. run optionally signals a waiting port, performs post-install or pre-uninstall steps,
 * and hands the selection to the interface. The interface calls back through a
 * CustomizationPerformer that updates the active customizers and saves their settings to
 * custom.properties in the user's home directory. The performer then lists collected messages,
 * launches an optional follow-up program on Windows, and exits the JVM unless -externalJVMShutdown
 * was given. run depends on fields that checkOptions fills, so checkOptions has to have run first.
 */
package com.midaza.tools.customization;

import com.midaza.product.Product;
import com.midaza.tools.customization.forte.ForteCustomizer;
import com.midaza.tools.customization.jbuilder.JBCustomizer;
import com.midaza.tools.customization.winnt.RegistryFinder;
import com.midaza.tools.customization.winnt.WindowsExec;
import com.midaza.tools.util.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class CustomizerApp extends Application {
    
    /**
     * Passed to every findLocationDir call; as a compile-time false constant it fixes that
     * argument to false everywhere.
     */
    public static final boolean DEBUG = false;
    
    // Marks a mode switch that was not given on the command line.
    public static final int NOT_REQUESTED = -1000; 

    public static final int AUTOMATIC = 2;

    /**
     * Read once per instance; a startsWith("Windows") test on it gates the registry JRE lookup and
     * the follow-up launch, and it also selects the installer steps.
     */
    private final String osName = System.getProperty("os.name");    
    
    /**
     * Taken from -fastobjectsdir; null when the switch is absent, which makes checkOptions return
     * false.
     */
    private File poetInstDir;
    private Product poetProduct;
    
    private boolean useGui;
    private boolean removeAllowed;
    
    /**
     * Customizers chosen by one of the selection strategies; this is the list given to the UI and
     * walked by init, update and store.
     */
    private List selectedCustomizerList;
    /**
     * Fixed candidate list, rebuilt on every checkOptions call with exactly one JBCustomizer and
     * one ForteCustomizer.
     */
    private List possibleCustomizerList;
    
    /**
     * From -javadir; if absent, getJavaDir fills it lazily from the Windows registry.
     */
    private File javaDir;
    /**
     * -1 when -port is missing, unparsable or below 1; signalStartUp connects only for positive
     * values.
     */
    private int portNr;
    /**
     * Command from -exec, run after customization finishes or is cancelled; null means nothing is
     * launched.
     */
    private String followApp;
    private boolean doPostInstallSteps;
    private boolean doPreUninstallSteps;
    private CustomizationUI userInterface;

    /**
     * When true, the performer callbacks return instead of calling System.exit, leaving the JVM
     * running.
     */
    boolean externalJVMShutdown; 
    
    // Persistent recall mode stuff:
    private static final String propFileName = "custom.properties";
    /**
     * Built lazily by getPersistentPropFile and reused afterwards.
     */
    private File persistentPropFile;

    /**
     * Null until readPersistentProperties runs; after that it is never null, because a failed read
     * installs an empty Properties object.
     */
    private Properties persistentProperties;        
        
    /**
     * Constructor for CustomizerApp.
     * @param args the command line arguments; see {@link #usage()} for the
     * supported switches.
     */
    public CustomizerApp(String[] args) {
        // Only passes the arguments to Application; switch parsing happens later in checkOptions.
        super(args);
    }
    
    /**
     * Stops at the first customizer whose check fails, so later customizers are not checked at
     * all.
     */
    private boolean checkAllCustomizers() {
        Iterator iterator = this.selectedCustomizerList.iterator();
        
        while(iterator.hasNext()){
            if(!checkCustomizer((Customizer)iterator.next())){
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * The product is set before isActive is queried. Inactive customizers pass without check, and
     * a check failure is printed and turned into false.
     */
    private boolean checkCustomizer(Customizer customizer) {
        customizer.setPoetProduct(this.poetProduct);
        if(customizer.isActive()) {
            try {
                customizer.check();
            } catch (ConfigurationInconsistentException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Order matters here: the interface and the product must exist before determineCustomizers.
     * The recall path reads the properties file from a directory named by the product, and it
     * reports read failures through the interface.
     */
    protected boolean checkOptions() {

        this.selectedCustomizerList = new Vector();
        this.possibleCustomizerList = new Vector();
        
        this.possibleCustomizerList.add(new JBCustomizer());
        this.possibleCustomizerList.add(new ForteCustomizer());
        
        this.useGui = false;
        // The GUI is the default; only -noedit selects the text interface.
        this.useGui = !this.hasOption("noedit");
        if (this.useGui) {
            try {
                // Any failure to load, instantiate or cast the GUI class is wrapped in a
                // RuntimeException and stops startup.
                this.userInterface = (CustomizationUI) Class.forName("com.midaza.tools.customization.gui.SwingCustomization").newInstance();    
            }catch (Exception e) {
                throw new RuntimeException(String.valueOf(e));
            }
        } else {
            final DefaultUserInterface dui = new DefaultUserInterface();
            
            // -results sends the final message listing to a file instead of standard output.
            final File file = this.determineFileFromCmdLine("results");
            if (file != null){
                try {
                    final FileOutputStream fileStream = new FileOutputStream(file);
                    dui.setPrintStream(new PrintStream(fileStream));
                }catch (IOException e) {
                    // FileOutputStream signals an uncreatable file with FileNotFoundException, an
                    // IOException, which is caught here.
                    throw new RuntimeException("Cannot redirect output to: " + file.getAbsolutePath());
                }            
            }
            this.userInterface = dui;
        }
         
        this.doPostInstallSteps = this.hasOption("install");
        // Bounds 1 to Integer.MAX_VALUE, so -port 0 or -port -5 gives the default -1 and no
        // startup signal.
        this.portNr = this.determineIntFromCmdLine("port", 1, Integer.MAX_VALUE, -1);
        this.javaDir = this.determineFileFromCmdLine("javadir");
        this.followApp = this.getOption("exec", null);
        this.doPreUninstallSteps = this.hasOption("uninstall");
        
        // The two switches are mutually exclusive because run performs at most one of the two step
        // sets.
        if (this.doPostInstallSteps && this.doPreUninstallSteps) {
            System.err.println("Cannot install and uninstall at the same time.");
            return false;
        }
        
        this.poetInstDir = this.determinePoetDir();
            
        try {
            this.poetProduct = this.determinePoetProduct();
        } catch (final Exception e) {
            System.err.println(e);
            return false;
        }
        
        this.removeAllowed = !this.hasOption("noremove"); 

        this.externalJVMShutdown = this.hasOption("externalJVMShutdown");       

        // Both sizes accept 0 to 1000. For example, -minwidth 1200 prints a range warning and
        // yields 0.
        final int minWidth = this.determineIntFromCmdLine("minwidth",
            0, 1000, 0
        );
        final int minHeight = this.determineIntFromCmdLine("minheight",
            0, 1000, 0
        );

        // The interface is configured before determineCustomizers so that messages emitted during
        // selection reach it.
        this.userInterface.setMinSize(minWidth, minHeight);
        this.userInterface.setRemoveAllowed(this.removeAllowed);
        this.userInterface.setPoetProduct(this.poetProduct);
        
        // Fills selectedCustomizerList; the reads it triggers go through userInterface and
        // poetProduct, both set above.
        this.determineCustomizers();
        
        if (this.poetProduct == null) {
            System.err.println("Missing FastObjects product.");
            return false;
            
        }
        // Only reported here; the combined test below still yields false for a missing directory.
        if (this.poetInstDir == null) {
            System.err.println("Missing FastObjects directory.");
        }

        if (super.hasUnusedArgs()) {
            System.err.println("unused switch. ");
        }
            
        // Succeeds only with a product, an install directory and no leftover switches.
        return this.poetProduct != null && this.poetInstDir != null && !super.hasUnusedArgs();    
    }
    
    /**
     * Offers every candidate. One whose location cannot be found is forced to mode 0, whatever was
     * asked. For example, -all 1 with only the JBCustomizer location found gives JBCustomizer mode
     * 1 and ForteCustomizer mode 0.
     */
    private void chooseAllCustomizers(int mode) {
        this.selectedCustomizerList.addAll(this.possibleCustomizerList);
        
        for (Iterator iter = this.selectedCustomizerList.iterator(); iter.hasNext();) {
            Customizer element = (Customizer)iter.next();
            // if the customizer cannot be found, don't offer -- 
            // no matter what is requested:
            if (element.getLocationDir() == null) {
                // The return value is ignored here; the check below rereads getLocationDir to
                // decide the mode.
                element.findLocationDir(DEBUG);
            }   
            element.setRequestedMode(
                element.getLocationDir() == null
                    ? 0
                    : mode
            );                  
        } 
    }
    
    /**
     * Customizers are initialised before the UI sees them. DefaultUserInterface calls
     * doCustomization straight from editAllCustomizers, so in -noedit mode the whole run completes
     * inside this call.
     */
    private void customize() {

        this.initCustomizers();
        this.userInterface.setCustomizationPerformer(
            new CustomizationPerformer() {

                // The settings file is reread after the updates and just before storing. Values
                // for customizers that are not stored stay as they were on disk; the stored ones
                // overwrite theirs.
                public void doCustomization() {
                    try{
                        updateActiveCustomizers();
                        try {
                            readPersistentProperties();
                            
                            // useGui serves as the onlyActive flag: with the GUI, only active
                            // customizers are saved; with -noedit, every selected one is saved.
                            storeCustomizers(CustomizerApp.this.useGui);
                            writePersistentProperties();
                        } catch (IOException e) {
                            CustomizerApp.this.userInterface.userMsg(
                                new Message(
                                    "Storage of customization settings",
                                    e.toString()
                                )
                            );
                        }
            
                        // Messages are listed only if some were collected; with
                        // DefaultUserInterface only userMsg calls count, not userInfo.
                        if (CustomizerApp.this.userInterface.getMsgNumber() > 0) {
                            CustomizerApp.this.userInterface.listMessages();
                        }
                        
                        execFollowApplication();
                    }finally{
                        // The interface is always told that work is over, even if updating or the
                        // launch throws; in that case the exit below is not reached.
                        CustomizerApp.this.userInterface.finishedCustomization();
                    }
                    if (!CustomizerApp.this.externalJVMShutdown) {
                        // Exit status 0 marks completed customization; cancellation exits with 1.
                        System.exit(0);
                    }
                }    
                
                // Cancelling skips updates and saving, but still launches the follow-up program.
                public void cancelCustomization() {
                    try{
                        execFollowApplication();
                    }finally{
                        CustomizerApp.this.userInterface.finishedCustomization();                        
                    }
                    
                    if (!CustomizerApp.this.externalJVMShutdown) {
                        System.exit(1);
                    }
                }

            }
        );

        this.userInterface.editAllCustomizers(this.selectedCustomizerList);
    }
    
    private void determineCustomizers() {
        // Uninstall ignores the selection switches and recalls the saved customizers in mode -1,
        // the remove mode.
        if (this.doPreUninstallSteps) {
            this.recallCustomizers(-1);
        } else {
            // Each mode must lie between -1 and 1; a missing or invalid value yields
            // NOT_REQUESTED, as if the switch were absent.
            final int guessMode = this.determineIntFromCmdLine("guess", -1, 1, NOT_REQUESTED);
            final int recallMode = this.determineIntFromCmdLine("recall", -1, 1, NOT_REQUESTED);
            final int allMode = this.determineIntFromCmdLine("all", -1, 1, NOT_REQUESTED);
            final int explicitMode = this.determineIntFromCmdLine("explicit", -1, 1, NOT_REQUESTED);
            
            // Precedence is guess, explicit, all, then recall. For example, -all 1 -guess 0 uses
            // guess with mode 0. For -explicit only its presence matters; each customizer's mode
            // comes from its own switch.
            if (guessMode != NOT_REQUESTED) {
                this.guessCustomizers(guessMode);
            } else if (explicitMode != NOT_REQUESTED) {
                this.explicitChooseCustomizers();
            } else if (allMode != NOT_REQUESTED) {
                this.chooseAllCustomizers(allMode);
            }else if (recallMode != NOT_REQUESTED) {
                this.recallCustomizers(recallMode);
            } else {
                // No selection switch was specified, resort to 'recall' in add mode.
                this.recallCustomizers(1);
            }
        }
    }
    
    
    //
    // Property query helpers:
    //
    private File determineFileFromCmdLine(String propName) {
        // Returns null when the switch is absent; the path is not checked for existence.
        final String value = this.getOption(propName, null);

        if (value == null) {
            return null;
        }
        
        return new File(value);
    }
    
    /**
     * Returns detError when the switch is absent, unparsable, or outside the inclusive range
     * minBound to maxBound. For example, -guess 2 with bounds -1 to 1 prints a warning and returns
     * NOT_REQUESTED.
     */
    private int determineIntFromCmdLine(String propName, int minBound, int maxBound, int detError){
        final String userResponse = this.getOption(propName, null);

        int response = detError;
        if (userResponse != null) {
            try{
                response = Integer.parseInt(userResponse);
            }catch(Exception e){
                System.err.println("Error parsing value for switch: " + propName +": " + userResponse + ", assuming default: " + detError);
                response = detError;
            }            
            
            if (response < minBound || response > maxBound) {
                System.err.println("Integer out of range for switch: " + propName + " assuming default: " + detError + ".");
                response = detError;
            }
        }        
        return response;
    }
    
    /**
     * On systems other than Windows no JRE is located, and the install steps receive null unless
     * -javadir was given.
     */
    private File determineJreDir() {
        if (this.osName.startsWith("Windows")) {
            return this.determineJreDirWin32();
        } else {
            return null;
        }
    }

    /**
     * Makes two registry reads: CurrentVersion, then JavaHome under the key for that version. A
     * lookup exception or an unparsed result returns null with a message. A directory that does
     * not exist is still returned after a warning.
     */
    private File determineJreDirWin32() {
        final RegistryFinder finder = RegistryFinder.get();
        String jreDir;
        try {
            String version = finder.find(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment", 
                "CurrentVersion"
            );
            jreDir = finder.find(
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\Java Runtime Environment\\" + version, 
                "JavaHome"
            );
        } catch (final Exception e) {
            this.userInterface.userMsg(
                new Message(
                    "JRE Location",
                    "Registry lookup for JRE location failed: " + e.toString()
                )
            );
            return null;
        }
        if (jreDir == null) {
           this.userInterface.userMsg(
				new Message(
					"JRE Location", 
					"Registry lookup result for JRE location could not be parsed."
				) 
			);
           return null;
        } else {
            final File jre = new File(jreDir);
            if (!jre.exists()) {
                this.userInterface.userMsg(
					new Message(
						"JRE Location", 
						"JRE location '" + jre.getAbsolutePath()
							+ "'"
							+ " found in registry seems outdated."
					) 
				);
            }
            return jre;
        }
    }
        
    private File determinePoetDir() {
        // No default applies; without -fastobjectsdir the result is null.
        final String pdir = this.getOption("fastobjectsdir", null);
        
        if (pdir != null) {
            return new File(pdir);
        } else {
            return null;
        }        
    }
    
    /**
     * A DetermineException propagates to checkOptions, which prints it and fails.
     */
    private Product determinePoetProduct() throws Product.DetermineException {
        return Product.get();
    }
    
    /**
     * Only acts on Windows with -exec set; a launch failure is printed to standard error and not
     * rethrown.
     */
    private void execFollowApplication() {
        if (this.followApp != null && this.osName.startsWith("Windows")) {
            final WindowsExec exec = new WindowsExec();
            try {
                exec.run(new String[] { this.followApp }, true);
            } catch (final Exception e) {
                System.err.println("Could not execute: " + this.followApp);
            }
        }
    }
    
    /**
     * Selects only customizers that have their own switch, named by the lowercase short name, such
     * as -jbuilder 1 in the usage text. The location comes from the matching -<short name>dir
     * switch; a search is the fallback when that switch is absent.
     */
    private void explicitChooseCustomizers() {
        for (Iterator iter = this.possibleCustomizerList.iterator(); iter.hasNext();) {
            Customizer element = (Customizer)iter.next();
            final int requestedMode = this.determineIntFromCmdLine(
                element.getShortName().toLowerCase(), 
                -1, 1, NOT_REQUESTED
            );
            
            if (requestedMode == NOT_REQUESTED) {
                continue;
            }
            
            this.selectedCustomizerList.add(element);
            element.setRequestedMode(requestedMode);
            
            element.setLocationDir(
                this.determineFileFromCmdLine(
                    (element.getShortName() + "dir").toLowerCase()
                )
            );            
            if (element.getLocationDir() == null) {
                element.findLocationDir(DEBUG);
            }
        }        
    }
    
    /**
     * Cached after the first lookup, so the registry is queried at most once; it is queried again
     * only when the lookup returned null.
     */
    private File getJavaDir() {
        if (this.javaDir == null) {
            this.javaDir = this.determineJreDir();
        } 
        return this.javaDir;   
    }           
    
    /**
     * Resolves to the product's user directory under user.home, with custom.properties inside it.
     */
    private File getPersistentPropFile() {
        if (this.persistentPropFile == null) {
            this.persistentPropFile = new File(this.getPersistentUserDir(), propFileName);
        }
        
        return this.persistentPropFile;
    }
    
    /**
     * Requires poetProduct to be set, since the directory name comes from the product.
     */
    private File getPersistentUserDir() {
        final String userHome = System.getProperty("user.home");

        return new File(userHome, this.poetProduct.getUserDirFileName());
    }
    
    private int getSignalPortNr() {
        return this.portNr;
    }

    public String getTitle() {
        return  "Customizer";
    }
    
    /**
     * Selects only customizers whose automatic search succeeds, all with the same mode; for
     * example, -guess 1 adds every customizer that was found.
     */
    private void guessCustomizers(int mode) {
        for (Iterator iter = this.possibleCustomizerList.iterator(); iter.hasNext();) {
            Customizer element = (Customizer)iter.next();
            if (element.findLocationDir(DEBUG)) {
                this.selectedCustomizerList.add(element);
                element.setRequestedMode(mode);
            }
        }
    }
        
    /**
     * Sets output sink, product and install directory, then searches the location and initialises;
     * this runs for each selected customizer before the UI is shown.
     */
    private void initCustomizers() {
        for (Iterator iter = this.selectedCustomizerList.iterator(); iter.hasNext();) {
            Customizer element = (Customizer)iter.next();
            element.setOutputs(this.userInterface);
            element.setPoetProduct(this.poetProduct);
            element.setPoetInstDir(this.poetInstDir);
            element.findLocationDir(DEBUG);
            element.init();
        }
    }
        /** Main program
    * @param args
    */
    public static void main(String[] args) {
        (new CustomizerApp(args)).run(); 
    }
    
    /**
     * The installer implementation is chosen from the product and the OS name, and receives the
     * JRE directory and the install directory before it runs.
     */
    private void postInstall() throws CustomizationException {
        final InstallerSteps installerSteps =
            AbstractInstall.getInstallerSteps(this.poetProduct, this.osName);
        
        installerSteps.setJavaDir(this.getJavaDir());
        installerSteps.setInstDir(this.poetInstDir);
        installerSteps.runInstall(this.userInterface);
    }
    
    /**
     * Unlike install, uninstall sets no JRE directory.
     */
    private void preUninstall() throws CustomizationException {
        final InstallerSteps installerSteps =
            AbstractInstall.getInstallerSteps(this.poetProduct, this.osName);
        
        installerSteps.setInstDir(this.poetInstDir);
        installerSteps.runUninstall(this.userInterface);
    }
    
    /**
     * Each call replaces persistentProperties. The loaded set is assigned only after load
     * succeeds; otherwise an info message is issued and an empty set is used.
     */
    private void readPersistentProperties() {
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(this.getPersistentPropFile());
            props.load(in);
            this.persistentProperties = props;
        } catch (IOException e) {
            this.userInterface.userInfo(
                new Message(
                    this.getPersistentPropFile(), 
                    "User's properties file does not exists or could not be read."
                )
            ); 
            this.persistentProperties = new Properties();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
    
    /**
     * Every candidate is added to the selection. Only those that initFromProperties reports as
     * active in the saved settings get the given mode; the others keep whatever mode they already
     * had.
     */
    private void recallCustomizers(int mode) {
        this.readPersistentProperties();
        
        for (Iterator iter = this.possibleCustomizerList.iterator(); iter.hasNext();) {
            final Customizer element = (Customizer)iter.next();
            if (element.getLocationDir() == null) {
                element.findLocationDir(DEBUG);
            }
            final boolean wasActiveInProperties =
                element.initFromProperties(this.persistentProperties);
            if (wasActiveInProperties) {
                element.setRequestedMode(mode);
            }
            this.selectedCustomizerList.add(element);
        }    
    }
    
    /**
     * The startup signal goes out first. At most one of install and uninstall runs, and its
     * failure is only reported; customize then always runs.
     */
    public void run() {
        this.signalStartUp();
        
        if (this.doPostInstallSteps) {
            try {
                this.postInstall();
            } catch (final CustomizationException e) {
                this.userInterface.userMsg(
                    new Message(
                        "Post installation steps",
                        e.getMessage()
                    )
                );
            }            
        } else if (this.doPreUninstallSteps) {
            try {
                this.preUninstall();
            } catch (final CustomizationException e) {
                this.userInterface.userMsg(
                    new Message(
                        "Pre-uninstall",
                        e.getMessage()
                    )
                );                
            }
        }
        this.customize();        
    }
    
    private void signalStartUp() {
        final int signalPortNr = this.getSignalPortNr();
        // Only a connection is made; a failure is printed, and startup continues.
        if (signalPortNr > 0) {
            final SocketSender socket = new SocketSender();
            try {
                socket.connect(signalPortNr);
                System.out.println("Sent startup signal to port " + signalPortNr);
            } catch (Exception e) {
                System.out.println("Could not signal startup on port " + signalPortNr + ": " + e.toString());
            }
        }        
    }
    
    private void storeCustomizers(boolean onlyActive) {        
        for (Iterator iter = this.selectedCustomizerList.iterator(); iter.hasNext();) {
            Customizer element = (Customizer)iter.next();     
            // With onlyActive false, inactive customizers are saved too.
            if (onlyActive && !element.isActive()) {
                continue;
            }
            element.saveIntoProperties(this.persistentProperties);
        }
    }
    
    private void updateActiveCustomizers() {
        for (Iterator iter = this.selectedCustomizerList.iterator(); iter.hasNext();) {
            final Customizer element = (Customizer)iter.next();    
            
            try {
                // Only active customizers are updated. A failure in one is reported under its
                // short name, and the loop continues with the next.
                if (element.isActive()) {
                    element.update();
                }
            } catch (final ConfigurationInconsistentException e) {
                this.userInterface.userMsg(
                    new Message(
                        element.getShortName() + " Customization",
                        e.getMessage()
                    )
                );    
            } catch (final IOException e) {
                this.userInterface.userMsg(
                    new Message(
                        element.getShortName() + " Customization",
                        e.toString()
                    )
                );                    
            }
        }    
    }

    /**
     * Also sends the startup signal, so a process waiting on -port is released even when the tool
     * does not launch.
     */
    public void usage() {
        this.signalStartUp();
        
        System.out.println("Please use the following arguments: ");
        System.out.println("-fastobjectsdir <DIRECTORY> [-port <PORT_NUMBER>] [-product {oss|navajo}] [-install [-javadir <JRE_DIR>]] [-minwidth <PIXELNUM>] [-minheight <PIXELNUM>] [-noedit [-results <RESULTS_FILE>] | -noremove] [-uninstall | (-all <mode>) | (-guess <mode>) | (-recall <mode>) | (-explicit <mode> [-jbuilder <mode> [-jbuilderdir <JBUILDER_DIR>]] [-forte <mode> [-fortedir <FORTE_DIR>]])]");
        System.out.println("mode is among -1, 0, or 1, meaning remove, leave, or add, respectively.");

        System.out.println("'-all' offers 'skip' for those components that cannot be found automtically"
            +" and the specified mode for the rest."
        );
        System.out.println("-guess' offers those components that can be found automtically.");
        System.out.println("'-recall' offers the components as stored in the user's profile"
            + " (to be found in user's directory)"
            + " or 'skip' for all the others."
        );
        System.out.println("'-explicit' lets cmd-line determine explicitly which components are offered.");
        System.out.println("If product is not specified, an attemp is made to determine it via the classpath.");
        
        System.out.println("'-noedit' surpresses GUI - the requested customization are attempted silently.");
        System.out.println("'-externalJVMShutdown' will just hide the GUI but not exit the customizer");

        // Relies on userInterface having been set by checkOptions.
        this.userInterface.message("Customization Tool not launched.  See standard out for details.");
    }
    
    private void writePersistentProperties() throws IOException {

        // mkdirs returns true only if it created the directory, so the info message appears only
        // on first use.
        if (this.getPersistentUserDir().mkdirs()) {
            this.userInterface.userInfo(
                new Message(
                    this.getPersistentUserDir(), 
                    "Created fresh directory."
                )
            ); 
        }
        final FileOutputStream out = new FileOutputStream(this.getPersistentPropFile());
        try {
            this.persistentProperties.store(
                out, 
                "FastObjects Customizer Properties File"
            );
        } finally {
            // The stream is closed even when store throws, and the exception still reaches
            // doCustomization.
            out.close();
        }
    } 
}

package com.midaza.tools.ide.forte;

import com.midaza.tools.ide.ConfigurableRegistrationInteraction;
import com.midaza.tools.ide.forte.ptjwizard.PtjCompilerWizardDescriptor;
import com.midaza.tools.ide.forte.ptjwizard.PtjCompilerWizardModel;

import java.awt.Dialog;
import java.beans.FeatureDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.openide.NotifyDescriptor;
import org.openide.Places;
import org.openide.TopManager;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.compiler.CompilerType;
import org.openide.cookies.CompilerCookie;
import org.openide.execution.Executor;
import org.openide.execution.NbClassPath;
import org.openide.execution.ProcessExecutor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Node.Property;
import org.openide.nodes.Node.PropertySet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * CompilerType for FastObject processing of Java source files.
 * <p>
 * <code>enhancePath</code> is stored as a weak reference; when de-serialized,
 * the right file system is looked up by name. If it cannot be found, the
 * static field <code>EP_INVALID</code> is used as a place-holder.
 */
public class PtjCompilerType extends CompilerType {
    /**
     * Not transient, so the debug switch is saved with the instance. All debug output goes to the
     * standard streams.
     */
    private boolean debug = false;

    public final static String CREATE = "create";

    public final static String UPDATE = "update";

    static final long serialVersionUID = -2014966842744960963L;

    /**
     * Marker written to epFSName for the placeholder. A real file system whose system name equals
     * this text is read back as EP_INVALID.
     */
    private final static String INVALID_EP_NAME = "Invalid EnhancePath";

    /**
     * Static placeholder returned by <code>getEnhancePath()</code> if the right
     * file system is not currently available.
     */
    public static final FileSystem EP_INVALID = new LocalFileSystem();

    /**
     * Field that keeps the value of property enhancePath. 
     */
    transient private Reference enhancePath = null;

    /**
     * System name of the enhancePath file system, used for (de-)serialization.
     */
    private String epFSName;

    /**
     * Field that keeps the value of property registerMethod. 
     */
    private String registerMethod = "";

    /**
     * Field that keeps the value of property doRegister. 
     */
    private boolean doRegister = true;

    /**
     * Field that keeps the value of property doEnhance. 
     */
    private boolean doEnhance = true;

    /**
     * Field that keeps the value of property compileJavaSources. 
     */
    private boolean compileJavaSources = true;

    /**
     * Field that keeps the value of property createAfterUpdateFails. 
     */
    private int createAfterUpdateFails = ConfigurableRegistrationInteraction.ASK;

    /**
     * Field that keeps the value of property updateAfterCreateFails. 
     */
    private int updateAfterCreateFails = ConfigurableRegistrationInteraction.ASK;

    /**
     * Field that keeps the value of property commitModification. 
     */
    private int commitModification = ConfigurableRegistrationInteraction.ASK;

    /**
     * Field that keeps the value of property extraOptions. 
     */
    private String extraOptions = "";

    /**
     * Fallback working directory, set through <code>setDefaultWorkingDir</code>.
     * Used by <code>guessWorkingDir</code> when no Java settings node exists
     * and the <code>ProcessExecutor</code> gives no working directory.
     */
    private static File defaultWorkingDir;

    /**
     * Field that keeps the value of property workingDir. 
     */
    private File workingDir;

    /**
     * Field that keeps the value of property schema. 
     */
    private String mySchema;

    /**
     * Field that keeps the value of property database. 
     */
    private String myDatabase;

    /**
     * Set in the constructor from the running platform version. It is not transient, so a
     * deserialized instance keeps the value stored with it instead of recomputing it.
     */
    boolean f4jVersionGreater1;

    /**
     * Guards prepareJob against re-entrant calls.
     */
    private boolean _norecurse = false;

    /**
     * Lazily filled Class caches. An unsynchronized race only repeats the lookup, which yields the
     * same class.
     */
    static Class ptjCompilerTypeClass;

    static Class ptjCompilerGroupClass;

    static Class compileCookieClass;

    static Class buildCookieClass;

    static Class dataFolderClass;

    static Class processExecutorClass;

    static Class javaSettingsClass;

    public PtjCompilerType() {
        if (debug) {
            System.out.println("PtjCompilerType.<init>.");
        }

        // Only a version whose first two dot-separated tokens are "1" and "0", such as "1.0.4",
        // clears the flag. "1.1", "3.0" or a single-token value like "2" leave it true.
        String specVersion = System.getProperty("org.openide.specification.version");
        this.f4jVersionGreater1 = true;
        StringTokenizer st = new StringTokenizer(specVersion,".");
        if(st.countTokens()>=2) {
            String tok1 = st.nextToken();
            String tok2 = st.nextToken();
            if(tok1.equals("1") && tok2.equals("0")) {
                this.f4jVersionGreater1 = false;
            }
        }
    }

    /**
     * Turns a missing class into an Error, so the cached Class fields can be filled inline within
     * expressions without a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * The resource bundle is looked up next to this class. The Class is cached after the first
     * call.
     */
    protected String displayName() {
        return NbBundle.getBundle((ptjCompilerTypeClass != null) ? ptjCompilerTypeClass
                : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")))
                .getString("LBL_compiler_type");
    }

    /**
     * Only for debugging purposes!!
     */
    private static void dumpPropertySet(
            org.openide.nodes.Node.PropertySet prSet) {
        System.out.println("***props: ");
        System.out.println("set: " + prSet);

        Property[] props = prSet.getProperties();

        for (int indi = 0; indi < props.length; indi++) {
            System.out.print(((FeatureDescriptor) props[indi]).getName() + ": ");
            System.out.println(props[indi].toString());
        }
    }

    /**
     * Only for debugging purposes!!
     */
    private static void dumpSettings() {
        Places.Nodes nodes = TopManager.getDefault().getPlaces().nodes();
        Node projectSettingNodes = nodes.project();
        System.out.println("Project settings are: " + projectSettingNodes);

        Children settingNodes = projectSettingNodes.getChildren();
        Node[] projNodes = settingNodes.getNodes();
        System.out.println("Project setting nodes are: "
                + java.util.Arrays.asList(projNodes));
        System.out.println("****************************************");

        for (int indi = 0; indi < projNodes.length; indi++) {
            Node.PropertySet[] prSets = projNodes[indi].getPropertySets();
            String projName = ((FeatureDescriptor) projNodes[indi]).getName();
            System.out.println("(" + indi + ") name : " + projName);

            for (int indi2 = 0; indi2 < prSets.length; indi2++) {
                dumpPropertySet(prSets[indi2]);
            }
        }

        System.out.println("*********************************************");
        System.out.println();
    }

    /**
     * Fires only when the values differ both by identity and by equals. An equal String or a
     * freshly boxed equal int sends no event, and two nulls count as equal.
     */
    private void firePropertyChange0(java.lang.String propertyName,
                                     java.lang.Object oldValue,
                                     java.lang.Object newValue) {
        if ((oldValue == newValue)
                || ((oldValue != null) && oldValue.equals(newValue))) {
            if (debug)
                System.err.println("Property " + propertyName
                        + " remains the same at " + oldValue);
        } else {
            if (debug)
                System.err.println("Changing property " + propertyName
                        + " from " + oldValue + " to " + newValue);

            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Getter for property commitModification.
     * 
     * @return Value of property commitModification.
     */
    public int getCommitModification() {
        return this.commitModification;
    }

    /**
     * Getter for property compileJavaSources.
     * 
     * @return Value of property compileJavaSources.
     */
    public boolean getCompileJavaSources() {
        return this.compileJavaSources;
    }

    /**
     * Getter for property createAfterUpdateFails.
     * 
     * @return Value of property createAfterUpdateFails.
     */
    public int getCreateAfterUpdateFails() {
        return this.createAfterUpdateFails;
    }

    /**
     * Getter for property database.
     * 
     * @return Value of property database.
     */
    public java.lang.String getDatabase() {
        return this.myDatabase;
    }

    /**
     * Getter for property doEnhance.
     * 
     * @return Value of property doEnhance.
     */
    public boolean getDoEnhance() {
        return this.doEnhance;
    }

    /**
     * Getter for property doRegister.
     * 
     * @return Value of property doRegister.
     */
    public boolean getDoRegister() {
        return this.doRegister;
    }

    /**
     * Getter for property enhancePath.
     * 
     * @return Value of property enhancePath.
     */
    public org.openide.filesystems.FileSystem getEnhancePath() {
        if (this.enhancePath == null)
            return null;

        FileSystem fs = (FileSystem) this.enhancePath.get();
        if (fs == null) {
            // the referenced file system is gone; use the placeholder instead
            fs = EP_INVALID;
            this.enhancePath = new WeakReference(fs);
        }

        return fs;
    } //getEnhancePath

    /**
     * Finds the executor property by comparing display names with PROP_EXECUTOR from the Java
     * settings bundle. Returns null when no property matches, when the value is not a
     * ProcessExecutor, or when it cannot be read.
     */
    private ProcessExecutor getExecutor(Node javaSettingsNode) {
        if (debug)
            System.out.println("PtjCompilerType.getExecutor(). ");

        ResourceBundle rb = NbBundle
                .getBundle((javaSettingsClass != null) ? javaSettingsClass
                        : (javaSettingsClass = loadClass("org.netbeans.modules.java.settings.JavaSettings")));
        String desiredDisplayName = rb.getString("PROP_EXECUTOR");

        PropertySet[] javaSetProps = javaSettingsNode.getPropertySets();

        for (int indi = 0; indi < javaSetProps.length; indi++) {
            Property[] props = javaSetProps[indi].getProperties();

            for (int indi2 = 0; indi2 < props.length; indi2++) {
                String displName = ((FeatureDescriptor) props[indi2])
                        .getDisplayName();

                if (displName.equals(desiredDisplayName)) {
                    try {
                        return (ProcessExecutor) props[indi2].getValue();
                    } catch (ClassCastException ccex) {
                        if (debug) {
                            System.out.println("caught exception");
                            ccex.printStackTrace(System.out);
                        }
                        return null;
                    } catch (java.lang.IllegalAccessException iaex) {
                        if (debug) {
                            System.out.println("caught exception");
                            iaex.printStackTrace(System.out);
                        }
                        return null;
                    } catch (java.lang.reflect.InvocationTargetException iex) {
                        if (debug) {
                            System.out.println("caught exception");
                            iex.printStackTrace(System.out);
                        }

                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Getter for property extraOptions.
     * 
     * @return Value of property extraOptions.
     */
    public java.lang.String getExtraOptions() {
        return this.extraOptions;
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("com.midaza.tools.ide.forte.HOMEID");
    }

    /**
     * Returns the java node under properties
     * 
     * @return the proper node or <code>null</code>
     */
    private static Node getJavaSettings() {
        final String javaPropertyCeName = "CTL_Java_option";
        Places.Nodes nodes = TopManager.getDefault().getPlaces().nodes();

        Children children = nodes.project().getChildren();

        Node[] properties = children.getNodes();

        ResourceBundle rb = NbBundle
                .getBundle((javaSettingsClass != null) ? javaSettingsClass
                        : (javaSettingsClass = loadClass("org.netbeans.modules.java.settings.JavaSettings")));

        String designatedJavaName = rb.getString(javaPropertyCeName);

        for (int indi = 0; indi < children.getNodesCount(); indi++) {
            String nodeName = ((FeatureDescriptor) properties[indi]).getName();

            if (nodeName.equals(designatedJavaName)) {
                return properties[indi];
            }
        }

        return null;
    }

    /**
     * Getter for property registerMethod.
     * 
     * @return Value of property registerMethod.
     */
    public String getRegisterMethod() {
        return this.registerMethod;
    }

    /**
     * Collects the .java files reachable from the children of the project desktop folder, with
     * shadows resolved to their originals. The result is a Set, so a file reached twice appears
     * once.
     */
    public java.util.Set getRelatedSourceFiles() {
        Set result = new HashSet();

        Places.Nodes nodes = TopManager.getDefault().getPlaces().nodes();
        Node desktopNode = nodes.projectDesktop();
        DataFolder df = (DataFolder) desktopNode
                .getCookie((dataFolderClass != null) ? dataFolderClass
                        : (dataFolderClass = loadClass("org.openide.loaders.DataFolder")));

        DataFolder sourceFolder = df;
        // On platform 1.0 the sources are taken from the first desktop child that has a DataFolder
        // cookie. Later versions use the desktop folder itself.
        if (!this.f4jVersionGreater1) {
            /* in F4J 1.0 the sources are reached through the first child
             * of the project desktop that is a DataFolder
             */
            sourceFolder = null;
            for(Enumeration e = df.children();
                e.hasMoreElements();
            ) {
                DataObject dobj = (DataObject)e.nextElement();
                sourceFolder = (DataFolder)dobj.getCookie((dataFolderClass != null) ? dataFolderClass
                    : (dataFolderClass = loadClass("org.openide.loaders.DataFolder")));
                if(sourceFolder != null) {
                    break;
                }
            }
        }

        List oldList = new ArrayList();

        if (sourceFolder == null) {
            return result;
        }

        DataObject[] dobs = sourceFolder.getChildren();
        for (int indi = 0; indi < dobs.length; indi++) {
            // we need to get the original object AND not its DataShadow (if it is one)
            DataObject mydobj = dobs[indi];
            // A loop rather than a single step, since a shadow may point at another shadow.
            while (mydobj instanceof org.openide.loaders.DataShadow) {
                mydobj = ((org.openide.loaders.DataShadow) mydobj)
                        .getOriginal();
            }

            if (debug) {
                System.out.println("Adding "
                        + mydobj.getPrimaryFile().getName()
                        + " as possible Java source.");
            }

            oldList.add(mydobj.getPrimaryFile());
        }

        // and now look for java-files and files containing java-files in the
        // oldList
        for (int indi = 0; indi < oldList.size(); indi++) {
            Object obj = oldList.get(indi);
            FileObject fobj = (FileObject) obj;

            // getData(true) walks the folder recursively and yields only data files, so nested
            // folders need no explicit recursion.
            if (!fobj.isData()) {
                /* Hoppla, das ist ein Folder - also lesen wir seine Inhalte aus 
                 * - ok, hier nur Java-Dateien, also los! 
                 */
                for (Enumeration childrenObjects = fobj.getData(true); childrenObjects
                        .hasMoreElements();) {
                    Object obju = childrenObjects.nextElement();
                    FileObject fiobu = (FileObject) obju;

                    // The extension test is exact and case-sensitive: "Foo.JAVA" is skipped.
                    if (fiobu.getExt().equals("java"))
                        result.add(fiobu);
                }
            } else {
                if (debug)
                    System.out.print(fobj);

                if (fobj.getExt().equals("java")) {
                    result.add(fobj);

                    if (debug)
                        System.out.println(" is recognized as java-file");
                } else {
                    if (debug)
                        System.out.println(" is no java-file");
                }
            }
        }

        return result;
    }

    /**
     * Getter for property schema.
     * 
     * @return Value of property schema.
     */
    public String getSchema() {
        return this.mySchema;
    }

    /**
     * Getter for property updateAfterCreateFails.
     * 
     * @return Value of property updateAfterCreateFails.
     */
    public int getUpdateAfterCreateFails() {
        return this.updateAfterCreateFails;
    }

    /**
     * Getter for property workingDir.
     * 
     * @return Value of property workingDir.
     */
    public java.io.File getWorkingDir() {
        // A null working directory is guessed anew on every call and not stored, so it follows
        // later changes in the settings.
        if (workingDir == null) {
            return guessWorkingDir();
        } else
            return workingDir;
    }

    /**
     * Tries, in order: the working directory of the executor in the Java settings node. If there
     * is no such node, the default ProcessExecutor, and then defaultWorkingDir. When the settings
     * node exists but yields nothing, the result stays null. The result may be null.
     */
    private File guessWorkingDir() {
        if (debug)
            System.out.println("PtjCompilerType.guessWorkingDir(). ");

        File result = null;

        Node javaSettingsNode = getJavaSettings();

        if (javaSettingsNode != null) {
            ProcessExecutor pex = getExecutor(javaSettingsNode);
            if (pex != null) {
                result = pex.getWorkingDirectory();
            }
        } else {
            ProcessExecutor python = (ProcessExecutor) Executor
                    .find((processExecutorClass != null) ? processExecutorClass
                            : (processExecutorClass = loadClass("org.openide.execution.ProcessExecutor")));

            if (python != null) {
                result = python.getWorkingDirectory();
            }

            if (result == null) {
                result = defaultWorkingDir;
            }
        }

        if (debug)
            System.out.println("PtjCompilerType.guessWorkingDir: " + result);

        return result;
    }

    /**
     * Getter for property debug.
     * 
     * @return Value of property debug.
     */
    public boolean isDebug() {
        return this.debug;
    }

    /**
     * synchronized keeps other threads out. The _norecurse flag makes a nested call on the same
     * thread, made while x_prepareJob is still running, return without touching the job. The
     * finally block clears the flag even if preparation throws.
     */
    public synchronized void prepareJob(CompilerJob job, Class type,
                                        DataObject obj) {
        if (this._norecurse)
            return;

        try {
            this._norecurse = true;

            x_prepareJob(job, type, obj);

        } finally {
            this._norecurse = false;
        }
    }

    /**
     * Recursive method to print the array of data objects.
     */
    private void printDoArray(DataObject[] dobs, int depth) {
        for (int indi = 0; indi < dobs.length; indi++) {
            for (int indj = 0; indj < depth; indj++) {
                System.out.print("\t");
            }

            DataObject dob = dobs[indi];
            while (dob instanceof org.openide.loaders.DataShadow) {
                dob = ((org.openide.loaders.DataShadow) dob).getOriginal();
            }

            System.out.println(dob);

            if (dob instanceof org.openide.loaders.DataFolder) {
                printDoArray(((org.openide.loaders.DataFolder) dob)
                        .getChildren(), (depth + 1));
            }
        }
    }

    /**
     * Resolves epFSName back into a file system. A null name leaves enhancePath null. The
     * INVALID_EP_NAME marker, or a name that matches no file system in the repository, gives the
     * EP_INVALID placeholder. Serialization calls it after the fields are read.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        if (debug)
            System.out.println("PtjCompilerType.readObject(): (0)" + this);
        ois.defaultReadObject();

        if (this.epFSName == null)
            return;

        // setup enhancePath
        FileSystem fs = EP_INVALID;
        if (INVALID_EP_NAME.equals(this.epFSName)) {
            // nothing to do...

        } else {
            Enumeration fss = TopManager.getDefault().getRepository()
                    .fileSystems();
            while (fss.hasMoreElements()) {
                FileSystem thisFS = (FileSystem) fss.nextElement();
                if (thisFS.getSystemName().equals(this.epFSName)) {
                    fs = thisFS;
                    break;
                }
            }
        }
        this.enhancePath = new WeakReference(fs);

        if (debug)
            System.out.println("PtjCompilerType.readObject(): (1)" + this);

    }

    /**
     * Setter for property commitModification.
     * 
     * @param commitModification New value of property commitModification.
     */
    public synchronized void setCommitModification(int commitModification) {
        int oldCommitModification = this.commitModification;
        this.commitModification = commitModification;
        this.firePropertyChange0("commitModification", new Integer(
                oldCommitModification), new Integer(this.commitModification));
    }

    /**
     * Setter for property compileJavaSources.
     * 
     * @param compile New value of property compileJavaSources.
     */
    public synchronized void setCompileJavaSources(boolean compile) {
        // Boolean setters return early when nothing changes and fire with the shared Boolean
        // constants.
        if (compile == this.compileJavaSources)
            return;

        this.compileJavaSources = compile;

        if (compile) {
            this.firePropertyChange0("compileJavaSources", Boolean.FALSE,
                    Boolean.TRUE);
        } else {
            this.firePropertyChange0("compileJavaSources", Boolean.TRUE,
                    Boolean.FALSE);
        }
    }

    /**
     * Setter for property createAfterUpdateFails.
     * 
     * @param createAfterUpdateFails New value of property
     *            createAfterUpdateFails.
     */
    public synchronized void setCreateAfterUpdateFails(
            int createAfterUpdateFails) {
        int oldCreateAfterUpdateFails = this.createAfterUpdateFails;
        this.createAfterUpdateFails = createAfterUpdateFails;
        this.firePropertyChange0("createAfterUpdateFails", new Integer(
                oldCreateAfterUpdateFails), new Integer(
                this.createAfterUpdateFails));
    }

    /**
     * Setter for property database.
     * 
     * @param database New value of property database.
     */
    public void setDatabase(java.lang.String database) {
        String oldDatabase = this.myDatabase;
        this.myDatabase = database;
        this.firePropertyChange0("database", oldDatabase, this.myDatabase);
    }

    /**
     * Setter for property debug.
     * 
     * @param debug New value of property debug.
     */
    public synchronized void setDebug(boolean debug) {
        if (debug == this.debug)
            return;

        this.debug = debug;

        if (debug) {
            this.firePropertyChange0("debug", Boolean.FALSE, Boolean.TRUE);
        } else {
            this.firePropertyChange0("debug", Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * Static, so it is shared by every instance. It is consulted only when no Java settings node
     * exists.
     */
    static void setDefaultWorkingDir(File defWorkingDir) {
        defaultWorkingDir = defWorkingDir;
    }

    /**
     * Setter for property doEnhance.
     * 
     * @param doEnhance New value of property doEnhance.
     */
    public synchronized void setDoEnhance(boolean doEnhance) {
        if (doEnhance == this.doEnhance)
            return;

        this.doEnhance = doEnhance;

        if (doEnhance) {
            this.firePropertyChange0("doEnhance", Boolean.FALSE, Boolean.TRUE);
        } else {
            this.firePropertyChange0("doEnhance", Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * Setter for property doRegister.
     * 
     * @param doRegister New value of property doRegister.
     */
    public synchronized void setDoRegister(boolean doRegister) {
        if (doRegister == this.doRegister)
            return;

        this.doRegister = doRegister;

        if (doRegister) {
            this.firePropertyChange0("doRegister", Boolean.FALSE, Boolean.TRUE);
        } else {
            this.firePropertyChange0("doRegister", Boolean.TRUE, Boolean.FALSE);
        }
    }

    /**
     * Setter for property enhancePath.
     * 
     * @param enhancePath New value of property enhancePath.
     */
    public synchronized void setEnhancePath(
            org.openide.filesystems.FileSystem enhancePath) {
        // The comparison goes through getEnhancePath, so a collected reference already reads as
        // EP_INVALID here.
        FileSystem original = this.getEnhancePath();

        // check enhancePath's actual modification
        if (enhancePath == original)
            return;

        if ((enhancePath != null) && (original != null))
            if (enhancePath.equals(original))
                return;

        // The reference is weak, so this type does not keep the file system alive. Once nothing
        // else holds it, the getter reports EP_INVALID. Passing null clears the path, and
        // x_prepareJob then falls back to the configuration file's own file system root.
        this.enhancePath = (enhancePath == null) ? null : new WeakReference(
                enhancePath);
        this.firePropertyChange0("enhancePath", original, enhancePath);

    } //setEnhancePath

    /**
     * Setter for property extraOptions.
     * 
     * @param extraOptions New value of property extraOptions.
     */
    public synchronized void setExtraOptions(java.lang.String extraOptions) {
        String oldExtraOptions = this.extraOptions;
        this.extraOptions = extraOptions;
        this.firePropertyChange0("extraOptions", oldExtraOptions,
                this.extraOptions);
    }

    /**
     * Setter for property registerMethod.
     * 
     * @param registerMethod New value of property registerMethod.
     */
    public synchronized void setRegisterMethod(String registerMethod) {
        String oldRegisterMethod = this.registerMethod;
        this.registerMethod = registerMethod;
        this.firePropertyChange0("registerMethod", oldRegisterMethod,
                this.registerMethod);
    }

    /**
     * Setter for property schema.
     * 
     * @param schema New value of property schema.
     */
    public void setSchema(java.lang.String schema) {
        String oldSchema = this.mySchema;
        this.mySchema = schema;
        this.firePropertyChange0("schema", oldSchema, this.mySchema);
    }

    /**
     * Setter for property updateAfterCreateFails.
     * 
     * @param updateAfterCreateFails New value of property
     *            updateAfterCreateFails.
     */
    public synchronized void setUpdateAfterCreateFails(
            int updateAfterCreateFails) {
        int oldUpdateAfterCreateFails = this.updateAfterCreateFails;
        this.updateAfterCreateFails = updateAfterCreateFails;
        this.firePropertyChange0("updateAfterCreateFails", new Integer(
                oldUpdateAfterCreateFails), new Integer(
                this.updateAfterCreateFails));
    }

    /**
     * Setter for property workingDir.
     * 
     * @param workingDir New value of property workingDir.
     */
    public synchronized void setWorkingDir(java.io.File workingDir) {
        File oldWorkingDir = this.workingDir;
        this.workingDir = workingDir;
        this.firePropertyChange0("workingDir", oldWorkingDir, this.workingDir);
    }

    /**
     * Leaves out the enhance path and the three int interaction settings.
     */
    public String toString() {
        return "PtjCompilerType [" + this.registerMethod + ", "
                + this.doRegister + ", " + this.doEnhance + ", "
                + this.workingDir + ", " + this.mySchema + ", "
                + this.myDatabase + ", " + "(" + this.extraOptions + ")"
                + "] ";
    }

    /**
     * enhancePath is transient, so only the file system's system name is stored, in epFSName. Null
     * is stored as null, the placeholder as INVALID_EP_NAME, and anything else as getSystemName().
     * getEnhancePath is called first, so a collected reference is saved as the placeholder marker.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {

        FileSystem fs = this.getEnhancePath();
        if (fs == null) {
            this.epFSName = null;

        } else if (fs == EP_INVALID) {
            this.epFSName = INVALID_EP_NAME;

        } else {
            this.epFSName = fs.getSystemName();
        }

        if (debug)
            System.out.println("PtjCompilerType.writeObject(): " + this);

        oos.defaultWriteObject();
    }

    private void x_prepareJob(org.openide.compiler.CompilerJob job,
                              java.lang.Class type,
                              org.openide.loaders.DataObject obj) {
        if (debug)
            System.out.println("Preparing " + type.getName() + " job for "
                    + obj.getName());

        PrintWriter out = TopManager.getDefault().getIO(
                NbBundle.getBundle((ptjCompilerGroupClass != null) ? ptjCompilerGroupClass
                        : (ptjCompilerGroupClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                        .getString("LBL_OutputTab"), false).getOut();

        // Only FastObjects configuration or jdo data objects are accepted. Anything else is
        // reported to the user and the output tab, and the job stays unchanged.
        if (!((obj instanceof ConfFileDataObject) || (obj instanceof JdoFileDataObject))) {
            TopManager.getDefault().notifyException(
                    new IllegalArgumentException(obj.getName()
                            + " is no FastObjects Java configuration file!"));
            out.println(obj.getName()
                    + " is no FastObjects Java configuration file!");
            out.println(obj.getClass().getName());
            return;
        }

        org.openide.filesystems.FileObject javaConfigFile = obj
                .getPrimaryFile();
        if (debug)
            System.out.println("EnhancePath: " + getEnhancePath());

        // The target root is chosen like this: with no enhance path, the root of the file system
        // holding the configuration file; with a file system that reports itself invalid, stop
        // with an error; otherwise its root.
        FileObject targetRoot;
        FileSystem fs = getEnhancePath();
        if (fs == null) {
            try {
                targetRoot = javaConfigFile.getFileSystem().getRoot();
            } catch (FileStateInvalidException fsiex) {
                out.println("Error: cannot get a default enhancepath.");
                out
                        .println("Please check the enhancepath property of the FastObjects Enhancer.");
                return;
            }
        } else if (!fs.isValid()) {
            // the file system declared as enhancePath is not found ---
            // invalid/unmounted/...

            out.println("Error: enhancepath is in no mounted filesystem.");
            return;
        } else {
            targetRoot = fs.getRoot();
        }

        if (debug) {
            String x = String.valueOf(NbClassPath.toFile(targetRoot));
            System.out.println("Target dir for enhancing is: " + x);
        }

        // Only the Compile and Build cookie types add compilers. For any other type the job is
        // left unchanged once the checks above pass.
        if (((compileCookieClass != null) ? compileCookieClass
                : (compileCookieClass = loadClass("org.openide.cookies.CompilerCookie$Compile")))
                .equals(type)
                || ((buildCookieClass != null) ? buildCookieClass
                        : (buildCookieClass = loadClass("org.openide.cookies.CompilerCookie$Build")))
                        .equals(type)) {
            //NB says that this is a compile or a build
            PtjCompilerWizardModel model = new PtjCompilerWizardModel(this);

            // The wizard is shown only when the model reports a problem. Cancel or closing the
            // dialog returns before any compiler is added. Settings are saved only for other
            // results.
            if (!model.isEverythingOk()) {
                PtjCompilerWizardDescriptor wizard = new PtjCompilerWizardDescriptor(
                        model);
                Dialog dialog = TopManager.getDefault().createDialog(wizard);

                dialog.setModal(true);
                dialog.show();

                // now let's see what we got
                Object result = ((NotifyDescriptor) wizard).getValue();

                if ((result == NotifyDescriptor.CANCEL_OPTION)
                        || (result == NotifyDescriptor.CLOSED_OPTION))
                    return;

                model.save();
            }

            Throwable compileJavaObjects = null;
            File targetDir = NbClassPath.toFile(targetRoot);
            if (targetDir == null) {
                out.println("Error: enhancepath is in no local folder.");
                return;
            }
            String mysource = targetDir.toString();
            // The boolean and string properties are passed as they are now. Changing them later
            // does not alter this compiler.
            Compiler c = new PtjCompiler(javaConfigFile, type, this, mysource,
                    this.registerMethod, this.doEnhance, this.doRegister,
                    this.debug);
            job.add(c);

            if (this.compileJavaSources) {
                Set sources = getRelatedSourceFiles();
                // Source compilers go into a separate job at DEPTH_ZERO. Each source is asked for
                // the same cookie type as this request, so a Build here also builds the sources.
                CompilerJob sjob = new CompilerJob(Compiler.DEPTH_ZERO);

                for (Iterator i = sources.iterator(); i.hasNext();) {
                    FileObject source = (FileObject) i.next();

                    try {
                        DataObject dobj = DataObject.find(source);
                        if (debug) {
                            System.out.println("Getting compiler for "
                                    + dobj.getName());
                        }

                        Class clazz = type;
                        CompilerCookie cooky = (CompilerCookie) dobj
                                .getCookie(clazz);

                        if (cooky != null) {
                            cooky.addToJob(sjob, Compiler.DEPTH_ZERO);
                        }

                    } catch (DataObjectNotFoundException donfex) {
                        TopManager.getDefault().notifyException(donfex);
                    }
                }

                Collection dependedCompilers = sjob.compilers();

                if (debug) {
                    for (java.util.Iterator i = dependedCompilers.iterator(); i
                            .hasNext();) {
                        Compiler dcomp = (Compiler) i.next();
                        System.out.println("Created Compiler: " + dcomp);
                        System.out.println("\tdepends on: "
                                + dcomp.dependsOn());
                    }
                }

                // PtjCompiler is made dependent on the source job only when that job holds at
                // least one compiler.
                if (dependedCompilers.size() > 0)
                    c.dependsOn(sjob);
            }
        }
    } //x_prepareJob
} //PtjCompilerType

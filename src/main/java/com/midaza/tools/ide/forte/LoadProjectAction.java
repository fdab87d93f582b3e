/*
 * Imports a project description file chosen by the user into the IDE. It reads the file into a
 * Context, mounts a local or jar filesystem for each filesystem entry, adds a shadow of each
 * listed file to the project folder, and then applies the settings found in the "Settings"
 * subcontext. performAction runs these steps in a fixed order: setFileSystems must come before
 * setProjectFiles, because setProjectFiles looks files up only in the shared filesystems set that
 * setFileSystems fills. The IDE generation is detected once per run into f4jMajorVersion, and it
 * selects between setup through node properties (setProjectSettings, setEnhancer) and direct calls
 * on the executor and compiler type (setProjectSettingsForte4). Relative paths are resolved
 * against the project file's directory.
 */
package com.midaza.tools.ide.forte;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.openide.TopManager;
import org.openide.compiler.CompilerType;
import org.openide.execution.Executor;
import org.openide.execution.NbClassPath;
import org.openide.execution.ProcessExecutor;
import org.openide.filesystems.AbstractFileSystem;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.JarFileSystem;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.loaders.DataShadow;
import org.openide.loaders.ExecSupport;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Node.Property;
import org.openide.nodes.Node.PropertySet;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * The action keeps state between invocations (the last chosen file, the collected filesystems and
 * the target folder), so repeated calls on one instance are not independent of each other.
 */
public class LoadProjectAction extends CallableSystemAction {
  /**
   * Remembered so the next dialog opens in the directory of the previously chosen file. It is set
   * as soon as a file is approved, even if reading that file fails afterwards.
   */
  File lastProjectFile = null;
  /**
   * When true, performAction prints the project's nodes after the import and setEnhancerForte4
   * reports a missing compiler type. It is changed only through setDebug.
   */
  boolean debug = false;
  /**
   * Recreated as an empty HashSet for each approved file in performAction, filled by
   * setFileSystems and read by setProjectFiles. It stays null until a file has been chosen once.
   */
  Set filesystems = null;
  /**
   * Folder that receives the shadows of project files. It is assigned in setProjectFiles, and for
   * f4jMajorVersion 1 it is replaced by the first subfolder of the project desktop's folder, or by
   * null if there is no such subfolder.
   */
  DataFolder projectDataFolder;
  /**
   * Set to 1, 3 or 4 in performAction. The value 1 (<= 1) changes how setEnhancer and
   * setProjectFiles find their nodes and folder, and 4 (>= 4) selects setProjectSettingsForte4.
   */
  int f4jMajorVersion;
  /**
   * Section path in the Context for the external execution settings; only its workingDirectory key
   * is read.
   */
  private static final String REG_PATH_EXTERNAL_EXE[] = {"Execution_Types", "External_Execution", "External_Execution"}; //NI
  /**
   * Section path for the enhancer settings; the keys enhancePath, schemaName and
   * compileJavaSources are read from it.
   */
  private static final String REG_PATH_ENHANCER[] = {"Compiler_Types", "FastObjects_Enhancer", "FastObjects_Enhancer"}; //NI
  /**
   * These Class fields are filled lazily through classForName at their use sites. Each use site
   * tests for null and assigns in the same expression, so later uses reuse the cached reference.
   */
  static Class loadProjectActionClass = null;
  static Class dataFolderClass = null;
  static Class execCookieClass = null; 
  static Class ptjCompilerTypeClass = null; 
  static Class processExecutorClass = null;
  static Class javaSettingsClass = null;
  static Class compilerTypeBeanInfoClass = null; 
  
  public LoadProjectAction() {
    // The icon property is set once per instance, when the action is constructed.
    putProperty ("icon", ImageProvider.getInstance().getIcon(38));
  }
  
  static Class classForName(String className) {
    // A ClassNotFoundException is turned into NoClassDefFoundError, an unchecked Error. This lets
    // the lazy lookups sit inside expressions without a try block, and a missing class aborts the
    // action instead of being reported through notifyException.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }  
  
  public HelpCtx getHelpCtx () {
      // The same help ID is attached to the file chooser in performAction.
      return new HelpCtx("com.midaza.tools.ide.forte.HOMEID"); //NI
  }
  
  public String getName() {
    return getString("LBL_LoadProjectAction");
  }
  
  private final static String getString (String key) {
    // Looks up localized text in the bundle that belongs to this class's package. A missing key
    // makes ResourceBundle.getString throw MissingResourceException.
    return NbBundle.getBundle(loadProjectActionClass == null ? loadProjectActionClass = classForName("com.midaza.tools.ide.forte.LoadProjectAction") : loadProjectActionClass).getString(key);
  }
  
  /** Returns whether debugging output is turned on. */
  public boolean isDebug() {
    return debug;
  }
  
  /** Runs the action outside of the IDE's action framework. */  
  public static void main(String[] args) {
    // performAction reads a system property and TopManager, so this entry point relies on both of
    // them being available at run time.
    new LoadProjectAction().performAction(); //NI
  }

  public void performAction() {
    // The specification version decides the IDE generation. For example, "1.0.5" gives 1. Any
    // other version gives 3 when the project node already has children and 4 when it has none. If
    // the first token is not "1", the && stops evaluation, so the second nextToken is never
    // called.
    String specVersion = System.getProperty("org.openide.specification.version");
    StringTokenizer st = new StringTokenizer(specVersion, ".");
    if(st.countTokens() >= 2 && st.nextToken().equals("1") && st.nextToken().equals("0"))
      f4jMajorVersion = 1;
    else if(TopManager.getDefault().getPlaces().nodes().project().getChildren().getNodesCount() > 0)
      f4jMajorVersion = 3;
    else
      f4jMajorVersion = 4;
    // The chooser shows files only, filtered by ProjectFileFilter, with a localized title and
    // approve button.
    FileChooser chooser = new FileChooser();
    HelpCtx.setHelpIDString(chooser, getHelpCtx().getHelpID());
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(getString("CTL_LoadProject_Dialog_Title"));

    if (lastProjectFile != null)
      chooser.setCurrentDirectory(lastProjectFile.getParentFile());

    chooser.setFileFilter(new ProjectFileFilter(this));
    // showDialog blocks until the user closes the dialog, which is parented to the IDE main
    // window. On cancel nothing is imported, and only the disposal of the chooser follows.
    int option = chooser.showDialog(TopManager.getDefault().getWindowManager().getMainWindow(), getString("CTL_LoadProject_Approve_Button"));

    if (option == JFileChooser.APPROVE_OPTION) {
      File projectFile = chooser.getSelectedFile();
      lastProjectFile = projectFile;
      Context context = Context.create();
      try {
        // get the pfp file
        context.read(new FileInputStream(projectFile), projectFile);
        // create filesystems for given path-names
        filesystems = new HashSet();
        // Filesystems must be registered first, because setProjectFiles resolves each file key
        // only against this set.
        setFileSystems(context, projectFile);
        // adds the files to the projects node and sets the arguments of the ExecCookie
        setProjectFiles(context);
      }
      catch (IOException ioException) {
        // Read and filesystem errors are reported to the user and execution continues. The
        // settings step below still runs against whatever the Context holds at that point.
        TopManager.getDefault().notifyException(ioException);
      }
      catch (ContextException ctxException) {
        TopManager.getDefault().notifyException(ctxException);
      }
      // The debug listing shows the project desktop's children after the files have been linked.
      if(debug) {
        Node node = TopManager.getDefault().getPlaces().nodes().projectDesktop();
        Node[] projectNodes = node.getChildren().getNodes();
        System.out.println("Files in project after importing example:");
        for (int i = 0; i < projectNodes.length; i++) {
          System.out.println(projectNodes[i]);
        }
      }
      Context subContext;
      // Settings are applied only when the file contains a Settings subcontext. Only that
      // subcontext is passed on, so section paths such as REG_PATH_ENHANCER are looked up relative
      // to it.
      if ((subContext = context.getSubContext(new String[] { "Settings" })) != null) {
        try {
          // Version 4 and above uses direct API calls; versions 1 and 3 go through the node
          // property sheets.
          if(f4jMajorVersion >= 4)
            setProjectSettingsForte4(subContext, projectFile);
          else
            setProjectSettings(subContext, projectFile);
        }
        catch (ContextException e) {
          TopManager.getDefault().notifyException(e);
        }
      }
    }
    // Hides and disposes the dialog window that was captured in addNotify; this runs on both the
    // approve path and the cancel path.
    chooser.dispose();
  }
  
  /** Sets debug for LoadProjectAction. */
  public void setDebug(boolean value) {
    debug = value;
  }
  
  /** Enhancer settings depending on the settings where read */
  private void setEnhancer(Node n, final Context context, final File projectFile)
      throws ContextException {
    Properties props = context.getSection(REG_PATH_ENHANCER);
    if (props.isEmpty())
      return;

    String enhancePath = props.getProperty("enhancePath", null);
    // prepare the path of the enhance filesystem
    // it has to point to /filesystemname
    if (enhancePath != null) {
      // Both kinds of slash become the platform separator, so the comparison with ".." + separator
      // + ".." below works for files written on either platform. For example, "../.." on Windows
      // becomes "..\..".
      enhancePath = enhancePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
    String schemaName = props.getProperty("schemaName", null);
    // Boolean.valueOf ignores case, so only "true" in any case gives true. Any other value gives
    // false, and a missing key gives true.
    boolean compileJavaSources = Boolean.valueOf(props.getProperty("compileJavaSources", "true"))
                                        .booleanValue();
    // get compilertype node
    Node[] ns = n.getChildren().getNodes();
    // get propertysets of enhancer compiler type from children
    String displayName = NbBundle.getBundle(ptjCompilerTypeClass == null ? ptjCompilerTypeClass = classForName("com.midaza.tools.ide.forte.PtjCompilerType") : ptjCompilerTypeClass).getString("LBL_compiler_type");
    boolean found = false;
    // The loop stops after the first node with the matching label, so later nodes with the same
    // label are ignored.
    for(int i = 0; i < ns.length && !found; i++) {
      if(ns[i].getDisplayName().equals(displayName)) {
        found = true;
        // propertySet is the set with the properties
        // set property "enhancePath" and "compileJavaSources"
        PropertySet[] propertySet = null;
        if(f4jMajorVersion <= 1) {
          Node[] childs = ns[i].getChildren().getNodes();
          if(childs.length > 0)
            propertySet = childs[0].getPropertySets();
        }
        else
          propertySet = ns[i].getPropertySets();  
        for (int j = 0; j < propertySet.length; j++) {
          Property[] properties = propertySet[j].getProperties();
          // Resolves the enhance directory. With the project file /p/a/x.pfp, "." gives /p/a, ".."
          // gives /p, "../.." gives /, and "out" gives /p/a/out. Only these exact forms are
          // treated specially; any other string is joined to the project directory as it stands.
          if (enhancePath != null) {
            File directory;
            String path = enhancePath;
            if (path.equals(".")) {
              path = projectFile.getParent();
              directory = projectFile.getParentFile();
            }
            else if (path.equals("..")) {
              path = projectFile.getParentFile().getParent();
              directory = projectFile.getParentFile().getParentFile();
            }
            else if (path.equals(".." + File.separatorChar + "..")) {
              path = projectFile.getParentFile().getParentFile()
                                .getParent();
              directory = projectFile.getParentFile().getParentFile().getParentFile();
            }
            else {
              path = projectFile.getParent() + File.separatorChar
                                + path;
              directory = new File(path);
            }
            FileSystem enhanceFS = null;
            // we have to get the asociated filesystem to the directory
            // which is set as the enhance directory
            Repository repository = TopManager.getDefault().getRepository();
            Enumeration fileSystems = repository.getFileSystems();
            boolean fsFound = false;
            while (fileSystems.hasMoreElements() && !fsFound) {
              FileSystem tmpFileSystem = (FileSystem)fileSystems.nextElement();
              File tmpFileSystemRoot = NbClassPath.toFile(tmpFileSystem.getRoot());
              if (tmpFileSystemRoot!= null && tmpFileSystemRoot.equals(directory)) {
                enhanceFS = tmpFileSystem;
                System.out.println("Found " + tmpFileSystem + " as filesystem for the enhancepath");
                fsFound = true;
              }
            }
            String enhancePathName = NbBundle.getBundle(ptjCompilerTypeClass == null ? ptjCompilerTypeClass = classForName("com.midaza.tools.ide.forte.PtjCompilerType") : ptjCompilerTypeClass).getString("PROP_enhancePath");
            // Every property in this set whose display name matches receives the filesystem; a
            // failure to set it is reported and the loop continues.
            for (int k = 0; k < properties.length; k++) {
              if (properties[k].getDisplayName().equals(enhancePathName)) {
                try {
                  properties[k].setValue(enhanceFS);
                }
                catch (Exception e) {
                  TopManager.getDefault().notifyException(e);
                }
              }
            }
          }
          String compileJavaSourcesName = NbBundle.getBundle(ptjCompilerTypeClass == null ? ptjCompilerTypeClass = classForName("com.midaza.tools.ide.forte.PtjCompilerType") : ptjCompilerTypeClass).getString("PROP_compileJavaSources");
          String schemaPropertyName = NbBundle.getBundle(ptjCompilerTypeClass == null ? ptjCompilerTypeClass = classForName("com.midaza.tools.ide.forte.PtjCompilerType") : ptjCompilerTypeClass).getString("PROP_schema");
          // One loop handles both compileJavaSources and schema. The continue skips only the
          // schema match when no schemaName was given, so the compile flag is still set on each
          // matching property.
          for (int k = 0; k < properties.length; k++) {
            if (properties[k].getDisplayName().equals(compileJavaSourcesName)) {
              try {
                properties[k].setValue(new Boolean(compileJavaSources));
              }
              catch (Exception e) {
                TopManager.getDefault().notifyException(e);
              }
            }
            if (schemaName == null)
              continue;
            if (properties[k].getDisplayName().equals(schemaPropertyName)) {
              try {
                properties[k].setValue(schemaName);
              }
              catch (Exception e) {
                TopManager.getDefault().notifyException(e);
              }
            }
          }
        }
      }
    }
  }
  
  private void setEnhancerForte4(Context context, File projectFile)
              throws ContextException {
    // Applies the same settings as setEnhancer, but calls them directly on the compiler type
    // instance registered for PtjCompilerType instead of going through node properties. It returns
    // early when no such instance exists or the enhancer section is empty. After these checks,
    // compileJavaSources is always written, the schema only when one is given, and the enhance
    // path only when that key is present.
    PtjCompilerType ptjCompilerType = (PtjCompilerType)CompilerType.find((ptjCompilerTypeClass == null ? ptjCompilerTypeClass = classForName("com.midaza.tools.ide.forte.PtjCompilerType") : ptjCompilerTypeClass));
    if(ptjCompilerType == null) {
      if(debug)
        System.out.println("ptjCompilerType not found");
      return;
    }
    Properties props = context.getSection(REG_PATH_ENHANCER);
    if (props.isEmpty())
      return;

    String enhancePath = props.getProperty("enhancePath", null);
    // prepare the path of the enhance filesystem
    // it has to point to /filesystemname
    if (enhancePath != null) {
      enhancePath = enhancePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
    String schemaName = props.getProperty("schemaName", null);
    boolean compileJavaSources = Boolean.valueOf(props.getProperty("compileJavaSources", "true"))
                                        .booleanValue();
    // Path forms are resolved exactly as in setEnhancer. enhancePath is reused to hold the
    // resolved string, but only directory is used for the filesystem lookup.
    if (enhancePath != null) {
      File directory;
      if (enhancePath.equals(".")) {
        enhancePath = projectFile.getParent();
        directory = projectFile.getParentFile();
      }
      else if (enhancePath.equals("..")) {
        enhancePath = projectFile.getParentFile().getParent();
        directory = projectFile.getParentFile().getParentFile();
      }
      else if (enhancePath.equals(".." + File.separatorChar + "..")) {
        enhancePath = projectFile.getParentFile().getParentFile()
                          .getParent();
        directory = projectFile.getParentFile().getParentFile().getParentFile();
      }
      else {
        enhancePath = projectFile.getParent() + File.separatorChar
                          + enhancePath;
        directory = new File(enhancePath);
      }
      FileSystem enhanceFS = null;
      // we have to get the asociated filesystem to the directory
      // which is set as the enhance directory
      Repository repository = TopManager.getDefault().getRepository();
      Enumeration fileSystems = repository.getFileSystems();
      boolean fsFound = false;
      while (fileSystems.hasMoreElements() && !fsFound) {
        FileSystem tmpFileSystem = (FileSystem)fileSystems.nextElement();
        File tmpFileSystemRoot = NbClassPath.toFile(tmpFileSystem.getRoot());
        if (tmpFileSystemRoot!= null && tmpFileSystemRoot.equals(directory)) {
          enhanceFS = tmpFileSystem;
          fsFound = true;
        }
      }
      // enhanceFS is null when no mounted filesystem has the directory as its root, and that null
      // is passed on.
      ptjCompilerType.setEnhancePath(enhanceFS);
    }
    ptjCompilerType.setCompileJavaSources(compileJavaSources);
    if (schemaName != null)
      ptjCompilerType.setSchema(schemaName);
  }

  
  /**
   * For each filesystem entry in the context, this method resolves the entry's name against the
   * project directory. It reuses a mounted filesystem with that root (a JarFileSystem for names
   * ending in ".jar", a LocalFileSystem for anything else), or creates and mounts a new one, and
   * then records it in filesystems. If mounting fails, the failure is reported, and the newly
   * created instance is still added to the set.
   */
  private void setFileSystems(Context context, final File projectFile) throws ContextException {

    ProjectContextIterator pci = new ProjectContextIterator(context);
    // iterate over all filesystems in context
    pci.visitFileSystems(new ProjectContextIterator.Visitor() {
      public void onHit(String key, Context ctx) throws ContextException {
        // Separators are normalized before the comparisons below. With the project file
        // /p/a/x.pfp, "lib" resolves to /p/a/lib and "lib/rt.jar" to /p/a/lib/rt.jar.
        String dirname = ctx.get(null, "name", null).replace('/', File.separatorChar)
                              .replace('\\', File.separatorChar);
        if (dirname.equals(".")) {
          dirname = projectFile.getParent();
        }
        else if (dirname.equals("..")) {
          dirname = projectFile.getParentFile().getParent();
        }
        else if (dirname.equals(".." + File.separatorChar + "..")) {
          dirname = projectFile.getParentFile().getParentFile().getParent();
        }
        else {
          dirname = projectFile.getParent() + File.separatorChar
                        + dirname;
        }
        if (dirname == null)
            return;
        Repository repository = TopManager.getDefault().getRepository();
        Enumeration fileSystems = repository.getFileSystems();

        // The choice between a jar and a directory filesystem rests only on the ".jar" suffix,
        // which endsWith compares case-sensitively. A name ending in ".JAR" therefore takes the
        // directory branch.
        if (dirname.endsWith(".jar")) {
          JarFileSystem jarFileSystem = null;
          // iterate over all filesystems
          // for every filesystem check, if it is the given directory -> is so, then break
          while (fileSystems.hasMoreElements()) {
            // Only jar filesystems that are already mounted are considered; one whose jar file
            // equals the resolved path is reused instead of being mounted a second time.
            Object tmpObj = fileSystems.nextElement();
            if (!(tmpObj instanceof JarFileSystem))
              continue;
            JarFileSystem tmpjarFileSystem = (JarFileSystem)tmpObj;
              File tmpJarFile = tmpjarFileSystem.getJarFile();
              // test if the filesystem is at the given dirpath
              if (tmpJarFile.equals(new File(dirname))) {
                jarFileSystem = tmpjarFileSystem;
                break;
              }
          }
          if (jarFileSystem == null) {
            // in this case, we have no JarFileSystem instance for the given jar file
            // that means, we have to create one
            jarFileSystem = new JarFileSystem();
              try {
                jarFileSystem.setJarFile(new File(dirname));
                repository.addFileSystem(jarFileSystem);
              }
              catch (PropertyVetoException propertyVetoException) {
                TopManager.getDefault().notifyException(propertyVetoException);
              }
              catch (IOException ioException) {
                TopManager.getDefault().notifyException(ioException);
              }
          }
          // A newly created jar filesystem and one already mounted in the repository are both
          // added to the set.
          filesystems.add(jarFileSystem);
        }
        else {
          LocalFileSystem localFileSystem = null;
          // iterate over all filesystems
          // for every filesystem check, if it is the given directory -> is so, then break
          while (fileSystems.hasMoreElements()) {
            // Only local filesystems that are already mounted are considered; one whose root
            // equals the resolved directory is reused.
            Object tmpObj = fileSystems.nextElement();
            if (!(tmpObj instanceof LocalFileSystem))
              continue;
            LocalFileSystem tmplocalFileSystem = (LocalFileSystem)tmpObj;
              File tmpRootDirectory = tmplocalFileSystem.getRootDirectory();
              // test if the filesystem is at the given dirpath
              if (tmpRootDirectory.equals(new File(dirname))) {
                localFileSystem = tmplocalFileSystem;
                break;
              }
          }
          if (localFileSystem == null) {
            // in this case, we have no LocalFileSystem instance for the given directory
            // that means, we have to create one
            localFileSystem = new LocalFileSystem();
              try {
                localFileSystem.setRootDirectory(new File(dirname));
                repository.addFileSystem(localFileSystem);
              }
              catch (PropertyVetoException propertyVetoException) {
                TopManager.getDefault().notifyException(propertyVetoException);
              }
              catch (IOException ioException) {
                TopManager.getDefault().notifyException(ioException);
              }
          }
          // add filesystem to our local list of filesystems (for later use...)
          filesystems.add(localFileSystem);
        }
      }
    });
  }
  
  /**
   * Takes the working directory from the external execution section and sets it both on the
   * registered ProcessExecutor and as PtjCompilerType's default. Nothing happens when the key is
   * missing or no ProcessExecutor is registered. Only "." and ".." are resolved against the
   * project file; any other value is used as given, so a relative name stays relative to the JVM's
   * current directory.
   */
  private void setJavaSettingsForte4(Context context, File projectFile) throws ContextException {
    String workingDirectory = context.get(REG_PATH_EXTERNAL_EXE, "workingDirectory", null);
    if(workingDirectory != null) {
      ProcessExecutor externalExecutor = (ProcessExecutor)Executor.find(processExecutorClass == null ? processExecutorClass = classForName("org.openide.execution.ProcessExecutor") : processExecutorClass);
      if(externalExecutor != null) {
          if (workingDirectory.equals(".")) {
            workingDirectory = projectFile.getParent();
          }
          else if (workingDirectory.equals("..")) {
            workingDirectory = projectFile.getParentFile().getParent();
          }
          File dir = new File(workingDirectory);
          externalExecutor.setWorkingDirectory(dir);
          PtjCompilerType.setDefaultWorkingDir(dir);
      }
    } 
  }

  /**
   * For each file entry, this method finds the entry's FileObject in the filesystems collected by
   * setFileSystems and adds a shadow of it to projectDataFolder, unless a child there already
   * leads to the same object. It then sets the execution arguments and gives matching project
   * nodes their display name. Entries whose file cannot be found are skipped without any report.
   */
  private void setProjectFiles(Context context) throws ContextException {
    final Node project = TopManager.getDefault().getPlaces().nodes().projectDesktop();
    projectDataFolder = (DataFolder)project.getCookie(dataFolderClass == null ? dataFolderClass = classForName("org.openide.loaders.DataFolder") : dataFolderClass);
    // If f4jmajorversion <= 1 then the nodes are not in the project default subfolder
    // and we have to take the projectFolder as base folder to be able to 
    // find the shadows
    if(f4jMajorVersion <= 1) {
      DataFolder tmpProjectDataFolder = null;
      // The first child that is a folder is taken; if no child is a folder, projectDataFolder
      // becomes null.
      for (Enumeration i = projectDataFolder.children(); i.hasMoreElements();) {
        //child files of the project
        DataObject child = (DataObject)i.nextElement();
        DataFolder projectFolder = (DataFolder)child.getCookie(dataFolderClass == null ? dataFolderClass = classForName("org.openide.loaders.DataFolder") : dataFolderClass);
        if(projectFolder != null) {
          tmpProjectDataFolder = projectFolder;
          break;
        }
      }
      projectDataFolder = tmpProjectDataFolder;
    }
    ProjectContextIterator pci = new ProjectContextIterator(context);
    pci.visitFiles(new ProjectContextIterator.Visitor() {
      public void onHit(String key, Context ctx) throws ContextException {
        FileObject fileObject = null;
        // first of all we find out, if there is a "Filesystem" entry in the context
        // if so, then we search for the corresponding filesystem
        String fileSystemName = ctx.get(null, "filesystem", null);
        Iterator iterator = filesystems.iterator();
        if (fileSystemName != null) {
          // there is a "Filesystem" entry in the context
          // we search for the corresponding filesystem
          while (iterator.hasNext()) {
            Object next = iterator.next();
            if (!(next instanceof LocalFileSystem))
              continue;
            LocalFileSystem localFileSystem = (LocalFileSystem)next;
            if (localFileSystem.getRootDirectory().getName().equals(fileSystemName)) {
              if (".".equals(key))
                fileObject = ((AbstractFileSystem)localFileSystem).getRoot();
              else
                fileObject = ((AbstractFileSystem)localFileSystem).findResource(key);
              break;
            }
          }
        }
        else {
          // we have no filesystem for parsering the key-context
          // we now search in every imported filesystem for this file
          while (iterator.hasNext()) {
            FileSystem fileSystem = (FileSystem)iterator.next();
            fileObject = fileSystem.findResource(key);
            if (fileObject != null)
              break;
          }
        }

        if (fileObject == null)
          return;
        // A ContextException while reading arguments or name is swallowed, leaving any value that
        // was not read as null.
        String arguments = null;
        String name = null;
        try {
          arguments = ctx.get(null, "arguments", null);
          name = ctx.get(null, "name", null);
        }
        catch (ContextException ctxException) {
        }
        DataObject realDataObject;
        try {
          realDataObject = DataObject.find(fileObject);
          if (realDataObject == null)
            return;

          boolean fileExists = true;
          // in this loop, we try to verify, if the projectFolder already contains a shadow of
          // fileobject. if so then "fileExists" will be false
          DataObject dataObject = realDataObject;
          // Existing children are unwrapped through any chain of shadows to their originals. A
          // file already linked in the project, even through a shadow of a shadow, is therefore
          // not added twice.
          for (Enumeration existingChilds = projectDataFolder.children(); existingChilds
              .hasMoreElements();) {
            DataObject dataObject2 = (DataObject)existingChilds.nextElement();
            while (dataObject2 instanceof DataShadow) {
              dataObject2 = ((DataShadow)dataObject2).getOriginal();
            }
            if (dataObject2.equals(dataObject)) {
              fileExists = false;
              dataObject = dataObject2;
              break;
            }
          }
          if (fileExists) {
            dataObject.createShadow(projectDataFolder);
          }
          // The arguments string is split with ' ' as the separator and stored on the data
          // object's exec cookie, if the object has one.
          if (arguments != null) {
            ExecSupport execCookie = (ExecSupport)dataObject
                    .getCookie(execCookieClass == null ? execCookieClass = classForName("org.openide.cookies.ExecCookie") : execCookieClass);
            if (execCookie != null) {
              execCookie.setArguments(StringHelper.stringToArray(arguments, ' '));
            }
          }
          // now we set the displayname of the node in the project
          Node[] subNodes = project.getChildren().getNodes();
          for (int i = 0; i < subNodes.length; i++) {
            if (subNodes[i].getName().equals(key)) {
              subNodes[i].setDisplayName(name);
            }
          }
        }
        catch (DataObjectNotFoundException dataObjectNotFoundException) {
          TopManager.getDefault().notifyException(dataObjectNotFoundException);
        }
        catch (IOException ioException) {
          TopManager.getDefault().notifyException(ioException);
        }
      }
    });
  }
  /**
   * Walks the project node's children. On the Java settings node it switches the executor and
   * compiler type properties to those named in the Java_Sources subcontext, and it sets the
   * executor's working directory. On the node labeled as the compiler type list it delegates to
   * setEnhancer. Nodes and properties are identified by localized bundle strings, so they match
   * only when their labels come from the same bundles.
   */
  private void setProjectSettings(Context context, File projectFile) throws ContextException {
    // get the current projects children the javanode and the defaultExecutor -> compiler type
    Children children = TopManager.getDefault().getPlaces().nodes().project().getChildren();
    Node[] ns = children.getNodes();
    String java = NbBundle.getBundle(javaSettingsClass == null ? javaSettingsClass = classForName("org.netbeans.modules.java.settings.JavaSettings") : javaSettingsClass).getString("CTL_Java_option");
    String displayName = NbBundle.getBundle(compilerTypeBeanInfoClass == null ? compilerTypeBeanInfoClass = classForName("org.netbeans.beaninfo.CompilerTypeBeanInfo") : compilerTypeBeanInfoClass).getString("LAB_CompilerType");
    for (int i = 0; i < children.getNodesCount(); i++) {
      if (ns[i].getName().equals(java)) {
        // we have found the java node
        Context subContext = context.getSubContext(new String[] {"Java_Sources"});
        // propertySet is the set with the defaultExternalExecution and defaultCompilerType
        PropertySet[] propertySet = ns[i].getPropertySets();
        for (int j = 0; j < propertySet.length; j++) {
          Property[] properties = propertySet[j].getProperties();
          String execution = NbBundle.getBundle(javaSettingsClass == null ? javaSettingsClass = classForName("org.netbeans.modules.java.settings.JavaSettings") : javaSettingsClass).getString("PROP_EXECUTOR");
          String compile = NbBundle.getBundle(javaSettingsClass == null ? javaSettingsClass = classForName("org.netbeans.modules.java.settings.JavaSettings") : javaSettingsClass).getString("PROP_COMPILER");
          for (int k = 0; k < properties.length; k++) {
            if (properties[k].getDisplayName().equals(execution)) {
              String defaultExecutor = subContext.get(null, "defaultExecutor", null);
              try {
                ProcessExecutor pe = (ProcessExecutor)properties[k].getValue();
                // The executor is replaced only when its name differs from defaultExecutor. The
                // loop continues after a match, so when several ProcessExecutors share that name,
                // the last one wins and pe refers to it.
                if (!pe.getName().equals(defaultExecutor)) {
                  for (Enumeration e = Executor.executors(); e.hasMoreElements();) {
                    Executor tmpExecutor = (Executor)e.nextElement();
                    if (!(tmpExecutor instanceof ProcessExecutor))
                      continue;
                    if (tmpExecutor.getName().equals(
                        defaultExecutor)) {
                      properties[k].setValue(tmpExecutor);
                      pe = (ProcessExecutor)tmpExecutor;
                    }
                  }
                }
                // The working directory is applied to pe whether or not the executor was replaced,
                // so it always goes to the executor that is selected now.
                String dir = context.get(REG_PATH_EXTERNAL_EXE, "workingDirectory", null);
                if (dir != null) {
                  if (dir.equals(".")) {
                    dir = projectFile.getParent();
                  }
                  else if (dir.equals("..")) {
                    dir = projectFile.getParentFile().getParent();
                  }
                  pe.setWorkingDirectory(new File(dir));
                }
              }
              catch (IllegalAccessException illegalAccessException) {
                TopManager.getDefault().notifyException(illegalAccessException);
              }
              catch (InvocationTargetException invocationTargetException) {
                TopManager.getDefault().notifyException(invocationTargetException);
              }
            }
            else if (properties[k].getDisplayName().equals(compile)) {
              String defaultCompiler = subContext.get(null, "defaultCompiler", null);
              try {
                CompilerType ct = (CompilerType)properties[k].getValue();
                // Same rule as for the executor: the compiler type is replaced only on a name
                // mismatch, and the last compiler type with that name is the one kept.
                if (!ct.getName().equals(defaultCompiler)) {
                  for (Enumeration e = CompilerType.compilerTypes(); e.hasMoreElements();) {
                    CompilerType tmpCompilerType = (CompilerType)e.nextElement();
                    if (tmpCompilerType.getName().equals(
                        defaultCompiler)) {
                      properties[k].setValue(tmpCompilerType);
                    }
                  }
                }
              }
              catch (IllegalAccessException illegalAccessException) {
                TopManager.getDefault().notifyException(illegalAccessException);
              }
              catch (InvocationTargetException invocationTargetException) {
                TopManager.getDefault().notifyException(invocationTargetException);
              }
            }
          }
        }
      }
      else if (ns[i].getDisplayName().equals(displayName)) {
        // setEnhancer receives the Settings context, so it reads the enhancer section relative to
        // that context.
        setEnhancer(ns[i], context, projectFile);
      }
    }
  }
  
  private void setProjectSettingsForte4(Context context, File projectFile) throws ContextException {
    // The Java execution settings are applied first and the enhancer settings second. A
    // ContextException in the first call skips the second, and performAction reports it.
    setJavaSettingsForte4(context, projectFile);
    setEnhancerForte4(context, projectFile);
  }
  
  /**
   * A JFileChooser that remembers the window it is shown in, so that performAction can hide and
   * dispose that dialog explicitly after showDialog returns.
   */
  static class FileChooser extends JFileChooser {
    private Window win;
    
    public FileChooser() {
      setBorder(new EmptyBorder(0, 8, 0, 8));
    }
    
    public void addNotify() {
      super.addNotify();
      // addNotify runs when the chooser joins a displayable hierarchy, which showDialog causes, so
      // win becomes the dialog's window.
      win = getWindowAncestor(this);
    }
    
    void dispose() {
      // Only a JDialog is disposed. win is cleared afterwards, so a second call does nothing.
      if (win instanceof JDialog) {
        win.setVisible(false);
        win.dispose();
        win = null;
      }
    }
    
    public Dimension getPreferredSize() {
      Dimension ps = super.getPreferredSize();
      // Enforces a minimum size of 425 by 250 pixels; for example, a preferred size of 400x300
      // becomes 425x300.
      return new Dimension(Math.max(425, ps.width), Math.max(250, ps.height));
    }
    
    public static Window getWindowAncestor(Component c) {
      Component w;
      // The search starts at the parent, so c itself is never returned even if it is a Window. The
      // result is null when c is not inside any window.
      for (w = c.getParent(); w != null; w = w.getParent()) {
        if (w instanceof Window)
          return (Window)w;
      }
      return null;
    }
  }
  
  /**
   * Accepts directories, so the user can navigate, and files whose extension is "pfp" in any
   * letter case.
   */
  public static class ProjectFileFilter extends FileFilter {
    private final LoadProjectAction projectAction;
    
    public ProjectFileFilter(LoadProjectAction projectAction) {
      this.projectAction = projectAction;
    }
	  
    public boolean accept(File f) {
      if (f.isDirectory())
        return true;
      String extension = getExtension(f);
      if (extension != null) {
        if (extension.equals("pfp"))
          return true;
        return false;
      }
      return false;
    }
	  
    public String getDescription() {
      return "FastObjects Examples (*.pfp)";
    }
	  
    /**
     * Returns the lowercased text after the last dot. The result is null when there is no dot,
     * when the dot is the first character (".pfp" gives null) or when it is the last (for example
     * "x." gives null); "a.B.PFP" gives "pfp".
     */
    public String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');
      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }
  }
}

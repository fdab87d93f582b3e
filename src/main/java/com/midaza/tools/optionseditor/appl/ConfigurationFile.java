package com.midaza.tools.optionseditor.appl;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.context.ParseException;
import com.midaza.rt.util.context.SyntaxException;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.Message;
import com.midaza.tools.jdoxml.JdoXmlFileGenerator;
import com.midaza.tools.metadata.GlobalContext2MetaDataVisitor;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.ConfigurationChangeEvent;
import com.midaza.tools.ptj.configuration.ConfigurationChangeListener;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;
import com.midaza.tools.ptj.configuration.ConfigurationToContextVisitor;
import com.midaza.tools.ptj.configuration.check.ConsistencyChecker;
import com.midaza.tools.ptj.configuration.check.IntegrityChecker;
import com.midaza.tools.ptjx.AllUserOptionsRetriever;
import com.midaza.tools.ptjx.JdoAllUserOptionsRetriever;
import com.midaza.tools.util.app.CmdLineParser;
import com.midaza.tools.util.app.CommandLine;
import com.midaza.tools.util.app.CompilationDumper;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.classmodel.ClassHierarchy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reflects an options file (.opt) and a user settings file (.oed), for use with
 * the runtime and for the options editor.
 * 
 */
public class ConfigurationFile {
  private static final boolean DEBUG = false;

  /**
   * Enabled by the mere presence of the system property; its value is ignored.
   */
  public static boolean TRACE_CONF_EVENTS =
      System.getProperty("poet.debug.configuration.events") != null;

  /** File suffix for user settings files. */
  public static final String USER_OPTIONS_SUFFIX = "oed";

  private File[] enhancePath;
  private ClassHierarchy classHierarchy;
  private boolean loadable = true;
  private File jdoMetaDataRoot;

  static final int UNKNOWN_FILE_TYPE = 0;
  static final int CMD_LINE_OPTIONS_FILE_TYPE = 1;
  static final int ODMG_OPTIONS_FILE_TYPE = 2;

  private boolean optUpToDate = false;
  private long optLoadTime;
  private boolean usrUpToDate = false;
  private long usrLoadTime;
  private Set indicatedExternalModifications;

  private ClassesPersistenceConfiguration persistenceConfiguration;
  private int discardedChanges;
  /**
   * The options file to read from and write to. If <code>null</code>, read and
   * write are disabled.
   */
  private File optionsFile;
  /**
   * Content of the options file, as read at the last load time. If
   * <code>null</code>, the content has not yet been read.
   */
  private Context optFileContent;
  /**
   * The user settings file (enhance path) to read from and write to.
   */
  private File userFile;

  /**
   * Content of the user settings file, as read at the last load time. If
   * <code>null</code>, the content has not yet been read.
   */
  private Properties usrFileContent;

  /** Tracks actual changes in contents. */
  private ConfigurationChangeListener upToDateChangeListener = new ConfigurationChangeListener() {
    public void confChanged(ConfigurationChangeEvent e) {
      if (TRACE_CONF_EVENTS) {
        System.out.println("ConfigurationFile: received confChanged event.");
      }
      // Only the first content change after a load or save fires a state event. Later edits find
      // the file already out of date and stay silent.
      if (isUpToDate()) {
        setUpToDate(false);
        fireStateChanged(new ChangeEvent(e.getSource()));
      }
    }
  };

  private transient Vector changeListeners;

  /**
   * Initializes an empty configuration for empty file.
   */
  public ConfigurationFile() {
    // The set of indicated modifications must exist before any load, save or external-modification
    // check touches it.
    resetModification();
  }

  /**
   * Register to be notified of changes w.r.t. the source of this configuration
   * (this and user settings file, not of the represented user settings).
   */
  public synchronized void addChangeListener(ChangeListener elem) {
    // The listener list is copy-on-write: it is never changed in place, only replaced by a
    // modified clone. This lets fireStateChanged iterate without holding the lock.
    Vector newElemData = (changeListeners == null) ? new Vector(2)
        : (Vector) changeListeners.clone();
    if (!newElemData.contains(elem)) {
      newElemData.addElement(elem);
      changeListeners = newElemData;
    }
  }

  /** See comment in ensureConsistency(). */
  public int checkConsistency(CompilationOutputReporter reporter) {
    final ConsistencyChecker consistencyChecker = new ConsistencyChecker(
        persistenceConfiguration, reporter);
    // Same checker as ensureConsistency, but passing false, so the options are only checked and
    // left unchanged.
    return consistencyChecker.checkOptions(false);
  }

  public int checkIntegrity(CompilationOutputReporter reporter) {
    final IntegrityChecker integrityChecker = new IntegrityChecker(
        persistenceConfiguration, reporter);
    return integrityChecker.checkOptions(false);
  }

  /**
   * Notifies the caller if any file that this configuration loads or that this
   * configuration will write is modified after the last load and that there
   * have not been notifications already.
   * 
   * @see ExternalModificationException
   */
  public void checkModifiedExternally() throws ExternalModificationException {
    List problems = new Vector();
    checkTime(problems, optionsFile, optLoadTime);
    checkTime(problems, userFile, usrLoadTime);
    if (!problems.isEmpty()) {
      throw new ExternalModificationException(this, problems);
    }
  }

  private void checkTime(List problems, File file, long loadTime) {
    // A load time of 0 means the file was never read, so it is not checked at all. lastModified is
    // reached only when a load time exists, so the file is set by then. Each file is reported
    // once, until a reread or save removes it from the set.
    if (loadTime != 0 && file.lastModified() > loadTime
        && !indicatedExternalModifications.contains(file)) {
      problems.add(file);
      indicatedExternalModifications.add(file);
    }
  }

  /**
   * Empties the caches used when loading in order to free memory and initiate a
   * fresh read when doing the next load.
   */
  public void clearCache() {
    optFileContent = null;
    usrFileContent = null;
    // re-create the class hierarchy light-heartedly,
    // so that again all files will be read
    classHierarchy = new ClassPath(enhancePath);
  }

  /**
   * Unconditionally changes all options so that they are consistent with each
   * other.
   * 
   * @return the number of changes that have been discarded; <code>0</code>
   *          indicates that everything's still the same, no consistency-driven
   *          modification has been done to this configuration.
   */
  public int ensureConsistency(CompilationOutputReporter reporter) {
    final ConsistencyChecker consistencyChecker = new ConsistencyChecker(
        persistenceConfiguration, reporter);
    return consistencyChecker.checkOptions(true);
  }

  /**
   * Enforces integrity of options, editing the options so that they are
   * correct.
   * 
   * @return the number of changes that have been discarded.
   */
  public int ensureIntegrity(CompilationOutputReporter reporter) {
    final IntegrityChecker integrityChecker = new IntegrityChecker(
        persistenceConfiguration, reporter);
    return integrityChecker.checkOptions(true);
  }

  protected void fireStateChanged(ChangeEvent e) {
    if (changeListeners != null) {
      // This works on a snapshot. A listener added or removed during notification takes effect
      // from the next event, and this loop is not disturbed.
      Vector targets = changeListeners;
      for (int i = 0, n = targets.size(); i < n; i++)
        ((ChangeListener) targets.elementAt(i)).stateChanged(e);
    }
  }

  /**
   * Returns the configured <em>enhance path</em>. The enhance path is the set
   * of class path locations that should have persistence configuration
   * information.
   */
  public File[] getEnhancePath() {
    return enhancePath;
  }

  private Context getFileContent(File source) throws IOException,
      ContextException {
    Context ctx = Context.create();
    InputStream stream = new FileInputStream(source);
    try {
      ctx.read(stream, source);
    } finally {
      stream.close();
    }
    return ctx;
  }

  /**
   * @return the file type, one of the possible constants CMD_LINE_OPTIONS_FILE_TYPE,
   *         ODMG_OPTIONS_FILE_TYPE, if this file is known to have this type;
   *         <code>UNKNOWN_FILE_TYPE</code> otherwise.
   */
  int getFileType() {
    if (optionsFile == null) {
      return UNKNOWN_FILE_TYPE;
    }
    // The type is decided by a case-sensitive suffix check. Anything other than ".opt" or ".ptj"
    // is unknown and is loaded and saved along the ODMG path.
    if (optionsFile.getPath().endsWith(".opt")) {
      return ODMG_OPTIONS_FILE_TYPE;
    }
    if (optionsFile.getPath().endsWith(".ptj")) {
      return CMD_LINE_OPTIONS_FILE_TYPE;
    }
    return UNKNOWN_FILE_TYPE;
  }

  /**
   * @return the meta data root directory (specifies the source of all meta data
   *         XML files). No default directory; <code>null</code> if not
   *         specified so far.
   */
  public File getJdoMetaDataRoot() {
    return jdoMetaDataRoot;
  }

  /**
   * @return the location of the options file associated with this
   *         configuration.
   */
  public File getLocation() {
    return optionsFile;
  }

  /**
   * Determines the number of changes that have been discarded (possibly due to
   * inconsistency in the source file). This is the value returned by
   * {@link #ensureIntegrity(CompilationOutputReporter)} when loading an
   * options file.
   * 
   * @return <code>0</code> if no changes have been discarded, otherwise the
   *         number of discarded changes. This allows decisions like: decline
   *         to save if the number indicates an error.
   */
  public int getNumberOfDiscards() {
    return discardedChanges;
  }

  private void getOptFileContent() throws IOException, ContextException {
    if (optFileContent == null) {
      optFileContent = getFileContent(optionsFile);
      optUpToDate = true;
      optLoadTime = optionsFile.lastModified();
      indicatedExternalModifications.remove(optionsFile);
    }
  }

  /**
   * Returns the configuration information that has been loaded or that has been
   * built from initialisation.
   */
  public ClassesPersistenceConfiguration getPersistenceConfiguration() {
    return persistenceConfiguration;
  }

  private void getUsrFileContent() throws IOException {
    // The Properties object is created before reading, so a later call returns early even when the
    // user file did not exist. clearCache forces a reread.
    if (usrFileContent == null) {
      usrFileContent = new Properties();
    } else {
      return;
    }
    if (userFile.exists()) {
      final InputStream stream = new FileInputStream(userFile);
      usrFileContent.load(stream);
      stream.close();
      usrUpToDate = true;
      usrLoadTime = userFile.lastModified();
    } else {
      // With no user file there is nothing saved yet: the configuration counts as unsaved, and a
      // load time of 0 disables the external-modification check for it.
      usrUpToDate = false;
      usrLoadTime = 0;
    }
    indicatedExternalModifications.remove(userFile);
  }

  /**
   * Prevents further asking for reloading modified files. This should be called
   * for <code>ExternalModificationException</code>s that are told to the
   * user.
   * 
   * @see ExternalModificationException
   * @see #resetModification
   */
  public void indicateModification(List files) {
    indicatedExternalModifications.addAll(files);
    // Marking the configuration unsaved keeps saving available after the user has been told of
    // outside changes.
    setUpToDate(false);
  }

  /**
   * Initializes a configuration freshly (in synchronisation with the current
   * settings, but for nothing else since there's no default values in the
   * enhance path or jdoMetaDataRoot).
   */
  public void initFreshly() {
    setPersistenceConfiguration(new ClassesPersistenceConfiguration());
    persistenceConfiguration.setClassHierarchy(classHierarchy);
    persistenceConfiguration.addConfigurationChangeListener(upToDateChangeListener);
  }

  /**
   * Retrieves whether the configured backend is NAVAJO.
   */
  public boolean isJ2Backend() {
    return getPersistenceConfiguration().getGlobalConfiguration().getBackend() == Backend.NAVAJO;
  }

  boolean isJdoMetaData() {
    return getFileType() == CMD_LINE_OPTIONS_FILE_TYPE;
  }

  /**
   * True if a class hierarchy has been set and no options file has been
   * loaded yet.
   */
  public boolean isLoadable() {
    // Becomes false after the first ODMG load attempt, and stays false while no class hierarchy
    // has been set.
    return loadable && (classHierarchy != null);
  }

  public boolean isLoaded() {
    return persistenceConfiguration != null;
  }

  /**
   * Retrieves whether there is a file to save to and saving is currently
   * enabled.
   */
  public boolean isSaveable() {
    // Saving needs a target file, a loaded configuration and unsaved changes.
    return (optionsFile != null) && !isUpToDate() && isLoaded();
  }

  /**
   * Retrieves whether this configuration is up to date with respect to the
   * options file and the user settings file (whether all the changes that
   * have been done have been saved).
   */
  public boolean isUpToDate() {
    return usrUpToDate && optUpToDate;
  }

  /**
   * Turns a list of <code>com.midaza.rt.util.misc.Message</code>s into
   * ConfigurationMessages with warning severity.
   */
  public void issueWarnings(CompilationOutputReporter reporter, List warnings) {
    for (Iterator i = warnings.iterator(); i.hasNext();) {
      Message m = (Message) i.next();
      // Each parse warning becomes a separate report with the "Syntax: " prefix and the warning's
      // own file location.
      reporter.report(new ConfigurationMessage("Syntax: " + m.getMessage(), m
          .getFileLocation(), 2));
    }
  }

  /**
   * Reads the options file which this represents, specific IO errors are
   * represented.
   * 
   * @exception IOException
   *              problem while reading the options file
   */
  public void load(CompilationOutputReporter reporter) throws IOException {
    if (optionsFile == null) {
      initFreshly();
      reporter.report(new ConfigurationMessage("No options file specified.",
          null, 2));
    } else if (!optionsFile.exists()) {
      initFreshly();
      reporter.report(new ConfigurationMessage(
          "Options File not found, creating fresh. ('"
              + FileHelper.getNicePath(optionsFile) + "')", null,
          0));
    }

    if (isJdoMetaData()) {
      try {
        loadJdoMetaData(reporter);
      } catch (CommandLine.StackOverflowException e) {
        // Only the message survives the wrapping, which keeps load's signature to IOException.
        throw new IOException(e.getMessage());
      }
    }

    // A missing options file keeps the fresh configuration set above.
    else if (optionsFile != null && optionsFile.exists()) {
      loadOdmgOptionsFile(reporter);
    }
  }

  /** @see {@link com.midaza.tools.ptjx.AllUserOptionsRetriever} */
  private void loadJdoMetaData(CompilationOutputReporter reporter)
      throws IOException, CommandLine.StackOverflowException {
    final AllUserOptionsRetriever retriever = new JdoAllUserOptionsRetriever(
        new File[] { getJdoMetaDataRoot() }, reporter);
    retriever.readAll();

    final GlobalMetaData gmd = retriever.getGlobalMetaData();
    // Databases and schemas from the .ptj file are added to the metadata read from the XML files
    // before the configuration is built from it.
    readCommandLineOptionsFile(gmd, reporter);

    setPersistenceConfiguration(new ClassesPersistenceConfiguration(gmd));
    persistenceConfiguration.makeAllPersistenceCapable();
    persistenceConfiguration.setClassHierarchy(classHierarchy);
  }

  private void loadOdmgOptionsFile(CompilationOutputReporter reporter)
      throws IOException {
    try {
      getOptFileContent();
      issueWarnings(reporter, optFileContent.getParseWarnings());
      getUsrFileContent();

      final GlobalContext2MetaDataVisitor context2MetaData = new GlobalContext2MetaDataVisitor(
          reporter);
      final GlobalMetaData gmd = new GlobalMetaData(BindingSupport
          .getBindingSupport(), false);
      context2MetaData.setTargetData(gmd);
      optFileContent.visit(context2MetaData);

      setPersistenceConfiguration(new ClassesPersistenceConfiguration(gmd));
    } catch (SyntaxException e) {
      reporter.report(new ConfigurationMessage("Syntax: " + e.getMessage(), e
          .getFileLocation(), 2));
      throw new ConfigurationContextException(e, e.getFileLocation());
    } catch (ParseException e) {
      reporter.report(new ConfigurationMessage("Parse: " + e.getMessage(), e
          .getFileLocation(), 2));
      throw new ConfigurationContextException(e, e.getFileLocation());
    } catch (ContextException e) {
      reporter.report(new ConfigurationMessage("Error: " + e.getMessage(),
          null, 2));
      throw new ConfigurationContextException(e);
    } finally {
      setLoadable(false);
    }

    // The change listener is attached only after ensureIntegrity has run, so edits made by the
    // integrity check do not go through upToDateChangeListener. Any discards are instead signalled
    // once below, by clearing optUpToDate and firing a single event.
    persistenceConfiguration.setClassHierarchy(classHierarchy);
    // discardedChanges is overwritten on every ODMG load. A non-zero count leaves the options
    // marked unsaved, so isSaveable can offer to write the corrected options back.
    if ((discardedChanges = ensureIntegrity(reporter)) != 0) {
      optUpToDate = false;
      fireStateChanged(new ChangeEvent(this));
    } else {
      optUpToDate = true;
    }
    persistenceConfiguration.addConfigurationChangeListener(upToDateChangeListener);
  }

  public static void main(String[] args) throws Exception {
    final CompilationDumper dumper = new CompilationDumper();
    final GlobalMetaData meta = new GlobalMetaData(BindingSupport
        .getBindingSupport(), false);

    final ConfigurationFile conf = new ConfigurationFile();
    // args[0] is the options file. Only the databases and schemas listed in it are dumped.
    conf.setLocation(new File(args[0]));
    conf.readCommandLineOptionsFile(meta, dumper);
    System.out.println(meta.getDump());
  }

  private static void putFile(Properties props, String key, File f) {
    if (f != null) {
      props.put(key, FileHelper.getNicePath(f));
    }
  }

  private void readCommandLineOptionsFile(final GlobalMetaData meta,
      final CompilationOutputReporter reporter)
      throws CommandLine.StackOverflowException, IOException {
    // The "@" prefix asks CommandLine to expand the options file into arguments. Expansion can
    // throw StackOverflowException, which callers must handle.
    final CommandLine cmd = new CommandLine(new String[] { "@"
        + optionsFile.toString() }, reporter);
    final String[] argv = cmd.expand();

    final CmdLineParser clp = new CmdLineParser(argv, reporter);
    while (clp.hasNext()) {
      final String arg = clp.next();
      // Options match case-insensitively. The following argument is consumed as the database or
      // schema name.
      if (arg.equalsIgnoreCase("-database") || arg.equalsIgnoreCase("-db")) {
        meta.getOrCreateDatabaseMetaData(clp.next());
      } else if (arg.equalsIgnoreCase("-schema") || arg.equalsIgnoreCase("-s")) {
        meta.getOrCreateSchemaMetaData(clp.next());
      } else {
        // Unrecognised tokens are only reported and skipped; they do not stop the read.
        reporter.report("ignoring unrecognized command-line options file content: " + arg);
      }
    }
  }

  /** @see #addChangeListener */
  public synchronized void removeChangeListener(ChangeListener elem) {
    if ((changeListeners != null) && changeListeners.contains(elem)) {
      Vector newElemData = (Vector) changeListeners.clone();
      newElemData.removeElement(elem);
      changeListeners = newElemData;
    }
  }

  /**
   * Forgets any record of modifications. This should only be done if the
   * content of all loaded files has been discarded (by reloading).
   * 
   * @see ExternalModificationException
   * @see #indicateModification
   */
  public void resetModification() {
    // A fresh set means files already reported will be reported again by checkModifiedExternally.
    indicatedExternalModifications = new HashSet();
  }

  /**
   * Resets the count of changes that have been discarded. Before loading, a
   * reset simplifies interpretation of the return value of
   * getNumberOfDiscards().
   * 
   * @see #getNumberOfDiscards()
   */
  public void resetNumberOfDiscards() {
    discardedChanges = 0;
  }

  /**
   * Saves the options file which this represents, together with the user
   * settings file.
   * 
   * @exception IOException
   *              there's a problem while writing the options file
   * @see #getOptFileContent()
   * @see #getUsrFileContent()
   */
  public void save(CompilationOutputReporter reporter) throws IOException {
    try {
      if (isJdoMetaData()) {
        saveJdoMetaData(reporter);
        saveCmdLineOptionsFile();
        saveUserOptions();
      } else {
        saveOdmgOptionsFile();
        saveUserOptions();
      }
    } catch (ContextException e) {
      throw new ConfigurationContextException(e);
    }
  }

  private void saveCmdLineOptionsFile() throws IOException {
    // The file is overwritten in the format readCommandLineOptionsFile parses, one option per
    // line. A database "a" and a schema "b" give the lines "-database a" and "-schema b", with all
    // databases written before all schemas.
    final PrintStream out = new PrintStream(new FileOutputStream(optionsFile));
    
    final GlobalMetaData gmd = persistenceConfiguration.getGlobalMetaData();

    for (Object o : gmd.getAllDatabaseMetaData()) {
      final DatabaseMetaData dbmd = (DatabaseMetaData) o;
      final String db = dbmd.getName();
      out.println("-database " + db);
    }
    
    for (Object o : gmd.getAllSchemaMetaData()) {
      final DbOrSchemaMetaData dbsmd = (DbOrSchemaMetaData) o;
      final String schema = dbsmd.getName();
      out.println("-schema " + schema);
    }
    
    out.close();
  }

  private static long saveCtx2File(Context ctx, File f)
      throws ContextException, IOException {
    // Autoflush is on. The returned time is read after closing, once all content has been written.
    PrintStream s = new PrintStream(new FileOutputStream(f), true);
    ctx.print(s);
    s.close();
    return f.lastModified();
  }

  private void saveJdoMetaData(CompilationOutputReporter reporter)
      throws IOException {

    final File dir = getJdoMetaDataRoot();

    final JdoXmlFileGenerator generator = new JdoXmlFileGenerator();
    generator.setOutputReporter(reporter);
    
    // Existing JDO files are collected before writing. removeUnmodifiedFiles runs only after all
    // files have been written.
    generator.findExistingJdoFiles(dir);

    generator.writeAllJdoFiles(getPersistenceConfiguration().getGlobalMetaData(), dir, false);

    generator.removeUnmodifiedFiles();
  }

  private void saveOdmgOptionsFile() throws IOException, ContextException {
    final ConfigurationToContextVisitor config2context = new ConfigurationToContextVisitor();
    final boolean generateDefaults = getPersistenceConfiguration().getGlobalConfiguration().getGenerateDefaults();
    config2context.setGenerateAllDefaults(generateDefaults);
    getPersistenceConfiguration().visit(config2context);
    // The cache is replaced by exactly what is written, so it matches the file on disk.
    optFileContent = config2context.getContext();
    saveCtx2File(optFileContent, optionsFile);
    optUpToDate = true;
    indicatedExternalModifications.remove(optionsFile);
    // The load time is taken after the write, so this file's own save is not later reported as an
    // external modification.
    optLoadTime = optionsFile.lastModified();
  }

  private static long saveProps2File(Properties props, File f)
      throws IOException {
    final FileOutputStream out = new FileOutputStream(f);
    props.store(out, "User configuration");
    out.close();
    return f.lastModified();
  }

  private void saveUserOptions() throws IOException, ContextException {
    // Reads the existing user file first, unless it is cached, so properties not set here survive
    // the rewrite.
    setUserSettings();
    saveProps2File(usrFileContent, userFile);
    usrUpToDate = true;
    indicatedExternalModifications.remove(userFile);
    // As with the options file, the time is taken after writing so the save is not seen as
    // external.
    usrLoadTime = userFile.lastModified();
  }

  /**
   * See getEnhancePath
   */
  public void setEnhancePath(File[] path) {
    enhancePath = path;
    // A new ClassPath is built for every path change. An already loaded configuration is switched
    // to it at once.
    classHierarchy = new ClassPath(path);
    if (persistenceConfiguration != null)
      persistenceConfiguration.setClassHierarchy(classHierarchy);
  }

  public void setJdoMetaDataRoot(File jdoMetaDataRoot) {
    this.jdoMetaDataRoot = jdoMetaDataRoot;
  }

  private void setLoadable(boolean value) {
    loadable = value;
  }

  /**
   * See getLocation
   */
  public void setLocation(File file) {
    optionsFile = file;
    // The user file is derived from the options file with the suffix "oed", so the two always
    // travel together.
    userFile = FileHelper.replaceSuffix(optionsFile,USER_OPTIONS_SUFFIX);
    // The cached contents belonged to the previous files; the next load rereads them.
    optFileContent = null;
    usrFileContent = null;
    usrLoadTime = 0;
  }

  /**
   * Replaces the current configuration, detaching the up-to-date listener
   * from the previous one.
   * 
   * @see isUpToDate
   */
  public void setPersistenceConfiguration(ClassesPersistenceConfiguration p) {
    // Detaching means edits to the old configuration no longer mark this file as unsaved. Callers
    // attach the listener to the new configuration themselves, as initFreshly and the ODMG load
    // do.
    if (persistenceConfiguration != null)
      persistenceConfiguration.removeConfigurationChangeListener(upToDateChangeListener);
    persistenceConfiguration = p;
  }

  public void setUpToDate(boolean value) {
    // This sets only the options flag. isUpToDate also needs the user-file flag, so passing true
    // alone does not make the whole configuration up to date.
    optUpToDate = value;
  }

  /**
   * Sets the user settings that are to be written, eventually incorporating a
   * new enhance path.
   */
  private void setUserSettings() throws ContextException, IOException {
    getUsrFileContent();
    // Stored as a string that tryComplete turns back into files with FileHelper.parseFiles.
    if (enhancePath != null)
      usrFileContent.put("enhancePath", FileHelper
          .asString(enhancePath, true));

    // we want to store the location of the user options file in the
    // properties, but it would be misleading to have it changed explicitly
    // this way.
    putFile(usrFileContent, "ownLocation", userFile);
    putFile(usrFileContent, "jdoMetaDataRoot", jdoMetaDataRoot);
  }

  public String toString() {
    return new StringBuffer().append("options file '").append(optionsFile)
        .append("' for classes in '").append(classHierarchy).append("'.")
        .toString();
  }

  /**
   * Completes any information that has not been specified upon building, from
   * the user settings file.
   */
  public void tryComplete() {
    if (optionsFile != null) {
      try {
        getUsrFileContent();
        // Values from the user file fill only fields that are still unset, so explicitly set
        // values take precedence.
        if (enhancePath == null) {
          final String enhancePathStr = usrFileContent.getProperty(
              "enhancePath", null);
          if (enhancePathStr != null) {
            setEnhancePath(FileHelper.parseFiles(enhancePathStr));
          }
        }
        if (jdoMetaDataRoot == null) {
          final String jdoMetaDataRootStr = usrFileContent.getProperty(
              "jdoMetaDataRoot", null);
          if (jdoMetaDataRootStr != null) {
            jdoMetaDataRoot = new File(jdoMetaDataRootStr);
          }
        }
      } catch (IOException e) {
        // ignore; tryComplete does not have to succeed.
        System.err.println("cannot read user file: " + e.toString());
      }
    }
  }

  /** This is thrown w.r.t. a configuration file errors */
  public static class ConfigurationContextException extends IOException {
    ConfigurationContextException(ContextException cause) {
      this(cause, null);
    }

    ConfigurationContextException(ContextException cause, FileLocation loc) {
      // The location, when known, is prefixed, as in "At <location>: <message>".
      super((loc == null ? "" : "At " + loc + ": ") + cause.getMessage());
    }

    ConfigurationContextException(Exception cause) {
      super(cause.toString());
    }
  }

  /**
   * Notifies the caller if any file that this configuration loads or that this
   * configuration will write is modified after the last load or write.
   * 
   * @see #checkModifiedExternally
   * @see #resetModification
   * @see #indicateModification
   */
  public static class ExternalModificationException extends Exception {
    private final ConfigurationFile owner;

    private List files;

    ExternalModificationException(ConfigurationFile owner, List files) {
      super("modified: " + files);
      this.owner = owner;
      this.files = files;
    }

    /** @return the list of files that have been modified */
    public List getFiles() {
      return files;
    }
  }

}

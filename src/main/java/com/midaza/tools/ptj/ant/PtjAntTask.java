package com.midaza.tools.ptj.ant;

import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.ptjx.Main;
import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.util.app.OutputMessage;
import com.midaza.tools.util.app.SystemExitException;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task that runs the FastObjects ptj enhancer and schema registration.
 * 
 * NOTE: The location in this task is set by ant. Do not try to explicitly set
 * it.
 * 
 */
public class PtjAntTask extends Task {

   /**
    * Builds a ptj argument list from the task attributes, runs ptj in-process and fails the build
    * if any callback counted an error.
    */
   public void execute() throws BuildException {

      // Remove the FastObjects changed property, to be set later
      super.project.getProperties().remove(PROP_SCHEMACHANGED);

      // Tests the raw fields, not the getters. With an options file both may be false, because
      // that file then supplies the actions.
      if (!register && !enhance && (myCmdLineOptions == null)) {
	 throw new BuildException(
	       "If no command line options file is specified then at least one of register or enhance must be true",
	       this.location);
      }

      Vector ptjCmdLine = new Vector();

      if (usesCmdOptionsFile()) {
	 ptjCmdLine.addElement("-opt");
	 ptjCmdLine.addElement(this.myCmdLineOptions.getPath());
      }

      if (getEnhance()) {
	 ptjCmdLine.addElement("-enhance");
	 if (dir != null) {
	    ptjCmdLine.addElement("-d");
	    ptjCmdLine.addElement(dir.toString());
	 } else {
	    ptjCmdLine.addElement("-inplace");
	 }

	 if (myOdmg) {
	    ptjCmdLine.addElement("-odmg");
	 }
      }

      if (getRegister()) {
	 // When enhancing, only the -create/-update flag follows -enhance. -register is added only
	 // when registration runs without enhancement.
	 if (!getEnhance()) {
	    ptjCmdLine.addElement("-register");
	 }
	 // regmethod is always "create" or "update" here, so this adds -create or -update.
	 ptjCmdLine.addElement("-" + this.regmethod);
      }

      if (this.prefixes != null) {
	 for (int i = 0; i < prefixes.length; i++) {
	    ptjCmdLine.addElement("-prefix");
	    ptjCmdLine.addElement(this.prefixes[i]);
	 }
      }

      // Always passed. Without an enhancepath the project base directory is used.
      ptjCmdLine.addElement("-enhancepath");
      if (enhancepath != null) {
	 ptjCmdLine.addElement(enhancepath.toString());
      } else {
	 ptjCmdLine.addElement(super.project.getBaseDir().toString());
      }

      if (optionsfile != null) {
	 ptjCmdLine.addElement("-conf");
	 ptjCmdLine.addElement(optionsfile.toString());
      }

      if (defaultDatabasePath != null) {
	 // Unlike schema and database, a working directory is also accepted when an options file is
	 // used.
	 if (!getRegister() && !usesCmdOptionsFile()) {
	    throw new BuildException("default database path specified, but no registration requested");
	 }
	 ptjCmdLine.addElement("-workingDir");
	 ptjCmdLine.addElement(defaultDatabasePath.toString());
      }

      if (mySchemaName != null) {
	 // getRegister() is false whenever an options file is set, so a schema name then fails the
	 // build even if register is true.
	 if (!getRegister()) {
	    throw new BuildException("schema specified, but no registration requested");
	 }
	 ptjCmdLine.addElement("-schema");
	 ptjCmdLine.addElement(this.mySchemaName);
	 // -Xonefile is added only if setSchemaOneFile was called. It follows the -schema pair it
	 // belongs to, so a database -Xonefile stays apart from it.
	 if (!this.mySchemaOneFileIsDefault) {
	    if (!getRegister()) {
	       throw new BuildException("schemaOneFile property specified, but no registration requested");
	    }
	    if (mySchemaOneFile) {
	       ptjCmdLine.addElement("-Xonefile");
	    }
	 }
      }

      if (myDatabaseName != null) {
	 if (!getRegister()) {
	    throw new BuildException("database specified, but no registration requested");
	 }
	 ptjCmdLine.addElement("-database");
	 ptjCmdLine.addElement(this.myDatabaseName);
	 // Same rule as for the schema: -Xonefile is added only after an explicit setDatabaseOneFile.
	 if (!this.myDatabaseOneFileIsDefault) {
	    if (!getRegister()) {
	       throw new BuildException("databaseOneFile property specified, but no registration requested");
	    }
	    if (myDatabaseOneFile) {
	       ptjCmdLine.addElement("-Xonefile");
	    }
	 }
      }

      // Display command line
      String sCmdLine = "ptj ";
      // Used only for the verbose log. Each argument is followed by a space, including the last.
      for (int i = 0; i < ptjCmdLine.size(); i++) {
	 sCmdLine += ptjCmdLine.elementAt(i) + " ";
      }
      super.log(sCmdLine, Project.MSG_VERBOSE);

      // Prepare command line for ptjx main
      String[] ptjArgs = new String[ptjCmdLine.size()];

      // Every element was added as a String above, so the cast cannot fail.
      for (int i = 0; i < ptjArgs.length; i++) {
	 ptjArgs[i] = (String) ptjCmdLine.elementAt(i);
      }

      // Call ptjx main. It ends a failed run, and its usage text, with a SystemExitException.
      try {
	 Main.ideMain(ptjArgs, new AntRegistrationInteraction());
      } catch (SystemExitException e) {
	 throw new BuildException("Ptj task failed with exit code " + e.getExitCode()
	       + ", messages should have been provided.", this.location);
      }

      // Failure is detected only through numberOfErrors. It is raised by error(), both
      // error-counting report() calls and a refused commit.
      if (this.numberOfErrors > 0) {
	 throw new BuildException("Ptj task failed, messages should have been provided.", this.location);
      }

   }

   /**
    * Get whether classes should be enhanced.
    * 
    * @return true if they should, false otherwise.
    */
   public boolean getEnhance() {
      // An options file overrides the enhance attribute, so every enhance-only argument is then
      // left out.
      return this.enhance && !usesCmdOptionsFile();
   }
   
   /**
    * Get whether classes should be registered.
    * 
    * @return true if they should, false otherwise.
    */
   public boolean getRegister() {
      // An options file also overrides register. Schema and database names then make execute()
      // fail.
      return this.register && !usesCmdOptionsFile();
   }
   
   /**
    * Sets the file location where enhanced class files should be placed. By
    * default class files are placed in their current location.
    * 
    * @param d
    *           the output directory
    */
   public void setDir(File d) {
      dir = d;
   }
   
   /**
    * Set whether to register classes. By default this is true. Ignored if a
    * command line options file is set.
    * 
    * @param b
    *           boolean
    */
   public void setRegister(boolean b) {
      this.register = b;
   }

   /**
    * Set whether to enhance classes. Ignored if a command line options file is
    * set.
    * 
    * @param b
    *           boolean
    */
   public void setEnhance(boolean b) {
      this.enhance = b;
   }

   /**
    * Set whether to pass the ODMG option when enhancing.
    * 
    * @param b
    *           boolean
    */
   public void setOdmg(boolean b) {
      this.myOdmg = b;
   }
   
   /**
    * Sets the search path for the classes to be enhanced. By default, this is
    * the project's base directory.
    * 
    * @param enh
    *           the search path
    */
   public void setEnhancepath(File enh) {
      this.enhancepath = enh;
   }

   /**
    * Specify the location of the FastObjects configuration file.
    * 
    * @param optionsfile
    *           the optionsfile to set
    */
   public void setOptionsfile(File optionsfile) {
      this.optionsfile = optionsfile;
   }

   /**
    * The file location where the command line options are specified. If this is
    * used then enhance and register are turned off.
    * 
    * @param optfile
    *           the optionsfile to set
    */
   public void setCmdOptFile(File optfile) {
      this.myCmdLineOptions = optfile;
   }
   
   /**
    * Sets the package prefixes (without the trailing '.'). Multiple prefixes
    * are separated by spaces or commas.
    * 
    * @param pf
    *           the prefixes
    */
   public void setPrefixes(String pf) {
      // Spaces and commas are both separators, so "a,b" and "a b" give the same prefixes.
      char[] separators = new char[]{' ', ','};
      this.prefixes = StringHelper.stringToArray(pf, separators);
   }

   /**
    * Set whether to update the metadata if creating it fails.
    * 
    * @param b
    *           Set to true to permit automatic update.
    */
   public void setUpdateaftercreate(boolean b) {
      this.updateaftercreate = b;
   }
   
   /**
    * Set whether to create the metadata if updating it fails.
    * 
    * @param b
    *           Sets to true to permit automatic create.
    */
   public void setCreateafterupdate(boolean b) {
      this.createafterupdate = b;
   }

   /**
    * Set whether to update the metadata (by default) or create it from scratch.
    * 
    * @param m
    *           "create" if create should be used; anything else means update.
    */
   public void setRegmethod(String m) {
      // Case-insensitive. Any value other than "create" selects update, e.g. "CREATE" gives create
      // and "replace" gives update.
      if (m.toLowerCase().equals("create")) {
	 regmethod = "create";
      } else {
	 regmethod = "update";
      }
   }
   
   /**
    * Set whether any changes to the metadata should be committed. Default is
    * that they should be committed.
    * 
    * @param b
    *           Set to false if metadata should not be committed.
    */
   public void setCommitchanges(boolean b) {
      this.commitchanges = b;
   }
   
   /**
    * Set the name of the schema to use.
    * 
    * @param dn
    *           Name of the metadata schema
    */
   public void setSchema(String dn) {
      this.mySchemaName = dn;
   }
   
   /**
    * Set the location where database schemas should be put.
    * 
    * @param dch
    *           Working directory.
    */
   public void setDefaultDatabasePath(File dch) {
      this.defaultDatabasePath = dch;
   }

   /**
    * Set the location where database schemas should be put.
    * 
    * @param dch
    *           Working directory.
    */
   public void setWorkingDir(File dch) {
      // Alias of setDefaultDatabasePath. Whichever setter Ant calls last wins.
      this.defaultDatabasePath = dch;
   }
   
   /**
    * Set whether or not the schema uses a single or multiple files
    * 
    * @param onefile
    *           Set to true if only one file should be created for this schema.
    */
   public void setSchemaOneFile(boolean onefile) {
      this.mySchemaOneFile = onefile;
      // Records that the value was set explicitly, so execute() can tell an explicit false from
      // the default.
      mySchemaOneFileIsDefault = false;
   }
   
   /**
    * Set the name of the single database to use.
    * 
    * @param dn
    *           the name of the database.
    */
   public void setDatabase(String dn) {
      this.myDatabaseName = dn;
   }
   
   /**
    * Set whether or not the database uses a single or multiple files
    * 
    * @param onefile
    *           Set to true if only onefile should be created for this database.
    */
   public void setDatabaseOneFile(boolean onefile) {
      this.myDatabaseOneFile = onefile;
      // Records the explicit choice, as for the schema.
      myDatabaseOneFileIsDefault = false;
   }

   /**
    * Utility method for setting a user property in the project.
    * 
    * @param name
    *           Name of the property
    * @param value
    *           Value of the property
    */
   private void setProperty(String name, String value) {
      // Set as an Ant user property, the kind given with -D on the command line.
      super.project.setUserProperty(name, value);
   }

   /**
    * Get whether or not ptjCmdLineOptions is used
    * 
    * @return boolean
    */
   public boolean usesCmdOptionsFile() {
      return (myCmdLineOptions != null);
   }

   /**
    * Project property set to the schema change message when the schema changed.
    */
   private static final String PROP_SCHEMACHANGED = "fastobjects.schema.changed";

   /**
    * Whether to register classes or not. The default is true (do register).
    */
   private boolean register = true;

   private boolean myOdmg = false;
   
   /**
    * Whether to enhance classes or not. The default is true (do enhance).
    */
   private boolean enhance = true;

   /**
    * Which method of registeration to use. This is default update.
    */
   private String regmethod = "update";

   /**
    * Package prefixes passed to ptj, if not null.
    */
   private String[] prefixes;
   
   /**
    * The search path for the classes to be enhanced.
    */
   private File enhancepath = null;

   /**
    * Where the options file is if set.
    */
   private File optionsfile = null;

   /**
    * The directory that should be used for output class files
    */
   private File dir = null;

   /**
    * The directory where the databases are located.
    */
   private File defaultDatabasePath = null;

   /**
    * Store whether to update the schema if creating it fails.
    */
   private boolean updateaftercreate = true;

   /**
    * Store whether to create the schema if updating it fails.
    */
   private boolean createafterupdate = true;

   /**
    * Store whether any changes should be commited.
    */
   private boolean commitchanges = true;

   /**
    * The command line options file if used.
    */
   private File myCmdLineOptions = null;

   /**
    * The name of the schema to use.
    */
   private String mySchemaName = null;

   /**
    * The single file property for the schema.
    */
   private boolean mySchemaOneFile = false;

   /**
    * Flag for when the single file property for the schema is the default one.
    */
   private boolean mySchemaOneFileIsDefault = true;

   /**
    * The name of the database to use.
    */
   private String myDatabaseName = null;

   /**
    * The single file property for the database.
    */
   private boolean myDatabaseOneFile = false;

   /**
    * Flag for when the single file property for the database is the default
    * one.
    */
   private boolean myDatabaseOneFileIsDefault = true;

   /**
    * Number of errors reported.
    */
   private int numberOfErrors;

   /**
    * Number of warnings reported.
    */
   private int numberOfWarnings;

   /**
    * Receives ptj callbacks. It logs them through the task, counts errors and warnings in the
    * task, and collects change messages for each schema and each class.
    */
   private class AntRegistrationInteraction implements LateRegistrationInteraction {

      /**
       * The name of the schema that is currently being worked on. When it
       * changes, the current schema message is reset.
       */
      private String currentSchemaName;

      /**
       * A temp buffer for storing the message for the current schema.
       */
      private StringBuffer currentSchemaMsg;

      /**
       * The class in the current schema that is being worked on.
       */
      private String currentClassName;

      /**
       * This stores each class and its change messages.
       */
      private Hashtable class2Message = new Hashtable();

      public AntRegistrationInteraction() {
	 super();
      }

      public void registeringBegin(String schemaName, String className) {
	 this.currentClassName = className;

	 // The class is set before the schema switch. A switch clears the schema-level buffer and
	 // the class messages of the previous schema.
	 updateCurrentSchemaName(schemaName);
      }

      public void clockTick(String clazz) {
      }

      public void registeringFinished(String schemaName) {
      }

      public void info(String message) {
	 PtjAntTask.this.log("FastObjects INFO: " + message);
      }

      public void error(String message) {
	 PtjAntTask.this.log("FastObjects ERROR: " + message);
	 PtjAntTask.this.numberOfErrors++;
      }

      private void changeToCurrentSchema(String msg) {
	 if (currentSchemaMsg == null) {
	    currentSchemaMsg = new StringBuffer();
	 }

	 currentSchemaMsg.append(msg + '\n');
      }

      private void changeToCurrentClass(String msg) {
	 // Needs a class name set by registeringBegin, because Hashtable does not accept null keys.
	 if (class2Message.get(this.currentClassName) == null) {
	    class2Message.put(this.currentClassName, new StringBuffer());
	 }

	 ((StringBuffer) class2Message.get(this.currentClassName)).append(msg);
      }

      /**
       * Sub-schema events are filed under the main schema, so the main schema's buffer survives
       * and is not reset.
       */
      public void addSubSchema(String mainSchemaName, String subSchemaName) {
	 this.updateCurrentSchemaName(mainSchemaName);
      }

      /**
       * Markers for one class are joined with no separator, e.g. "<added><index changed>".
       */
      public void classesAdded(String schemaName) {
	 this.changeToCurrentClass("<added>");
      }

      public void structureChanged(String schemaName) {

	 this.changeToCurrentClass("<structure change>");
      }

      public void minStructureChanged(String schemaName) {

	 this.changeToCurrentClass("<minor structure change>");
      }

      public void memoryLayoutChanged(String schemaName) {

	 this.changeToCurrentClass("<memory layout changed>");
      }

      public void diskLayoutChanged(String schemaName) {

	 this.changeToCurrentClass("<disk layout changed>");
      }

      public void indexChanged(String schemaName) {

	 this.changeToCurrentClass("<index changed>");
      }

      public void resultError(String schemaName) {

	 this.changeToCurrentClass("<error>");
      }

      public void resultSameVersion(String schemaName) {

	 this.changeToCurrentClass("<same version>");
      }

      public void resultChangedOldVersion(String schemaName) {

	 this.changeToCurrentClass("<changed old version>");
      }

      public void resultNewMetaType(String schemaName) {
	 this.changeToCurrentClass("<new meta type>");
      }

      public boolean wantCreate() {
	 return PtjAntTask.this.regmethod.equals("create");
      }

      public boolean wantUpdate() {
	 return PtjAntTask.this.regmethod.equals("update");
      }

      public boolean wantCreateAfterUpdateFails(String schemaName,
	    String className) {

	 return PtjAntTask.this.createafterupdate;
      }

      public boolean wantUpdateAfterCreateFails(String schemaName,
	    String className) {
	 return PtjAntTask.this.updateaftercreate;
      }

      public boolean wantCommitModification(String schemaName) {

	 String msg = this.getSchemaMessage();

	 // Nothing recorded means nothing to commit. Returning true lets ptj proceed.
	 if (((msg == null) || msg.equals(""))) {
	    // there are no changes for this schema

	    PtjAntTask.this.log("No changes to schema '" + schemaName + "'");

	    return true;
	 } else {
	    // There are changes for this schema

	    setProperty(PROP_SCHEMACHANGED, msg);

	    PtjAntTask.this.log("Changes to schema '" + schemaName + "':");
	    PtjAntTask.this.log(msg);

	    // Refusing to commit counts as an error, so execute() fails after ptj returns.
	    if (!PtjAntTask.this.commitchanges) {
	       PtjAntTask.this.numberOfErrors += 1;
	       PtjAntTask.this.log("FastObjects ERROR: schema changes not commited - as requested");
	    }

	    return PtjAntTask.this.commitchanges;
	 }
      }

      protected String getSchemaMessage() {
	 StringBuffer buf;
	 Enumeration iter;

	 // Hashtable key order is not defined, so class lines may come in any order.
	 iter = this.class2Message.keys();

	 // Returns null, not "", when no class or schema message was recorded.
	 if (iter.hasMoreElements() || (this.currentSchemaMsg != null)) {
	    // changes have been made
	    buf = new StringBuffer();

	    if (this.currentSchemaMsg != null) {
	       buf.append(this.currentSchemaMsg);
	    }

	    while (iter.hasMoreElements()) {
	       String clazz = (String) iter.nextElement();
	       // Each class gives one line, e.g. "com.x.A: <added><index changed>\n".
	       buf.append(clazz + ": ");
	       buf.append(this.class2Message.get(clazz));
	       buf.append('\n');
	    }

	    return buf.toString();
	 } else {
	    return null;
	 }
      }

      public void createDatabase(String dbName) {
	 PtjAntTask.this.log("Created database '" + dbName + "'");
      }

      public void updateDatabase(String dbName) {
	 PtjAntTask.this.log("Updated database '" + dbName + "'");
      }

      public void report(Exception ex) {
	 PtjAntTask.this.log(ex.toString());
	 PtjAntTask.this.numberOfErrors++;
      }

      private void updateCurrentSchemaName(String schemaName) {
	 // Null-safe. The first call always takes the new name and clears the schema buffer.
	 if (((this.currentSchemaName == null) || !this.currentSchemaName.equals(schemaName))) {
	    // the schema has changed

	    this.currentSchemaName = schemaName;
	    this.currentSchemaMsg = null;
	    this.class2Message.clear();
	 }
      }

      public int getNumberOfCompilationErrors() {
	 return PtjAntTask.this.numberOfErrors;
      }

      public int getNumberOfCompilationWarnings() {
	 return PtjAntTask.this.numberOfWarnings;
      }

      /**
       * Always 0. Only errors and warnings are counted.
       */
      public int getNumberOfCompilationMessages() {
	 return 0;
      }

      public void report(String message) {
	 PtjAntTask.this.log(message);
      }

      public void report(OutputMessage om) {
	 String header;
	 
	 // severity 0 is info, 1 is warning, anything else is an error
	 switch (om.getSeverity()) {
	    case 0:
	       header = "Info: ";
	       break;
	    case 1:
	       header = "Warning: ";
	       PtjAntTask.this.numberOfWarnings++;
	       break;
	    default:
	       header = "Error: ";
	       PtjAntTask.this.numberOfErrors++;
	 }
	 
	 String message = om.getMessage();

	 PtjAntTask.this.log(header + message);
      }

   }
}

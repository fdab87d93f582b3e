package com.midaza.tools.registration.adapter.poet;

import com.midaza.jdo.util.FilteringIterator;
import com.midaza.jdo.util.Predicate;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.binding.Binding;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.registration.RegistrationException;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.registration.RegistrationPeer;
import com.midaza.tools.schema.MasterSchema;
import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaContainer;
import com.midaza.tools.schema.MetaList;
import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaPersistentSystemClass;
import com.midaza.tools.schema.MetaTransientClass;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.MetaTypeRegistrationResult;
import com.midaza.tools.schema.MetaTypeRegistrationResultListener;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SubSchemaModifiedException;
import com.midaza.tools.schema.SubSchemaOpenException;
import com.midaza.tools.schema.util.WorkingDirectory;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of registing meta data informations in FastObjects schemata.
 */
public class RegistrationAdapter implements RegistrationPeer, MetaTypeRegistrationResultListener {
    static final Predicate NON_NULL_PREDICATE = new Predicate() {
        public boolean predicate (Object object) {
            return object != null;
        }
    };
    /**
     * A reference to the global declaration description.
     */
    private GlobalMetaData myGlobalData;

    /**
     * An interaction handler. It is possible  to ask the user how to response
     * to different situations or a destructive cancel is possible in
     * combination with a rollback etc.
     */
    private LateRegistrationInteraction myInteraction;

    /**
     * The real operating system directory.
     */
    private File currentDir = new File(System.getProperty("user.dir"));

    /**
     * A WorkingDirectory object means that you can change the working directory
     * inside a FastObjects library in the same way than a file in the
     * file system.
     */
    private WorkingDirectory workingDir = null;

    /**
     * The verbose mode.
     */
    private int verboseMode = 1;

    /**
     * A flag that turns on more output in the file handling methods.
     */
    private boolean verboseFileHandling =
        Boolean.getBoolean("ptjavac.debug.directoryHandling");

    /**
     * A flag for debugging.
     */
    private boolean verboseRegister =
        Boolean.getBoolean("poet.debug.verboseRegister");

    /**
     * A flag to control verbose and progress information during registration.
     */
    private int verbose;

    /**
     * A container of all new index definitions.
     */
    private Map newIndexDefinitions =
        new HashMap();

    /**
     * An Iterator returning all the SchemaInfos;
     */
    private final Iterator allSchemaInfoIterator () {
        // Maps each schema meta data object to the info stored in its extension. Schemas without
        // an info yet give null, so only schemas already passed through createSchemaInfo are
        // visited. Adding an info while iterating is not guarded here.
        Iterator iter = new Iterator () {
            private Iterator delegee =
                myGlobalData.getAllSchemaMetaData().iterator();
            public boolean hasNext () {
                return delegee.hasNext();
            }
            public Object next () {
                DbOrSchemaMetaData dos = (DbOrSchemaMetaData) delegee.next();
                return getSchemaInfo(dos);
            }
            public void remove () {
                throw new RuntimeException("not supported");
            }
        };
        // Drops the null entries that come from schemas without an attached info.
        return new FilteringIterator(iter, RegistrationAdapter.NON_NULL_PREDICATE);
    }

    /**
     * Create the user classes.
     */
    private final void buildUserClasses () throws SchemaException {
        Iterator allMetaData = myGlobalData.getAllClassMetaData();
        while (allMetaData.hasNext()) {
            ClassMetaData cmd = (ClassMetaData) allMetaData.next();
            // Only non-built-in classes that are merged with user options and are their own
            // registered entry are created. Entries that point to another registered meta data
            // object are skipped, so each class is created once.
            if (!cmd.isBuiltIn()) {
                if (cmd.isMergedWithUserOptions())
                    if (cmd.getRegisteredClassMetaData() == cmd)
                        createClass(cmd);
            }
        }

        // perform repeated resolve calls and try to addInheritanceInformations
        // and addMembers until all addInheritanceInformations and addMembers
        // calls could be satisfied (we need one resolve call to make that
        // credible)
        int passes = 0;
        boolean structureChanged;
        // Fixed-point loop. It ends only after a full pass over all schema infos in which no
        // resolve() call returned a class. A class resolved in one schema may be the superclass or
        // member type that another schema is still waiting for.
        do {
            structureChanged = false;
            Iterator allCmds = allSchemaInfoIterator();
            while (allCmds.hasNext()) {
                SchemaInfoFromMetaData dbms = (SchemaInfoFromMetaData) allCmds.next();
                // try to addInheritanceInformations now, and if at least one of the classes can be resolved
                // declare structureChanged = true to possibly continue the loop because the
                // resolved classes will probably be needed in other schemas (superclass, member type):
                MetaClass[] mcs = dbms.resolve();
                // Once one schema in this pass has resolved something, the flag stays true, and
                // the schemas after it are still resolved in the same pass.
                if (!structureChanged)
                    structureChanged = (mcs.length > 0);
                // All classes resolved in this round get their inheritance information before any
                // of them gets members.
                for (int i = 0; i < mcs.length; i++)
                    dbms.addInheritanceInformations(mcs[i]);
                for (int i = 0; i < mcs.length; i++)
                    dbms.addMembers(mcs[i]);
            }
        } while (structureChanged);
    }

    /**
     * Change the working directory.
     */
    private File changeDir (File newDir) {
        // A null directory is a no-op, so finally blocks can pass a previous directory that was
        // never set.
        if (newDir == null) return null;

        // Taken from the JVM's user.dir through File resolution, not from workingDir. Callers pass
        // this value back to changeDir to restore the directory.
        File oldDir = new File(new File(".").getAbsolutePath());

        // Creation is tried lazily. If loading the library failed, it is tried again on every
        // call.
        if (workingDir == null)
            createWorkingDir();

        if (workingDir == null) {
            if (verboseFileDirHandling())
                myInteraction.info("Unable to get a WorkingDirectory object");

            return null;
        }
        try {
            if (verboseFileDirHandling())
                myInteraction.info("Change working directory to: "+newDir);
            workingDir.set(newDir.getAbsolutePath());
        } catch (SchemaException se) {
            // A failed change only warns; the previous directory is still returned, as if the
            // change had worked.
            showWarning("Cannot change working directory to: "+
                        newDir+
                        "\n"+
                        se.getMessage());
        }

        return oldDir;
    }

    /**
     * Change the working dir and creates all parent dirs.
     */
    private File changeDirAndMkDirs (File newDir) {
        File oldDir = null;

        if (verboseFileDirHandling())
            myInteraction.info("changeDirAndMkDirs changes to: "+newDir);

        // newDir is treated as a file path, and its parent is the directory that is created and
        // entered. Example: "/data/db/base" makes and enters "/data/db".
        if (newDir.getParent() != null) {
            File parentDir = null;

            parentDir = new File(newDir.getParent());

            if (verboseFileDirHandling())
                myInteraction.info("The parent directory "+
                                   "from "+newDir.getPath()+
                                   " is "+
                                   parentDir.getPath());

            if (!parentDir.exists()) {
                if (verboseFileDirHandling())
                    myInteraction.info("Create directory: " +
                                       parentDir.getPath());

                if (!parentDir.mkdirs()) {
                    showWarning("Cannot create directory: " +
                                parentDir.getPath());

                    // oldDir is still null here, so the caller's later changeDir(oldDir) does
                    // nothing.
                    return oldDir;
                }
            }

            if (verboseFileDirHandling())
                myInteraction.info("Change directory to: "+parentDir.getPath());

            // The result of this second change is what the caller gets back for restoring.
            oldDir = changeDir(parentDir);
        } else {
            if (verboseFileDirHandling())
                myInteraction.info("The path: "+
                                   FileHelper.getNicePath(newDir)+
                                   " has no parent dir");
        }
        return oldDir;
    }

    /**
     * Now, after the structure changes have been done, we look for possibly
     * new indexes. We also check whether existing indexes conflict with
     * the new indexes.<br>
     * This is a preparation step for adding the indexes subsequently.
     */
    private void checkIndexes () throws SchemaException {
        Iterator allSchemaInfos = allSchemaInfoIterator();
        while (allSchemaInfos.hasNext()) {
            SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) allSchemaInfos.next();
            schemainfo.checkIndexes();
        }
    }

    /**
     * Clear possible references to MetaData objects. Otherwise the
     * reference counting will not work and we run into space leaks.
     */
    private void cleanup () {
        // Walks the raw schema list, not the filtered iterator, so every schema loses its info.
        // After this, allSchemaInfoIterator yields nothing, so this must stay the last step.
        Iterator iter = myGlobalData.getAllSchemaMetaData().iterator();
        while (iter.hasNext()) {
            DbOrSchemaMetaData dmd = (DbOrSchemaMetaData) iter.next();
            dmd.setExtension(null);
        }
    }

    /**
     * Traverse through all open schemata, stop listening to their
     * registration results and close them.
     */
    private void closeSchemata () {
        Iterator iter = allSchemaInfoIterator();
        while (iter.hasNext()) {
            // Each info is treated as RegistrySchemaInformations. The listener is removed before
            // closing, so it is gone even if the close fails.
            RegistrySchemaInformations schemainfo = (RegistrySchemaInformations) iter.next();
            schemainfo.getSchema().removeMetaTypeRegistrationResultListener(this);
            try {
                schemainfo.closeSchema();
            } catch (SchemaException se) {
                // A failed close only warns, so the remaining schemata are still closed.
                showWarning("Could not close schema '"+
                            schemainfo.getSchemaPath()+
                            "' correctly.");
            }
        }
    }

    /**
     * Collect meta data informations and add meta data information
     * to the buffered dsi informations.
     */
    private void collectRegistrationInformation () throws SchemaException {
        buildUserClasses();
        // Runs after buildUserClasses, because index checks need the finished class structure.
        checkIndexes();

        if (verboseRegister) {
            System.out.println("RegistrationAdapter.collectRegistrationInformation() dumping all schema infos");
            Iterator iter = allSchemaInfoIterator();
            while (iter.hasNext()) {
                SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) iter.next();
                SchemaInformationsDumper.dump(schemainfo);
            }
        }
    }

    /**
     * Create a class.
     * @param cmd the MetaData informations
     */
    private final MetaClass createClass (ClassMetaData cmd)
        throws SchemaException {
        if (cmd.isBuiltIn())
            // completely ignored
            return null;
        DbOrSchemaMetaData schema = cmd.getSchemaMetaData();

        // A class without a schema cannot be placed, so this stops the whole registration.
        if (schema == null)
            throw new SchemaException("Cannot determine schema "+
                                      "for class '"+cmd.getName()+"'.",
                                      cmd.getName(),
                                      null,
                                      null);

        SchemaInfoFromMetaData schemainfo = getOrCreateSchemaInfo(schema);
        return schemainfo.createClass(cmd);
    }

    /**
     * Create a database. This is not the schema object itself but a
     * database object of a certain type of a schema.
     * @param database the database description object
     */
    private void createDatabase (DatabaseMetaData database) throws SchemaException {
        String dbschema = database.getSchemaName();

        if (dbschema == null)
            throw new SchemaException("Unable to determine schema for database: "+database.getName());

        DbOrSchemaMetaData schemaData = myGlobalData.getSchemaMetaData(dbschema);

        if (schemaData == null) {
            throw new SchemaException("No schema data found for schema "+
                                      dbschema+
                                      " of database: "+database.getName());
        }

        // May create and open the schema info at this point if schema registration did not produce
        // one.
        RegistrySchemaInformations schemainfo =
            (RegistrySchemaInformations) getOrCreateSchemaInfo(schemaData);
        Schema schema = schemainfo.getSchema();
        String from = schemainfo.getSchemaPath();
        File oldcwd = null;
        if (schema == null)
            return;
        int mode = 1;
        try {
            // The working directory is switched to the schema path only for an unopened local
            // schema. Otherwise oldcwd is set by the database's directory change below, so the
            // finally always goes back to the directory the method started in.
            if (!schema.isOpen()) {
                if (schema.getHost().equals("LOCAL"))
                    oldcwd = changeDir(new File(from));
                schema.open(mode);
            }
            File oldCwd = null;
            File database_file = database.getAbsoluteLocation();
            if (mode == 0 || schema.getHost().equals("LOCAL")) {
                if (database_file.getParent() == null)
                    throw new SchemaException("Database directory "+database_file+" has no parent.");
                oldCwd = changeDirAndMkDirs(database_file);
                if (oldcwd == null)
                    oldcwd = oldCwd;
                if (database_file != null) {
                    String parent_path = database_file.getParent();
                }
            }
            // Creation is tried first. Any SchemaException is taken to mean that the database
            // exists, and an update is tried instead.
            try {
                // use the logical name for the connection
                schema.createDatabase(database_file.getName(), mode, database.getOneFile());
                myInteraction.createDatabase(database_file.getName());
            } catch (SchemaException doesChatchAllExceptions) {
                // Update database!
                try {
                    // This local flag hides the field. The summary is shown only when verbose is
                    // above zero and the summary is non-empty.
                    boolean verbose = (this.verbose>0);
                    String summary = schema.updateDatabase(database_file.getName(), verbose);
                    if (verbose && summary!=null && summary.length()>0) {
                        myInteraction.info(summary); // LateRegistrationInteraction
                    }
                    myInteraction.updateDatabase(database_file.getName()); // LateRegistrationInteraction
                } catch (SchemaException seinner) {
                    // Update errors are reported, not thrown, so one failing database does not
                    // stop the others.
                    myInteraction.error("Cannot update database: "+seinner.getMessage());
                }
            }
        } catch (SchemaException se) {
            // Only the missing-schema checks above the try throw out of this method, and such a
            // throw stops createDatabases.
            myInteraction.error("Cannot update/create database: "+se.getMessage());
        } finally {
            changeDir(oldcwd);
        }
    }

    /**
     * Create all databases.
     */
    private void createDatabases () throws SchemaException {
        Iterator allDatabases = ((Collection) myGlobalData.getAllDatabaseMetaData()).iterator();
        while (allDatabases.hasNext())
            createDatabase((DatabaseMetaData) allDatabases.next());
    }

    private final void createElseOpenSchema (Schema schema,
                                             int mode,
                                             boolean exclusive,
                                             boolean rerun) throws SchemaException {
        try {
            // try to create the schema:
            schema.create(mode, exclusive);
            // trace output could be Schema.getCompleteName():
            myInteraction.info("Created schema: "+schema.getCompleteName());
        } catch (SchemaException se) {
            // Falls back to opening only when three things hold: this is the first call (rerun
            // true), the message contains "-2035", and the interaction agrees. Otherwise the error
            // is reported and rethrown. The fallback passes rerun=false, so at most one create and
            // one open are tried.
            if (!rerun || (se.getMessage().indexOf("-2035")<0) ||
                !myInteraction.wantUpdateAfterCreateFails(schema.getCompleteName(), se.getMessage()))
            {
                myInteraction.error("Cannot create schema: "+schema.getCompleteName());
                // Resets the stack trace to this method before rethrowing.
                se.fillInStackTrace();
                throw se;
            }
            openElseCreateSchema(schema, mode, exclusive, false); // not recursive
        }
    }

    /**
     * Test this class for a new class or existing
     * @param cmd the meta data informations
     * @return a MetaClass or null, if it not possible to create
     *         due to deficient meta data informations
     */
    final MetaClass createNewClass (ClassMetaData cmd) {
        if (ignoreClass(cmd)) {
            showWarning("Ignore "+cmd.getName());
            return null;
        }

        MetaClass result = null;
        // For all classes:
        int oid = cmd.getClassId();
        int oidver = cmd.getClassVersion();

        // For persistent classes:
        boolean isPersistent =
            (cmd.isPersistenceCapableType() && // not always persistable
             ( !cmd.getEmbedded() || cmd.isBuiltIn() ));
        String classname = cmd.getSchemaTypeName();
        if (isPersistent) {
            boolean hasExtent = cmd.getHasExtent();
            boolean hasWeak = cmd.getWeak();
            result = createNewPersistentClass(classname,
                                              oid,
                                              oidver,
                                              cmd.isBuiltIn(),
                                              hasExtent,
                                              hasWeak);
        } else {
            // A non-persistent interface gives no class at all, so callers must handle null.
            if (cmd.isInterface())
                return null;
            result = createNewTransientClass(classname);
        }

        // The schema class is named by its schema type name, and the Java name is kept as the
        // alias.
        result.setAlias(cmd.getName());
        return result;
    }

    /**
     * Create a MetaPersistentClass object that is used for the registration
     * process. A normal schema class or a system class are the possibilities
     * that can be created.
     * @param name the class name
     * @param classId the persistent id in the database
     * @param classVersion the version of the schema class
     * @return a MetaPersistentClass instance representing the schema class
     */
    private final MetaPersistentClass createNewPersistentClass (String name,
                                                                int classId,
                                                                int classVersion,
                                                                boolean builtIn,
                                                                boolean hasExtent,
                                                                boolean hasWeak) {
        MetaPersistentClass result = null;
        // Built-in classes become system classes; all others become ordinary persistent classes.
        if (builtIn) {
            result = new MetaPersistentSystemClass(name,
                                                   classId,
                                                   classVersion);
        } else {
            result = new MetaPersistentClass(name,
                                             classId,
                                             classVersion);
        }
        result.setHasExtent(hasExtent);
        result.setHasWeak(hasWeak);
        return result;
    }

    /**
     * Create a non persitent/transient class.
     * @param name the name of the class in the persistent object model of FastObjects
     * @return a MetaTransientClass instance representing the schema class
     */
    private final MetaTransientClass createNewTransientClass (String name) {
        MetaTransientClass result =
            new MetaTransientClass(name);
        return result;
    }

    /**
     * Create a schema informations node for the reference.
     * @param reference a master schema meta data object
     */
    private final SchemaInfoFromMetaData createSchemaInfo
        (DbOrSchemaMetaData reference) throws SchemaException {
        File new_file = reference.getAbsoluteLocation();
        String host = "//LOCAL/";
        String physical_name = reference.getPhysicalName();
        // Only the last path component is used as the dictionary name. Example: "dict/base" with
        // '/' as separator gives "base". A path without a separator is used whole.
        String logical_name = mapJavaPhysicalName2backendLogicalName(physical_name);
        if (!logical_name.equals(physical_name)) {
            myInteraction.report("Info: '"+logical_name+"' instead of '"+physical_name+"' used as dictionary name.  ");
        }
        Schema schema = new Schema("poet:"+host+logical_name, reference.getConfigFileName());
        boolean exclusive = reference.getOneFile();
        SchemaInfoFromMetaData schemaInfo = null;
        File oldcwd = changeDirAndMkDirs(new_file);
        try {
            if (new_file == null) {
                throw new SchemaException("Unable to change to directory "
                                          + FileHelper.getNicePath(new_file));
            }

            // Update is preferred when both update and create are wanted. If neither is wanted, an
            // exception is thrown, and the finally still restores the directory.
            if (myInteraction.wantUpdate()) {
                openElseCreateSchema(schema, 2, exclusive, true); // initially recursive
            } else if (myInteraction.wantCreate()) {
                createElseOpenSchema(schema, 2, exclusive, true); // initially recursive
            } else {
                //nothing to do
                myInteraction.info("Nothing to do for schema: "+schema.getCompleteName());
                throw new SchemaException("create or update must be specified for schema access");
            }

            String localPath = new_file.getParent();
            schema.setSpaceName(Binding.current().spaceName());
            schemaInfo = new  SchemaInfoFromMetaData(schema, localPath, myGlobalData, this);
            // The info is attached before the system classes are built, so from this point
            // allSchemaInfoIterator already yields it.
            setSchemaInfo(reference, schemaInfo);
            schemaInfo.buildSystemClasses();
        } finally {
            changeDir(oldcwd);
        }
        return schemaInfo;
    }

    /**
     * Create schemata default behaviour.
     */
    private boolean createSchemata () throws SchemaException {
        collectRegistrationInformation();
        registerMetaTypes();
        return true; // successful
    }

    /**
     * Create the WorkingDirectory object if not already done.
     */
    private void createWorkingDir () {
        if (workingDir == null) {
            if (verboseFileDirHandling())
                myInteraction.info("Try to get a WorkingDirectory object");

            try {
                workingDir = new WorkingDirectory("poet");
            } catch (SchemaException se) {
                showWarning("Cannot load FastObjects schema library !\n"+
                            se.getMessage());
            }

            if (workingDir != null) {
                try {
                    currentDir = new File(workingDir.get());

                    if (verboseFileDirHandling())
                        myInteraction.info("The current working directory is: "+
                                           currentDir);
                } catch (SchemaException se) {
                    showWarning("Cannot get current working directory settings !!\n"+
                                se.getMessage());
                }
            }
        }
    }

    /**
     * Do the work.
     */
    private int doProcess () throws SchemaException {
        try {
            // If schema registration throws, the schemata are still closed, but databases are not
            // created and cleanup is skipped.
            createSchemata();
        } finally {
            closeSchemata();
        }

        try {
            createDatabases();
        } finally {
            // A second close is needed because createDatabase may open schemata again.
            closeSchemata();
        }

        // Runs only when both steps succeeded.
        cleanup();

        // Errors reach the caller only as exceptions; the return value is always 0.
        return 0;
    }

    /**
     * Find the MetaClass for the MetaData object in a collection of opened
     * master and sub schemata of this context.
     * @param classMetaData the class meta data object
     * @return a MetaClass object
     */
    final MetaClass findMetaClass (ClassMetaData classMetaData)
        throws SchemaException {
        // Looks up by the registered class name first, across the infos that already exist. Only
        // if none has it is the class's own schema info created and asked.
        String originalName = classMetaData.getRegisteredClassMetaData().getName();

        Iterator schemata = allSchemaInfoIterator();
        while (schemata.hasNext()) {
            SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) schemata.next();
            MetaClass metaClass = schemainfo.getMetaClass(originalName);
            if (metaClass != null)
                return metaClass;
        }

        String schemaName = classMetaData.getSchemaTypeName();
        // A null schema meta data value is not checked before this call.
        SchemaInfoFromMetaData schemainfo =
            getOrCreateSchemaInfo(classMetaData.getSchemaMetaData());
        MetaClass result =
            schemainfo.getExistingMetaClassFromSchemaInformation(classMetaData);
        if (result != null)
            return result;

        throw new SchemaException("class/interface "+originalName+" undefined. "+
                                  " (internal name: "+schemaName+").",
                                  originalName,
                                  null,
                                  null);
    }

    /**
     * Look for a MetaType object int the set of all known schemas and try to
     * find the resp. MetaList for this type.
     * @param type the MetaType object
     * @param min the minimum level value
     * @param max the maximum level value
     * @return a MetaList object for the type
     */
    final MetaList getMetaList (MetaType type, int min, int max)
        throws SchemaException {
        Iterator schemata = allSchemaInfoIterator();
        while (schemata.hasNext()) {
            SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) schemata.next();

            // returns true when the MetaType has been registered:
            if (schemainfo.isMetaTypeContained(type)) {
                // First pass: a schema that registered the type gives the list.
                return schemainfo.getMetaList(type, min, max);
            }
        }

        // look into all schemas for a metaclass that could be equal with the
        // given metatype
        if (type instanceof MetaClass) {
            MetaClass mc = (MetaClass) type;
            schemata = allSchemaInfoIterator();
            while (schemata.hasNext()) {
                SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) schemata.next();
                Schema schema = schemainfo.getSchema();
                MetaType s_mc = schema.getMetaType(mc.getClassName());
                // Second pass: compares by identity with the type registered in each schema. Any
                // MetaClass that is not transient is cast to MetaPersistentClass.
                if (s_mc == mc) {
                    // the given metatype is the one registered in the
                    // current schema
                    if (mc instanceof MetaTransientClass)
                        return schemainfo.getMetaClassList((MetaTransientClass) mc,
                                                           min,
                                                           max);
                    else
                        return schemainfo.getMetaClassList((MetaPersistentClass) mc,
                                                           min,
                                                           max);
                }
            }
        }

        throw new SchemaException(type.getLogicalTypeName()+
                                  " not found in a schema",
                                  type.getLogicalTypeName(),
                                  null,
                                  null);
    }

    /**
     * Creates or gets a SchemaInfoFromMetaData object for this master schema.
     * @param schema the meta data object
     * @return a new SchemaInfoFromMetaData node
     */
    private final SchemaInfoFromMetaData getOrCreateSchemaInfo (DbOrSchemaMetaData schema)
        throws SchemaException {
        SchemaInfoFromMetaData result = getSchemaInfo(schema);
        if (result == null)
            result = createSchemaInfo(schema);
        return result;
    }

    /**
     * Get a SchemaInfoFromMetaData object for the meta data object.
     * @param schema the meta data object
     * @return a SchemaInfoFromMetaData instance
     */
    private final SchemaInfoFromMetaData getSchemaInfo (DbOrSchemaMetaData schema) {
        return (SchemaInfoFromMetaData) schema.getExtension();
    }

    /**
     * Test if a class can be ignored.
     */
    private boolean ignoreClass (ClassMetaData cmd) {
        if (cmd.isJavaLangObject())
            return true;

        return false;
    }

    /**
     * Map a physical file path to the database name, which is the last
     * component of the path.
     *
     * @param path the physical name
     * @return the database name.
     */
    private static String mapJavaPhysicalName2backendLogicalName(String path)
    {
        int left = path.lastIndexOf(File.separatorChar);
        String name = path.substring(left+1);
        return name;
    }

    /**
     * Hook: This method will be called on each metatype that is tried to be
     * registered in FastObjects.
     */
    public void metaTypeRegistered (Schema schema,
                                    MetaType type,
                                    MetaTypeRegistrationResult result) {
        String typename = type.getLogicalTypeName();

        // Base types, system classes, on demand types and containers are
        // only reported in verbose registration mode
        if (type instanceof MetaBaseType       && !verboseRegister) return;
        if (type instanceof MetaPersistentSystemClass && !verboseRegister) return;
        if (type instanceof MetaOnDemand       && !verboseRegister) return;
        if (type instanceof MetaContainer      && !verboseRegister) return;

        String schemaName = "";
        schemaName = schema.getName();

        myInteraction.registeringBegin(schemaName, typename);

        // Values other than -1, 1, 2 and 3 produce no result callback, but begin and finished are
        // still sent.
        switch (result.getRegistrationResult()) {
        case -1: myInteraction.resultError(typename); break;
        case 1: myInteraction.resultSameVersion(typename); break;
        case 2: myInteraction.resultChangedOldVersion(typename); break;
        case 3: myInteraction.resultNewMetaType(typename); break;
        }

        // The change flags are checked one by one, and several callbacks can fire for one type.
        if (result.memoryLayoutChanged())
            myInteraction.memoryLayoutChanged(typename);
        if (result.diskLayoutChanged())
            myInteraction.diskLayoutChanged(typename);
        if (result.indexChanged())
            myInteraction.indexChanged(typename);
        if (result.classesAdded())
            myInteraction.classesAdded(typename);
        if (result.minStructureChanged())
            myInteraction.minStructureChanged(typename);
        if (result.structureChanged())
            myInteraction.structureChanged(typename);

        myInteraction.registeringFinished(typename);
    }

    /**
     * Try to open the schema. If the schema could not be opened then
     * try to create the schema.
     * @param rerun true for the first call, false for the second call
     */
    private final void openElseCreateSchema (Schema schema,
                                             int mode,
                                             boolean exclusive,
                                             boolean rerun) throws SchemaException {
        try {
            // First we determine whether the schema exists.
            // If yes then update the schema under the condition
            // that there are detectable differences
            // compared to the schema that has to be updated.
            schema.open(mode);
            if (verboseMode > 0)
                // trace output could be Schema.getCompleteName():
                myInteraction.info("Opened schema: "+schema.getCompleteName());
        } catch (SubSchemaOpenException ssoex) {
            myInteraction.info("Update master schema: "+schema.getName());
            // This is a poet specific case where the schema
            // class SubSchemaOpenException and SubSchemaModifiedException
            // are thrown. If this is the case then we try
            // to update the schema (MasterSchema).
            updateThenOpenSchema((MasterSchema) schema, mode);
        } catch (SubSchemaModifiedException sooex) {
            myInteraction.info("Update master schema: "+schema.getName());
            // This is a poet specific case where the schema
            // class SubSchemaOpenException and SubSchemaModifiedException
            // are thrown. If this is the case then we try
            // to update the schema (MasterSchema).
            updateThenOpenSchema((MasterSchema) schema, mode);
        } catch (SchemaException se) {
            // Fall back to creating the schema only on error -2031, on the
            // first call and if the user agrees
            if (!rerun || (se.getMessage().indexOf("-2031")<0) ||
                !myInteraction.wantCreateAfterUpdateFails(schema.getCompleteName(), se.getMessage()))
            {
                myInteraction.error("Cannot update schema: "+schema.getCompleteName());
                se.fillInStackTrace();
                throw se;
            }
            createElseOpenSchema(schema, mode, exclusive, false); // not recursive
        }
    }

    public void setInteraction(RegistrationInteraction anInteraction) {
        // Any interaction that is not a LateRegistrationInteraction fails here with
        // ClassCastException.
        myInteraction = (LateRegistrationInteraction) anInteraction;
    }

    public int process(GlobalMetaData gmd) throws RegistrationException {
        setGlobalMetaData(gmd);

        try{
            return doProcess();
        }
        catch(SchemaException fe){
            // The stack trace is printed only when the system property is set. The wrapped
            // exception keeps the class, field, index and error code for the caller.
            if(Boolean.getBoolean("ptjavac.debug.printStackTrace")) {
                fe.printStackTrace();
            }
            throw new RegistrationException(fe.getMessage(),
                                            fe,
                                            fe.getClassName(),
                                            fe.getFieldName(),
                                            fe.getIndexName(),
                                            fe.getErrorCode());
        }
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
    }

    /**
     * Preparation registration in POET. Create MetaType instances and
     * check it for consistency, then link the schemata in the order of
     * their dependencies.
     */
    private void registerMetaTypes () throws SchemaException {
        Iterator allSchemaInfos;

        allSchemaInfos = allSchemaInfoIterator();
        while (allSchemaInfos.hasNext()) {
            SchemaInfoFromMetaData schemainfo = (SchemaInfoFromMetaData) allSchemaInfos.next();
            // Every schema registers its types before the dependency analysis, so the analyzer
            // sees all of them.
            schemainfo.registerMetaTypes();
        }

        SchemataDependencyAnalyzer da = new SchemataDependencyAnalyzer(allSchemaInfoIterator());

        // if there are cyclic dependencies we inform the user
        if( da.foundCyclicDependencies() ) {
            // building a string
            String aString = "";
            Enumeration unresolvedSchemata = da.getUnresolvedSchemaInfos();
            while(unresolvedSchemata.hasMoreElements()) {
                // Names are separated by a newline and a tab. Example: "a" and "b" give "a\n\tb".
                if (!aString.equals("")) aString = aString + "\n\t";
                aString = aString +
                    ((RegistrySchemaInformations)unresolvedSchemata.nextElement()).getSchema().getCompleteName();
            }

            showWarning("Found cyclic schema dependencies !\nPlease check your settings for the schemata:\n" + aString);
        }

        // iterate through schema infos sorted by their dependencies
        Enumeration schemata = da.getSchemaInfosSortedByDependencies();
        while ( schemata.hasMoreElements() ) {
            ((RegistrySchemaInformations)schemata.nextElement()).linkSchema(this, myInteraction);
        }
    }

    /**
     * Set the global meta data to register.
     */
    private void setGlobalMetaData (GlobalMetaData gmd) {
        myGlobalData = gmd;
    }


    /**
     * Store the MetaData informations.
     * @param schema the master schema meta data object
     * @param schemainfo a new SchemaInfoFromMetaData node
     */
    private final void setSchemaInfo (DbOrSchemaMetaData schema,
                                      SchemaInfoFromMetaData schemainfo) {
        schema.setExtension(schemainfo);
    }

    /**
     * Show a warning message.
     */
    void showWarning (String msg) {
        // Warnings go through report, not error, so they never stop processing.
        myInteraction.report("Warning: " + msg);
    }

    /**
     * Try to update the schema. Subsequently we try to open the schema.
     */
    private final void updateThenOpenSchema (MasterSchema schema, int mode) throws SchemaException {
        try {
            // The update must come before the open; if either fails, the exception goes to the
            // caller unchanged apart from its stack trace.
            schema.update();
            schema.open(mode);
        } catch (SchemaException se) {
            se.fillInStackTrace();
            throw se;
        }
    }

    /**
     * True if the flag for the more verbose file and directory handling
     * is true.
     */
    private final boolean verboseFileDirHandling () {
        return verboseFileHandling;
    }

}

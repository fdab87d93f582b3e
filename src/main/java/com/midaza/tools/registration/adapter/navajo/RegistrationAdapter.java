package com.midaza.tools.registration.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoBackend;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.navajo.NavajoClass;
import com.midaza.rt.db.adapter.navajo.NavajoClassManager;
import com.midaza.rt.db.adapter.navajo.NavajoDatabase;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.registration.RegistrationException;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.registration.RegistrationPeer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Registration for the embedded engine, which has no dictionary: each database of the meta data
 * is created or updated, and the persistent classes are registered in it as the runtime registers
 * a class when it first stores one of its objects.
 * <p>
 * The classes are loaded through the context class loader of the thread, which must find their
 * enhanced class files.
 */
public final class RegistrationAdapter implements RegistrationPeer {

    private LateRegistrationInteraction myInteraction;

    /**
     * Creates or updates each database of the meta data. With no interaction nothing is done, as
     * the answer to each question is then 'no'. A database that can't be created because it
     * exists, or updated because it doesn't, ends the registration with an error.
     * @return zero
     * @exception RegistrationException if a database cannot be opened or a class cannot be
     * registered
     */
    public int process(GlobalMetaData globalMetaData) throws RegistrationException {
        if (myInteraction == null) {
            return 0;
        }
        List classes = persistentClasses(globalMetaData);
        for (Iterator i = globalMetaData.getAllDatabaseMetaData().iterator(); i.hasNext();) {
            DatabaseMetaData database = (DatabaseMetaData) i.next();
            File file = database.getAbsoluteLocation();
            boolean create;
            if (file.exists()) {
                create = false;
                if (!myInteraction.wantUpdate()
                    && !(myInteraction.wantCreate() && myInteraction.wantUpdateAfterCreateFails(
                            database.getName(), "database " + file + " exists"))) {
                    myInteraction.error("Cannot create database: " + file + " exists");
                    throw new RegistrationException("Cannot create database: " + file + " exists");
                }
            } else {
                create = true;
                if (!myInteraction.wantCreate()
                    && !(myInteraction.wantUpdate() && myInteraction.wantCreateAfterUpdateFails(
                            database.getName(), "database " + file + " does not exist"))) {
                    myInteraction.error("Cannot update database: " + file + " does not exist");
                    throw new RegistrationException("Cannot update database: " + file + " does not exist");
                }
                file.getParentFile().mkdirs();
            }
            register(database.getName(), file, create, classes);
        }
        return 0;
    }

    /**
     * The classes of the registration that have objects of their own in a database: the
     * persistence-capable classes that are not embedded.
     */
    private static List persistentClasses(GlobalMetaData globalMetaData) {
        List result = new ArrayList();
        for (Iterator i = globalMetaData.getAllClassMetaData(); i.hasNext();) {
            ClassMetaData cmd = (ClassMetaData) i.next();
            if (!cmd.isBuiltIn() && cmd.isMergedWithUserOptions()
                && cmd.getRegisteredClassMetaData() == cmd
                && cmd.isPersistenceCapableType() && !cmd.getEmbedded()) {
                result.add(cmd.getName());
            }
        }
        return result;
    }

    /**
     * Opens the database (a missing one is created), registers the classes and writes them if
     * the interaction wants the changes. A database created here is removed again if that fails.
     */
    private void register(String dbName, File file, boolean create, List classes)
        throws RegistrationException {
        LocalPersManagerFactory pmf = new LocalPersManagerFactory();
        String className = null;
        boolean done = false;
        try {
            pmf.setConnectionURL("j2://LOCAL/" + file.getPath());
            LocalPersistenceManager pm = (LocalPersistenceManager) pmf.getPersistenceManager();
            NavajoClassManager cm = (NavajoClassManager) pm.getClassManager();
            for (Iterator i = classes.iterator(); i.hasNext();) {
                className = (String) i.next();
                myInteraction.registeringBegin(dbName, className);
                Class cls = Class.forName(className, true,
                                          Thread.currentThread().getContextClassLoader());
                if (!PersistenceCapable.class.isAssignableFrom(cls)) {
                    myInteraction.resultError(className);
                    throw new RegistrationException("Class " + className + " is not enhanced",
                                                    null, className, null, null, -1);
                }
                NavajoClass old = cm.getDatabaseClass(className);
                cm.getClassId(className);
                NavajoClass registered = cm.getMostRecentDatabaseClass(className);
                if (old == null) {
                    myInteraction.resultNewMetaType(dbName);
                } else if (old.getVersion() != registered.getVersion()) {
                    myInteraction.resultChangedOldVersion(dbName);
                } else {
                    myInteraction.resultSameVersion(dbName);
                }
                myInteraction.registeringFinished(dbName);
            }
            className = null;
            if (myInteraction.wantCommitModification(dbName)) {
                writeClasses((NavajoDatabase) pm.getDatabase(), cm);
            }
            if (create) {
                myInteraction.createDatabase(file.getName());
            } else {
                myInteraction.updateDatabase(file.getName());
            }
            done = true;
        } catch (ClassNotFoundException e) {
            throw new RegistrationException("Class " + className + " not found", e,
                                            className, null, null, -1);
        } catch (IOException e) {
            throw new RegistrationException("Cannot write the classes to database " + file, e);
        } catch (JDOException e) {
            throw new RegistrationException("Cannot " + (create ? "create" : "update")
                                            + " database " + file + ": " + e.getMessage(), e,
                                            className, null, null, -1);
        } finally {
            pmf.close();
            // A create that fails leaves no database behind.
            if (create && !done) {
                file.delete();
            }
        }
    }

    /**
     * Writes the classes that the class manager registered, in a backend transaction of their
     * own: a transaction of the runtime writes them only along with objects.
     */
    private static void writeClasses(NavajoDatabase db, NavajoClassManager cm)
        throws IOException {
        db.beginWrite();
        try {
            NavajoBackend backend = db.getBackend();
            long xid = backend.transactionBegin();
            boolean written = false;
            try {
                cm.flush(xid);
                written = true;
            } finally {
                if (!written) {
                    backend.transactionRollback(xid);
                }
            }
            backend.transactionCommit(xid);
        } finally {
            db.endWrite();
        }
    }

    /**
     * Any interaction that is not a LateRegistrationInteraction fails here with
     * ClassCastException.
     */
    public void setInteraction(RegistrationInteraction interaction) {
        myInteraction = (LateRegistrationInteraction) interaction;
    }

    /**
     * The registration tells the same at each verbosity level.
     */
    public void setVerbose(int verbose) {
    }
}

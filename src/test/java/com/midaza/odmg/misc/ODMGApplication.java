/*
 * Runs one job of the ODMG binding against a database file and prints each finding as a line that
 * ODMGBindingTest searches for. main reads the job name and file, enables the binding, then calls
 * the job. open and close bracket every session, and jobs reopen the database between steps, so a
 * read sees what reached the file rather than objects still in memory. The db field is set first
 * because open builds its connection URL from it. The constraints job also reads and clears the
 * static log of Guarded between sessions.
 */
package com.midaza.odmg.misc;

import com.midaza.model.odmg.Guarded;
import com.midaza.model.odmg.Holder;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;

import java.io.File;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.odmg.ODMGException;

/**
 * An application of the ODMG binding, run by ODMGBindingTest in a JVM of its own with the model
 * classes enhanced with -odmg: it enables the binding, does one job on the database given and
 * prints what it sees, one line each.
 * Arguments: the job (collections, constraints, errors or binding) and the database file.
 */
public class ODMGApplication {
    /**
     * Set once by main before any job runs; every open uses it, so all sessions of a job share one
     * file.
     */
    private static File db;

    public static void main(String[] args) throws Exception {
        db = new File(args[1]);
        // The binding job compares before enabling, and binding() compares again after, so the
        // pair of lines shows what enable changed.
        if (args[0].equals("binding"))
            System.out.println("before enable: " + (BindingSupport.getBindingSupport() == ODMGBindingSupport.current()));
        // Enabled before any job opens a persistence manager, so every session of every job is
        // opened after the switch.
        ODMGBindingSupport.enable();
        if (args[0].equals("collections"))
            collections();
        else if (args[0].equals("constraints"))
            constraints();
        else if (args[0].equals("errors"))
            errors();
        else if (args[0].equals("binding"))
            binding();
    }

    /**
     * Builds a new factory from properties on each call; close shuts that factory too, so a later
     * open starts again from the file.
     */
    private static PersistenceManager open() {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", LocalPersManagerFactory.class.getName());
        p.setProperty("javax.jdo.option.ConnectionURL", "j2://LOCAL/" + db.getPath());
        PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
        return pmf.getPersistenceManager();
    }

    private static void close(PersistenceManager pm) {
        // The factory is fetched first because it is read from the manager, which is closed on the
        // next line.
        PersistenceManagerFactory pmf = pm.getPersistenceManagerFactory();
        pm.close();
        pmf.close();
    }

    /**
     * Rebuilds an object id from the class and the text of an id kept from an earlier session,
     * then fetches the object with validation on.
     */
    private static Object read(PersistenceManager pm, Class c, Object id) {
        return pm.getObjectById(pm.newObjectIdInstance(c, id.toString()), true);
    }

    /**
     * Stores a Holder whose list gets a string and a second Holder, whose set gets one entry,
     * whose bag gets the same entry twice and whose array gets two, leaving the map empty; a new
     * session then reads it back.
     */
    private static void collections() {
        PersistenceManager pm = open();
        pm.currentTransaction().begin();
        Holder h = new Holder("h");
        Holder e = new Holder("e");
        h.getList().add("a");
        h.getList().add(e);
        h.getSet().add("s");
        h.getBag().add("b");
        h.getBag().add("b");
        h.getArray().add("x");
        h.getArray().add("y");
        // Only h is made persistent; e is reachable only through h's list, and the list read back
        // is still expected to show it.
        pm.makePersistent(h);
        // The id is taken inside the transaction and kept across close, as the only handle the
        // second session has.
        Object id = pm.getObjectId(h);
        pm.currentTransaction().commit();
        close(pm);

        pm = open();
        pm.currentTransaction().begin();
        Holder r = (Holder) read(pm, Holder.class, id);
        print("list", r.getList());
        print("set", r.getSet());
        print("bag", r.getBag());
        print("array", r.getArray());
        print("map", r.getMap());
        pm.currentTransaction().commit();
        close(pm);
    }

    private static void print(String field, Object value) {
        // Prints the runtime class so the test can see which collection type came back, not only
        // its elements.
        System.out.println(field + ": " + value.getClass().getName() + " " + value);
    }

    /**
     * Three sessions: store a Guarded with value 1, read it and set -1 so preWrite refuses the
     * commit, then read it and delete it; the log is cleared after each so each printed log holds
     * one session's callbacks.
     */
    private static void constraints() {
        PersistenceManager pm = open();
        pm.currentTransaction().begin();
        Guarded g = new Guarded(1);
        pm.makePersistent(g);
        Object id = pm.getObjectId(g);
        // Printed before commit, where the test expects an empty log; preWrite 1 is expected only
        // after commit.
        System.out.println("made persistent: " + Guarded.log);
        pm.currentTransaction().commit();
        System.out.println("committed: " + Guarded.log);
        close(pm);
        Guarded.log.clear();

        pm = open();
        pm.currentTransaction().begin();
        g = (Guarded) read(pm, Guarded.class, id);
        System.out.println("read: " + Guarded.log);
        // A negative value makes Guarded.preWrite throw at commit.
        g.setValue(-1);
        try {
            pm.currentTransaction().commit();
            System.out.println("refused: no");
        } catch (RuntimeException e) {
            // The class is compared with the one the binding's runtime factory makes, so the check
            // holds whatever that class is; message and cause show the reason Guarded gave.
            System.out.println("refused: " + (e.getClass() == ODMGBindingSupport.current().runtime("").getClass())
                               + " " + e.getMessage() + ", " + e.getCause());
        }
        // The test expects the refused commit to leave no active transaction.
        System.out.println("active: " + pm.currentTransaction().isActive());
        close(pm);
        Guarded.log.clear();

        pm = open();
        pm.currentTransaction().begin();
        g = (Guarded) read(pm, Guarded.class, id);
        // The printed log also keeps the postRead of the read just above, then preDelete.
        pm.deletePersistent(g);
        System.out.println("deleted: " + Guarded.log);
        pm.currentTransaction().commit();
        close(pm);
    }

    /**
     * Looks up a name never bound, inside a transaction, then calls makePersistent after the
     * commit, with no transaction active.
     */
    private static void errors() {
        PersistenceManager pm = open();
        LocalTransaction tx = (LocalTransaction) pm.currentTransaction();
        tx.begin();
        try {
            tx.lookup("nowhere");
        } catch (RuntimeException e) {
            // The lookup failure is expected as a WrappedODMGException, a runtime exception
            // carrying the checked ODMGException; any other runtime exception makes this cast
            // throw ClassCastException.
            ODMGException w = ((WrappedODMGException) e).getWrappedException();
            System.out.println("lookup: " + e.getClass().getName() + " " + w.getClass().getName() + " " + w.getMessage());
        }
        tx.commit();
        try {
            // No transaction is active here, and the test expects a
            // TransactionNotInProgressException.
            pm.makePersistent(new Guarded(2));
        } catch (RuntimeException e) {
            System.out.println("outside: " + e.getClass().getName());
        }
        close(pm);
    }

    private static void binding() {
        System.out.println("after enable: " + (BindingSupport.getBindingSupport() == ODMGBindingSupport.current()));
        PersistenceManager pm = open();
        // A manager from a factory opened after enable is expected to carry the same binding
        // object.
        System.out.println("factory: " + (((LocalPersistenceManager) pm).bindingSupport() == ODMGBindingSupport.current()));
        close(pm);
    }
}

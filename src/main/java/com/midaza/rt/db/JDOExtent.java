package com.midaza.rt.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;

/**
 * The extent of a class as a persistence manager hands it out. Each iterator walks a cursor of
 * its own ({@link LocalExtent}), which the backend makes; {@link #getLocalExtent(Iterator)}
 * gives access to it, e.g. to move on by many objects at once or to walk an index.
 */
public class JDOExtent implements Extent {

    private final LocalPersistenceManager pm;
    private final String className;
    private Class candidateClass;
    private final boolean subclasses;

    /**
     * The iterators that were not closed.
     */
    private final ArrayList iterators = new ArrayList();

    public JDOExtent(Class candidateClass, LocalPersistenceManager pm, boolean subclasses) {
        this(candidateClass.getName(), pm, subclasses);
        this.candidateClass = candidateClass;
    }

    /**
     * An extent by class name, also of classes that are known only to the database (generic
     * access).
     */
    public JDOExtent(String className, LocalPersistenceManager pm, boolean subclasses) {
        this.pm = pm;
        this.className = className;
        this.subclasses = subclasses;
    }

    /**
     * The cursor behind an iterator of a JDOExtent.
     */
    public static LocalExtent getLocalExtent(Iterator iterator) {
        return ((ExtentIterator) iterator).extent;
    }

    /**
     * A new iterator over the objects of the extent, in the order of the system index.
     */
    public Iterator iterator() {
        LocalExtent extent =
            (LocalExtent) pm.getAdapterFactory().makeExtent(pm, className, subclasses);
        Iterator result = new ExtentIterator(extent);
        synchronized (iterators) {
            iterators.add(result);
        }
        return result;
    }

    public boolean hasSubclasses() {
        return subclasses;
    }

    /**
     * The candidate class, or null if the extent was made by the name of a class that cannot be
     * loaded.
     */
    public Class getCandidateClass() {
        if (candidateClass == null) {
            try {
                candidateClass = pm.getLocalPersistenceManagerFactory().loadUserClass(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return candidateClass;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    /**
     * Closes an iterator of this extent; it returns no more objects.
     */
    public void close(Iterator iterator) {
        synchronized (iterators) {
            if (!iterators.remove(iterator)) {
                return;
            }
        }
        ((ExtentIterator) iterator).close();
    }

    public void closeAll() {
        Object[] all;
        synchronized (iterators) {
            all = iterators.toArray();
            iterators.clear();
        }
        for (int i = 0; i < all.length; i++) {
            ((ExtentIterator) all[i]).close();
        }
    }

    /**
     * Fetch plans are not supported.
     */
    public FetchPlan getFetchPlan() {
        throw pm.bindingSupport().unsupported("getFetchPlan");
    }

    /**
     * Returns the object the cursor stands on and moves the cursor on.
     */
    private static final class ExtentIterator implements Iterator {
        LocalExtent extent;

        ExtentIterator(LocalExtent extent) {
            this.extent = extent;
        }

        public boolean hasNext() {
            return extent != null && extent.hasNext();
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object result = extent.current();
            extent.advance(1);
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        void close() {
            if (extent != null) {
                extent.dispose();
                extent = null;
            }
        }
    }
}

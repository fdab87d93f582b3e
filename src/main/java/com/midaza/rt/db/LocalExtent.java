package com.midaza.rt.db;

/**
 * The base of the extents of the backends: a cursor over the stored objects of a class (and its
 * subclasses, if asked for), in the order of the system index or of an index of the class. A
 * {@link JDOExtent} makes one per iterator.
 * <p>
 * A new cursor stands on the first object: {@link #current()} returns it, {@link #advance(int)}
 * moves on, and {@link #hasNext()} is false once the cursor has moved past the last one. The
 * cursor needs an active transaction.
 */
public abstract class LocalExtent implements ExtentAdapter {

    private final LocalPersistenceManager pm;
    private final String className;

    /**
     * Whether the objects of the subclasses are included.
     */
    protected final boolean subclasses;

    private String indexName;

    /**
     * @param className the name of the candidate class
     * @param subclasses whether the objects of the subclasses are included
     */
    protected LocalExtent(LocalPersistenceManager pm, String className, boolean subclasses) {
        this.pm = pm;
        this.className = className;
        this.subclasses = subclasses;
    }

    public final LocalPersistenceManager getLocalPersistenceManager() {
        return pm;
    }

    /**
     * The name of the candidate class.
     */
    public final String getClassName() {
        return className;
    }

    /**
     * Makes the cursor walk the given index of the class and puts it on the first object. The
     * backend installs the index and then calls this method, which records the name.
     * @param name the name of the index, null for the system index
     * @param ascending the direction of the walk
     */
    public void setIndex(String name, boolean ascending) {
        indexName = name;
    }

    /**
     * Moves the cursor num objects on (back if num is negative).
     * @throws java.util.NoSuchElementException if the cursor is already past the end
     */
    public abstract void advance(int num);

    /**
     * The object the cursor stands on.
     * @throws java.util.NoSuchElementException if the cursor is past the end
     */
    public abstract Object current();

    /**
     * Whether the cursor stands on an object.
     */
    public abstract boolean hasNext();

    /**
     * Puts the cursor on the first object.
     */
    public abstract void reset();

    /**
     * The number of objects in the extent, whatever the position of the cursor.
     */
    public abstract int size();

    /**
     * Releases the cursor; it is not used any more.
     */
    protected abstract void dispose();
}

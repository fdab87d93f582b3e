package com.midaza.rt.db;

/**
 * The base of the blob implementations of the backends: the content of a blob field, which the
 * binding wraps into its blob class (see BindingSupport.makeBlob). A blob belongs to the state
 * manager of the object that holds it (its owner), or to none while it is transient.
 * <p>
 * The backend keeps the bytes. Its read, write, getSize and setSize call the methods here first,
 * which check the access: reading needs an open persistence manager, and writing also marks the
 * owner dirty, so that the owner, and with it the blob, is written at commit.
 */
public abstract class LocalBlob implements BlobAdapter {

    private LocalStateManager owner;
    private boolean managed;
    private final int flag;

    /**
     * @param owner the state manager of the object that holds the blob, or null
     * @param managed whether the blob is written with its owner (see {@link #assign})
     * @param flag the kind of blob as the backend knows it; 1 marks a blob that the backend
     * stores apart from its owner and deletes explicitly (see {@link #delete()})
     */
    protected LocalBlob(LocalStateManager owner, boolean managed, int flag) {
        this.owner = owner;
        this.managed = managed;
        this.flag = flag;
    }

    /**
     * Makes the blob belong to the object of the given state manager.
     * @param managed true when the owner is being written with the blob, false when the blob
     * is only taken over (e.g. when its owner is made persistent)
     */
    public void assign(LocalStateManager owner, boolean managed) {
        this.owner = owner;
        this.managed = managed;
    }

    /**
     * The state manager of the object that holds the blob, or null.
     */
    public LocalStateManager getOwner() {
        return owner;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Checks that the blob can be read: the persistence manager of its owner must be open.
     */
    public void checkr() {
        if (owner != null) {
            owner.getLocalPersistenceManager().assertOpened();
        }
    }

    /**
     * Checks that the blob can be written and marks its owner dirty.
     */
    public void checkw() {
        checkr();
        if (owner != null) {
            owner.makeDirty(owner.getPersistenceCapable(), null);
        }
    }

    /**
     * A copy of the blob and its content, belonging to the given owner.
     */
    public abstract BlobAdapter duplicate(LocalStateManager owner, boolean managed);

    /**
     * Writes pending changes of the content through to the backend.
     */
    public abstract void flush();

    /**
     * The size of the content in bytes. The backend returns it after calling this method, which
     * checks the read access and returns 0.
     */
    public int getSize() {
        checkr();
        return 0;
    }

    /**
     * Changes the size of the content, cutting it or extending it. The backend does so after
     * calling this method, which checks the write access.
     */
    public void setSize(int size) {
        checkw();
    }

    /**
     * Reads content from offset on into the buffer. The backend returns the number of bytes read,
     * -1 at the end, after calling this method, which checks the read access and returns 0.
     */
    public int read(int offset, byte[] buffer) {
        checkr();
        return 0;
    }

    /**
     * Writes the buffer into the content at offset. The backend returns the number of bytes
     * written, -1 if offset lies beyond the end, after calling this method, which checks the
     * write access and returns 0.
     */
    public int write(int offset, byte[] buffer) {
        checkw();
        return 0;
    }

    /**
     * Deletes the content that the backend stores apart from the owner. The base stores nothing
     * apart, so it does nothing.
     */
    public void delete() {
    }

    /**
     * Releases what the blob holds in memory or in the backend; the blob is not used any more.
     * Does nothing by default.
     */
    public void dispose() {
    }
}

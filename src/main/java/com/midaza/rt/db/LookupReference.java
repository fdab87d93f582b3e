package com.midaza.rt.db;

import java.io.Serializable;

/**
 * A mutable Referencable: the JDO object id class of this runtime (getObjectIdClass) and the
 * holder the backends refill with _pt_assign and _pt_setClassId while they walk references.
 */
public final class LookupReference implements Referencable, Serializable {

    private int blkId;
    private int lval;
    private short hval;
    private int classId;

    public LookupReference() {
    }

    public LookupReference(int blkId, int lval, short hval, int classId) {
        this.blkId = blkId;
        this.lval = lval;
        this.hval = hval;
        this.classId = classId;
    }

    /**
     * Copies the id and class id of any reference, e.g. of a state manager.
     */
    public LookupReference(Referencable ref) {
        this(ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId());
    }

    public LookupReference(LookupReference ref) {
        this(ref.blkId, ref.lval, ref.hval, ref.classId);
    }

    /**
     * Sets the id; the class id is left as it is.
     */
    public void _pt_assign(int blkId, int lval, short hval) {
        this.blkId = blkId;
        this.lval = lval;
        this.hval = hval;
    }

    public int _pt_getBlkId() {
        return blkId;
    }

    public int _pt_getClassId() {
        return classId;
    }

    public short _pt_getHVal() {
        return hval;
    }

    public int _pt_getLVal() {
        return lval;
    }

    public void _pt_setClassId(int classId) {
        this.classId = classId;
    }

    /**
     * References are equal when they name the same object, whatever their class ids say.
     */
    public boolean equals(Object o) {
        if (!(o instanceof LookupReference))
            return false;
        LookupReference ref = (LookupReference) o;
        return ref.lval == lval && ref.hval == hval;
    }

    public int hashCode() {
        return lval ^ hval;
    }

    public long toLong() {
        return LookupObjectId.toLong(this);
    }

    public String toString() {
        return LookupObjectId.toString(this);
    }
}

package com.midaza.odmg;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LookupObjectId;

import java.io.Serializable;

/**
 * The object id that the ODMG binding hands out for an object of the database: its low value,
 * high value and block id, without the class id. Its text is the one of
 * {@link LookupObjectId#toString(Identifiable)}, e.g. "(0:0-1234)"; a persistence manager takes
 * it back in getObjectById.
 */
public final class ObjectId implements Identifiable, Serializable {

    private final int blkId;
    private final int lval;
    private final short hval;

    private ObjectId(int blkId, int lval, short hval) {
        this.blkId = blkId;
        this.lval = lval;
        this.hval = hval;
    }

    /**
     * The object id of an internal id (a state manager, a reference, ...), or null for null. A
     * class id that the internal id may carry is not kept.
     */
    public static ObjectId _pt_fromId(Identifiable id) {
        if (id == null) {
            return null;
        }
        return new ObjectId(id._pt_getBlkId(), id._pt_getLVal(), id._pt_getHVal());
    }

    public int _pt_getBlkId() {
        return blkId;
    }

    public short _pt_getHVal() {
        return hval;
    }

    public int _pt_getLVal() {
        return lval;
    }

    /**
     * Ids are equal when their lval and hval are; the block id is not part of the identity, as
     * for LookupObjectId.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ObjectId)) {
            return false;
        }
        ObjectId id = (ObjectId) o;
        return id.lval == lval && id.hval == hval;
    }

    public int hashCode() {
        return lval ^ hval;
    }

    public String toString() {
        return LookupObjectId.toString(this);
    }
}

package com.midaza.rt.db;

import java.io.Serializable;

/**
 * An object id without class id, as a backend's name lookup or a user's string gives it. The
 * statics convert any Identifiable to a long, (hval &lt;&lt; 32) | lval, and to the text form
 * "(blk:hval-lval)", which a Referencable extends by "#classId" before the closing parenthesis.
 * make parses both text forms back.
 */
public final class LookupObjectId implements Identifiable, Serializable {

    private final int blkId;
    private final int lval;
    private final short hval;

    public LookupObjectId(int blkId, int lval, short hval) {
        this.blkId = blkId;
        this.lval = lval;
        this.hval = hval;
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
     * Ids are equal when their lval and hval are; the block id is not part of the identity, just
     * as toLong leaves it out.
     */
    public boolean equals(Object o) {
        if (!(o instanceof LookupObjectId))
            return false;
        LookupObjectId id = (LookupObjectId) o;
        return id.lval == lval && id.hval == hval;
    }

    public int hashCode() {
        return lval ^ hval;
    }

    public String toString() {
        return toString(this);
    }

    /**
     * The high value packed in a long id.
     */
    public static short getHVal(long id) {
        return (short) (id >>> 32);
    }

    /**
     * The low value packed in a long id.
     */
    public static int getLVal(long id) {
        return (int) id;
    }

    /**
     * Parses the text that toString gives, "(blk:hval-lval)" or "(blk:hval-lval#classId)". The
     * class id is dropped, so the result is always a LookupObjectId.
     */
    public static Object make(String s) {
        try {
            String t = s.trim();
            if (!t.startsWith("(") || !t.endsWith(")"))
                throw new NumberFormatException(s);
            t = t.substring(1, t.length() - 1);
            int hash = t.indexOf('#');
            if (hash >= 0)
                t = t.substring(0, hash);
            int colon = t.indexOf(':');
            int dash = t.indexOf('-', colon + 2);
            if (colon < 0 || dash < 0)
                throw new NumberFormatException(s);
            int blk = Integer.parseInt(t.substring(0, colon));
            short hval = Short.parseShort(t.substring(colon + 1, dash));
            int lval = Integer.parseInt(t.substring(dash + 1));
            return new LookupObjectId(blk, lval, hval);
        }
        catch (NumberFormatException e) {
            throw BindingSupport.getBindingSupport().runtime("not an object id: " + s);
        }
    }

    /**
     * Packs hval and lval into one long; null gives 0.
     */
    public static long toLong(Identifiable id) {
        if (id == null)
            return 0L;
        return ((long) id._pt_getHVal() << 32) | (id._pt_getLVal() & 0xffffffffL);
    }

    /**
     * The text form of any id, e.g. "(0:0-1234)", or "(0:0-1234#1001)" for a Referencable with
     * class id 1001. Null gives "(0:0-0#0)", the text of an empty reference.
     */
    public static String toString(Identifiable id) {
        if (id == null)
            return "(0:0-0#0)";
        StringBuffer sb = new StringBuffer();
        sb.append('(').append(id._pt_getBlkId()).append(':').append(id._pt_getHVal())
            .append('-').append(id._pt_getLVal());
        if (id instanceof Referencable)
            sb.append('#').append(((Referencable) id)._pt_getClassId());
        return sb.append(')').toString();
    }
}

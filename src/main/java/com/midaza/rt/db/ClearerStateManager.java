package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * Clears the fields of an object: replaceFields sets every given field to null, 0 or false.
 * Used when an object becomes hollow and for slots that a stored object lacks.
 */
public class ClearerStateManager extends DelegatingStateManager {

    public ClearerStateManager() {
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        return false;
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        return '\0';
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        return 0;
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        return 0;
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        return 0;
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        return 0L;
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        return 0.0F;
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        return 0.0D;
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        return null;
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        return null;
    }
}

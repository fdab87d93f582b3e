package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.Referencable;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * The StateManager for the navajo database implementation.
 */
public final class NavajoStateManager
    extends LocalStateManager
{
    /**
     * Registers this class as an authorized StateManager class.
     */
    static Class<?> navajoStateManagerClass;
    /**
     * Registers this class with JDOImplHelper as an authorized state manager, so JDO accepts it as
     * a state manager for persistent instances.
     */
    static
    {
        // The class is looked up by name only when the field is still null.
        Class<?> ac = navajoStateManagerClass == null ?
            navajoStateManagerClass = classForName("com.midaza.rt.db.adapter.navajo.NavajoStateManager")
            : navajoStateManagerClass;
        JDOImplHelper.registerAuthorizedStateManagerClass(ac);
    }

    /**
     * Creates a new <code>NavajoStateManager</code> for the instance.
     *
     * @param pm the <code>LocalPersistenceManager</code> managing this instance
     * @param pc the <code>PersistenceCapable</code> instance owning this StateManager
     * @param lval the low half of this object's id
     * @param classId the class id of this object
     */
    public NavajoStateManager(
        LocalPersistenceManager pm, PersistenceCapable pc, long lval, int classId)
    {
        // high is always 0 for navajo.
        super(pm, pc, (int)lval, (short)0, classId);
    }

    /**
     * Creates a new <code>NavajoStateManager</code> for the instance. This variant is for internal
     * use only.
     *
     * @param pm the <code>LocalPersistenceManager</code> managing this instance
     * @param pc the <code>PersistenceCapable</code> instance owning this StateManager
     * @param ref the Referencable for this object
     */
    NavajoStateManager(LocalPersistenceManager pm, PersistenceCapable pc, Referencable ref)
    {
        // Keeps the ref's high value unchanged, unlike the public constructor, which always passes
        // 0.
        super(pm, pc, ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId());
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error that the static
     * initializer is allowed to throw.
     */
    static Class<?> classForName(String className)
    {
        Class <?> c;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException ce) {
            throw new NoClassDefFoundError(ce.getMessage());
        }
        return c;
    }

    /**
     * Returns a string representation of this state manager
     */
    public String toString()
    {
        // The string form comes from the object id, not from the object's state.
        return LookupObjectId.toString(this);
    }
}

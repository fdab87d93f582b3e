/*
 * Snapshot of one embedded item that restores into the object it was built with, attaching the
 * delegee as that object's state manager, and instantiates a new object only when destinationObj
 * is null. It is created with no transaction section and no predecessor.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

public final class SCOSnapshot extends Snapshot
    implements SCORestorable
{

    public SCOSnapshot(LocalStateManager lsm, PersistenceCapable destinationObj, PersistenceCapable dest, ClassMetaData classMetaData)
    {
        super(lsm, destinationObj, dest, classMetaData, null, null);
    }

    public PersistenceCapable restoreContent()
    {
        PersistenceCapable dest = null;
        ClassManager classManager = getLocalPersistenceManager().getClassManager();
        if (destinationObj != null)
        {
            dest = destinationObj;
            dest.jdoReplaceStateManager(getDelegee());
        } else
        {
            dest = classManager.instantiateObject(myClassMetaData, getDelegee());
        }
        replaceFields(dest, getDelegee(), classManager.getSlotNums(myClassMetaData));
        return dest;
    }

    public String toString()
    {
        return valuesToString();
    }
}

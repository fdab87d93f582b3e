/*
 * Rebuilds a fresh instance of the described class from values held by the delegee: restoreContent
 * has the class manager instantiate a new object and replaces every listed slot into it, whatever
 * object the values were taken from.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

public final class SCOCopy extends Copy
    implements SCORestorable
{

    public SCOCopy(LocalStateManager lsm, PersistenceCapable dest, ClassMetaData classMetaData)
    {
        super(lsm, dest, classMetaData);
    }

    public PersistenceCapable restoreContent()
    {
        PersistenceCapable dest = null;
        ClassManager classManager = getLocalPersistenceManager().getClassManager();
        dest = classManager.instantiateObject(myClassMetaData, getDelegee());
        replaceFields(dest, getDelegee(), classManager.getSlotNums(myClassMetaData));
        return dest;
    }

    public String toString()
    {
        return valuesToString();
    }
}

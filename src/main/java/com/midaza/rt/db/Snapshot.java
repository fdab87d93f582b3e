/*
 * Keeps a restorable copy of one persistent object's fields within a transaction section. The
 * constructor has the source provide its slots into the delegee; the write* methods return the
 * value to keep, cloning dates, collections, maps and object arrays and duplicating blobs, and the
 * read* methods turn a kept value back. restore replaces the slots into destinationObj, puts back
 * the state recorded at construction and returns the previous snapshot, so snapshots form a chain
 * unwound one link at a time. Fields whose items are user-embedded are kept as an
 * EmbeddedItemsHelper with one SCOSnapshot per item, so item contents roll back too.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

public class Snapshot extends AbstractSnapshot
    implements Restorable
{
    /**
     * Pairs a cloned container of user-embedded items with one SCOSnapshot per item, taken when
     * the field is stored.
     */
    private class EmbeddedItemsHelper
    {

        /**
         * Each SCOSnapshot was built with its item as destination, so restoreSCOSnapshot writes
         * values back into the very objects the container holds; its return value is not needed,
         * and the container itself is returned.
         */
        Object restore()
        {
            for (int i = 0; i < elements.length; i++)
            {
                restoreSCOSnapshot(elements[i]);
            }

            return container;
        }

        private Object container;
        private SCORestorable elements[];

        /**
         * The array is a clone, but Object[].clone is shallow, so its elements are the live items;
         * each must be PersistenceCapable, and their class metadata comes from the field's item
         * type.
         */
        EmbeddedItemsHelper(Object container, int slotnum)
        {
            this.container = container;
            Object items[] = (Object[])container;
            int length = items.length;
            SCORestorable snapshots[] = new SCOSnapshot[length];
            this.elements = snapshots;
            FieldMetaData fmd = myClassMetaData.getFieldMetaData(slotnum);
            ClassMetaData cmd = getLocalPersistenceManager().getClassManager().getItemTypeForField(fmd).asClassMetaData();
            for (int i = 0; i < length; i++)
            {
                snapshots[i] = createSCOSnapshot((PersistenceCapable)items[i], cmd);
            }

        }

        /**
         * The snapshot array is sized from size() before iterating, so the collection must not
         * change while the helper is built; snapshots follow iteration order.
         */
        EmbeddedItemsHelper(Collection container, int slotnum)
        {
            this.container = container;
            SCORestorable snapshots[] = new SCOSnapshot[container.size()];
            elements = snapshots;
            int i = 0;
            Iterator iter = container.iterator();
            FieldMetaData fmd = myClassMetaData.getFieldMetaData(slotnum);
            ClassMetaData cmd = getLocalPersistenceManager().getClassManager().getItemTypeForField(fmd).asClassMetaData();
            for (; iter.hasNext(); i++)
            {
                snapshots[i] = createSCOSnapshot((PersistenceCapable)iter.next(), cmd);
            }

        }
    }


    /**
     * myClassMetaData must be set before store, which reads its slot numbers; the state is read
     * once, at construction.
     */
    public Snapshot(ExtendedStateManager sm, PersistenceCapable destinationObj, PersistenceCapable source, ClassMetaData classMetaData, TransactionSection txnSection, Restorable prev)
    {
        super(sm, classMetaData.getNumberOfFields());
        this.destinationObj = destinationObj;
        myClassMetaData = classMetaData;
        store(source);
        myTxnSection = txnSection;
        myPreviousRestorable = prev;
        myState = sm.getLocalStateManager().getState();
    }

    /**
     * The managed object is both source and destination, so restore rolls it back in place.
     */
    public Snapshot(LocalStateManager lsm, TransactionSection txnSection, Restorable prev)
    {
        this(lsm, lsm.getPersistenceCapable(), lsm.getPersistenceCapable(), txnSection, prev);
    }

    public Snapshot(LocalStateManager sm, PersistenceCapable destinationObj, PersistenceCapable source, TransactionSection txnSection, Restorable prev)
    {
        this(sm, destinationObj, source, sm.getLocalPersistenceManager().getClassMetaData(sm), txnSection, prev);
    }

    /**
     * isObsolete then follows the adopting section instead of the original one.
     */
    public void adopt(TransactionSection adoptingTcd)
    {
        myTxnSection = adoptingTcd;
    }

    /**
     * Replays the kept values into another state manager; finally puts back the delegee saved
     * before the call, so any delegee left set by replaceFields does not outlast copyTo.
     */
    public void copyTo(ExtendedStateManager sm)
    {
        ExtendedStateManager prevSM = getDelegee();
        try
        {
            ClassManager classManager = getLocalPersistenceManager().getClassManager();
            replaceFields(sm, classManager.getSlotNums(myClassMetaData));
        }
        finally
        {
            setDelegee(prevSM);
        }
    }

    protected SCORestorable createSCOSnapshot(PersistenceCapable pc, ClassMetaData itemCmd)
    {
        return new SCOSnapshot(getLocalStateManager(), pc, pc, itemCmd);
    }

    /**
     * Drops this snapshot without restoring and hands back the next link of the chain.
     */
    public Restorable forget()
    {
        return myPreviousRestorable;
    }

    public TransactionSection getTxnSection()
    {
        return myTxnSection;
    }

    /**
     * True only when a predecessor exists and its section is the given one, compared by identity.
     */
    public boolean hasPredecessorFor(TransactionSection tcd)
    {
        if (myPreviousRestorable == null)
        {
            return false;
        } else
        {
            return myPreviousRestorable.getTxnSection() == tcd;
        }
    }

    public boolean isObsolete()
    {
        return !myTxnSection.isOngoing();
    }

    protected Object object2ref(PersistenceCapable obj)
    {
        return obj;
    }

    protected Object readBasicTypeArray(Object obj, int fieldNum)
    {
        return obj;
    }

    protected Object readBlob(Object obj)
    {
        return obj;
    }

    protected Object readBlobArray(Object obj)
    {
        return obj;
    }

    /**
     * A kept collection of user-embedded items is an EmbeddedItemsHelper; restoring it rolls back
     * each item and returns the cloned container.
     */
    protected Object readCollection(int fieldNum, Object obj)
    {
        if (obj != null && myClassMetaData.slotIsItemsUserEmbedded(fieldNum))
        {
            EmbeddedItemsHelper helper = (EmbeddedItemsHelper)obj;
            return helper.restore();
        } else
        {
            return obj;
        }
    }

    protected Object readDate(Object obj, boolean primitive)
    {
        return obj;
    }

    protected Object readDates(Object obj, boolean primitive)
    {
        return obj;
    }

    protected Object readMap(int slotNum, Object obj)
    {
        return obj;
    }

    protected Object readObjectArray(Object obj, int fieldNum)
    {
        if (obj != null && myClassMetaData.slotIsItemsUserEmbedded(fieldNum))
        {
            EmbeddedItemsHelper helper = (EmbeddedItemsHelper)obj;
            return helper.restore();
        } else
        {
            return obj;
        }
    }

    /**
     * For an object that is new, when the transaction restores new bound objects on abort, the
     * flags are 0 (JDO's READ_WRITE_OK) instead of the inherited value.
     */
    public byte replacingFlags(PersistenceCapable pc)
    {
        if (isNew(pc) && getLocalPersistenceManager().getTransaction().getRestoreNewBoundObjectsOnAbort())
        {
            return 0;
        } else
        {
            return super.replacingFlags(pc);
        }
    }

    /**
     * After the slots are written back, the state manager's state is set to the one recorded at
     * construction; the returned predecessor is the next snapshot to restore, or null at the start
     * of the chain.
     */
    public Restorable restore()
    {
        ClassManager classManager = getLocalPersistenceManager().getClassManager();
        replaceFields(destinationObj, getDelegee(), classManager.getSlotNums(myClassMetaData));
        getLocalStateManager().setState(myState);
        return myPreviousRestorable;
    }

    /**
     * The item snapshot restores through getDelegee, so it is pointed at this snapshot's delegee
     * first; jdoReplaceFlags then refreshes the item's JDO flags.
     */
    protected Object restoreSCOSnapshot(SCORestorable snapshot)
    {
        SCOSnapshot scoSnapshot = (SCOSnapshot)snapshot;
        scoSnapshot.setDelegee(getDelegee());
        PersistenceCapable pc = snapshot.restoreContent();
        pc.jdoReplaceFlags();
        return pc;
    }

    /**
     * clear runs first, then every slot the class manager lists is provided from source into the
     * delegee.
     */
    public void store(PersistenceCapable source)
    {
        clear();
        ClassManager classManager = getLocalPersistenceManager().getClassManager();
        provideFields(source, getDelegee(), classManager.getSlotNums(myClassMetaData));
    }

    protected Object writeBlob(Object obj)
    {
        return duplicateBlob(obj, true);
    }

    protected Object writeBlobArray(Object obj[])
    {
        return duplicateBlobArray(obj, true);
    }

    /**
     * A collection that cannot be cloned is a fatal data-store error naming its class; a clone
     * whose items are user-embedded is wrapped so each item is snapshotted too.
     */
    protected Object writeCollection(Object obj, int fieldNum)
    {
        Object coll = null;
        try
        {
            coll = clone(obj);
        }
        catch (CloneNotSupportedException e)
        {
            throw getLocalPersistenceManager().exception().fatalDataStore("Cannot create in-memory copy for non-cloneable collection of type '" + obj.getClass().getName() + "'." , e);
        }
        if (myClassMetaData.slotIsItemsUserEmbedded(fieldNum))
        {
            return new EmbeddedItemsHelper((Collection)coll, fieldNum);
        } else
        {
            return coll;
        }
    }

    /**
     * Date is mutable, so a copy is kept rather than the object's own instance; null stays null.
     */
    protected Object writeDate(Object obj, boolean primitive)
    {
        return obj != null ? makeCloneOfDate(((Date)obj)) : null;
    }

    /**
     * Both the array and each date are copied, so nothing is shared with the object; {d1, null}
     * becomes {copy of d1, null}.
     */
    protected Object writeDates(Object obj, boolean primitive)
    {
        Date dates[] = (Date[])((Date[])obj).clone();
        for (int i = 0; i < dates.length; i++)
        {
            dates[i] = (Date)writeDate(dates[i], true);
        }

        return dates;
    }


    protected Object writeMap(Object obj, int fieldNum)
    {
        Object map = null;
        try
        {
            map = clone(obj);
        }
        catch (CloneNotSupportedException e)
        {
            throw getLocalPersistenceManager().exception().fatalDataStore("Cannot create in-memory copy for non-cloneable map of type '" + obj.getClass().getName() + "'." , e);
        }
        return map;
    }

    /**
     * The clone is shallow, so when items are user-embedded the helper also snapshots each item's
     * fields.
     */
    protected Object writeObjectArray(Object obj, int fieldNum)
    {
        if (obj == null)
        {
            return null;
        }
        Object clone = ((Object[])obj).clone();
        if (myClassMetaData.slotIsItemsUserEmbedded(fieldNum))
        {
            return new EmbeddedItemsHelper(clone, fieldNum);
        } else
        {
            return clone;
        }
    }

    /**
     * Wrappers are immutable and are kept as the same instance; the cast checks the value against
     * the type id, and an id without a case is an internal error.
     */
    protected Object writeWrapper(Object obj, int typeId, boolean primitive)
    {
        switch (typeId)
        {
        case 138: // '\212'
            return (Boolean)obj;

        case 130: // '\202'
            return (Byte)obj;

        case 131: // '\203'
            return (Character)obj;

        case 137: // '\211'
            return (Double)obj;

        case 136: // '\210'
            return (Float)obj;

        case 132: // '\204'
            return (Integer)obj;

        case 133: // '\205'
            return (Short)obj;

        case 134: // '\206'
            return (Long)obj;
        }
        throw getLocalPersistenceManager().exception().internal((new StringBuffer("Illegal typeId ")).append(typeId).append(" for writeWrapper!").toString(), null);
    }

    /**
     * Next older snapshot in the chain, returned by restore and forget.
     */
    private Restorable myPreviousRestorable;
    private TransactionSection myTxnSection;
    /**
     * Object that restore writes into; it may differ from the source the values were taken from.
     */
    protected PersistenceCapable destinationObj;
    /**
     * State manager state at construction, put back by restore.
     */
    private short myState;
}

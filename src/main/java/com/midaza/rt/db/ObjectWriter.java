/*
 * Turns one persistent object's fields into writer calls for a storage back end. insert and update
 * open the writer, ask the state manager to provide every slot the class manager lists for the
 * class metadata, and always close the writer afterwards. Each provided object field goes through
 * providedObjectField, which routes it to a typed write method by its serialized flag and then its
 * type id. Primitive wrappers, big numbers and locales are reduced here to primitive or string
 * fields, while subclasses implement the abstract writers for arrays, dates, blobs, maps, embedded
 * objects and references.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Time;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

public abstract class ObjectWriter extends DelegatingStateManager
{
    /**
     * Static, so it is shared by every writer; _writeObject loads it on its first non-null write
     * and reuses it after that.
     */
    static Class trackedDateClass;
    /**
     * Class being written; providedObjectField, writeObject and writeSlots all read it, so it must
     * be set before any insert or update.
     */
    protected ClassMetaData myClassMetaData;

    /**
     * Leaves myClassMetaData null; a subclass using this constructor must set it before writing.
     */
    protected ObjectWriter()
    {
    }

    protected ObjectWriter(ClassMetaData classMetaData)
    {
        myClassMetaData = classMetaData;
    }

    /**
     * Converts a field value to the back end's blob through the binding support, assigns the blob
     * to the local state manager, and hands the result to writeBlob. A null field skips the lookup
     * and writes a null blob, and a getBlobImp result of null is written as null without assign.
     */
    private void _writeBlob(Object field, int fieldNum)
    {
        LocalBlob blob;
        if (field != null) {
            BindingSupport Util = getLocalStateManager().getLocalPersistenceManager().bindingSupport();
            blob = Util.getBlobImp(field);
        } else
        {
            blob = null;
        }
        if (blob != null)
        {
            blob.assign(getLocalStateManager(), true);
        }
        writeBlob(blob, fieldNum);
    }

    /**
     * Array form of _writeBlob. A null array goes straight to writeBlobs; otherwise each element
     * is converted and assigned like a single blob into a new array of the same length, with null
     * elements kept null. For example {a, null} becomes {blob of a, null} and is written as one
     * field.
     */
    private void _writeBlobs(Object fields[], int fieldNum)
    {
        if (fields == null)
        {
            writeBlobs(fields, fieldNum);
            return;
        }
        LocalBlob blobs[] = new LocalBlob[fields.length];
        BindingSupport Util = getLocalStateManager().getLocalPersistenceManager().bindingSupport();
        for (int i = 0; i < fields.length; i++)
        {
            blobs[i] = fields[i] == null ? null : Util.getBlobImp(fields[i]);
            if (blobs[i] != null)
            {
                blobs[i].assign(getLocalStateManager(), true);
            }
        }

        writeBlobs(blobs, fieldNum);
    }

    /**
     * Called by writeObject for slots the class metadata marks as stored embedded.
     */
    protected abstract Object _writeEmbeddedObject(Object obj);

    /**
     * Writes a non-embedded object field as a reference; writeSpecial gets the first chance at
     * TrackedDate instances and the write stops if it returns true.
     */
    protected final void _writeObject(Object object)
    {
        LocalTransaction txn = getTransaction();
        PersistenceCapable pc = null;
        // getClass() is compared with ==, so only exact TrackedDate instances take this branch,
        // not subclasses.
        if (object != null && object.getClass() == (trackedDateClass != null ? trackedDateClass : (trackedDateClass = classForName("com.midaza.rt.db.tracked.TrackedDate"))) && writeSpecial(object))
        {
            return;
        }
        try
        {
            // A ClassCastException here means the object could not be taken as PersistenceCapable;
            // writeSpecial then gets the next chance to write it.
            pc = LocalPersistenceManager.cast2persistentWithoutCatch(object);
        }
        catch (ClassCastException _ex)
        {
            if (writeSpecial(object))
            {
                return;
            }
            // When bit 0x200 of the transaction flags is clear, the persistence manager's
            // cast2persistent is called on the object; if that returns, pc is still null and a
            // null reference is written below.
            if ((txn.getFlags() & 0x200) == 0)
            {
                txn.getLocalPersistenceManager().cast2persistent(object);
            }
        }
        if (pc != null)
        {
            // With bit 0x20000 set, the object is made provisionally persistent and referenced by
            // its internal object id; otherwise it is made persistent and its state manager
            // supplies the reference.
            if ((txn.getFlags() & 0x20000) != 0)
            {
                getLocalPersistenceManager().makeProvisionallyPersistent(pc);
                writeReference(LocalPersistenceManager.getInternalObjectId(pc));
            } else
            {
                Referencable ref;
                ref = getLocalPersistenceManager().makePersistentNoAssertGetStateManager(pc, false).getRef();
                writeReference(ref);
            }
        } else
        {
            // Reached for a null object and for a non-persistent one that neither writeSpecial nor
            // the checks above handled.
            writeReference(null);
        }
    }

    /**
     * Storage fields are written exactly like blobs.
     */
    private void _writeStorage(Object field, int fieldNum)
    {
        _writeBlob(field, fieldNum);
    }

    private void _writeStorages(Object fields[], int fieldNum)
    {
        _writeBlobs(fields, fieldNum);
    }

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError, keeping the
     * message but not the cause, so callers need not handle a checked exception.
     */
    static Class classForName(String name)
    {
        Class clazz;
        try
        {
            clazz = Class.forName(name);
        }
        catch (ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
        return clazz;
    }

    /**
     * Ends the current write; insert and update call it from finally, so it runs even when opening
     * or writeSlots throws.
     */
    protected abstract void close();

    public void dispose()
    {
    }

    /**
     * openForInsert prepares the target, writeSlots feeds every slot through the typed writers,
     * and close always runs. The method is synchronized, so one writer instance handles one insert
     * or update at a time.
     */
    public final synchronized void insert(LocalStateManager lsm)
    {
        try
        {
            openForInsert(lsm);
            writeSlots(lsm);
        }
        finally
        {
            close();
        }
    }

    protected abstract void openForInsert(LocalStateManager lsm);
    protected abstract void openForUpdate(LocalStateManager lsm);

    /**
     * Serialized fields take priority over the type id and go to writeSerialized whatever their
     * type. Otherwise the type id of the field's type metadata picks the writer, and the cast in
     * each case fixes what the field value must be; a mismatched value throws ClassCastException.
     * For example a field with type id 19 is cast to BigDecimal and written as its string form.
     */
    public final void providedObjectField(PersistenceCapable pc, int fieldNum, Object field)
    {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(fieldNum);
        if (fmd.getSerialized())
        {
            writeSerialized(field, fieldNum);
            return;
        }
        int typeId = fmd.getTypeMetaData().getId();
        switch (typeId)
        {
        case 1: // '\001'
            writeObject(field, fieldNum);
            return;

        case 11: // '\013'
            writeDate((Date)field, fieldNum);
            return;

        case 12: // '\f'
            _writeBlob(field, fieldNum);
            return;

        case 17: // '\021'
            writeCollection(field, fieldNum);
            return;

        case 19: // '\023'
            writeBigDecimal((BigDecimal)field, fieldNum);
            return;

        case 20: // '\024'
            writeBigInteger((BigInteger)field, fieldNum);
            return;

        case 21: // '\025'
            writeLocale((Locale)field, fieldNum);
            return;

        case 22: // '\026'
            writeMap(field, fieldNum);
            return;

        case 24: // '\030'
            writeTime((Time)field, fieldNum);
            return;

        case 25: // '\031'
            writeDateOnly((com.midaza.jdo.Date)field, fieldNum);
            return;

        case 26: // '\032'
            _writeStorage(field, fieldNum);
            return;

        case 257:
            writeArray(field, fieldNum);
            return;

        case 277:
            writeLocales((Object[])field, fieldNum);
            return;

        case 276:
            writeBigIntegers((Object[])field, fieldNum);
            return;

        case 275:
            writeBigDecimals((Object[])field, fieldNum);
            return;

        case 258:
            writeBytes((byte[])field, fieldNum);
            return;

        case 265:
            writeDoubles((double[])field, fieldNum);
            return;

        case 259:
            writeChars((char[])field, fieldNum);
            return;

        case 280:
            writeTimes((Time[])field, fieldNum);
            return;

        case 281:
            writeDatesOnly((com.midaza.jdo.Date[])field, fieldNum);
            return;

        case 267:
            writeDates(field, fieldNum);
            return;

        case 262:
            writeLongs((long[])field, fieldNum);
            return;

        case 260:
            writeInts((int[])field, fieldNum);
            return;

        case 264:
            writeFloats((float[])field, fieldNum);
            return;

        case 263:
            writeStrings((String[])field, fieldNum);
            return;

        case 261:
            writeShorts((short[])field, fieldNum);
            return;

        case 266:
            writeBooleans((boolean[])field, fieldNum);
            return;

        case 268:
            _writeBlobs((Object[])field, fieldNum);
            return;

        case 282:
            _writeStorages((Object[])field, fieldNum);
            return;

        // The wrapper cases also pass the field metadata on to their writer, where an overriding
        // subclass can use it.
        case 130: // '\202'
            writeByteWrapper((Byte)field, fieldNum, fmd);
            return;

        case 133: // '\205'
            writeShortWrapper((Short)field, fieldNum, fmd);
            return;

        case 132: // '\204'
            writeIntWrapper((Integer)field, fieldNum, fmd);
            return;

        case 134: // '\206'
            writeLongWrapper((Long)field, fieldNum, fmd);
            return;

        case 136: // '\210'
            writeFloatWrapper((Float)field, fieldNum, fmd);
            return;

        case 137: // '\211'
            writeDoubleWrapper((Double)field, fieldNum, fmd);
            return;

        case 131: // '\203'
            writeCharWrapper((Character)field, fieldNum, fmd);
            return;

        case 138: // '\212'
            writeBooleanWrapper((Boolean)field, fieldNum, fmd);
            return;
        }
        // Any type id without a case ends here with a runtime exception that carries the id.
        throw bindingSupport().runtime((new StringBuffer("unrecognized slot type: ")).append(typeId).toString());
    }

    /**
     * Same sequence as insert but opened with openForUpdate; unlike insert it is not final, so a
     * subclass may override it.
     */
    public synchronized void update(LocalStateManager lsm)
    {
        try
        {
            openForUpdate(lsm);
            writeSlots(lsm);
        }
        finally
        {
            close();
        }
    }

    protected abstract void writeArray(Object obj, int i);

    /**
     * Writes an object array as a string array of each element's toString, keeping nulls, and
     * writes null for a null array. For example {new BigInteger("12"), null} becomes {"12", null}.
     */
    private void writeAsStrings(Object array[], int fieldNum)
    {
        String strs[];
        if (array != null)
        {
            strs = new String[array.length];
            for (int i = array.length - 1; i >= 0; i--)
            {
                strs[i] = array[i] == null ? null : array[i].toString();
            }

            writeStrings(strs, fieldNum);
            return;
        } else
        {
            writeStrings(null, fieldNum);
            return;
        }
    }

    /**
     * Stored as BigDecimal.toString, which may use exponent form such as "1E+3"; BigDecimal's
     * string constructor reads that back to the same value. Null stays null.
     */
    protected void writeBigDecimal(BigDecimal value, int fieldNum)
    {
        if (value != null)
        {
            providedStringField(null, fieldNum, (value.toString()));
            return;
        } else
        {
            providedStringField(null, fieldNum, null);
            return;
        }
    }

    protected void writeBigDecimals(Object values[], int fieldNum)
    {
        writeAsStrings(values, fieldNum);
    }

    /**
     * Stored as the decimal string, so -42 becomes "-42"; null stays null.
     */
    protected void writeBigInteger(BigInteger value, int fieldNum)
    {
        if (value != null)
        {
            providedStringField(null, fieldNum, (value.toString()));
            return;
        } else
        {
            providedStringField(null, fieldNum, null);
            return;
        }
    }

    protected void writeBigIntegers(Object values[], int fieldNum)
    {
        writeAsStrings(values, fieldNum);
    }

    protected abstract void writeBlob(Object obj, int i);

    protected abstract void writeBlobs(Object aobj[], int i);

    /**
     * A null Boolean is written as false, so at this level null and false are written alike; each
     * wrapper writer below likewise writes zero for null.
     */
    protected void writeBooleanWrapper(Boolean value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedBooleanField(null, fieldNum, (value).booleanValue());
            return;
        } else
        {
            providedBooleanField(null, fieldNum, false);
            return;
        }
    }

    protected abstract void writeBooleans(boolean aflag[], int i);

    protected void writeByteWrapper(Byte value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedByteField(null, fieldNum, (value).byteValue());
            return;
        } else
        {
            providedByteField(null, fieldNum, (byte)0);
            return;
        }
    }

    protected abstract void writeBytes(byte abyte0[], int i);

    protected void writeCharWrapper(Character value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedCharField(null, fieldNum, (value).charValue());
            return;
        } else
        {
            providedCharField(null, fieldNum, '\0');
            return;
        }
    }

    protected abstract void writeChars(char ac[], int i);

    public void writeCollection(Object coll, int fieldNum)
    {
        writeObject(coll, fieldNum);
    }

    protected abstract void writeDate(Object obj, int i);

    protected abstract void writeDateOnly(com.midaza.jdo.Date date, int i);

    protected abstract void writeDates(Object obj, int i);

    protected abstract void writeDatesOnly(com.midaza.jdo.Date adate[], int i);

    protected void writeDoubleWrapper(Double value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedDoubleField(null, fieldNum, (value).doubleValue());
            return;
        } else
        {
            providedDoubleField(null, fieldNum, 0.0D);
            return;
        }
    }

    protected abstract void writeDoubles(double ad[], int i);

    protected void writeFloatWrapper(Float value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedFloatField(null, fieldNum, (value).floatValue());
            return;
        } else
        {
            providedFloatField(null, fieldNum, 0.0F);
            return;
        }
    }

    protected abstract void writeFloats(float af[], int i);

    protected void writeIntWrapper(Integer value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedIntField(null, fieldNum, (value).intValue());
            return;
        } else
        {
            providedIntField(null, fieldNum, 0);
            return;
        }
    }

    protected abstract void writeInts(int ai[], int i);

    /**
     * Stored through Locale.toString, for example "en_US"; null stays null.
     */
    protected void writeLocale(Locale locale, int fieldNum)
    {
        if (locale != null)
        {
            providedStringField(null, fieldNum, (locale.toString()));
            return;
        } else
        {
            providedStringField(null, fieldNum, null);
            return;
        }
    }

    protected void writeLocales(Object locales[], int fieldNum)
    {
        writeAsStrings(locales, fieldNum);
    }

    protected void writeLongWrapper(Long value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedLongField(null, fieldNum, (value).longValue());
            return;
        } else
        {
            providedLongField(null, fieldNum, 0L);
            return;
        }
    }

    protected abstract void writeLongs(long al[], int i);

    protected abstract void writeMap(Object obj, int i);

    /**
     * The class metadata decides per slot whether the value is written embedded or as a reference;
     * writeCollection comes through here too.
     */
    public final void writeObject(Object object, int fieldNum)
    {
        if (myClassMetaData.slotIsStoredEmbedded(fieldNum))
        {
            _writeEmbeddedObject(object);
        } else
        {
            _writeObject(object);
        }
    }

    protected abstract void writeReference(Referencable referencable);

    protected abstract void writeSerialized(Object obj, int i);

    protected void writeShortWrapper(Short value, int fieldNum, FieldMetaData fmd)
    {
        if (value != null)
        {
            providedShortField(null, fieldNum, (value).shortValue());
            return;
        } else
        {
            providedShortField(null, fieldNum, (short)0);
            return;
        }
    }

    protected abstract void writeShorts(short aword0[], int i);

    /**
     * In JDO's provide protocol each provided slot comes back through a provided*Field callback,
     * object-valued ones through providedObjectField above.
     */
    public void writeSlots(LocalStateManager lsm)
    {
        ClassManager cm = getLocalPersistenceManager().getClassManager();
        provideFields(lsm, cm.getSlotNums(myClassMetaData));
    }

    /**
     * Returning true means the subclass has written the value and _writeObject writes nothing
     * more.
     */
    protected boolean writeSpecial(Object object)
    {
        return false;
    }

    protected abstract void writeStrings(String astring[], int i);

    protected abstract void writeTime(Time time, int i);

    protected abstract void writeTimes(Time atime[], int i);
}

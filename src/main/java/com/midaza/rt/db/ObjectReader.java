/*
 * Base for readers that load a persistent object's fields from a stored record through the
 * state-manager callback protocol. fill opens the source, then readSlots asks the object to
 * replace every slot of the class, so the object calls back the replacing methods one slot at a
 * time. replacingObjectField picks a reader by the slot's type id, and subclasses supply the
 * storage-specific reads. Boxed values are built from the primitive replacing methods, while big
 * numbers and locales are parsed from strings. The reader holds open state between open and close,
 * and fill brackets the reads with them.
 */
package com.midaza.rt.db;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

public abstract class ObjectReader extends DelegatingStateManager {
    /**
     * Wraps the stored blob for this slot in the binding's blob type; the cast requires readBlob
     * to yield a LocalBlob.
     */
    private Object _readBlob( int slot ) {
        // This should probably be more abstract and not in terms of database result
        LocalBlob localBlob = (LocalBlob)readBlob( slot );
        return getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlob( localBlob );
    }

    private Object _readBlobs( int slot ) {
        LocalBlob [] localBlobs = (LocalBlob[]) readBlobs( slot );
        // A missing blob array stays null rather than becoming an empty array.
        if( localBlobs == null )
            return null;
        // The binding creates the result array, and each entry is then wrapped by makeBlob one at
        // a time.
        Object [] result = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlobArray( localBlobs.length );
        for( int i = 0; i < localBlobs.length; i++ )
            result[ i ] = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeBlob( (LocalBlob)localBlobs[ i ] );
        return result;
    }

    protected abstract Object _readEmbeddedObject( int slot );

    /**
     * Resolves a reference field. readReference takes no slot, so the source must already be
     * positioned at this field. A null reference or class id 0 gives null, ids the class manager
     * marks special go to readSpecial, and all others are looked up through the persistence
     * manager.
     */
    protected final Object _readObject(int slot) {
        Referencable ref = readReference();
        if (ref==null) {
            return null;
        }
        int type_id = ref._pt_getClassId();
        if (type_id==0) {
            return null;
        }
        LocalPersistenceManager lpm = getLocalPersistenceManager();
        ClassManager cm = lpm.getClassManager();
        if (cm.isSpecial(type_id)) {
            return readSpecial(type_id,slot);
        }
        return lpm.getObject(ref);
    }

    /**
     * Wraps the stored value for this slot with the binding's makeStorage; the cast requires
     * readStorage to yield a LocalBlob.
     */
    private Object _readStorage(int slot) {
        // This should probably be more abstract and not in terms of database result
        LocalBlob localStorage = (LocalBlob) readStorage(slot);
        return getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorage( localStorage );
    }

    private Object _readStorages(int slot) {
        LocalBlob [] localStorages = (LocalBlob[]) readBlobs(slot);
        // Null passes through as null; otherwise each entry is wrapped by makeStorage in an array
        // the binding creates.
        if( localStorages == null )
            return null;
        Object [] result = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorageArray( localStorages.length );
        for( int i = 0; i < localStorages.length; i++ )
            result[ i ] = getLocalStateManager().getLocalPersistenceManager().bindingSupport().makeStorage( localStorages[ i ] );
        return result;
    }

    protected abstract void close();

    public void dispose(){}

    /**
     * Synchronized, so one reader instance fills only one object at a time while its open state is
     * held. The finally block makes close run even when reading a slot throws.
     */
    public synchronized void fill(LocalStateManager _sm, PersistenceCapable pc) {

        // open is asked for an update lock exactly when the state manager reports that this lock
        // kind is not already held.
        boolean writeLockRequired = !_sm.isLocked((short) 16);
        try {
            open(_sm,writeLockRequired);
            readSlots(_sm,pc);
        }
        finally {
            close();
        }
    }

    protected abstract void open(LocalStateManager _sm, boolean _updateLock);

    /**
     * Metadata of the class being read; only the one-argument constructor sets it, and readObject,
     * readSlots and replacingObjectField need it to be non-null.
     */
    protected ClassMetaData myClassMetaData;

    protected ObjectReader() { }

    protected ObjectReader( ClassMetaData classMetaData ) {
        myClassMetaData = classMetaData;
    }

    /**
     * Splits on at most two underscores into language, country and variant. Example: "en_US_POSIX"
     * gives en, US, POSIX; "de_DE" gives de, DE and no variant; "fr" gives fr with an empty
     * country; "_CA" gives an empty language and CA. Any further underscores stay in the variant.
     */
    public static final Locale parseLocaleString(String str) {
        String language = str;
        String country = "";
        String variant = "";

        int idx = str.indexOf('_');
        if (idx>=0) {
            language = str.substring(0,idx);
            str = str.substring(1+idx);
            idx = str.indexOf('_');
            if (idx>=0) {
                country = str.substring(0,idx);
                variant = str.substring(1+idx);
            }
            else {
                country = str;
            }
        }

        // An empty variant uses the two-argument constructor.
        if ("".equals(variant)) {
            return new Locale(language,country);
        }
        return new Locale(language,country,variant);
    }

    protected abstract Object readArray           (int slot);

    /**
     * Stored as text: null stays null, an empty string reads as zero, and anything else must parse
     * as a decimal or BigDecimal throws NumberFormatException.
     */
    protected BigDecimal readBigDecimal(int slot) {
        String str = readString(slot);
        if (str==null) {
            return null;
        }
        if (str.length()>0) {
            return new BigDecimal(str);
        }
        return new BigDecimal(0.0);
    }

    protected BigDecimal[] readBigDecimals(int slot) {
        String [] strs = readStrings(slot);
        if (strs==null) {
            return null;
        }
        final BigDecimal[] result = new BigDecimal[strs.length];
        // Walks from the end, and each index is handled on its own. Null entries stay null and
        // empty strings become zero, as in readBigDecimal.
        for (int i=strs.length-1; i>=0; --i) {
            if (strs[i]==null) {
                result[i] = null;
            }
            else {
                if (strs[i].length()>0) {
                    result[i] = new BigDecimal(strs[i]);
                }
                else {
                    result[i] = new BigDecimal(0.0);
                }
            }
        }
        return result;
    }

    /**
     * Same rules as readBigDecimal: null stays null, an empty string becomes zero, and anything
     * else is parsed.
     */
    protected BigInteger readBigInteger(int slot) {
        String str = readString(slot);
        if (str==null) {
            return null;
        }
        if (str.length()>0) {
            return new BigInteger(str);
        }
        return new BigInteger("0");
    }

    protected BigInteger[] readBigIntegers(int slot) {
        String [] strs = readStrings(slot);
        if (strs==null) {
            return null;
        }
        final BigInteger[] result = new BigInteger[strs.length];
        for (int i=strs.length-1; i>=0; --i) {
            if (strs[i]==null) {
                result[i] = null;
            }
            else {
                if (strs[i].length()>0) {
                    result[i] = new BigInteger(strs[i]);
                }
                else {
                    result[i] = new BigInteger("0");
                }
            }
        }
        return result;
    }

    protected abstract Object readBlob           (int slot);
    protected abstract Object[] readBlobs        (int slot);

    /**
     * Boxes the value read by the primitive replacing method for the same slot; null is passed as
     * the object because only the slot is needed.
     */
    protected Boolean           readBooleanWrapper(int slot, FieldMetaData fmd) {
        return new Boolean(replacingBooleanField(null /* not needed */, slot));
    }
    protected abstract boolean[] readBooleans    (int slot);

    protected Byte              readByteWrapper(int slot, FieldMetaData fmd) {
        return new Byte(replacingByteField(null /* not needed */, slot));
    }
    protected abstract byte[]   readBytes        (int slot);

    protected Character         readCharWrapper(int slot, FieldMetaData fmd) {
        return new Character(replacingCharField(null /* not needed */, slot));
    }
    protected abstract char[]   readChars        (int slot);

    protected abstract Object   readCollection   (int slot);
    protected abstract Object           readDate (int slot);
    protected abstract Date             readDateOnly (int slot);
    protected abstract Object           readDates(int slot);
    protected abstract Date[]           readDatesOnly(int slot);

    protected Double            readDoubleWrapper(int slot, FieldMetaData fmd) {
        return new Double(replacingDoubleField(null /* not needed*/, slot));
    }
    protected abstract double[] readDoubles      (int slot);
    protected Float             readFloatWrapper(int slot, FieldMetaData fmd) {
        return new Float(replacingFloatField(null /* not needed*/, slot));
    }
    protected abstract float[]  readFloats       (int slot);

    protected Integer           readIntWrapper(int slot, FieldMetaData fmd) {
        return new Integer(replacingIntField(null /* not needed */, slot));
    }
    protected abstract int[] readInts            (int slot);

    /**
     * Null stays null; otherwise the string is parsed by parseLocaleString.
     */
    protected Locale readLocale(int slot) {
        String str = readString(slot);
        if (str != null) {
            return parseLocaleString(str);
        }
        return null;
    }

    protected Locale[] readLocales(int slot) {
        String [] strs = readStrings(slot);
        if (strs==null) {
            return null;
        }
        final Locale[] result = new Locale[strs.length];
        // Null entries stay null; the others are parsed one by one.
        for (int i=strs.length-1; i>=0; --i) {
            result[i] = strs[i]==null ? null : parseLocaleString(strs[i]);
        }
        return result;
    }

    protected Long            readLongWrapper(int slot, FieldMetaData fmd) {
        return new Long(replacingLongField(null /* not needed*/, slot));
    }
    protected abstract long[] readLongs          (int slot);

    protected abstract Object   readMap          (int slot);

    /**
     * Stored-embedded slots are read inline by the subclass; all other object slots are read as
     * references.
     */
    public Object readObject(int slot) {
        if (myClassMetaData.slotIsStoredEmbedded(slot)) {
            return _readEmbeddedObject(slot);
        }
        return _readObject(slot);
    }

    protected abstract Referencable readReference();

    protected abstract Object   readSerialized   (int _slot);

    protected Short           readShortWrapper(int slot, FieldMetaData fmd) {
        return new Short(replacingShortField(null /* not needed */, slot));
    }
    protected abstract short[] readShorts        (int slot);

    /**
     * Asks the object to replace every slot number the class manager lists for this class, which
     * drives the replacing callbacks for each field.
     */
    protected void readSlots(LocalStateManager _sm, PersistenceCapable pc) {
        replaceFields(pc, _sm, getLocalPersistenceManager().getClassManager().getSlotNums(myClassMetaData));
    }

    /**
     * Gives null for special class ids; subclasses can override it to build such values.
     */
    protected Object readSpecial(int type_id,int slot) {
        return null;
    }

    protected abstract Object readStorage(int slot);

    /**
     * Reads a string slot through the string replacing callback, so big numbers and locales share
     * the string encoding.
     */
    private final String readString(int slot) {
        return (String)replacingStringField(null /* not needed */, slot);
    }

    protected abstract String[]  readStrings(int slot);

    protected abstract Time      readTime(int slot);
    protected abstract Time[]    readTimes(int slot);

    /**
     * Serialized fields are read whole and skip the type dispatch. Otherwise the slot's type id
     * picks a reader: as the cases show, ids from 257 up go to the array readers and ids 130 to
     * 138 go to the boxed readers.
     */
    public Object replacingObjectField(PersistenceCapable pc, int slot) {
        FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
        if (fmd.getSerialized()) {
            return readSerialized(slot);
        }
        final int slotTypeId = myClassMetaData.getSlotTypeId(slot);
        switch (slotTypeId) {
        case 1:   return readObject        (slot);
        case 11:  return readDate          (slot);
        case 12:  return _readBlob         (slot);
        case 19:  return readBigDecimal    (slot);
        case 20:  return readBigInteger    (slot);
        case 21:  return readLocale        (slot);
        case 17:  return readCollection    (slot);
        case 22:  return readMap           (slot);
        case 24:  return readTime          (slot);
        case 25:  return readDateOnly      (slot);
        case 26:  return _readStorage      (slot);

        case 257: return readArray         (slot);
        case 268: return _readBlobs        (slot);
        case 267: return readDates         (slot);
        case 275: return readBigDecimals   (slot);
        case 276: return readBigIntegers   (slot);
        case 277: return readLocales       (slot);
        case 263: return readStrings       (slot);
        case 260: return readInts          (slot);
        case 261: return readShorts        (slot);
        case 262: return readLongs         (slot);
        case 264: return readFloats        (slot);
        case 265: return readDoubles       (slot);
        case 266: return readBooleans      (slot);
        case 259: return readChars         (slot);
        case 258: return readBytes         (slot);
        case 280: return readTimes         (slot);
        case 281: return readDatesOnly     (slot);
        case 282: return _readStorages     (slot);

        case 132: return readIntWrapper    (slot,fmd);
        case 133: return readShortWrapper  (slot,fmd);
        case 134: return readLongWrapper   (slot,fmd);
        case 136: return readFloatWrapper  (slot,fmd);
        case 137: return readDoubleWrapper (slot,fmd);
        case 138: return readBooleanWrapper(slot,fmd);
        case 131: return readCharWrapper   (slot,fmd);
        case 130: return readByteWrapper   (slot,fmd);

        // An id with no case is reported as a runtime error through the binding, with the id in
        // the message.
        default:
            throw getLocalStateManager().getLocalPersistenceManager().bindingSupport().
                runtime( "unrecognized slot type: "+slotTypeId);
        }
    }

}

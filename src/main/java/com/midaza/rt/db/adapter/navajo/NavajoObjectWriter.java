/*
 * Encodes the field values of one persistent object into a byte buffer obtained from the Navajo
 * transaction. openForInsert or openForUpdate must come first: it binds the state manager, opens
 * the buffer keyed by the object's reference and writes the class version. The provided*Field and
 * write* callbacks then append values in the order they arrive, with arrays prefixed by their
 * length or -1 for null. Embedded objects, collections and maps nest through writeSlots, which
 * keeps a stack of owners to reject cycles and swaps in each owner's metadata. Non-persistent
 * values become a marker plus a type tag. close releases the buffer.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentOutputStream;
import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.metadata.ClassMetaData;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Subclass of ObjectWriter that supplies the Navajo byte layout for every value it is handed;
 * instances keep per-object state in out and objects, so one writer serves one open object at a
 * time.
 */
final class NavajoObjectWriter
    extends ObjectWriter
{
    /**
     * Null until openForUpdate and again after close; every write method dereferences it without a
     * check, so a write outside that window throws NullPointerException.
     */
    DataOutputStream out;
    /**
     * Owners whose slots are being written right now, innermost on top; writeSlots pushes and
     * pops, and hasDependencyCycle searches it.
     */
    private final PersistentObjectStack objects = new PersistentObjectStack();
    // caches the item class id per array class name
    private HashMap arrayName2ClassId = new HashMap();

    /**
     * A PersistenceCapable gets its class id and version written and is returned for the caller to
     * continue with; a null, or an unsupported value when the transaction's 0x200 bit is set, gets
     * a lone 0 id and returns null.
     */
    protected Object _writeEmbeddedObject(Object paramObject)
    {
        LocalTransaction localLocalTransaction = getTransaction();
        PersistenceCapable localPersistenceCapable = null;
        try
        {
            localPersistenceCapable = (PersistenceCapable)paramObject;
        }
        catch (ClassCastException localClassCastException)
        {
            // A non-persistent value may still be a type writeSpecial can encode; its tagged form
            // is then already in out and the value is returned unchanged.
            if (writeSpecial(paramObject)) {
                return paramObject;
            }
            // With the 0x200 bit set the value is not rejected; the local stays null, so the code
            // below writes it like a null input.
            if ((localLocalTransaction.getFlags() & 0x200) == 0) {
                throw bindingSupport().objectNotPersistent(paramObject);
            }
        }
        if (localPersistenceCapable == null)
        {
            // Id 0 is written without a version, because writeClassId adds the version only for
            // non-zero ids.
            writeClassId(0);

            return null;
        }

        // Finding the object on the owner stack means it would be embedded inside itself, and
        // writing it would recurse without end.
        if (hasDependencyCycle(localPersistenceCapable))
        {
            throw bindingSupport().runtime("cycle in embedded objects. ," +
                                           " embedded object is: " + localPersistenceCapable);
        }
        // The id is looked up by the runtime class name, so a subclass instance gets its own id,
        // followed by that class's most recent database version.
        writeClassId(getLocalPersistenceManager().getClassManager().getClassId(localPersistenceCapable.getClass().getName()));
        return localPersistenceCapable;
    }

    /**
     * The delegee is cleared before the null check, so the state manager is detached even when out
     * was never opened; a second call is a no-op. If out.close fails, out stays set and error
     * throws.
     */
    public void close()
    {
        setDelegee(null);
        if (out == null) {
            return;
        }
        try
        {
            out.close();
            out = null;
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * Every IOException in this writer ends here and is rethrown as the binding's unchecked
     * runtime exception, so callers see no checked exceptions.
     */
    private void error(Exception paramException)
    {
        throw bindingSupport().runtime("cannot write object", paramException);
    }

    /**
     * Class ids of array item types are cached per writer by array class name; for example
     * "[Ljava.lang.Object;" is reduced to "java.lang.Object" and looked up only once.
     */
    private int getItemClassId(Object[] paramArrayOfObject)
    {
        String str1 = paramArrayOfObject.getClass().getName();
        Integer localInteger = (Integer)this.arrayName2ClassId.get(str1);
        if (localInteger == null)
        {
            // strip the leading "[L" and the trailing ";" of the array class name
            String str2 = str1.substring(2, str1.length() - 1);
            // Boxed and cached, so later arrays of the same class skip the class manager lookup.
            localInteger = new Integer(getLocalPersistenceManager().getClassManager().getClassId(str2));

            this.arrayName2ClassId.put(str1, localInteger);
        }
        return localInteger.intValue();
    }

    private PersistenceCapable getParent() { return (PersistenceCapable)this.objects.peek(); }

    /**
     * True only when the candidate is one of the owners currently on the stack; identity versus
     * equals follows PersistentObjectStack.contains.
     */
    protected boolean hasDependencyCycle(PersistenceCapable paramPersistenceCapable)
    {
        return this.objects.contains(paramPersistenceCapable);
    }

    /**
     * Date-only and time values end here, so writing them always fails with an unsupported
     * exception.
     */
    private void notSupported() { throw bindingSupport().unsupported(""); }

    /**
     * Inserts and updates share one record layout, so opening for insert is the same as opening
     * for update.
     */
    public void openForInsert(LocalStateManager paramLocalStateManager)
    {
        openForUpdate(paramLocalStateManager);
    }

    /**
     * Steps run in order: bind the state manager, get a write buffer for its reference, then write
     * the version int ahead of any field data. The class manager and transaction are cast to the
     * Navajo types, so any other kind throws ClassCastException.
     */
    public void openForUpdate(LocalStateManager paramLocalStateManager)
    {
        try
        {
            setDelegee(paramLocalStateManager);
            NavajoClassManager localNavajoClassManager = (NavajoClassManager)getLocalPersistenceManager().getClassManager();

            // The header version is that of the most recent database class for the object's class
            // id, the same lookup writeClassId does for embedded objects.
            int version = localNavajoClassManager.getMostRecentDatabaseClass(paramLocalStateManager._pt_getClassId()).getVersion();

            NavajoTransaction localNavajoTransaction = (NavajoTransaction)getTransaction();

            this.out = localNavajoTransaction.writeBuffer(paramLocalStateManager.getRef());
            this.out.writeInt(version);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    private PersistenceCapable popParent() { return (PersistenceCapable)this.objects.pop(); }

    /**
     * The owner and field number are ignored by every provided*Field method; only the value is
     * written, so the byte layout follows the order of the callbacks alone.
     */
    public void providedBooleanField(PersistenceCapable paramPersistenceCapable, int paramInt, boolean paramBoolean)
    {
        try
        {
            this.out.writeBoolean(paramBoolean);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedByteField(PersistenceCapable paramPersistenceCapable, int paramInt, byte paramByte)
    {
        try
        {
            // The mask gives writeByte a value in 0..255; for example -1 becomes 255, which keeps
            // the same low eight bits.
            this.out.writeByte(paramByte & 0xFF);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedCharField(PersistenceCapable paramPersistenceCapable, int paramInt, char paramChar)
    {
        try
        {
            this.out.writeChar(paramChar);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedDoubleField(PersistenceCapable paramPersistenceCapable, int paramInt, double paramDouble)
    {
        try
        {
            this.out.writeDouble(paramDouble);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedFloatField(PersistenceCapable paramPersistenceCapable, int paramInt, float paramFloat)
    {
        try
        {
            this.out.writeFloat(paramFloat);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedIntField(PersistenceCapable paramPersistenceCapable, int paramInt1, int paramInt2)
    {
        try
        {
            this.out.writeInt(paramInt2);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedLongField(PersistenceCapable paramPersistenceCapable, int paramInt, long paramLong)
    {
        try
        {
            this.out.writeLong(paramLong);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedShortField(PersistenceCapable paramPersistenceCapable, int paramInt, short paramShort)
    {
        try
        {
            this.out.writeShort(paramShort);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    public void providedStringField(PersistenceCapable paramPersistenceCapable, int paramInt, String paramString)
    {
        try
        {
            // Strings use writeUTF_24, the same encoding used for string arrays and for tagged
            // String, BigInteger, BigDecimal and Locale values.
            this.out.writeUTF_24(paramString);
        }
        catch (IOException localIOException)
        {
          error(localIOException);
        }
    }

    private void pushParent(PersistenceCapable paramPersistenceCapable) { this.objects.push(paramPersistenceCapable); }

    /**
     * Writes an element of an embedded collection or map as a reference, or as a tagged special
     * value, just as an element of an object array; used by NavajoCollectionHelper.
     */
    void writeItem(Object paramObject) { _writeObject(paramObject); }

    /**
     * Layout is length, the item class id (no version), then each element through _writeObject; a
     * null array is a single -1 with no class id. For example a two-element array writes 2, id,
     * element, element. The cast accepts only object arrays; primitive arrays have their own
     * methods.
     */
    public void writeArray(Object paramObject, int paramInt)
    {
        try
        {
            if (paramObject != null)
            {
                Object[] arrayOfObject = (Object[])paramObject;
                int i = arrayOfObject.length;
                this.out.writeInt(i);
                this.out.writeInt(getItemClassId(arrayOfObject));
                for (int j = 0; j < i; j++) {
                    _writeObject(arrayOfObject[j]);
                }

            } else {
                this.out.writeInt(-1);
            }
        } catch (IOException localIOException) {
            error(localIOException);
        }
    }

    /**
     * Writes the size, then the content only when the size is positive: null gives -1 and an empty
     * blob gives 0 with no content. Non-null values must be NavajoBlob or the cast throws
     * ClassCastException.
     */
    public void writeBlob(Object paramObject, int paramInt)
    {
        try {
            NavajoBlob localNavajoBlob = paramObject != null ? (NavajoBlob)paramObject : null;

            int i = localNavajoBlob == null ? -1 : localNavajoBlob.getSize();

            this.out.writeInt(i);
            if (i > 0) {
                localNavajoBlob.write(this.out);
            }
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    public void writeBlobs(Object[] paramArrayOfObject, int paramInt)
    {
        // The count goes through providedIntField, which ignores its owner and field arguments;
        // for a null array the count is -1 and the loop below does not run, since 0 < -1 is false.
        int i = paramArrayOfObject == null ? -1 : paramArrayOfObject.length;

        providedIntField(null, -1, i);
        for (int j = 0; j < i; j++) {
            writeBlob(paramArrayOfObject[j], paramInt);
        }
    }

    /**
     * Like every primitive array method here: an int length, -1 for null, then one value per
     * element; a -1 length makes the loop bound skip all elements.
     */
    public void writeBooleans(boolean[] paramArrayOfBoolean, int paramInt)
    {
        try
        {
            int i = paramArrayOfBoolean == null ? -1 : paramArrayOfBoolean.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeBoolean(paramArrayOfBoolean[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    public void writeBytes(byte[] paramArrayOfByte, int paramInt)
    {
        try
        {
            // Unlike the loop-based methods, the bulk write below needs its own null check, since
            // no loop bound guards it.
            int i = paramArrayOfByte == null ? -1 : paramArrayOfByte.length;

            this.out.writeInt(i);
            if (paramArrayOfByte != null)
                this.out.write(paramArrayOfByte);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    public void writeChars(char[] paramArrayOfChar, int paramInt)
    {
        try
        {
            int i = paramArrayOfChar == null ? -1 : paramArrayOfChar.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeChar(paramArrayOfChar[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * A non-zero id is followed by its most recent database version, two ints in all; id 0 is
     * written alone.
     */
    private void writeClassId(int paramInt)
    {
        try
        {
            this.out.writeInt(paramInt);
            if (paramInt != 0)
            {
                NavajoClassManager localNavajoClassManager = (NavajoClassManager)getLocalPersistenceManager().getClassManager();

                int version = localNavajoClassManager.getMostRecentDatabaseClass(paramInt).getVersion();

                this.out.writeInt(version);
            }
        }
        catch (IOException localIOException) {
            error(localIOException);
        }
    }

    /**
     * The slot's metadata decides the form: embedded contents go through NavajoCollectionHelper,
     * anything else is written as an object by writeObject. myClassMetaData is the owner's
     * metadata installed by writeSlots.
     */
    public final void writeCollection(Object paramObject, int paramInt)
    {
        if (this.myClassMetaData.slotIsStoredEmbedded(paramInt))
            writeEmbeddedCollection(paramObject, paramInt);
        else
            writeObject(paramObject, paramInt);
    }

    public void writeDate(Object paramObject, int paramInt)
    {
        // A Date is written as its millisecond time as a long, and null as -1L; non-Date values
        // throw ClassCastException.
        providedLongField(null, paramInt, paramObject == null ? -1L : ((Date)paramObject).getTime());
    }

    /**
     * Date-only values cannot be stored by this backend.
     */
    protected void writeDateOnly(com.midaza.jdo.Date paramDate, int paramInt) { notSupported(); }

    /**
     * The value must be an Object[]; each element is cast to Date inside writeDate, and null
     * elements are written as -1L.
     */
    public void writeDates(Object paramObject, int paramInt)
    {
        Object[] arrayOfObject = (Object[])paramObject;

        int i = arrayOfObject == null ? -1 : arrayOfObject.length;

        providedIntField(null, -1, i);
        for (int j = 0; j < i; j++)
          writeDate(arrayOfObject[j], paramInt);
    }

    protected void writeDatesOnly(com.midaza.jdo.Date[] paramArrayOfDate, int paramInt)
    {
        notSupported();
    }

    public void writeDoubles(double[] paramArrayOfDouble, int paramInt)
    {
        try
        {
            int i = paramArrayOfDouble == null ? -1 : paramArrayOfDouble.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeDouble(paramArrayOfDouble[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * The item type name from the field metadata is given to NavajoCollectionHelper, built with
     * this writer. A collection that is itself PersistenceCapable then gets the owning object's
     * state manager.
     */
    private void writeEmbeddedCollection(Object paramObject, int paramInt)
    {
        String str = this.myClassMetaData.getFieldMetaData(paramInt).getItemType().getName();
        new NavajoCollectionHelper(getLocalPersistenceManager(), this).assign(paramObject, false, str);
        if ((paramObject != null) && ((paramObject instanceof PersistenceCapable)))
            ((PersistenceCapable)paramObject).jdoReplaceStateManager(getDelegee());
    }

    /**
     * Maps take the same path as embedded collections, without an item type name.
     */
    private void writeEmbeddedMap(Map paramMap, int paramInt)
    {
        new NavajoCollectionHelper(getLocalPersistenceManager(), this).assign(paramMap);
        if ((paramMap != null) && ((paramMap instanceof PersistenceCapable)))
            ((PersistenceCapable)paramMap).jdoReplaceStateManager(getDelegee());
    }

    public void writeFloats(float[] paramArrayOfFloat, int paramInt)
    {
        try
        {
            int i = paramArrayOfFloat == null ? -1 : paramArrayOfFloat.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeFloat(paramArrayOfFloat[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    public void writeInts(int[] paramArrayOfInt, int paramInt)
    {
        try
        {
            int i = paramArrayOfInt == null ? -1 : paramArrayOfInt.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeInt(paramArrayOfInt[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    public void writeLongs(long[] paramArrayOfLong, int paramInt)
    {
        try
        {
            int i = paramArrayOfLong == null ? -1 : paramArrayOfLong.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeLong(paramArrayOfLong[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * Same rule as writeCollection; the cast to Map happens only on the embedded path.
     */
    public final void writeMap(Object paramObject, int paramInt) {
        if (this.myClassMetaData.slotIsStoredEmbedded(paramInt))
            writeEmbeddedMap((Map)paramObject, paramInt);
        else
            writeObject(paramObject, paramInt);
    }

    /**
     * A null reference is the single value 255 given to write; otherwise only the low half and the
     * class id are written. The high half is not stored, matching NavajoStateManager's public
     * constructor, which always passes 0 for it.
     */
    protected void writeReference(Referencable paramReferencable)
    {
        try
        {
            if (paramReferencable == null) {
                this.out.write(255);
            } else {
                this.out.writeInt(paramReferencable._pt_getLVal());
                this.out.writeInt(paramReferencable._pt_getClassId());
            }
        } catch (IOException localIOException) {
            error(localIOException);
        }
    }

    /**
     * A fresh ObjectOutputStream wraps out on each call, so each value starts with its own stream
     * header. It is flushed but not closed, which leaves out open for the fields that follow.
     */
    public void writeSerializable(Object paramObject, int paramInt)
    {
        try
        {
            ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(this.out);
            localObjectOutputStream.writeObject(paramObject);

            localObjectOutputStream.flush();
        } catch (IOException localIOException) {
            error(localIOException);
        }
    }

    /**
     * The field is stored as a blob followed by the list of persistent references found while
     * serializing, in the same order for null and non-null values. Null writes an empty blob and
     * an empty list, and a value that is not Serializable throws a runtime error.
     */
    public void writeSerialized(Object paramObject, int paramInt)
    {
        LocalPersistenceManager localLocalPersistenceManager = getLocalPersistenceManager();

        NavajoBlob localNavajoBlob = new NavajoBlob(localLocalPersistenceManager, (short)0);

        if (paramObject == null)
        {
            writeBlob(localNavajoBlob, paramInt);
            new NavajoCollectionHelper(localLocalPersistenceManager, this).assign(new TrackedArrayList(), false, null);
            return;
        }

        if (!(paramObject instanceof Serializable))
        {
            Class localClass = paramObject.getClass();
            throw bindingSupport().runtime("data-member (type " + localClass.getName() + ") is not serializable");
        }

        AbstractBlob localBlob = null;
        SerializedPersistentOutputStream localSerializedPersistentOutputStream = null;
        try {
            localBlob = Blob._pt_make(localNavajoBlob);
            localSerializedPersistentOutputStream = new SerializedPersistentOutputStream(localBlob.getOutputStream(), localLocalPersistenceManager, true, true);

            localSerializedPersistentOutputStream.writeObject(paramObject);

            // Closing before writeBlob makes sure all serialized bytes are in the blob when its
            // size is read.
            localSerializedPersistentOutputStream.close();
        } catch (IOException localIOException) {
            throw bindingSupport().runtime("IO error: unable to create or write to output stream (Blob)", localIOException);
        }

        writeBlob(localNavajoBlob, paramInt);
        // References are written only after the blob, taken from the stream that collected them
        // while the object was written.
        new NavajoCollectionHelper(localLocalPersistenceManager, this).assign(localSerializedPersistentOutputStream.getPersRefsArray(), false, null);
    }

    public void writeShorts(short[] paramArrayOfShort, int paramInt)
    {
        try
        {
            int i = paramArrayOfShort == null ? -1 : paramArrayOfShort.length;

            this.out.writeInt(i);
            for (int j = 0; j < i; j++)
                this.out.writeShort(paramArrayOfShort[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * The owner is pushed for cycle detection and its metadata is swapped in so nested
     * writeCollection and writeMap calls check the right class. The previous metadata and stack
     * top are restored afterwards, which lets embedded objects nest.
     */
    public final void writeSlots(LocalStateManager paramLocalStateManager)
    {
        pushParent(paramLocalStateManager.getPersistenceCapable());

        ClassMetaData localClassMetaData = this.myClassMetaData;
        this.myClassMetaData = paramLocalStateManager.getLocalPersistenceManager().getClassManager().getClassMetaData(paramLocalStateManager.getPersistenceCapable());

        super.writeSlots(paramLocalStateManager);
        this.myClassMetaData = localClassMetaData;
        popParent();
    }

    /**
     * Each handled value is written as int 900, then a type tag, then its payload, and true is
     * returned; for example Integer 7 gives 900, 902, 7. Number subclasses not listed here, like
     * all other unmatched values, go to the superclass.
     */
    protected boolean writeSpecial(Object paramObject)
    {
        try {
            if ((paramObject instanceof String)) {
                this.out.writeInt(900);
                this.out.writeInt(908);
                this.out.writeUTF_24((String)paramObject);
                return true;
            }if ((paramObject instanceof Number)) {
                if ((paramObject instanceof Integer)) {
                    this.out.writeInt(900);
                    this.out.writeInt(902);
                    this.out.writeInt(((Integer)paramObject).intValue());
                    return true;
                }if ((paramObject instanceof Byte)) {
                    this.out.writeInt(900);
                    this.out.writeInt(900);
                    this.out.writeByte(((Byte)paramObject).byteValue());
                    return true;
                }if ((paramObject instanceof Short)) {
                    this.out.writeInt(900);
                    this.out.writeInt(901);
                    this.out.writeShort(((Short)paramObject).shortValue());
                    return true;
                }if ((paramObject instanceof Long)) {
                    this.out.writeInt(900);
                    this.out.writeInt(903);
                    this.out.writeLong(((Long)paramObject).longValue());
                    return true;
                }if ((paramObject instanceof Float)) {
                    this.out.writeInt(900);
                    this.out.writeInt(907);
                    this.out.writeFloat(((Float)paramObject).floatValue());
                    return true;
                }if ((paramObject instanceof Double)) {
                    this.out.writeInt(900);
                    this.out.writeInt(906);
                    this.out.writeDouble(((Double)paramObject).doubleValue());
                    return true;
                }if ((paramObject instanceof BigInteger)) {
                    this.out.writeInt(900);
                    this.out.writeInt(913);
                    // BigInteger and BigDecimal are stored as their toString text, so the exact
                    // value and scale are kept.
                    this.out.writeUTF_24(((BigInteger)paramObject).toString());

                    return true;
                }
                if ((paramObject instanceof BigDecimal)) {
                    this.out.writeInt(900);
                    this.out.writeInt(914);
                    this.out.writeUTF_24(((BigDecimal)paramObject).toString());

                    return true;
                }
            } else {
                if ((paramObject instanceof Character)) {
                    this.out.writeInt(900);
                    this.out.writeInt(905);
                    this.out.writeChar(((Character)paramObject).charValue());
                    return true;
                }if ((paramObject instanceof Boolean)) {
                    this.out.writeInt(900);
                    this.out.writeInt(904);
                    this.out.writeBoolean(((Boolean)paramObject).booleanValue());
                    return true;
                }if ((paramObject instanceof Date)) {
                    this.out.writeInt(900);
                    this.out.writeInt(909);
                    // The payload is the millisecond long from writeDate; the -1 field number is
                    // ignored.
                    writeDate((Date)paramObject, -1);

                    return true;
                }if ((paramObject instanceof Locale)) {
                    this.out.writeInt(900);
                    this.out.writeInt(912);
                    this.out.writeUTF_24(((Locale)paramObject).toString());

                    return true;
                }if (bindingSupport().isBlob(paramObject)) {
                    this.out.writeInt(900);
                    this.out.writeInt(911);
                    writeBlob(bindingSupport().getBlobImp(paramObject), -1);

                    return true;
                }if ((((NavajoTransaction)getTransaction()).getPersistSerializable()) && ((paramObject instanceof Serializable))) {
                    this.out.writeInt(900);
                    this.out.writeInt(910);
                    writeSerializable(paramObject, -1);

                    return true;
                }
            }
        } catch (IOException localIOException) {
            error(localIOException);
        }
        // Values not matched above are left to the superclass to handle or refuse.
        return super.writeSpecial(paramObject);
    }

    public void writeStrings(String[] paramArrayOfString, int paramInt)
    {
        try
        {
            int i = paramArrayOfString == null ? -1 : paramArrayOfString.length;

            this.out.writeInt(i);
            // Each element goes through writeUTF_24, so any null element is handled by that
            // method.
            for (int j = 0; j < i; j++)
                this.out.writeUTF_24(paramArrayOfString[j]);
        }
        catch (IOException localIOException)
        {
            error(localIOException);
        }
    }

    /**
     * Time values cannot be stored by this backend.
     */
    protected void writeTime(Time paramTime, int paramInt) { notSupported(); }

    /**
     * Time arrays are refused the same way as single times.
     */
    protected void writeTimes(Time[] paramArrayOfTime, int paramInt)
    {
        notSupported();
    }
}

/*
 * Writes the fields of a persistence-capable object into a native object store through an integer
 * writer handle, turning each Java value into a call on the backend's ObjectWriterMethods. A
 * writer is opened with a state manager; on the first open, initializeAccessor runs beginPrepare,
 * declares every slot to the native side (building and preparing a nested writer for each
 * embedded-object slot), then runs endPrepare. Values then come in through the provided*Field
 * callbacks and the write* methods, and embedded objects use up the nested writers in the order
 * they were built, so embedded slots must be written in slot order. Collections of plain values
 * are flattened into primitive arrays by a table of per-type writers, with nullable elements
 * written as value/flag pairs. Each backend LibraryRuntimeException is converted into the
 * binding's exception type.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.MetaDataManager;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentOutputStream;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.tools.schema.BaseTypeId;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

public abstract class AbstractObjectWriter extends ObjectWriter {

    protected static final String spaceName = "ODMG30";

    // Writers for non user-embedded collections, indexed by base type id.
    private static final CollectionWriter [] collectionWriter = new CollectionWriter[41];
    static {
        // Index 0 is chosen when no item type name is known, because writeEmbeddedCollection maps
        // a null name to 0. It hands the collection unchanged to the slot's native collection
        // instead of flattening it. Only the indexes filled in this block hold a writer, so
        // BaseTypeId must yield one of them or the lookup finds null.
        collectionWriter[0] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                objWriter.getCollection().assign(c, false);
            }
        };
        // Takes Boolean elements and is the one entry that honours the nullables argument. With it
        // set, each element becomes two booleans, value then null flag, so [true, null] becomes
        // [true, false, false, true]. Without it a null element is written as false, and the null
        // is lost.
        collectionWriter[28] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                if (nullables) {
                    boolean [] buffer = null;
                    if (c != null) {
                        buffer = new boolean[c.size()*2];
                        int i = 0;
                        for (Boolean element : (Collection<Boolean>)c) {
                            if (element == null) {
                                buffer[i++] = false;
                                buffer[i++] = true;
                            }
                            else {
                                buffer[i++] = element.booleanValue();
                                buffer[i++] = false;
                            }
                        }
                    }
                    // A null collection leaves the buffer null, which writeNullBooleans and
                    // writeBooleans pass on with a length of 0.
                    objWriter.writeNullBooleans(buffer);
                }
                else {
                    boolean [] buffer = null;
                    if (c != null) {
                        buffer = new boolean[c.size()];
                        int i = 0;
                        for (Boolean element : (Collection<Boolean>)c) {
                            buffer[i++] = ( element == null ? false : element.booleanValue() );
                        }
                    }
                    // writeBooleans does not use its slot argument, so -1 only fills the
                    // parameter; the same holds for the other array writes in this table.
                    objWriter.writeBooleans(buffer, -1);
                }
            }
        };
        // The Character, Byte, Short, Integer, Long, Float and Double writers follow one pattern:
        // one array cell per element in iteration order, with a null element written as zero.
        // Nulls therefore cannot be told apart from real zeros afterwards.
        collectionWriter[6] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                char [] buffer = null;
                if (c != null) {
                    buffer = new char[c.size()];
                    int i = 0;
                    for (Character element : (Collection<Character>)c) {
                        buffer[i++] = ( element == null ? (char)0 : element.charValue() );
                    }
                }
                objWriter.writeChars(buffer, -1);
            }
        };
        collectionWriter[1] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                byte [] buffer = null;
                if (c != null) {
                    buffer = new byte[c.size()];
                    int i = 0;
                    for (Byte element : (Collection<Byte>)c) {
                        buffer[i++] = ( element == null ? (byte)0 : element.byteValue() );
                    }
                }
                objWriter.writeBytes(buffer, -1);
            }
        };
        collectionWriter[2] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                short [] buffer = null;
                if (c != null) {
                    buffer = new short[c.size()];
                    int i = 0;
                    for (Short element : (Collection<Short>)c) {
                        buffer[i++] = ( element == null ? (short)0 : element.shortValue() );
                    }
                }
                objWriter.writeShorts(buffer, -1);
            }
        };
        collectionWriter[8] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                int [] buffer = null;
                if (c != null) {
                    buffer = new int[c.size()];
                    int i = 0;
                    for (Integer element : (Collection<Integer>)c) {
                        buffer[i++] = ( element == null ? 0 : element.intValue() );
                    }
                }
                objWriter.writeInts(buffer, -1);
            }
        };
        collectionWriter[27] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                long [] buffer = null;
                if (c != null) {
                    buffer = new long[c.size()];
                    int i = 0;
                    for (Long element : (Collection<Long>)c) {
                        buffer[i++] = ( element == null ? 0 : element.longValue() );
                    }
                }
                objWriter.writeLongs(buffer, -1);
            }
        };
        collectionWriter[5] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                float [] buffer = null;
                if (c != null) {
                    buffer = new float[c.size()];
                    int i = 0;
                    for (Float element : (Collection<Float>)c) {
                        buffer[i++] = ( element == null ? (float)0.0 : element.floatValue() );
                    }
                }
                objWriter.writeFloats(buffer, -1);
            }
        };
        collectionWriter[4] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                double [] buffer = null;
                if (c != null) {
                    buffer = new double[c.size()];
                    int i = 0;
                    for (Double element : (Collection<Double>)c) {
                        buffer[i++] = ( element == null ? (double)0.0 : element.doubleValue() );
                    }
                }
                objWriter.writeDoubles(buffer, -1);
            }
        };
        collectionWriter[12] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                // Each non-null element is stored as its toString() form, not only String
                // instances. A null element stays null, as in a string array.
                String [] buffer = null;
                if (c != null) {
                    buffer = new String[c.size()];
                    Iterator it = c.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        Object element = it.next();
                        buffer[i++] = ( element == null ? null : element.toString() );
                    }
                }
                objWriter.writeStrings(buffer, -1);
            }
        };
        // Each element is cast to Date, so any other element type fails with ClassCastException.
        // Null elements stay null in the array handed to writeDates, which converts the whole
        // array through TypeConverter.
        collectionWriter[20] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                Date [] buffer = null;
                if (c != null) {
                    buffer = new Date[c.size()];
                    Iterator it = c.iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        buffer[i++] = (Date)it.next();
                    }
                }
                objWriter.writeDates(buffer, -1);
            }
        };
        // The nullable writers for Byte, Short, Character, Integer, Float, Double and Long ignore
        // the nullables argument and always write value/flag pairs. A null element becomes 0 then
        // 1, and a value v becomes v then 0, so 3 elements yield a 6-cell array. For Short, [5,
        // null] becomes [5, 0, 0, 1].
        collectionWriter[29] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                byte [] buffer = null;
                if (c != null) {
                    buffer = new byte[c.size()*2];
                    int i = 0;
                    for (Byte element : (Collection<Byte>)c) {
                        if (element == null) {
                            buffer[i++] = (byte)0;
                            buffer[i++] = (byte)1;
                        }
                        else {
                            buffer[i++] = element.byteValue();
                            buffer[i++] = (byte)0;
                        }
                    }
                }
                objWriter.writeNullBytes(buffer);
            }
        };
        collectionWriter[31] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                short [] buffer = null;
                if (c != null) {
                    buffer = new short[c.size()*2];
                    int i = 0;
                    for (Short element : (Collection<Short>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.shortValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullShorts(buffer);
            }
        };
        collectionWriter[32] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                char [] buffer = null;
                if (c != null) {
                    buffer = new char[c.size()*2];
                    int i = 0;
                    for (Character element : (Collection<Character>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.charValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullChars(buffer);
            }
        };
        collectionWriter[33] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                int [] buffer = null;
                if (c != null) {
                    buffer = new int[c.size()*2];
                    int i = 0;
                    for (Integer element : (Collection<Integer>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.intValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullInts(buffer);
            }
        };
        collectionWriter[37] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                float [] buffer = null;
                if (c != null) {
                    buffer = new float[c.size()*2];
                    int i = 0;
                    for (Float element : (Collection<Float>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.floatValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullFloats(buffer);
            }
        };
        collectionWriter[38] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                double [] buffer = null;
                if (c != null) {
                    buffer = new double[c.size()*2];
                    int i = 0;
                    for (Double element : (Collection<Double>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.doubleValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullDoubles(buffer);
            }
        };
        collectionWriter[39] = new CollectionWriter() {
            public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOID) {
                long [] buffer = null;
                if (c != null) {
                    buffer = new long[c.size()*2];
                    int i = 0;
                    for (Long element : (Collection<Long>)c) {
                        if (element == null) {
                            buffer[i++] = 0;
                            buffer[i++] = 1;
                        }
                        else {
                            buffer[i++] = element.longValue();
                            buffer[i++] = 0;
                        }
                    }
                }
                objWriter.writeNullLongs(buffer);
            }
        };
    }

    /**
     * Native writer handle that every native call passes. A value of 0 means the accessor has not
     * been prepared, and openForInsert and openForUpdate use that to decide whether to run
     * initializeAccessor.
     */
    private int hdl;

    /**
     * Nested writers for embedded-object slots, added by initializeMemberAccessors in slot order.
     * _writeEmbeddedObject takes them back out in that same order.
     */
    private List embeddedSlotObjectWriters = new ArrayList();

    /**
     * Position in embeddedSlotObjectWriters. A null value means the next embedded write restarts
     * from the first nested writer; resetSlotIterator sets it back to null.
     */
    private Iterator embeddedSlotOWIterator;

    /**
     * Protected constructor to allow only extension and not direct instantiation.
     */
    protected AbstractObjectWriter(ClassMetaData classMetaData) {
        super(classMetaData);
    }

    /**
     * Prepares the embedded writer at the current slot to write the embedded
     * object.
     */
    protected Object _writeEmbeddedObject(final Object embeddedObj) {
        // The iterator is created lazily and advanced before the null check, so each call uses up
        // one nested writer even when it then throws. More calls than there are embedded slots end
        // in NoSuchElementException from the iterator.
        if (embeddedSlotOWIterator == null) {
            embeddedSlotOWIterator = embeddedSlotObjectWriters.iterator();
        }
        POETEmbeddedObjectWriter embeddedOW =
            (POETEmbeddedObjectWriter)embeddedSlotOWIterator.next();

        if (embeddedObj == null) {
            throw bindingSupport().runtime(
              "attempt to write embedded object that is null"
            );
        }
        else {
            getTransaction();

            PersistenceCapable pc = null;

            // An object that is not persistence-capable cannot supply its fields through
            // provideFields. The cast failure is therefore reported as objectNotPersistent rather
            // than as a raw ClassCastException.
            try {
                pc = (PersistenceCapable) embeddedObj;
            } catch (ClassCastException x) {
                throw bindingSupport().objectNotPersistent(embeddedObj);
            }

            // The nested writer shares this writer's state manager and restarts its own embedded
            // iterator. Any embedded objects inside the embedded object are then matched from its
            // first nested writer again.
            embeddedOW.setDelegee(getDelegee());

            embeddedOW.resetSlotIterator();

            ClassManager classMgr =
                getLocalPersistenceManager().getClassManager();

            // The embedded object pushes its fields into the nested writer in the slot order that
            // the class manager gives for the object's own class metadata.
            embeddedOW.provideFields(
                    pc,
                    this,
                    classMgr
                        .getSlotNums(
                            classMgr.getClassMetaData(pc)
                        )
            );

            // Once the nested writer has filled its slots, the native side links the nested handle
            // to this writer's handle. Only then is the embedded object's state manager replaced
            // with this writer's delegee.
            afterWriteEmbeddedObject(embeddedOW.getHdl());
            pc.jdoReplaceStateManager(getDelegee());
        }
        return embeddedObj;
    }

    /**
     * Links the native embedded writer given by embeddedHdl into this writer's native record, and
     * converts backend errors into binding exceptions.
     */
    public void afterWriteEmbeddedObject(int embeddedHdl) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods
                ._afterWriteEmbeddedObject(embeddedHdl, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Called first by initializeAccessor, before any member is prepared, with this writer's class
     * metadata.
     */
    protected abstract void beginPrepare(ClassMetaData classMetaData);

    /**
     * Class caches filled lazily by prepareMember through classForName; each stays null until
     * first needed.
     */
    static Class bigDecimalClass;
    static Class bigIntegerClass;
    static Class localeClass;
    static Class stringClass;
    /**
     * A missing class becomes NoClassDefFoundError, an Error, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /** Disassociate the state machine from this AbstractObjectWriter by setting
     *  delegee to null.
     */
    public void close () {
        // openForInsert and openForUpdate set a new delegee, so a closed writer can be reopened.
        // The handle and the prepared nested writers are kept.
        setDelegee(null);
    }

    /**
     * Finishes the native preparation begun by beginPrepare. It must follow the prepareMember and
     * prepareEmbeddedMember calls for every slot.
     */
    void endPrepare() {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._endPrepare(hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    final ClassMetaData getClassMetaData() {
        return myClassMetaData;
    }

    /**
     * Wraps the native collection that the handle exposes in a POETCollection built by the class
     * manager and tied to the local persistence manager. A new wrapper is made on each call.
     */
    protected POETCollection getCollection() {
        POETCollection c;
        try {
            POETClassManager cm = (POETClassManager)getLocalPersistenceManager().getClassManager();
            c = cm.makeCollection(getLocalPersistenceManager(), com.midaza.rt.backend.poet.ObjectWriterMethods._getCollection(hdl), 0);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
        return c;
    }

    /**
     * Like getCollection, but for items stored embedded. The native non-persistent collection is
     * wrapped together with the item type name and the current delegee as its state manager.
     */
    protected POETCollectionOfEmbedded getCollectionOfEmbedded(String itemTypeName) {
        POETCollectionOfEmbedded c;
        try {
            POETClassManager cm = (POETClassManager)getLocalPersistenceManager().getClassManager();
            c = cm.makeCollectionOfEmbedded(com.midaza.rt.backend.poet.ObjectWriterMethods._getCollectionOfEmbeddedNonPers(hdl), itemTypeName, (LocalStateManager) getDelegee());
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
        return c;
    }

    public final int getHdl() {
        return hdl;
    }

    /**
     * The cast assumes the superclass transaction is a POETTransaction; any other type throws
     * ClassCastException.
     */
    public POETTransaction getTxn() {
        return (POETTransaction)getTransaction();
    }

    /**
     * The order matters: the native side must be in prepare mode before members are declared, and
     * endPrepare closes it. Each nested embedded writer is prepared recursively through this same
     * method.
     */
    void initializeAccessor() {
        beginPrepare(myClassMetaData);
        initializeMemberAccessors();
        endPrepare();
    }

    /**
     * Declares one native member per slot, in slot order. slotNums maps a slot index to a field
     * number in the class metadata; for example, slotNums = {2, 0, 1} makes slot 0 describe field
     * 2.
     */
    private void initializeMemberAccessors() {
        int numberOfSlots = myClassMetaData.getNumberOfFields();
        POETClassManager classManager =
            (POETClassManager)getLocalPersistenceManager().getClassManager();
        int[] slotNums = classManager.getSlotNums(getClassMetaData());

        for (int slot = 0; slot < numberOfSlots; slot++) {
            FieldMetaData member =
                getClassMetaData().getFieldMetaData(slotNums[slot]);

            // Only a single embedded object of a non-built-in type gets a nested writer. Embedded
            // collections, built-in types and serialized fields are prepared as ordinary members
            // below.
            if ( member.getStoredEmbedded() &&
                 !member.getTypeMetaData().isCollection() &&
                 !member.getTypeMetaData().isBuiltIn() &&
                 !member.getSerialized() ) {

                POETEmbeddedObjectWriter embeddedOW =
                    classManager.makeEmbeddedWriter(
                        classManager.getClassMetaDataForField(member)
                    );

                embeddedOW.setDelegee(  getDelegee() );

                embeddedOW.initializeAccessor();

                // The nested writer is added only after it is prepared, which keeps the list in
                // the slot order that _writeEmbeddedObject walks.
                embeddedSlotObjectWriters.add(embeddedOW);

                prepareEmbeddedMember(member.getName(), embeddedOW.getHdl());
            }
            else {
               //Figure out the slotTypeId
               boolean isWrapper = ((member.getTypeMetaData().getId() & 0x80) != 0);
               // Serialized fields use type id 18 whatever their declared type. When the 0x80 bit
               // of the declared id is set and the field has a non-zero null value, that bit is
               // cleared, so 0x85 becomes 0x05. Because 18 lacks that bit, clearing it leaves a
               // serialized id unchanged.
               int slotTypeId =
                   (member.getSerialized())
                       ? 18
                       : member.getTypeMetaData().getId();
               if (isWrapper && (member.getNullValue() != 0)) {
                   slotTypeId &= ~0x80;
               }
               // This check comes last, so an incremental field gets id 26 even when it is
               // serialized or a wrapper.
               if (member.getIncremental()) slotTypeId = 26;

               //figure out the slot item type
               String slotItemType = null;
               // For id 22 the item type name comes from the map-entry class metadata rather than
               // from the field's item type.
               if (slotTypeId == 22) {
                   slotItemType = getLocalPersistenceManager()
                                       .getClassManager()
                                       .getMapEntryClassMetaData(member)
                                       .getName();
               } else {
                   slotItemType = member.getItemType().getName();
               }

                prepareMember(member.getName(), slotTypeId, member.getSpecialFlags(), slotItemType);
            }
        }
    }

    /**
     * The state manager is set first because initializeAccessor passes getDelegee() on to the
     * nested writers it creates. The hdl check and the preparation hold the transaction's sync
     * object, so opens that lock the same object run them one at a time. Resetting the iterator
     * makes the first embedded slot written use the first nested writer.
     */
    public void openForInsert(LocalStateManager delegee) {
        setDelegee(delegee);

        synchronized (getTxn().getSyncObject()) {
            if (hdl==0) initializeAccessor();
        }

        resetSlotIterator();
    }

    /**
     * Takes the same steps as openForInsert; the shown code does nothing differently for an
     * update.
     */
    public void openForUpdate(LocalStateManager delegee) {
        setDelegee(delegee);

        synchronized (getTxn().getSyncObject()) {
            if (hdl==0) initializeAccessor();
        }

        resetSlotIterator();
    }

    /**
     * Declares an embedded-object member whose layout is given by the nested writer's handle.
     * Errors are reported with "In (<embedded>)", the class name and the field name prefixed.
     */
    private void prepareEmbeddedMember(String name, int embeddedHdl) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._prepareEmbeddedMember(name, hdl, embeddedHdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(
                new StringBuffer("In (<embedded>)").append(myClassMetaData.getName()).append('.').append(name).append(" ").toString()
                , x
                , bindingSupport()
            );
        }
    }

    /**
     * BigDecimal, BigInteger and Locale item types are declared to the native side as
     * java.lang.String, and the Class objects are looked up once into the static caches. A backend
     * error message names the class, field, type id, flags and item type, so a failure points at
     * the exact slot.
     */
    private void prepareMember(String name, int slotTypeId, int specialFlags, String slotItemType) {
        if ((bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))).getName().equals(slotItemType)
            || (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName("java.math.BigInteger"))).getName().equals(slotItemType)
            || (localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale"))).getName().equals(slotItemType))
            slotItemType = (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName();
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._prepareMember(name, slotTypeId, specialFlags, slotItemType, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(
                new StringBuffer("In ").append(myClassMetaData.getName()).append('.').append(name).append(": slotTypeId=")
                    .append(slotTypeId).append(" specialFlags=").append(specialFlags).append(" slotItemType=").append(slotItemType).append(" ").toString()
                , x
                , bindingSupport()
            );
        }
    }

    /**
     * The field number i is not passed to the native call, so only the handle and the order of
     * calls identify where the value lands. The other primitive callbacks below work the same way.
     */
    public void providedBooleanField(PersistenceCapable pc, int i, boolean value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeBoolean((value), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedByteField(PersistenceCapable pc, int i, byte value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeByte(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedCharField(PersistenceCapable pc, int i, char value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeChar(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedDoubleField(PersistenceCapable pc, int i, double value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDouble(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedFloatField(PersistenceCapable pc, int i, float value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeFloat(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedIntField(PersistenceCapable pc, int i, int value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeInt(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedLongField(PersistenceCapable pc, int i, long value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeLong(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void providedShortField(PersistenceCapable pc, int i, short value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeShort(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Among the provided*Field callbacks, only this one checks the field metadata. A serialized
     * String goes through writeSerialized, which writes a blob and a reference collection instead
     * of a native string.
     */
    public void providedStringField(PersistenceCapable pc, int i, String value) {
        try {
            if (myClassMetaData.getFieldMetaData(i).getSerialized()) {
                writeSerialized(value, i);
            } else {
                com.midaza.rt.backend.poet.ObjectWriterMethods._writeString(value, hdl);
            }
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Resets the native slot counter for hdl. resetSlotIterator resets only the Java-side embedded
     * iterator, so the two resets are independent.
     */
    public void resetNativeSlotCounter() {
         try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._resetSlotCounter(hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected final void resetSlotIterator() {
        embeddedSlotOWIterator = null;
    }

    /**
     * A non-zero value makes later openForInsert and openForUpdate calls skip preparation.
     */
    protected final void setHdl(int value) {
        hdl = value;
    }

    /**
     * Arrays whose items are stored user-embedded go to a collection-of-embedded wrapper typed by
     * the item class name; other arrays go to the plain native collection.
     */
    public void writeArray(Object value, int slot) {
        if (myClassMetaData.slotIsItemsUserEmbedded(slot)) {
            getCollectionOfEmbedded(myClassMetaData.getFieldMetaData(slot).getItemType().getName()).assign(value);
        } else {
            getCollection().assign(value);
        }
    }

    /**
     * A null blob is written as handle 0. A non-null value must be a POETBlob, or the cast throws
     * ClassCastException.
     */
    public void writeBlob(Object value, int slot) {
        POETBlob blob = (POETBlob) value;
        int blobHdl = (blob == null)? 0 : blob.blobHdl;
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeBlob(blobHdl, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    public void writeBlobs(Object[] array, int slot) {
        throw bindingSupport().notImplemented("writeBlobs");
    }

    /**
     * A non-zero null value in the metadata leaves the encoding to the superclass. Otherwise the
     * wrapper is written as a two-cell pair, value then null flag: null becomes [false, true] and
     * TRUE becomes [true, false]. The other *Wrapper methods below use the same scheme for their
     * own types, so an Integer 7 gives [7, 0] and a null Integer gives [0, 1].
     */
    protected void writeBooleanWrapper(Boolean value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeBooleanWrapper(value, slot, member);
        } else {
            boolean [] buffer = new boolean[2];
            if (value == null) {
                buffer[0] = false;
                buffer[1] = true;
            }
            else {
                buffer[0] = value.booleanValue();
                buffer[1] = false;
            }
            writeNullBooleans(buffer);
        }

    }

    /**
     * The array length is passed separately, so a null array reaches the native call as null with
     * a length of 0.
     */
    public void writeBooleans(boolean[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeBooleans(value, ((value == null) ? 0 : value.length), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeByteWrapper(Byte value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeByteWrapper(value, slot, member);
        } else {
            byte [] buffer = new byte[2];
            if (value == null) {
                buffer[0] = (byte)0;
                buffer[1] = (byte)1;
            }
            else {
                buffer[0] = value.byteValue();
                buffer[1] = (byte)0;
            }
            writeNullBytes(buffer);
        }
    }

    public void writeBytes(byte[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeBytes(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeCharWrapper(Character value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeCharWrapper(value, slot, member);
        } else {
            char [] buffer = new char[2];
            if (value == null) {
                buffer[0] = (char)0;
                buffer[1] = (char)1;
            }
            else {
                buffer[0] = value.charValue();
                buffer[1] = (char)0;
            }
            writeNullChars(buffer);
        }
    }

    public void writeChars(char[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeChars(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Stored-embedded collections are written through writeEmbeddedCollection, with nullable set
     * when the field's null-element setting is 0. Any other collection is handed to writeObject.
     */
    public void writeCollection(Object value, int slot) {
        if (myClassMetaData.slotIsStoredEmbedded(slot)) {
            MetaDataManager classMgr =
                (POETClassManager)getLocalPersistenceManager().getClassManager();
            FieldMetaData member = myClassMetaData.getFieldMetaData(slot);
            MetaData itemType = classMgr.getItemTypeForField(member);
            boolean userEmbedded = myClassMetaData.slotIsItemsUserEmbedded(slot);
            writeEmbeddedCollection((Collection)value,
                                    itemType.getName(),
                                    userEmbedded,
                                    member.getNullElement() == 0);
        } else {
            writeObject(value, slot);
        }
    }

    /**
     * TypeConverter turns the Date into six ints, which are passed in order. A value that is not a
     * java.util.Date throws ClassCastException.
     */
    public void writeDate(Object value, int slot) {
        try {
            int [] buffer = TypeConverter.dateToPoetDate((Date)value);
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDate(buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Works like writeDate, but TypeConverter.dateOnlyToPtDate gives three ints.
     */
    protected void writeDateOnly(com.midaza.jdo.Date value, int slot) {
        try {
            int [] buffer = TypeConverter.dateOnlyToPtDate(value);
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDateOnly(buffer[0], buffer[1], buffer[2], hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * The value must be a java.util.Date array. TypeConverter converts it as a whole before the
     * single native call.
     */
    public void writeDates(Object value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDates(TypeConverter.dateArrayToPoetDate((java.util.Date [])value), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeDatesOnly(com.midaza.jdo.Date [] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDatesOnly(TypeConverter.dateOnlyArrayToPtDateArray(value), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeDoubleWrapper(Double value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeDoubleWrapper(value, slot, member);
        } else {
            double [] buffer = new double[2];
            if (value == null) {
                buffer[0] = (double)0;
                buffer[1] = (double)1;
            }
            else {
                buffer[0] = value.doubleValue();
                buffer[1] = (double)0;
            }
            writeNullDoubles(buffer);
        }
    }

    public void writeDoubles(double[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDoubles(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * User-embedded items go to a typed collection-of-embedded, and everything else goes through
     * the collectionWriter table by base type id. A null item type name selects index 0, which
     * writeSerialized relies on. Afterwards a persistence-capable collection is attached to the
     * local state manager.
     */
    private void writeEmbeddedCollection(Collection coll,
                                         String itemTypename,
                                         boolean userEmbedded,
                                         boolean nullable) {
        if (userEmbedded) {
            POETCollectionOfEmbedded collOfEmbc = getCollectionOfEmbedded(itemTypename);
            collOfEmbc.assign(coll, false);
        } else {
            int typeId = (itemTypename == null) ? 0 : BaseTypeId.getBaseTypeId(itemTypename, nullable);
            collectionWriter[typeId].writeCollection(this, coll, nullable, false);
        }

        if ((coll != null) && (coll instanceof PersistenceCapable)) {
            ((PersistenceCapable)coll).jdoReplaceStateManager(getLocalStateManager());
        }
    }

    /**
     * Maps are written only as collections of embedded map-entry class items, and the whole map is
     * assigned in one call. A persistence-capable map then gets the delegee as its state manager.
     */
    private void writeEmbeddedMap(Map map, int slot) {
        FieldMetaData member = myClassMetaData.getFieldMetaData(slot);
        POETCollectionOfEmbedded cEmbc =
            getCollectionOfEmbedded(
                getLocalPersistenceManager().getClassManager()
                    .getMapEntryClassMetaData(member)
                    .getName()
            );
        cEmbc.assign(map);

        if (map!=null && map instanceof PersistenceCapable) {
            ((PersistenceCapable)map).jdoReplaceStateManager(getDelegee());
        }
    }

    protected void writeFloatWrapper(Float value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeFloatWrapper(value, slot, member);
        } else {
            float [] buffer = new float[2];
            if (value == null) {
                buffer[0] = (float)0;
                buffer[1] = (float)1;
            }
            else {
                buffer[0] = value.floatValue();
                buffer[1] = (float)0;
            }
            writeNullFloats(buffer);
        }
    }

    public void writeFloats(float[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeFloats(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeIntWrapper(Integer value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeIntWrapper(value, slot, member);
        } else {
            int [] buffer = new int[2];
            if (value == null) {
                buffer[0] = 0;
                buffer[1] = 1;
            }
            else {
                buffer[0] = value.intValue();
                buffer[1] = 0;
            }
            writeNullInts(buffer);
        }
    }

    public void writeInts(int[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeInts(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeLongWrapper(Long value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeLongWrapper(value, slot, member);
        } else {
            long [] buffer = new long[2];
            if (value == null) {
                buffer[0] = 0;
                buffer[1] = 1;
            }
            else {
                buffer[0] = value.longValue();
                buffer[1] = 0;
            }
            writeNullLongs(buffer);
        }
    }

    public void writeLongs(long[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeLongs(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Only stored-embedded maps are supported. For any other map, an unsupported exception is
     * thrown before anything is written.
     */
    protected void writeMap(Object value, int slot) {
        if (myClassMetaData.slotIsStoredEmbedded(slot)) {
            writeEmbeddedMap((Map) value, slot);
        } else {
            throw bindingSupport().unsupported("non-embedded map");
        }
    }

    /**
     * Takes the value/flag pairs built by the nullable writers. The length passed is the cell
     * count, which is twice the element count, for example 6 for 3 Booleans.
     */
    public void writeNullBooleans(boolean[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeBooleanWrappers(value, ((value == null) ? 0 : value.length), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Private counterpart of writeNullBooleans for Byte pairs. Like the Char, Double, Float, Int,
     * Long and Short versions below, it passes no separate length.
     */
    private void writeNullBytes(byte [] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeByteWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullChars(char[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeCharWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullDoubles(double[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeDoubleWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullFloats(float[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeFloatWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullInts(int[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeIntWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullLongs(long[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeLongWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    private void writeNullShorts(short[] value) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeShortWrappers(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * A null reference is written with all identity parts set to zero. Otherwise the values from
     * _pt_getBlkId, _pt_getLVal, _pt_getHVal and _pt_getClassId are sent. Both cases pass this
     * writer's handle and the transaction's database handle.
     */
    protected void writeReference(Referencable referencee) {
        try {
            if (referencee == null) {
                com.midaza.rt.backend.poet.ObjectWriterMethods._writeReference(0, 0, (short)0, 0, hdl, getTxn().db.hdl);
            } else {
                com.midaza.rt.backend.poet.ObjectWriterMethods._writeReference( referencee._pt_getBlkId()
                                       , referencee._pt_getLVal()
                                       , referencee._pt_getHVal()
                                       , referencee._pt_getClassId()
                                       , hdl
                                       , ((POETTransaction)getTransaction()).db.hdl );
            }
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * A serialized value always takes two writes: a blob, then a collection of the persistent
     * objects met while serializing. A null value writes a null blob (handle 0) and a null
     * collection through index 0, so the slot layout matches the non-null case. A value that is
     * not Serializable throws before anything is written.
     */
    public void writeSerialized(Object value, int slot) {
        if (value == null) {
            writeBlob(null, slot);
            writeEmbeddedCollection(null, null, false, false);
        } else if (value instanceof Serializable) {
            LocalPersistenceManager pm = getLocalPersistenceManager();
            AbstractBlob blob = new Blob(pm);
            // The output goes through a 4096-byte buffer into the blob's stream, and the stream is
            // closed before the blob is stored in the slot. Any IOException is reported as a
            // runtime binding error that does not carry the original exception.
            BufferedOutputStream bos = new BufferedOutputStream(blob.getOutputStream(), 4096);
            SerializedPersistentOutputStream oos;
            try {
                oos = new SerializedPersistentOutputStream(bos, pm, true, true);
                oos.writeObject(value);
                oos.close();
            } catch (IOException x) {
                throw bindingSupport().runtime("IO error: unable to create or write to output stream (Blob)");
            }

            // store the blob
            writeBlob(blob._pt_getImplementation(), slot);
            // store the persistent objects referenced in the output stream
            Collection objs = oos.getPersRefsArray();
            // The reference collection has no item type name, so it is written through the index 0
            // writer as a plain native collection.
            writeEmbeddedCollection(objs, null, false, false);
        } else {
            throw bindingSupport().runtime(
                "data-member (type " + value.getClass().getName() + ") is not serializable"
            );
        }
    }

    protected void writeShortWrapper(Short value, int slot, FieldMetaData member) {
        if (member.getNullValue() != 0) {
            super.writeShortWrapper(value, slot, member);
        } else {
            short [] buffer = new short[2];
            if (value == null) {
                buffer[0] = 0;
                buffer[1] = 1;
            }
            else {
                buffer[0] = value.shortValue();
                buffer[1] = 0;
            }
            writeNullShorts(buffer);
        }
    }

    public void writeShorts(short[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeShorts(value, hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Null elements stay null in the array. The length is sent separately, 0 for a null array.
     */
    public void writeStrings(String[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeStrings(value, ((value != null) ? value.length : 0), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * TypeConverter.timeToPtTime gives three ints, which are sent in order. writeTimes converts a
     * whole array through TypeConverter the same way.
     */
    protected void writeTime(Time value, int slot) {
        try {
            int [] buffer = TypeConverter.timeToPtTime(value);
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeTime(buffer[0], buffer[1], buffer[2], hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    protected void writeTimes(Time[] value, int slot) {
        try {
            com.midaza.rt.backend.poet.ObjectWriterMethods._writeTimes(TypeConverter.timeArrayToPtTimeArray(value), hdl);
        } catch (LibraryRuntimeException x) {
            throw ExceptionConverter.convert(x, bindingSupport());
        }
    }

    /**
     * Implemented by each entry of the collectionWriter table to write c through objWriter. The
     * nullables flag chooses pair encoding only in the Boolean entry; the other entries each use a
     * fixed form.
     */
    interface CollectionWriter {
        public void writeCollection (AbstractObjectWriter objWriter, Collection c, boolean nullables, boolean isOIDs);
    }
}

package com.midaza.rt.db.adapter.navajo;

import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.ClearerStateManager;
import com.midaza.rt.db.CollectionHelper;
import com.midaza.rt.db.DelegatingStateManager;
import com.midaza.rt.db.ExtendedStateManager;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentExceptionHandler;
import com.midaza.rt.db.SerializedPersistentInputStream;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.db.tracked.TrackedHashSet;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import javax.jdo.spi.PersistenceCapable;

/**
    The NavajoObjectReader class is a stream which can be used to
    read values of fields in Persistence-capable objects from
    a Navajo segment.
 */
final public class NavajoObjectReader
    extends ObjectReader
{
    
    private final PersistentObjectStack objects = new PersistentObjectStack();
    private DataInputStream in;
    private final LookupReference _ref = new LookupReference();    // for readReference
    private final char [] defStringSpace = new char [128];     // default space to use for reading strings
    
    // during class evolution, hold field value until whole object is read,
    // then run conversion notification
    private HashMap dbFields = null;
    private HashMap implicitConversionFailures = null;
    
    private ClearerStateManager clearer = new ClearerStateManager();
    
    private static final boolean flag = false ;
    
    NavajoObjectReader()
    {   
    }
    
    
    
    private Object current;
    private String currentCollectionType;
    private static final int ID_LISTOFOBJ = 18;
    private static final int ID_SETOFOBJ = 19;
    private static final int ID_BAGOFOBJ = 20;
    private static final int ID_ARRAYOFOBJ = 21; 
    private static final int ID_HASHSET = 22;
    private final FieldConverter fieldConverter = new FieldConverter();
    

    protected Object _readEmbeddedObject(int slot)
    {
        ClassManager cm = getLocalPersistenceManager().getClassManager();

        int typeId;

        typeId = readClassId();
        if (typeId == 0)  // null object ?
        return null;

        if (cm.isSpecial(typeId))
        return readSpecial(typeId,slot);
        // the writer puts the class version after the class id
        replacingIntField(null, slot);
        return null;
    }

    
    
    static Class trackedArrayListClass ;

    static Class classForName(String classname ) {
	    try { 
		    return Class.forName( classname );
	    }
	    catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage() );
	    }
    }
    public void close()
    {
        try {
            setDelegee(null);
            if (in != null)
                in.close();
            in = null;
        } catch (IOException e) {
            error(e);
        }
    }
    
    /**
       Returns the current top of the object stack.
    */
    final PersistenceCapable currentObject()
    {
        return objects.peek();
    }

	private void error(Exception e) {
		throw bindingSupport().runtime("cannot read object", e);
	}    

    public synchronized void fill(LocalStateManager sm, PersistenceCapable p)
    {
        NavajoDatabase db = (NavajoDatabase)sm.getLocalPersistenceManager().getDatabase();
        db.beginRead();
        try {
            super.fill(sm, p);
        } finally {
            db.endRead();
        }
        if (dbFields != null) {
            HashMap res = dbFields;
            HashMap ics = implicitConversionFailures;
            dbFields = null;
            implicitConversionFailures = null;
            if (res.size() > 0) {
                boolean converted;
                try {
                    converted = db.notifyConv(sm.getLocalPersistenceManager(), p, res, ics);
                } catch (RuntimeException ex) {
                    throw sm.getLocalPersistenceManager().bindingSupport().runtime("cannot read object", ex);
                }
                if (ics != null && !converted) {
                    Referencable ref = sm.getRef();
                    Exception e = (Exception)ics.values().toArray()[0];
                    throw sm.getLocalPersistenceManager().bindingSupport()
                        .runtime("Object of class " + p.getClass().getName()
                                         + " with object id " + ref.toString() + " could not be " 
                                         + "converted implicitely (" + e.toString() + ") and no conversion listener converted it.");
                }
                
            }
        }
    }
    
    
    InputStream getBlobInputStream()
    {
        int dataLength = replacingIntField(null, -1);
        if (dataLength != -1)
            return new SubInputStream(in,dataLength);
        else
            return null;
    }
    
    private void handleConversionException(RuntimeException e, boolean ok, NavajoClass dbClass, ClassMetaData cmd, int dbSlot)
    {
        if (ok || dbFields == null)
            throw bindingSupport().runtime("schema evolution: cannot convert " +
                                               cmd.getName() + "." + cmd.getFieldMetaData(dbSlot).getName() +
                                               " from " + cmd.getFieldTypeMetaData(dbSlot).getName(), e);
        else {
            if (implicitConversionFailures == null)
                implicitConversionFailures = new HashMap();
            String fieldName = dbClass.getFullSlotName(dbSlot);
            implicitConversionFailures.put(fieldName, e);
        }
    }

	private void notSupported() {
		throw bindingSupport().unsupported("");
	}

    public void open(LocalStateManager sm, boolean hollowOnly)
    {
        try {
            setDelegee(sm);
            in = ((NavajoTransaction)getTransaction()).readBuffer(sm);
            if (in == null)
                throw bindingSupport().noSuchObject(sm);
        } catch (IOException e) {
            error(e);
        }
    }

    public Object readArray(int slot)
    {
        Object ref = null;
        try {
            int sz = in.readInt();
		    if (sz != -1) {
		        ClassManager cm;
		        LocalPersistenceManager lpm;
                    
                int typeId = in.readInt();
                lpm = getLocalPersistenceManager();
                cm = lpm.getClassManager();
                Object[] a = (Object[])lpm.newArray(
                        cm.getClassMetaData(typeId), sz);
                for (int i = 0; i < sz; i++)
                    a[i] = _readObject(slot);
                    ref = a;
            }
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }
    
    public Object readBlob(int slot) {
        try {
            int sz = in.readInt();
            if (sz == -1)
                return null;
            
            NavajoBlob blob = new NavajoBlob(getLocalStateManager(), (short)0, true);
            blob.read(in, sz);
            return blob;
        } catch (IOException e) {
            error(e);
            return null;
        }
    }

    public Object[] readBlobs(int slot)
    { 
        Object ref = null;
        try {
            int len = in.readInt();
            if (len == -1)
                return null;
            
            ref = new LocalBlob[len];
            for (int i = 0; i < len; i++)
                ((LocalBlob[])ref)[i] = (LocalBlob)readBlob(slot);
        } catch (IOException e) {
            error(e);
        }
        
        return (Object[])ref;
	}


    public boolean[] readBooleans(int slot)
    { 
        Object ref = null;
        try {
            int sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new boolean[sz];
            for (int i = 0; i < sz; i++)
                ((boolean [])ref)[i] = in.readBoolean();
        } catch (IOException e) {
            error(e);
        }
        return (boolean [])ref;
    }

    public byte[] readBytes(int slot)
    { 
        try {
            int sz = in.readInt();
            if (sz == -1)
                return null;
            byte[] ref = new byte [sz];
            in.read(ref);
            return ref;
        } catch (IOException e) {
            error(e);
        }
        return null;
    }

    public char[] readChars(int slot)
    { 
        Object ref = null;
        try {
            int  sz = in.readInt();

            if (sz == -1)
                return null;
            ref = new char [sz];
            for (int i = 0; i < sz; i++)
                ((char [])ref)[i] = in.readChar();
		} catch (IOException e) {
			error(e);
		}
		return (char [])ref;
    }

    private int readClassId()
    {
        try {
            int typeId = in.readInt();
            return typeId;
        } catch (IOException e) {
            error(e);
            return 0;
        }
    }

	public Object readCollection(int slot) {
		if (myClassMetaData.slotIsStoredEmbedded(slot)) {
			return readEmbeddedCollection(slot);
		}
		return readObject(slot);
	}

    public Object readDate(int slot) {
        try {
            long value = in.readLong();
            if (value == -1)
                return null;
            TrackedDate dt = new TrackedDate(value);
            dt.jdoReplaceStateManager(getDelegee());
            return dt;
        } catch (IOException e) {
            error(e);
            return null;
        }
    }
    
    protected Date readDateOnly(int slot) {
        notSupported();
        return null; // unreachable
    }
    
    public Object readDates(int slot)
    {
        try {
            int sz = in.readInt();
            if (sz == -1)
                return null;
            java.util.Date[] ref = new java.util.Date [sz];
            for (int i = 0; i < sz; i++) {
                long value = in.readLong();
                ref[i] = value == -1 ? null : new TrackedDate(value);
            }
            return ref;
        } catch (IOException e) {
            error(e);
            return null;
        }
    }

    protected Date[] readDatesOnly(int slot) {
        notSupported();
        return null; // unreachable
    }

    public double[] readDoubles(int slot)
    { 
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new double [sz];
            for (int i = 0; i < sz; i++)
                ((double [])ref)[i] = in.readDouble();
        }
        catch (IOException e) {
            error(e);
        }
        return (double [])ref;
    }
    
    private Object readEmbeddedCollection(int slot) {
		CollectionHelper helper;
		FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
		int typeId = fmd.getTypeMetaData().getId();

		ClassMetaData cmd = fmd.getCollectionClassMetaData()
				.getImplementator();

		helper = new NavajoCollectionHelper(getLocalPersistenceManager(), this);
		return helper.createCollection((LocalStateManager) getDelegee(),
				typeId, cmd);
	}
    
	private Object readEmbeddedMap(int slot) {
		CollectionHelper helper;
		FieldMetaData fmd = myClassMetaData.getFieldMetaData(slot);
		ClassMetaData cmd = fmd.getMapClassMetaData().getImplementator();

		helper = new NavajoCollectionHelper(getLocalPersistenceManager(), this);
		return helper.createMap((LocalStateManager) getDelegee(), cmd);
	}
    
    private Object readField(PersistenceCapable o, int slot, int typeId, boolean serialized) {
        Object ref = null;
        if (serialized)
            ref = readSerialized(slot);
        else {
            switch (typeId) {
                case 2:
                    ref = new Byte(replacingByteField(o, slot));
                    break;
                case 5:
                    ref = new Short(replacingShortField(o, slot));
                    break;
                case 4:
                    ref = new Integer(replacingIntField(o, slot));
                    break;
                case 6:
                    ref = new Long(replacingLongField(o, slot));
                    break;
                case 3:
                    ref = new Character(replacingCharField(o, slot));
                    break;
                case 8:
                    ref = new Float(replacingFloatField(o, slot));
                    break;
                case 9:
                    ref = new Double(replacingDoubleField(o, slot));
                    break;
                case 10:
                	ref = new Boolean(replacingBooleanField(o, slot));
                    break;
                case 7:
                    ref = replacingStringField(o, slot);
                    break;
                case 11:
                    ref = readDate(slot);
                    break;
                
                case 1:
                case 17:
                case ID_HASHSET:
                    ref = readCollection(slot);
                    break;
                
                case 130:
                    ref = readByteWrapper(slot, null);
                    break;
                case 133:
                    ref = readShortWrapper(slot, null);
                    break;
                case 132:
                    ref = readIntWrapper(slot, null);
                    break;
                case 134:
                    ref = readLongWrapper(slot, null);
                    break;
                case 131:
                    ref = readCharWrapper(slot, null);
                    break;
                case 136:
                    ref = readFloatWrapper(slot, null);
                    break;
                case 137:
                    ref = readDoubleWrapper(slot, null);
                    break;
                case 138:
                    ref = readBooleanWrapper(slot, null);
                    break;
            
                case 258:
                    ref = readBytes(slot);
                    break;
                case 261:
                    ref = readShorts(slot);
                    break;
                case 260:
                    ref = readInts(slot);
                    break;
                case 262:
                    ref = readLongs(slot);
                    break;
                case 259:
                    ref = readChars(slot);
                    break;
                case 264:
                    ref = readFloats(slot);
                    break;
                case 265:
                    ref = readDoubles(slot);
                    break;
                case 266:
                    ref = readBooleans(slot);
                    break;
                case 263:
                    ref = readStrings(slot);
                    break;
                case 267:
                    ref = readDates(slot);
                    break;
                case 257:
                    ref = readArray(slot);
                    break;
                    
                case 19:
                    ref = readBigDecimal(slot);
                    break;
                case 20:
                    ref = readBigInteger(slot);
                    break;
                case 21:
                    ref = readLocale(slot);
                    break;
                case 275:
                    ref = readBigDecimals(slot);
                    break;
                case 276:
                    ref = readBigIntegers(slot);
                    break;
                case 277:
                    ref = readLocales(slot);
                    break;
                default:
                    throw bindingSupport().runtime("Internal error: Unknown typeId " + typeId );
            }
        }
        return ref;
    }
    
    public float[] readFloats(int slot)
    {
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new float [sz];
            for (int i = 0; i < sz; i++)
                ((float [])ref)[i] = in.readFloat();
        }
        catch (IOException e) {
            error(e);
        }
   
        return (float [])ref;
    }
    
    public int[] readInts(int slot)
    {
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new int [sz];
            for (int i = 0; i < sz; i++)
                ((int [])ref)[i] = in.readInt();
        }
        catch (IOException e) {
            error(e);
        }
        return (int [])ref;
    }

    public long[] readLongs(int slot)
    {
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new long [sz];
            for (int i = 0; i < sz; i++)
                ((long [])ref)[i] = in.readLong();
        }
        catch (IOException e) {
            error(e);
        }
        
        return (long [])ref;
    }

    public Object readMap(int slot)
	{
		if (myClassMetaData.slotIsStoredEmbedded(slot))
			return readEmbeddedMap(slot);
		else
			return readObject(slot);
	}
    
    public Referencable readReference()
    {
        try {
            int high32 = in.readByte();
            if ((high32 & 0xFF) == 0xFF)    // null reference ?
                return null;
            high32 = (high32 & 0xFF) << 24;
            high32 += in.read24Bits();
            _ref._pt_assign(
                            0,
                            high32,
                            (short)0);
            _ref._pt_setClassId(in.readInt());
            return _ref;
        } catch (IOException e) {
            error(e);
            return null;
        }
    }
    
    public Object readSerializable(int slot) {
        try {
            return new ObjectInputStream(in).readObject();
        } catch (IOException e) {
            error(e);
            return null;
        } catch (ClassNotFoundException e) {
            error(e);
            return null;
        }
    }
    
    public Object readSerialized(int slot) {
        Object ref = null;
        InputStream in = getBlobInputStream();
        PersistenceCapable o = currentObject();
        try {
            if (in != null && in.available() > 0) {
                ObjectInputStream ois = new SerializedPersistentInputStream(in, getLocalPersistenceManager());
                ref = ois.readObject();
                ois.close();
                in = null;
            }

		} catch (OptionalDataException e) {
			throw bindingSupport()
					.runtime(
							"Error attempting to read serialized field: optional data exception.");
		} catch (InvalidClassException e) {
			if (o instanceof SerializedPersistentExceptionHandler) {
				ref = ((SerializedPersistentExceptionHandler) o)
						.handleInvalidClassException(slot, e);
			} else {
				throw bindingSupport()
						.runtime(
								"Error attempting to read serialized field: serialized class type has changed or is invalid.");
			}
		} catch (ClassNotFoundException e) {
			if (o instanceof SerializedPersistentExceptionHandler) {
				ref = ((SerializedPersistentExceptionHandler) o)
						.handleClassNotFoundException(slot, e);
			} else {
				throw bindingSupport()
						.runtime(
								"Error attempting to read serialized field: serialized class type not found.");
			}
		} catch (IOException e) {
			throw bindingSupport()
					.runtime(
							"Error attempting to read serialized field: IO error");
		} finally {
			if (in != null) {
				try {
					in
							.close();
				} catch (IOException e) {
				}
			}

			CollectionHelper helper;
			helper = new NavajoCollectionHelper(getLocalPersistenceManager(),
					this);
			ClassMetaData cmd = getLocalPersistenceManager().getClassManager()
					.getClassMetaData(
							(trackedArrayListClass != null ? trackedArrayListClass
									: (trackedArrayListClass = classForName("com.midaza.rt.db.tracked.TrackedArrayList")))
									.getName());
			helper.createCollection((LocalStateManager) getDelegee(), cmd);

		}
		return ref;
    }
    
    public short[] readShorts(int slot)
    {
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new short [sz];
            for (int i = 0; i < sz; i++)
                ((short [])ref)[i] = in.readShort();
        }
        catch (IOException e) {
            error(e);
        }
        
        return (short [])ref;
    }

    protected void readSlots(LocalStateManager sm, PersistenceCapable o)
    {
        objects.push(o);
        
        // determine version for object, if any, and use this instead of
        // the meta data;
        int version = replacingIntField(o, -1);
        NavajoClassManager cm = (NavajoClassManager)getLocalPersistenceManager().getClassManager();
        NavajoClass dbClass = cm.getDatabaseClass(sm._pt_getClassId(), Integer.MAX_VALUE);
        if (dbClass.getLowestCompatibleVersion() > version)
            dbClass = cm.getDatabaseClass(sm._pt_getClassId(), version);
        
        ClassMetaData cmd = myClassMetaData;
        myClassMetaData = dbClass.getClassMetaData();
        int[] conv = dbClass.getSlotOffsetMap();
        
        // if special conversion, handle it
        if (conv == null)
        super.readSlots(sm, o);
        else // else do only the neccessary conversions
        {
            ClassMetaData currCmd = cm.getClassMetaData(myClassMetaData.getName());
            int convLen = conv.length;
            int numSlots = currCmd.getNumberOfFields();
            boolean[] processedSlots = new boolean[numSlots];
            int numProcessedSlots = 0;
            if (getLocalPersistenceManager().getEventSink().hasConversionListener())
                dbFields = new HashMap();
            
            for (int i = 0; i < convLen; i++)
            {
                int slot = conv[i];
                int dbTypeId = myClassMetaData.getSlotTypeId(i);
                
                // same type and nobody listening: read straight into the current slot
                if (slot != -1 && dbTypeId == currCmd.getSlotTypeId(slot) && dbFields == null)
                {
                    int[] conv1 = { slot };
                    ClassMetaData cmd1 = myClassMetaData;
                    myClassMetaData = currCmd;
                    replaceFields(o, sm, conv1);
                    myClassMetaData = cmd1;
                    processedSlots[slot] = true;
                    numProcessedSlots++;
                }
                else {
                    current = readField(o, i, dbTypeId, myClassMetaData.getFieldMetaData(i).getSerialized()); 
                    if (slot != -1) {
                        try {
                            if (currCmd.slotIsCollection(slot))
                                currentCollectionType = currCmd.
                                    getFieldMetaData(slot).
                                    getCollectionClassMetaData().
                                    getImplementator().
                                    getName();
                            fieldConverter.init(sm,currCmd);
                            o.jdoReplaceStateManager(fieldConverter);
                            o.jdoReplaceField(slot);
                        } catch (ClassCastException e) {
                            // process failed implicit conversion
                            handleConversionException(e, false, dbClass, myClassMetaData, i);
                        } catch (IllegalArgumentException e) {
                            // process failed implicit conversion
                            handleConversionException(e, false, dbClass, myClassMetaData, i);
                            
                        } catch (RuntimeException e) {
                            // process failed implicit conversion
                            handleConversionException(e, true, dbClass, myClassMetaData, i);
                        } finally {
                            o.jdoReplaceStateManager(sm);
                            fieldConverter.deinit();
                        }
                        processedSlots[slot] = true;
                        numProcessedSlots++;
                    }
                }
                    
                // use null value for a new slot
                if (numSlots - numProcessedSlots > 0) {
                    int[] unprocessedSlots = new int[numSlots - numProcessedSlots];
                    int s = 0;
                    for (int j = 0; j < numSlots; j++)
                    if (!processedSlots[j])
                        unprocessedSlots[s++] = j;
                    clearer.replaceFields(sm, unprocessedSlots);
                }
                
                if (dbFields != null) {
                    String name = dbClass.getFullSlotName(i);
                    dbFields.put(name, 
                                 current);
                }

            }
        }

        myClassMetaData = cmd;
        objects.pop();
    }
 
    
    public Object readSpecial(int id, int slot)
    {
        switch (id) {
            case 900:
                return new Byte(replacingByteField(null, slot));
            case 901:
                return new Short(replacingShortField(null, slot));
            case 902:
                return new Integer(replacingIntField(null, slot));
            case 903:
                return new Long(replacingLongField(null, slot));
            case 904:
                return new Boolean(replacingBooleanField(null, slot));
            case 905:
                return new Character(replacingCharField(null, slot));
            case 906:
                return new Double(replacingDoubleField(null, slot));
            case 907:
                return new Float(replacingFloatField(null, slot));
            case 908:
                return replacingStringField(null, slot);
            case 909:
                return readDate(slot);
            case 910:
                return readSerializable(slot);
            case 911:
                return bindingSupport().makeBlob((NavajoBlob)readBlob(slot));
            case 912:
                return readLocale(slot);
            case 913:
                return readBigInteger(slot);
            case 914:
                return readBigDecimal(slot);
        }
        return super.readSpecial(id, slot);
    }
    
	public Object readStorage(int slot) {
		throw bindingSupport().unsupported("Storage is not supported.");
	}
    
    public String[] readStrings(int slot)
    {        
        Object ref = null;
        try {
            int  sz = in.readInt();
            if (sz == -1)
                return null;
            ref = new String [sz];
            for (int i = 0; i < sz; i++)
                ((String [])ref)[i] = in.readUTF_24(defStringSpace);
        }
        catch (IOException e) {
            error(e);
        }
   
        return (String [])ref;
    }

    protected Time readTime(int slot)
    {
        notSupported();
        return null; // not reached
    }
    
    protected Time[] readTimes(int slot)
    {
        notSupported();
        return null; // not reached
    }
    
    public boolean replacingBooleanField(PersistenceCapable o, int slot)
    {
        boolean ref = false;
        try {
        ref = in.readBoolean();
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }

    public byte replacingByteField(PersistenceCapable o, int slot)
    {
        byte ref = 0;
        try {
            ref = in.readByte();
        } catch (IOException e) {
            error(e);
        }
        return ref;
    }
    
    public char replacingCharField(PersistenceCapable o, int slot)
    {
        char ref = 0;
        try {
            ref = in.readChar();
        } catch (IOException e) {
            error(e);
        }
        return ref;
    }

    public double replacingDoubleField(PersistenceCapable o, int slot)
    {
        double ref = 0;
        try {
            ref = in.readDouble();
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }
    
    public float replacingFloatField(PersistenceCapable o, int slot)
    {
        float ref = 0;
        try {
            ref = in.readFloat();
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }
    
    public int replacingIntField(PersistenceCapable o, int slot)
    {
        int ref = 0;
        try {
            ref = in.readInt();
        } catch (IOException e) {
            error(e);
        }
        return ref;
        
    }

    public long replacingLongField(PersistenceCapable o, int slot)
    {
        long ref = 0;
        try {
            ref = in.readLong();
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }
    
    public short replacingShortField(PersistenceCapable o, int slot)
    {
        short ref = 0;
        try {
            ref = in.readShort();
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }

    public String replacingStringField(PersistenceCapable o, int slot)
    {
        
        String ref = null;
        try {
            ref = in.readUTF_24(defStringSpace);
        } catch (IOException e) {
            error(e);
        }
        
        return ref;
    }
    
    static final class SubInputStream extends java.io.InputStream
    {
        private int pos;
        private final int len;
        private InputStream in;
        
        SubInputStream(InputStream org, int len)
        {
            in = org;
            pos = 0;
            this.len = len;
        }
        public int available () throws IOException 
        {
            return len - pos;
        }

        public void close ()  throws IOException 
        {
            int rem = available();
            if (rem > 0)
                skip(rem);
            in = null;
        }

        public int read () throws IOException 
        {
            int res = -1;
            if (pos < len) {
                res = in.read();
                if (res != -1)
                    pos++;
            }
            return res;
        }

        public int read (byte[] b) throws IOException 
        {
            return read(b, 0, b.length);
        }
        
        public int read (byte[] b, int off, int len2) throws IOException 
        {
            int res = -1;
            if (pos < len) {
                if (pos + len2 > len)
                    len2 = len - pos;
                res = in.read(b, off, len2);
                if (res != -1)
                pos += res;
            }
            return res;
        }

        public long skip (long n) throws IOException 
        {
            int rem = available();
            if (rem < n)
                n = rem;
            
            for (int i = (int)n; i > 0; i--)
                read();
            
            return n;
        }
    }    

    class FieldConverter extends DelegatingStateManager
    {
        private ClassMetaData classMetaData;

        void deinit()
        {
            super.setDelegee(null);
            classMetaData = null;
        }
        
        public int getArraySize()
        {
            if (current == null) 
                return -1;
            else if (current instanceof Object[])
                return ((Object[])current).length;
            else
                return 1;
        }
        
        void init(ExtendedStateManager smi, ClassMetaData cmd)
        {
            super.setDelegee((LocalStateManager)smi);
            classMetaData = cmd;
        }
        
        private void notSupported() {
		    throw bindingSupport().unsupported("");
	    }

        public Object[] readArray(int slot)
        {
            if (current == null) 
                return null;
            else if (current instanceof Object[])
                return (Object[])current;
            else if (current instanceof Collection)
                return ((Collection)current).toArray();
            else
                throw new ClassCastException();
        }

        public BigDecimal readBigDecimal(int slot) {
            if (current == null)
                return null;
            else if (current instanceof BigDecimal)
                return (BigDecimal)current;
            else if (current instanceof String)
                return new BigDecimal(current.toString());
            throw new IllegalArgumentException();
        }
        
        public BigDecimal[] readBigDecimals(int slot) {
            if (current == null)
                return null;
            else return (BigDecimal[])current;
        }

        public BigInteger readBigInteger(int slot) {
            if (current == null)
                return null;
            else if (current instanceof BigInteger)
                return (BigInteger)current;
            else if (current instanceof String)
                return new BigInteger(current.toString());
            throw new IllegalArgumentException();
        }

        public BigInteger[] readBigIntegers(int slot) {
            if (current == null)
                return null;
            else return (BigInteger[])current;
        }
        
	    public Object readBlob(int slot) {
	        notSupported();
            return null; // not reached
        }

	    public Object[] readBlobs(int slot) {
            notSupported();
            return null; // not reached
	    }

        public Boolean readBooleanWrapper(int slot)
        {
            if (current == null)
                return new Boolean(false);
            else if (current instanceof Boolean)
                return new Boolean(((Boolean)current).booleanValue());
            else if (current instanceof Number)
                return new Boolean(((Number)current).intValue() != 0);
            else if (current instanceof String)
                return new Boolean(current.toString());
            throw new IllegalArgumentException();
        }

        public boolean[] readBooleans(int slot)
        {
            if (current == null)
                return null;
            else
                return (boolean[])current;
        }
        
        public Byte readByteWrapper(int slot)
        {
            if (current == null)
                return new Byte((byte)0);
            else if (current instanceof Number)
                return new Byte(((Number)current).byteValue());
            else if (current instanceof String)
                return new Byte(current.toString());
            throw new NumberFormatException();
        }

        public byte[] readBytes(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof String) {
                String s = (String)current;
                byte[] b = new byte[s.length()];
                for (int i = 0; i < s.length(); i++)
                    b[i] = (byte)s.charAt(i);
                return b;
            }
            if (current instanceof int[])
            {
                int[] o = (int [])current;
                byte[] b = new byte[o.length];
                for (int i = 0; i < o.length; i++)
                    b[i] = (byte)o[i];
                return b;
            }
            if (current instanceof short[])
            {
                short[] o = (short[])current;
                byte[] b = new byte[o.length];
                for (int i = 0; i < o.length; i++)
                    b[i] = (byte)o[i];
                return b;
            }
            if (current instanceof long[])
            {
                long[] o = (long[])current;
                byte[] b = new byte[o.length];
                for (int i = 0; i < o.length; i++)
                    b[i] = (byte)o[i];
                return b;
            }
            return (byte[])current;
        }

        public Character readCharWrapper(int slot)
        {
            if (current == null)
                return new Character('\u0000');
            else if (current instanceof Character)
                return new Character(((Character)current).charValue());
            else if (current instanceof Number)
                return new Character((char)((Number)current).intValue());
            else if (current instanceof String)
                return new Character(current.toString().charAt(0));
            throw new ClassCastException();
        }

        public char[] readChars(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof String)
                return current.toString().toCharArray();
            else
                return (char[])current;
        }
        
	    public Object readCollection(int slot) {
            
            if (current == null)
                return null;
            Object o = null;
            
            String collName = current.getClass().getName();
            if (collName.equals(currentCollectionType))
                return current;
            int id = 17;
            if (currentCollectionType.equals("com.midaza.odmg.util.ListOfObject"))
                id = ID_LISTOFOBJ;
            else if (currentCollectionType.equals("com.midaza.odmg.util.SetOfObject"))
                id = ID_SETOFOBJ;
            else if (currentCollectionType.equals("com.midaza.odmg.util.BagOfObject"))
                id = ID_BAGOFOBJ;
            else if (currentCollectionType.equals("com.midaza.odmg.util.ArrayOfObject"))
                id = ID_ARRAYOFOBJ;
            else if (currentCollectionType.equals("java.util.HashSet"))
                id = ID_HASHSET;
            if (current instanceof Collection)
            {
                Collection c = (Collection)current;
                switch (id)
                {
                    case ID_LISTOFOBJ:
                        o = bindingSupport().makeListOfObject(c.toArray());
                        break;
                    case ID_SETOFOBJ:
                        o = bindingSupport().makeSetOfObject(c.toArray());
                        break;
                    case ID_BAGOFOBJ:
                        o = bindingSupport().makeBagOfObject(c.toArray());
                        break;
                    case 17:
                        o = bindingSupport().makeListOfObject(c.toArray());
                        break;
                    case ID_ARRAYOFOBJ:
                        o = bindingSupport().makeArrayOfObject(c.toArray());
                        break;
                    case ID_HASHSET:
                        o = new TrackedHashSet(c.toArray());
                }
            }
            else if (current instanceof Object[])
            {
                Object[] ars = (Object[])current;
                switch (id)
                {
                    case ID_LISTOFOBJ:
                        o = bindingSupport().makeListOfObject(ars);
                        break;
                    case ID_SETOFOBJ:
                        o = bindingSupport().makeSetOfObject(ars);
                        break;
                    case ID_BAGOFOBJ:
                        o = bindingSupport().makeBagOfObject(ars);
                        break;
                    case 17:
                        o = bindingSupport().makeListOfObject(ars);
                        break;
                    case ID_ARRAYOFOBJ:
                        o = bindingSupport().makeArrayOfObject(ars);
                        break;
                    case ID_HASHSET:
                        o = new TrackedHashSet(ars);
                }
            }
            else throw new ClassCastException();

            return o;
        }

	    public Object readDate(int slot) {
            if (current == null)
            return null;
            else if (current instanceof java.util.Date)
            return (java.util.Date)current;
            else if (current instanceof Long)
            return new TrackedDate(((Long)current).longValue());
            else if (current instanceof String)
            return new TrackedDate(current.toString());
            throw new IllegalArgumentException();
        }

        public Object[] readDates(int slot)
        {
            if (current == null)
                return null;
            else
                return (java.util.Date[])current;
        }
        
        public Double readDoubleWrapper(int slot)
        {
            if (current == null)
                return new Double(0);
            else if (current instanceof Number)
                return new Double(((Number)current).doubleValue());
            else if (current instanceof String)
                return new Double(current.toString());
            throw new NumberFormatException();
        }

        public double[] readDoubles(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof float[])
            {
                float[] o = (float[])current;
                double[] d = new double[o.length];
                for (int i = 0; i < o.length; i++)
                    d[i] = o[i];
                return d;
            }
            return (double[])current;            
        }

        public Float readFloatWrapper(int slot)
        {
            if (current == null)
                return new Float(0);
            else if (current instanceof Number)
                return new Float(((Number)current).floatValue());
            else if (current instanceof String)
                return new Float(current.toString());
            throw new NumberFormatException();
        }
        
        public float[] readFloats(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof double[])
            {
                double[] o = (double[])current;
                float[] f = new float[o.length];
                for (int i = 0; i < o.length; i++)
                    f[i] = (float)o[i];
                return f;
            }
            return (float[])current;
        }

        public Integer readIntWrapper(int slot)
        {
            if (current == null)
                return new Integer(0);
            else if (current instanceof Number)
                return new Integer(((Number)current).intValue());
            else if (current instanceof String)
                return new Integer(current.toString());
            throw new NumberFormatException();
        }

        public int[] readInts(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof long[])
            {
                long[] o = (long[])current;
                int[] i = new int[o.length];
                for (int j = 0; j < o.length; j++)
                    i[j] = (int)o[j];
                return i;
            }
            if (current instanceof short[])
            {
                short[] o = (short[])current;
                int[] i = new int[o.length];
                for (int j = 0; j < o.length; j++)
                    i[j] = o[j];
                return i;
            }
            if (current instanceof byte[])
            {
                byte[] o = (byte[])current;
                int[] i = new int[o.length];
                for (int j = 0; j < o.length; j++)
                    i[j] = o[j];
                return i;
            }
            return (int[])current;
        }
        
        public Locale readLocale(int slot)
        {
            if (current == null)
                return null;
            else if (current instanceof Locale)
                return (Locale)current;
            else if (current instanceof String)
                return new Locale(current.toString());
            else throw new IllegalArgumentException();
        }

        public Locale[] readLocales(int slot)
        {
            if (current == null)
                return null;
            else return (Locale[])current;
        }
        
        public Long readLongWrapper(int slot)
        {
            if (current == null)
                return new Long(0);
            else if (current instanceof Number)
                return new Long(((Number)current).longValue());
            else if (current instanceof String)
                return new Long(current.toString());
            else if (current instanceof java.util.Date)
                return new Long(((java.util.Date)current).getTime());
            throw new NumberFormatException();
        }

        public long[] readLongs(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof int[])
            {
                int[] o = (int[])current;
                long[] l = new long[o.length];
                for (int i = 0; i < o.length; i++)
                    l[i] = o[i];
                return l;
            }
            if (current instanceof short[])
            {
                short[] o = (short[])current;
                long[] l = new long[o.length];
                for (int i = 0; i < o.length; i++)
                    l[i] = o[i];
                return l;
            }
            if (current instanceof byte[])
            {
                byte[] o = (byte[])current;
                long[] l = new long[o.length];
                for (int i = 0; i < o.length; i++)
                    l[i] = o[i];
                return l;
            }
            return (long[])current;
        }
        
        public Object readObject(int slot)
        {
            return current;
        }
        
        public Object readSerialized(int slot)
        {
            return current;
        }

        public Short readShortWrapper(int slot)
        {
            if (current == null)
                return new Short((short)0);
            else if (current instanceof Number)
                return new Short(((Number)current).shortValue());
            else if (current instanceof String)
                return new Short(current.toString());
            throw new NumberFormatException();
        }

        public short[] readShorts(int slot)
        {
            if (current == null)
                return null;
            if (current instanceof int[])
            {
                int[] o = (int[])current;
                short[] s = new short[o.length];
                for (int i = 0; i < o.length; i++)
                    s[i] = (short)o[i];
                return s;
            }
            if (current instanceof long[])
            {
                long[] o = (long[])current;
                short[] s = new short[o.length];
                for (int i = 0; i < o.length; i++)
                    s[i] = (short)o[i];
                return s;
            }
            if (current instanceof byte[])
            {
                byte[] o = (byte[])current;
                short[] s = new short[o.length];
                for (int i = 0; i < o.length; i++)
                    s[i] = o[i];
                return s;
            }
            return (short[])current;
        }
        
        public String[] readStrings(int slot)
        {
            if (current == null)
                return null;
            else if ((current instanceof Locale[]) ||
                     (current instanceof BigInteger[]) ||
                     (current instanceof BigDecimal[])) {
                Object[] objs = (Object[])current;
                int sz = objs.length;
                String[] strs = new String[sz];
                for (int i = sz - 1; i >= 0; i--)
                    strs[i] = objs[i] == null ? null : objs[i].toString();
                return strs;
            } else
                return (String[])current;
        }
        
        public boolean replacingBooleanField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return false;
            else if (current instanceof Boolean)
                return((Boolean)current).booleanValue();
            else if (current instanceof Number)
                return((Number)current).intValue() != 0;
            else if (current instanceof String)
                return Boolean.valueOf(current.toString()).booleanValue();
            throw new IllegalArgumentException();
        }

        public byte replacingByteField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0;
            if (current instanceof Number)
                return ((Number)current).byteValue();
            if (current instanceof String)
                return Byte.parseByte(current.toString());
            throw new NumberFormatException();
        }
        
        public char replacingCharField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return '\u0000';
            else if (current instanceof Character)
                return((Character)current).charValue();
            else if (current instanceof Number)
                return (char)((Number)current).intValue();
            else if (current instanceof String)
                return current.toString().charAt(0);
            throw new ClassCastException();
        }
        
        public double replacingDoubleField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0d;
            else if (current instanceof Number)
                return((Number)current).doubleValue();
            else if (current instanceof String)
                return Double.valueOf(current.toString()).doubleValue();
            throw new NumberFormatException();
        }
        
        public float replacingFloatField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0f;
            else if (current instanceof Number)
                return((Number)current).floatValue();
            else if (current instanceof String)
                return Float.valueOf(current.toString()).floatValue();
            throw new NumberFormatException();
        }
        
        public int replacingIntField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0;
            else if (current instanceof Number)
                return((Number)current).intValue();
            else if (current instanceof String)
                return Integer.parseInt(current.toString());
            throw new NumberFormatException();
        }

        public long replacingLongField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0;
            else if (current instanceof Number)
                return((Number)current).longValue();
            else if (current instanceof String)
                return Long.parseLong(current.toString());
            else if (current instanceof java.util.Date)
                return ((java.util.Date)current).getTime();
            throw new NumberFormatException();
        }
        
        public Object replacingObjectField(PersistenceCapable o, int slot)
        {
           
            
            FieldMetaData fmd = classMetaData.getFieldMetaData(slot);
            if (fmd.getSerialized())
                return readSerialized(slot);
            else
            {
                int typeId = fmd.getTypeMetaData().getId();
                
                switch (typeId)
                {
                    case 138:
                        return readBooleanWrapper(slot);

                    case 130:
                        return readByteWrapper(slot);
                        
                    case 12:
                        return readBlob(slot);
                        
                    case 131:
                        return readCharWrapper(slot);
                        
                    case 11:
                        return readDate(slot);
                        
                    case 137:
                        return readDoubleWrapper(slot);
                        
                    case 136:
                        return readFloatWrapper(slot);

                    case 1:
                    case ID_HASHSET:
                        return readObject(slot);

                    case 132:
                        return readIntWrapper(slot);

                    case 17:
                        return readCollection(slot);

                    case 21:
                        return readLocale(slot);

                    case 134:
                        return readLongWrapper(slot);

                    case 133:
                        return readShortWrapper(slot);

                    // BigDecimal & BigInteger
                    case 19:
                        return readBigDecimal(slot);
                    case 20:
                        return readBigInteger(slot);
                    
                    case 266:
                        return readBooleans(slot);
                        
                    case 258:
                        return readBytes(slot);
                        
                    case 268:
                        return readBlobs(slot);
                        
                    case 259:
                        return readChars(slot);
                       
                    case 267:
                        return readDates(slot);

                    case 265:
                        return readDoubles(slot);

                    case 264:
                        return readFloats(slot);

                    case 260:
                        return readInts(slot);

                    case 277:
                        return readLocales(slot);

                    case 262:
                        return readLongs(slot);

                    case 257:
                        return readArray(slot);

                    case 261:
                        return readShorts(slot);

                    case 263:
                        return readStrings(slot);

                    // BigDecimal & BigInteger
                    case 275:
                        return readBigDecimals(slot);
                    case 276:
                        return readBigIntegers(slot);

                    default:
			throw bindingSupport().runtime("unrecognized slot type: " + typeId);
                }
            }
        }     
        public short replacingShortField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return 0;
            else if (current instanceof Number)
                return((Number)current).shortValue();
            else if (current instanceof String)
                return Short.parseShort(current.toString());
            throw new NumberFormatException();
        }

        public String replacingStringField(PersistenceCapable o, int slot)
        {
            if (current == null)
                return null;
            else if (current instanceof PersistenceCapable)
                throw new IllegalArgumentException();
            else 
                return current.toString();
        }    
    }
}

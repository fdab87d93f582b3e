/*
 * Reads the fields of a persistent object from a native reader identified by the integer handle
 * hdl, turning each LibraryRuntimeException into a binding-support exception through
 * ExceptionConverter. open attaches the state manager and, once per reader, runs
 * initializeAccessor: beginPrepare, then one prepareMember or prepareEmbeddedMember per field in
 * the class manager's slot order, then endPrepare. After that the replacing*Field and read*
 * methods pull values through hdl. None of them passes a slot number to the native call, so the
 * handle alone decides which member comes back. Embedded non-collection fields get their own
 * POETEmbeddedObjectReader at prepare time, which _readEmbeddedObject hands out in the same order.
 * Collection fields are rebuilt by a static table of CollectionReader instances indexed by type
 * id.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.AbstractBlob;
import com.midaza.jdo.Blob;
import com.midaza.jdo.Date;
import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.ObjectReaderMethods;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.SerializedPersistentExceptionHandler;
import com.midaza.rt.db.SerializedPersistentInputStream;
import com.midaza.rt.db.tracked.TrackedDate;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.tools.schema.BaseTypeId;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Base class for ObjectReader for POA
 */
public abstract class AbstractObjectReader extends ObjectReader {

	protected final static String spaceName = "ODMG30";

	/**
	 * A single reference object that every readReference call refills and returns, so a caller
	 * must use the result before the next call overwrites it.
	 */
	private NativeReference reusableRef = new NativeReference();

	/**
	 * Native reader handle. It is zero until setHdl stores one, and open treats zero as meaning
	 * the accessor still needs preparing.
	 */
	private int hdl;

	/**
	 * Cursor over embeddedSlotObjectReaders. Null means the next _readEmbeddedObject starts again
	 * from the first embedded reader.
	 */
	private Iterator embeddedSlotORIterator;
	/**
	 * Embedded-field readers in the order initializeMemberAccessors met the fields, which is the
	 * order _readEmbeddedObject hands them out.
	 */
	private List embeddedSlotObjectReaders = new ArrayList();

	/**
	 * Turns the native collection at the reader's current position into a Collection. isTracked
	 * only changes the boolean reader, and none of the shown readers uses noReverseReference.
	 */
	interface CollectionReader {
		Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference);
	}

	/** collection readers, indexed by base type id */
	private final static CollectionReader [] collectionReader = new CollectionReader [45];

	/**
	 * Table indices for element types that prepareMember registers with the native side as String;
	 * the matching readers below read strings and rebuild the objects.
	 */
	private static final int ID_BIG_INTEGER = 41;
	private static final int ID_BIG_DECIMAL = 42;
	private static final int ID_LOCALE = 43;
	private static final int ID_DECIMAL = 44;

	protected AbstractObjectReader(ClassMetaData cmd) {
		super(cmd);
	}

	static {
		// references
		collectionReader[0] = new CollectionReader() {
			// Index 0 is chosen when getCollection gets a null type, as readArray passes. The
			// native collection is handed to the class manager instead of being boxed element by
			// element.
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				LocalPersistenceManager lpm = reader.getLocalPersistenceManager();
				return ((POETClassManager) lpm.getClassManager()).makeCollection(lpm,
									 ObjectReaderMethods._getCollection(reader.hdl), 0);
			}
		};

		// booleans
		collectionReader[28] = new CollectionReader() {
			// When tracked, the elements come from the nullable boolean read and are boxed by
			// makeArrayOfWrappers; otherwise each plain boolean is boxed here. Both paths end in a
			// POETBaseCollection bound to the persistence manager.
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				if(isTracked) {
					Object [] values = Collection.makeArrayOfWrappers(reader.readNullBooleans());
					return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
				}
				// The -1 has no effect, because the primitive array readers take their data from
				// hdl only.
				boolean [] values = reader.readBooleans(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Boolean(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// chars
		collectionReader[6] = new CollectionReader() {
			// This reader and the next six share one pattern: read a primitive array from the
			// handle, box each element in its wrapper, and wrap the boxed array. An empty array
			// gives an empty collection.
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				char [] values = reader.readChars(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Character(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// bytes
		collectionReader[1] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				byte [] values = reader.readBytes(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Byte(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// shorts
		collectionReader[2] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				short [] values = reader.readShorts(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Short(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// ints
		collectionReader[8] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				int [] values = reader.readInts(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Integer(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// longs
		collectionReader[27] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				long [] values = reader.readLongs(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Long(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// floats
		collectionReader[5] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				float [] values = reader.readFloats(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Float(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// doubles
		collectionReader[4] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				double [] values = reader.readDoubles(-1);
				Object [] obj = new Object [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new Double(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// strings
		collectionReader[12] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				// Strings are already objects, so the array goes straight into the collection.
				String [] values = reader.readStrings(-1);
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// dates
		collectionReader[20] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				// readDates already yields an array of converted date objects, so only a cast is
				// needed.
				Object [] values = (Object []) reader.readDates(-1);
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};


		collectionReader[ID_BIG_INTEGER] = new CollectionReader() {
			// Elements arrive as decimal strings and are parsed back one by one; for example
			// "12345678901234567890" becomes that BigInteger, while a malformed string throws
			// NumberFormatException out of the read.
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				String [] values = reader.readStrings(-1);
				BigInteger [] obj = new BigInteger [values.length];
				for (int i=0; i<values.length; i++) {
					obj[i] = new BigInteger(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		collectionReader[ID_BIG_DECIMAL] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				String [] values = reader.readStrings(-1);
				BigDecimal [] obj = new BigDecimal [values.length];
				for (int i=0; i<values.length; i++) {
					// Parsing keeps the written scale, so "1.50" comes back with scale 2.
					obj[i] = new BigDecimal(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		collectionReader[ID_LOCALE] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				String [] values = reader.readStrings(-1);
				Locale [] obj = new Locale [values.length];
				for (int i=0; i<values.length; i++) {
					// Each string is parsed by the shared ObjectReader locale helper.
					obj[i] = ObjectReader.parseLocaleString(values[i]);
				}
				return new POETBaseCollection(reader.getLocalPersistenceManager(), obj);
			}
		};

		// nullable ints
		collectionReader[33] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				// Nullable element types use the native wrapper reads, and makeArrayOfWrappers
				// builds the boxed array. The six readers that follow share this pattern.
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullInts());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable shorts
		collectionReader[31] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullShorts());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable floats
		collectionReader[37] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullFloats());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable doubles
		collectionReader[38] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullDoubles());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable longs
		collectionReader[39] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullLongs());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable bytes
		collectionReader[29] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullBytes());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};

		// nullable chars
		collectionReader[32] = new CollectionReader() {
			public Collection readCollection(AbstractObjectReader reader, boolean isTracked, boolean noReverseReference) {
				Object[] values = Collection.makeArrayOfWrappers(reader.readNullChars());
				return new POETBaseCollection(reader.getLocalPersistenceManager(), values);
			}
		};
	}

	/**
	 * Takes the next prepared embedded reader, so calls must come in the order the embedded fields
	 * were prepared; slotNum plays no part in the choice. A call past the last reader makes the
	 * iterator throw NoSuchElementException.
	 */
	protected Object _readEmbeddedObject(int slotNum) {
		if(embeddedSlotORIterator == null)
			embeddedSlotORIterator = embeddedSlotObjectReaders.iterator();
		POETEmbeddedObjectReader psorThere = (POETEmbeddedObjectReader)embeddedSlotORIterator.next();
		PersistenceCapable result = psorThere.instantiateEmbeddedObject();
		// The child shares this reader's state manager. Its own iterator is reset so that its
		// nested embedded readers also start from the first.
		psorThere.setDelegee(getDelegee());

		psorThere.resetSlotIterator();
		psorThere.readSlots(getLocalStateManager(), result);

		// Passes the child's handle together with this reader's handle once all of the child's
		// slots have been filled.
		afterReadEmbeddedObject(psorThere.getHdl());

		return result;
	}

	public void afterReadEmbeddedObject(int childSlot) {
		try {
			ObjectReaderMethods._afterReadEmbeddedObject(childSlot, hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	/**
	 * begin prepare
	 *
	 * @param className name of the class that this ObjectReader instance is associated with
	 * @param numberOfFields no. of fields in the POET class
	 */
	protected abstract void beginPrepare(String className, int numberOfFields);

	static private Class bigDecimalClass, bigIntegerClass, localeClass, stringClass, trackedArrayListClass;

	/**
	 * Reports a missing class as NoClassDefFoundError, an unchecked Error, so the lazy class
	 * caches in this file need no checked exception handling.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Only the state manager link is dropped. hdl and the embedded readers are kept, so a later
	 * open skips preparation.
	 */
	protected void close() {
		setDelegee(null);
	}

	/**
	 * codeBlob is 0 when called from readBlob and 1 when called from readStorage, as passed on by
	 * readBlobOrStorage.
	 */
	protected POETBlob createBlob(LocalStateManager sm, int hdl, int codeBlob) {
		return new POETBlob(sm, hdl, true, codeBlob);
	}

	/**
	 * end prepare
	 */
	protected void endPrepare() {
		try {
			ObjectReaderMethods._endPrepare(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	final ClassMetaData getClassMetaData() {
		return myClassMetaData;
	}

	/**
	 * reads a collection using the reader registered for the element type
	 */
	private Collection getCollection(String typeRef, boolean tracked) {
		// Chooses the table index. Null gives 0; the names of BigInteger, BigDecimal and Locale
		// give 41, 42 and 43; any other name goes to BaseTypeId together with the tracked flag.
		// For example, "java.util.Locale" yields 43, the reader that parses locale strings. The
		// class objects are cached in static fields on first use, and BaseTypeId must return an
		// index that has a registered reader.
		int id = typeRef == null ? 0
						 : (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName("java.math.BigInteger"))).getName().equals(typeRef) ? ID_BIG_INTEGER
						 : (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))).getName().equals(typeRef) ? ID_BIG_DECIMAL
						 : (localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale"))).getName().equals(typeRef) ? ID_LOCALE
						 : BaseTypeId.getBaseTypeId(typeRef, tracked);
		try {
			return collectionReader[id].readCollection(this, tracked, false);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	/**
	 * Collections whose items are user-embedded and not serialized are read as collections of
	 * embedded objects, named by the item metadata. All others go through the type table, where a
	 * field whose getNullElement() is 0 counts as tracked.
	 */
	private Collection getCollectionForSlot(int fieldIndex, String elementType) {
		POETClassManager pcm = (POETClassManager) getLocalPersistenceManager().getClassManager();
		FieldMetaData fmd = getClassMetaData().getFieldMetaData(fieldIndex);
		MetaData md = pcm.getItemTypeForField(fmd);

		if (getClassMetaData().slotIsItemsUserEmbedded(fieldIndex)
				&& !fmd.getSerialized()) {
			return getCollectionOfEmbedded(md.getName());
		} else {
			return getCollection(elementType, fmd.getNullElement() == 0);
		}
	}

	protected POETCollectionOfEmbedded getCollectionOfEmbedded(String itemType) {
		try {
			// Built from the native non-persistent collection at this handle and from the current
			// state manager.
			return ((POETClassManager) getLocalPersistenceManager().getClassManager())
					.makeCollectionOfEmbedded(ObjectReaderMethods._getCollectionOfEmbeddedNonPers(getHdl()), itemType, (LocalStateManager) getDelegee());
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	final int getHdl() {
		return hdl;
	}

	private LocalStateManager getStateManager() {
		return (LocalStateManager) getDelegee();
	}

	public POETTransaction getTxn() {
		return (POETTransaction) getTransaction();
	}

	/**
	 * prepares the native accessor for all fields of the class
	 */
	protected void initializeAccessor() {
		// The order matters: beginPrepare, then one prepare call per field, then endPrepare.
		int numberOfFields = getClassMetaData().getNumberOfFields();
		beginPrepare(getClassMetaData().getName(), numberOfFields);
		initializeMemberAccessors();
		endPrepare();
	}

	/**
	 * Walks the fields in the slot order returned by the class manager. slots must therefore hold
	 * at least getNumberOfFields entries, each a valid field index.
	 */
	private void initializeMemberAccessors() {
		int nPeMembers = getClassMetaData().getNumberOfFields();
		POETClassManager pcm = (POETClassManager) getLocalPersistenceManager().getClassManager();
		int [] slots = pcm.getSlotNums(getClassMetaData());

		for (int i = 0; i < nPeMembers; i++) {
			FieldMetaData fmd = getClassMetaData().getFieldMetaData(slots[i]);

			// prepare embedded slots for reading (recursively)
			if (fmd.getStoredEmbedded() && !fmd.getTypeMetaData().isCollection() && !fmd.getTypeMetaData().isBuiltIn() && !fmd.getSerialized()) {
				// An embedded object gets its own reader. It is prepared recursively, linked to
				// this handle by name, and queued for _readEmbeddedObject.
				POETEmbeddedObjectReader psor =
						pcm.makeEmbeddedReader(pcm.getClassMetaDataForField(fmd));
				psor.setDelegee(getDelegee());
				psor.initializeAccessor();
				embeddedSlotObjectReaders.add(psor);
				prepareEmbeddedMember(fmd.getName(), psor.getHdl());
			} else {
				// 0x80 marks a nullable type, 18 a serialized field
				boolean nullable = (fmd.getTypeMetaData().getId() & 0x80) != 0;
				int fieldType = fmd.getSerialized() ? 18 : fmd.getTypeMetaData().getId();
				// A nullable type keeps its 0x80 bit only when the field's null value is 0. That
				// is the same case in which the wrapper methods use the native wrapper reads. For
				// example, 0x80 | 8 = 136 becomes 8 when getNullValue() is nonzero.
				if (nullable && fmd.getNullValue() != 0)
					fieldType &= ~0x80;

				// Incremental fields register as type 26, overriding the serialized and nullable
				// choices above.
				if (fmd.getIncremental())
					fieldType = 26;

				// maps (22) are read through their entry class
				String itemType = fieldType == 22 ? getLocalPersistenceManager().
					getClassManager().getMapEntryClassMetaData(fmd).getName() :
					fmd.getItemType().getName();

				// Registers the field name, the resolved type code, its special flags and the item
				// type name with the native accessor.
				prepareMember(fmd.getName(), fieldType, fmd.getSpecialFlags(), itemType);
			}
		}
	}

	/**
	 * The check is repeated inside the lock on the transaction's sync object, so concurrent opens
	 * prepare the accessor only once. The embedded iterator is reset on every open, so reading
	 * starts again with the first embedded reader.
	 */
	protected void open(LocalStateManager sm, boolean create) {
		setDelegee(sm);
		if (hdl == 0) {
			synchronized (getTxn().getSyncObject()) {
				if (hdl == 0) {
					initializeAccessor();
				}
			}
		}
		// reset embedded slot reader iterator
		resetSlotIterator();
	}

	/**
	 * prepare an embedded member for access
	 *
	 * @param fieldName member name
	 * @param hdlER handle of the embedded object reader
	 */
	protected void prepareEmbeddedMember(String fieldName, int hdlER) {
		try {
			// The error message is prefixed with the class and field name so that a failure can be
			// placed.
			ObjectReaderMethods._prepareEmbeddedMember(fieldName, hdl, hdlER);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert("In (<embedded>)" + myClassMetaData.getName() + "." + fieldName + " ",
											 ex, bindingSupport());
		}
	}

	/**
	 * prepare a member for access
	 *
	 * @param fieldName member name
	 * @param fieldType member type
	 * @param fieldAccess
	 * @param itemTypeName item type name
	 */
	protected void prepareMember(String fieldName, int fieldType, int fieldAccess, String itemTypeName) {
		// BigDecimal, BigInteger and Locale item types are registered as String. This is why their
		// collection readers read strings and parse them.
		if ((bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))).getName().equals(itemTypeName)
			|| (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = classForName("java.math.BigInteger"))).getName().equals(itemTypeName)
			|| (localeClass != null ? localeClass : (localeClass = classForName("java.util.Locale"))).getName().equals(itemTypeName)) {
			// use base type string:
			itemTypeName = (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName();
		}

		ObjectReaderMethods._prepareMember(fieldName, fieldType, fieldAccess, itemTypeName, hdl);
	}

	public Object readArray(int fieldIndex) {
		// For arrays that are not user-embedded, the null element type sends the read to table
		// index 0, the references reader. The resulting collection then builds the array.
		return getCollectionForSlot(fieldIndex, null).createArray(null);
	}

	public Object readBlob(int fieldIndex) {
		return readBlobOrStorage(fieldIndex, 0);
	}

	protected Object readBlobOrStorage(int fieldIndex, int blobOrStorage) {
		try {
			// A zero blob handle means no blob, which gives null.
			int lhdl = ObjectReaderMethods._readBlob(hdl);
			return lhdl == 0 ? null : createBlob(getStateManager(), lhdl, blobOrStorage);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public Object[] readBlobs(int fieldIndex) {
		throw bindingSupport().unsupported("readBlobs");
	}

	protected Boolean readBooleanWrapper(int i, FieldMetaData fmd) {
		// A nonzero null value leaves the decision to the superclass. Otherwise the native wrapper
		// read returns a pair: index 0 holds the value and index 1 the null flag. So {true, true}
		// reads as null and {true, false} as TRUE.
		if (fmd.getNullValue() != 0)
			return super.readBooleanWrapper(i, fmd);
		boolean [] res = readNullBooleans();
		return res[1] ? null : new Boolean(res[0]);
	}

	public boolean[] readBooleans(int slotNo) {
		try {
			return unmarshalZ(ObjectReaderMethods._readBooleans(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Byte readByteWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readByteWrapper(i, fmd);
		byte [] res = readNullBytes();
		// Same pair layout as readBooleanWrapper, with any nonzero second element meaning null:
		// {7, 0} gives 7 and {7, 1} gives null. The char, double, float, int, long and short
		// wrappers follow this rule too.
		return res[1] != 0 ? null : new Byte(res[0]);
	}

	public byte[] readBytes(int slotNo) {
		try {
			return unmarshalB(ObjectReaderMethods._readBytes(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Character readCharWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readCharWrapper(i, fmd);
		char [] res = readNullChars();
		return res[1] != 0 ? null : new Character(res[0]);
	}

	public char[] readChars(int slotNo) {
		try {
			return unmarshalC(ObjectReaderMethods._readChars(hdl));
			} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Object readCollection(int slotNo) {
		// Stored-embedded collections are rebuilt from the native data using the field's type id,
		// its item type and its implementing class. Other collections are read as objects by the
		// superclass.
		if ( getClassMetaData().slotIsStoredEmbedded(slotNo) ) {
			return readEmbeddedCollection(
					getClassMetaData().getFieldMetaData(slotNo).getTypeMetaData().getId(),
					getClassMetaData().getFieldMetaData(slotNo).getItemType().getName(),
					getClassMetaData().getFieldMetaData(slotNo).getCollectionClassMetaData().getImplementator(), slotNo);
		} else {
			return readObject(slotNo);
		}
	}

	public Object readDate(int slot) {
		try {
			// The native call fills six ints, which TypeConverter turns into a TrackedDate or
			// null. A non-null date gets this reader's state manager.
			int[] res = new int[6];
			ObjectReaderMethods._readDate(hdl, res);
			TrackedDate result = TypeConverter.poetDateToDate(res);
			if (result != null)
				result.jdoReplaceStateManager(getDelegee());
			return result;
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Date readDateOnly(int slot) {
		try {
			int[] res = new int[3];
			// Date-only values use three ints.
			ObjectReaderMethods._readDateOnly(hdl, res);
			return TypeConverter.poetPtDateToDate(res);
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public Object readDates(int slot) {
		try {
			int[] res = unmarshalI(ObjectReaderMethods._readDates(hdl));
			boolean tracked=true;
			return TypeConverter.poetDateArrayToDateArray(res);
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Date [] readDatesOnly(int slot) {
		try {
			int[] res = unmarshalI(ObjectReaderMethods._readDatesOnly(hdl));
			return TypeConverter.poetPtDateArrayToDateArray(res);
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Double readDoubleWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readDoubleWrapper(i, fmd);
		double [] res = readNullDoubles();
		return res[1] != 0 ? null : new Double(res[0]);
	}

	public double[] readDoubles(int slotNo) {
		try {
			return unmarshalD(ObjectReaderMethods._readDoubles(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private java.util.Collection readEmbeddedCollection(int fieldType, String elementType, ClassMetaData itemClassData, int slot) {
		// Builds the collection object for the field type from the slot's native collection and
		// the current state manager.
		return getCollectionForSlot(slot, elementType).createCollection(getStateManager(), fieldType, itemClassData);
	}

	private Map readEmbeddedMap(String elementType, ClassMetaData itemClassData, int slot) {
		return getCollectionOfEmbedded(elementType).createMap(getStateManager(), itemClassData);
	}

	protected Float readFloatWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readFloatWrapper(i, fmd);
		float [] res = readNullFloats();
		return res[1] != 0 ? null : new Float(res[0]);
	}

	public float[] readFloats(int slotNo) {
		try {
			return unmarshalF(ObjectReaderMethods._readFloats(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Integer readIntWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readIntWrapper(i, fmd);
		int [] res = readNullInts();
		return res[1] != 0 ? null : new Integer(res[0]);
	}

	public int[] readInts(int slotNo) {
		try {
			return unmarshalI(ObjectReaderMethods._readInts(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Long readLongWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readLongWrapper(i, fmd);
		long [] res = readNullLongs();
		return res[1] != 0 ? null : new Long(res[0]);
	}

	public long[] readLongs(int slotNo) {
		try {
			return unmarshalL(ObjectReaderMethods._readLongs(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Object readMap(int slotNo) {
		// Only stored-embedded maps can be read. Their entries are read as embedded objects of the
		// map entry class.
		if (getClassMetaData().slotIsStoredEmbedded(slotNo)) {
			FieldMetaData fmd = getClassMetaData().getFieldMetaData(slotNo);
			return readEmbeddedMap(getLocalPersistenceManager().getClassManager().getMapEntryClassMetaData(fmd).getName(),
														 fmd.getMapClassMetaData().getImplementator(), slotNo);
		}

    throw bindingSupport().unsupported("non-embedded map");
	}

	private boolean [] readNullBooleans() {
		try {
			// Reads the native value/null-flag data for booleans; the wrapper methods read it as
			// pairs, and the collection readers box it via makeArrayOfWrappers.
			return unmarshalZ(ObjectReaderMethods._readBooleanWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private byte [] readNullBytes() {
		try {
			return unmarshalB(ObjectReaderMethods._readByteWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private char [] readNullChars() {
		try {
			return unmarshalC(ObjectReaderMethods._readCharWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private double [] readNullDoubles() {
		try {
			return unmarshalD(ObjectReaderMethods._readDoubleWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private float [] readNullFloats() {
		try {
			return unmarshalF(ObjectReaderMethods._readFloatWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private int [] readNullInts() {
		try {
			return unmarshalI(ObjectReaderMethods._readIntWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private long [] readNullLongs() {
		try {
			return unmarshalL(ObjectReaderMethods._readLongWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	private short [] readNullShorts() {
		try {
			return unmarshalS(ObjectReaderMethods._readShortWrappers(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public Referencable readReference() {
		try {
			// The native call fills the shared reference in place.
			ObjectReaderMethods._readReference(reusableRef.getReference(), hdl);
			return reusableRef;

		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public Object readSerialized(int slotNo) {
		Object obj = null;

		// The blob is read before the try block, so a failure here skips the finally block.
		LocalBlob blob = (LocalBlob) readBlob(slotNo);
		PersistenceCapable pc = getStateManager().getPersistenceCapable();
		try {
			AbstractBlob blobImpl = Blob._pt_make(blob);
			// An empty blob leaves obj null.
			if (blobImpl.getSize() > 0) {
				ObjectInputStream ois = new SerializedPersistentInputStream(blobImpl.getInputStream(), getLocalPersistenceManager());

				try {
					obj = ois.readObject();
				} finally {
					ois.close();
				}
			}
		} catch (OptionalDataException ex) {
			throw bindingSupport().runtime("Error attempting to read serialized field: optional data exception.");
		} catch (InvalidClassException ex) {
			// A persistent object that implements SerializedPersistentExceptionHandler may supply
			// the value itself when the class has changed or is missing. Otherwise the error
			// becomes a runtime binding exception.
			if ( pc instanceof SerializedPersistentExceptionHandler )
				obj = ((SerializedPersistentExceptionHandler)pc).
						handleInvalidClassException(slotNo, ex);
			else
				throw bindingSupport().runtime("Error attempting to read serialized field: serialized class type has changed or is invalid.");
		} catch (ClassNotFoundException ex) {
			if ( pc instanceof SerializedPersistentExceptionHandler )
				obj = ((SerializedPersistentExceptionHandler)pc).
						handleClassNotFoundException(slotNo, ex);
			else
				throw bindingSupport().runtime("Error attempting to read serialized field: serialized class type not found.");
		} catch (IOException ex) {
			throw bindingSupport().runtime("Error attempting to read serialized field: IO error");
		} catch (RuntimeException ex) {
			// Runtime exceptions pass through unchanged. Like every path after the blob read, they
			// still run the finally block, which reads a type 17 embedded collection described by
			// the TrackedArrayList metadata.
			throw ex;
		} finally {
			// eat stream obj
			readEmbeddedCollection(17, null,
														 getLocalPersistenceManager().getClassManager().getClassMetaData(
					(trackedArrayListClass != null ? trackedArrayListClass : (trackedArrayListClass = classForName("com.midaza.rt.db.tracked.TrackedArrayList"))).getName()), slotNo);
		}
		return obj;
	}

	protected Short readShortWrapper(int i, FieldMetaData fmd) {
		if (fmd.getNullValue() != 0)
			return super.readShortWrapper(i, fmd);
		short [] res = readNullShorts();
		return res[1] != 0 ? null : new Short(res[0]);
	}

	public short[] readShorts(int slotNo) {
		try {
			return unmarshalS(ObjectReaderMethods._readShorts(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	/**
	 * Same native blob read as readBlob, but tagged with code 1.
	 */
	public Object readStorage(int fieldIndex) {
		return readBlobOrStorage(fieldIndex, 1);
	}

	public String[] readStrings(int slotNo) {
		try {
			return unmarshalString(ObjectReaderMethods._readStrings(hdl));
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Time readTime(int slot) {
		try {
			int[] res = new int[3];
			ObjectReaderMethods._readTime(hdl, res);
			return TypeConverter.poetPtTimeToTime(res);
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	protected Time[] readTimes(int slot) {
		try {
			int[] res = unmarshalI(ObjectReaderMethods._readTimes(hdl));
			return TypeConverter.poetTimeArrayToTimeArray(res);
		} catch(LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	/**
	 * Each replacing*Field method reads the next scalar from the handle. pc and fieldNo are not
	 * passed to the native side.
	 */
	public boolean replacingBooleanField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readBoolean(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public byte replacingByteField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readByte(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public char replacingCharField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readChar(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public double replacingDoubleField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readDouble(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public float replacingFloatField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readFloat(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public int replacingIntField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readInt(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public long replacingLongField(PersistenceCapable pc, int fieldNo) {
		try {
			return ObjectReaderMethods._readLong(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public short replacingShortField(PersistenceCapable pc, int fieldNo) {
		try {
			// The native short read is cast to short.
			return (short) ObjectReaderMethods._readShort(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	public String replacingStringField(PersistenceCapable pc, int fieldNo) {
		try {
			// Serialized string fields are read through the blob path and cast to String.
			if ( myClassMetaData.getFieldMetaData(fieldNo).getSerialized() ) {
				return (String) readSerialized (fieldNo);
			}
			return ObjectReaderMethods._readString(hdl);
		} catch (LibraryRuntimeException ex) {
			throw ExceptionConverter.convert(ex, bindingSupport());
		}
	}

	/**
	 * reset embedded slot reader iterator
	 */
	protected final void resetSlotIterator() {
		embeddedSlotORIterator = null;
	}

	/**
	 * Stores the native handle. A nonzero value tells open that the accessor is prepared.
	 */
	protected final void setHdl(int hdl) {
		this.hdl = hdl;
	}

	/**
	 * This and the other unmarshal helpers return their argument unchanged.
	 */
	private byte [] unmarshalB(byte [] v) {
		return v;
	}

	private char [] unmarshalC(char [] v) {
		return v;
	}

	private double [] unmarshalD(double [] v) {
		return v;
	}

	private float [] unmarshalF(float [] v) {
		return v;
	}

	private int [] unmarshalI(int [] v) {
		return v;
	}

	private long [] unmarshalL(long [] v) {
		return v;
	}

	private short [] unmarshalS(short [] v) {
		return v;
	}

	public static String[] unmarshalString(String[] v) {
		return v;
	}

	private boolean [] unmarshalZ(boolean [] v) {
		return v;
	}
}

/*
 * Stores collections and maps of embedded objects in a native backend that is addressed by integer
 * handles. To write, each element's fields (the slot numbers in fields) are copied into a reusable
 * embedded writer, and the writer's handle is appended to the collection. To read, the backend
 * places each element into a reader, which instantiates the object and fills its fields. Every
 * write runs between startWriting and endWriting, and every read starts with startReading. Lazily
 * initialized collections and maps exchange their pending arrays directly instead of iterating.
 * All readers and writers use the outermost state manager as their container.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.CollectionOfEmbeddedMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.db.tracked.LazyInitializableMap;
import com.midaza.rt.metadata.ClassMetaData;

import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

public class POETCollectionOfEmbedded extends Collection {

	/**
	 * Native handle of the backing collection, passed to every backend call; query temporarily
	 * swaps in a result handle and restores this value afterwards.
	 */
	private int collectionHdl;
	/**
	 * Container state manager handed to every embedded reader and writer, and to the insert,
	 * provideFields and fill calls.
	 */
	private LocalStateManager outermost;
	/**
	 * Slot numbers taken from the element class metadata; provideFields copies exactly these
	 * fields of each element.
	 */
	private int[] fields;

	// package visible constructor
	protected POETCollectionOfEmbedded(int hdl, String type, LocalStateManager c_smGen) {
		super(c_smGen.getLocalPersistenceManager());
		collectionHdl = hdl;

		// The type name is resolved to classId, whose metadata yields the slot numbers stored in
		// fields.
		POETClassManager cm = (POETClassManager)getPersistenceManager().getClassManager();
		classId = cm.getClassId(type);

		fields = cm.getSlotNums(cm.getClassMetaData(classId));
		outermost = c_smGen;
	}

	/**
	 * Rewrites the whole collection, so a null argument still runs startWriting(0) and endWriting.
	 * The finally block ends the write and disposes the writer even if an element fails.
	 */
	private void _assign(java.util.Collection coll) {
		POETEmbeddedObjectWriter writer = getEmbeddedElementWriter();
		try {
			// lazily initialized collections hand over their pending elements directly
			if (coll instanceof LazyInitializableCollection && ((LazyInitializableCollection)coll).tempGet() != null) {
				// The pending array set by tempSet is written as is, so its length is the element
				// count.
				Object[] array = (Object[])((LazyInitializableCollection)coll).tempGet();
				startWriting(array.length);
				for (int i = 0; i < array.length; i++)
					_write(writer, array[i]);
			} else {
				int size;
				java.util.Iterator iter;

				if (coll != null) {
					size = coll.size();
					iter = coll.iterator();
				} else {
					size = 0;
					iter = null;
				}

				// The capacity is the element count known beforehand, and zero when coll is null.
				startWriting(size);
				if (iter != null)
					while (iter.hasNext())
						_write(writer, iter.next());
			}
		} finally {
			endWriting();
			writer.dispose();
		}
	}

	/**
	 * Converts the value to its persistent form, copies the configured fields into the writer, and
	 * appends the writer's handle. The writer is closed in finally so the same writer can take the
	 * next element.
	 */
	private void _write(POETEmbeddedObjectWriter writer, Object value) {
		PersistenceCapable pc = getPersistenceManager().cast2persistent(value);

		// A null result from cast2persistent stops the write with a runtime error and leaves the
		// remaining elements unwritten.
		if (pc == null)
			throw getPersistenceManager()
					.bindingSupport()
					.runtime("attempt to write embedded element that is null");

		try {
			writer.openForInsert(outermost);
			writer.provideFields(pc, outermost, fields);
			// The slot iterator is reset after provideFields, before the handle is passed to the
			// backend.
			writer.resetSlotIterator();
			writeElement(writer.getHdl());
		} finally {
			writer.close();
		}
	}

	/**
	 * Replaces the collection contents with embedded copies of the elements
	 * of the given array.
	 * 
	 * @param o
	 *            The array of objects to write into the collection.
	 */
	public void assign(Object o) {
		if (o == null) {
			_assign(null); // just to remove old contents
		} else {
			POETEmbeddedObjectWriter writer = getEmbeddedElementWriter();
			try {
				// The argument must be an Object[]; its length becomes the capacity given to
				// startWriting.
				Object[] a = (Object[])o;
				int size = a.length;
				startWriting(size);
				for (int i = 0; i < size; i++)
					_write(writer, a[i]);
			} finally {
				endWriting();
				writer.dispose();
			}
		}
	}

	/**
	 * Replaces the collection contents with embedded copies of the elements
	 * of the given collection.
	 * 
	 * @param coll
	 *            The objects to write into the collection.
	 */
	public void assign(java.util.Collection coll) {
		if (coll == null)
			_assign(null); // just to remove old contents
		else {
			checkCollection(coll);
			_assign(coll);
		}
	}

	/**
	 * Follows the same steps as the one-argument overload.
	 */
	public void assign(java.util.Collection coll, boolean newElements) {
		if (coll == null)
			_assign(null); // just to remove old contents
		else {
			checkCollection(coll);
			_assign(coll);
		}
	}

	/**
	 * Replaces the collection contents with embedded map entries built from
	 * the given map.
	 * 
	 * @param m
	 *            The map whose entries are written into the collection.
	 */
	public void assign(java.util.Map m) {
		POETEmbeddedObjectWriter writer = getEmbeddedElementWriter();
		// A single MapEntry is reinitialized for each pair; this works because _write copies its
		// fields into the writer before the next init.
		MapEntry entry = new MapEntry();
		if (m instanceof LazyInitializableMap && ((LazyInitializableMap)m).tempKeysGet() != null) {
			try {
				// keys and values are parallel arrays, with values[i] paired with keys[i], so
				// values must be at least as long as keys.
				Object[] keys = (Object[])((LazyInitializableMap)m).tempKeysGet();
				Object[] values = (Object[])((LazyInitializableMap)m).tempValuesGet();
				startWriting(keys.length);
				writer.openForInsert(outermost);
				for (int i = 0; i < keys.length; ++i) {
					entry.init(keys[i], values[i]);
					_write(writer, entry);
				}
			} finally {
				endWriting();
				writer.dispose();
			}
		} else {
			if (m != null)
				checkMap(m);

			try {
				// A null map writes zero entries, which replaces the old contents with an empty
				// collection.
				startWriting(m == null ? 0 : m.size());
				if (m != null) {
					Iterator itr = m.entrySet().iterator();
					writer.openForInsert(outermost);
					while (itr.hasNext()) {
						Map.Entry e = (Map.Entry)itr.next();
						entry.init(e.getKey(), e.getValue());
						_write(writer, entry);
					}
				}
			} finally {
				endWriting();
				writer.dispose();
			}
		}
	}

	/**
	 * Creates an array holding all elements in the collection.
	 * 
	 * @param cmd
	 *            Class metadata of the element type, or null to use the item type.
	 * @return Array containing collection elements.
	 */
	public Object createArray(com.midaza.rt.metadata.ClassMetaData cmd) {
		// startReading returns the element count and may also set classId for the first time.
		int size = startReading();
		if (cmd == null) {
			// With no metadata given, the array is typed by getItemType.
			cmd = getPersistenceManager().getClassManager().getClassMetaData(getItemType());
		}
		Object[] result = (Object[])getPersistenceManager().newArray(cmd, size);
		POETEmbeddedObjectReader reader = getEmbeddedElementReader();
		try {
			for (int i = 0; i < size; ++i)
				result[i] = fillElement(reader);
		} finally {
			reader.dispose();
		}
		endReading();

		return result;
	}

	protected void endReading() {}

	/**
	 * Closes the write session opened by startWriting, and converts backend failures into binding
	 * exceptions.
	 */
	protected void endWriting() {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		try {
			CollectionOfEmbeddedMethods._endWriting(txn.hdl, collectionHdl);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
		}
	}

	/**
	 * The backend must first load the next element into the reader handle; only then is the object
	 * instantiated and its fields filled. The slot iterator is reset between these steps.
	 */
	private PersistenceCapable fillElement(POETEmbeddedObjectReader reader) {
		initializeEmbeddedElement(reader.getHdl());
		PersistenceCapable result = (PersistenceCapable)reader
				.instantiateEmbeddedObject();
		reader.resetSlotIterator();
		reader.fill(outermost, result);
		return result;
	}

	/**
	 * Every stored element must be a MapEntry. A lazy map receives parallel key and value arrays
	 * through tempSet; any other map gets put calls, so for a duplicate key the later entry wins.
	 */
	protected void fillMap(java.util.Map coll) {
		int size = startReading();
		POETEmbeddedObjectReader reader = getEmbeddedElementReader();
		try {
			if (coll instanceof LazyInitializableMap) {
				Object[] keys = new Object[size];
				Object[] values = new Object[size];
				for (int i = 0; i < size; ++i) {
					MapEntry mentry = (MapEntry)fillElement(reader);
					keys[i] = mentry.getKey();
					values[i] = mentry.getValue();
				}
				((LazyInitializableMap)coll).tempSet(keys, values);
			} else
				for (int i = 0; i < size; ++i) {
					MapEntry mentry = (MapEntry)fillElement(reader);
					coll.put(mentry.getKey(), mentry.getValue());
				}
		} finally {
			reader.dispose();
		}
		endReading();
	}

	private POETEmbeddedObjectReader getEmbeddedElementReader() {
		POETClassManager cm = (POETClassManager)getPersistenceManager()
				.getClassManager();
		ClassMetaData classMeta = cm.getClassMetaData(classId);

		// Without metadata for classId no reader can be built, so the error names the id.
		if (classMeta == null)
			throw getPersistenceManager().bindingSupport().runtime(
					"No runtime class available for class id '" + classId
							+ "'.");

		POETEmbeddedObjectReader reader = cm.makeEmbeddedReader(classMeta);
		// The container must be set before initializeAccessor runs.
		reader.setContainerStateManager(outermost);
		reader.initializeAccessor();
		return reader;
	}
	
	private POETEmbeddedObjectWriter getEmbeddedElementWriter() {
		POETClassManager cm = (POETClassManager)getPersistenceManager()
				.getClassManager();
		ClassMetaData classMeta = cm.getClassMetaData(classId);

		if (classMeta == null)
			throw getPersistenceManager().bindingSupport().runtime(
					"No runtime class available for class id '" + classId
							+ "'.");

		POETEmbeddedObjectWriter writer = cm.makeEmbeddedWriter(classMeta);
		writer.setContainerStateManager(outermost);
		writer.initializeAccessor();
		return writer;
	}

	protected void initializeEmbeddedElement(int attrHdl) {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		try {
			// Loads the next element of this collection into the embedded object with handle
			// attrHdl.
			CollectionOfEmbeddedMethods._readElement(txn.hdl, txn.db.hdl, attrHdl, collectionHdl);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
		}
	}

	/**
	 * Execute query defined by query text on collection.
	 * 
	 * @param queryText
	 *            Query to be executed on the collection.
	 * @param previous
	 *            True if the previous collection handle is disposed after the query.
	 * 
	 */
	public java.util.Collection query(String queryText, boolean previous) {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		// Synchronizing on the transaction's sync object keeps other users of that transaction out
		// while collectionHdl points at the query result.
		synchronized (txn.getSyncObject())
		{
			try {
				int oldHdl = collectionHdl;
				try {
					// The query runs over this collection against a set built for classId, and its
					// result handle temporarily becomes collectionHdl.
					collectionHdl = CollectionMethods._query(txn.hdl, queryText,
							collectionHdl, CollectionMethods._constructSet(
									txn.db.hdl, txn.hdl, classId));
				} finally {
					if (previous)
						CollectionMethods._dispose(txn.hdl, oldHdl);
				}

				java.util.Collection result = null;
				String lowercaseQuery = queryText.toLowerCase();
				// Ordering is detected by " order " with surrounding spaces, ignoring case. For
				// example, "x order by y" yields an ordered array, while "ORDER BY y" at the very
				// start has no leading space and yields a bag.
				if (lowercaseQuery.indexOf(" order ") >= 0)
					result = createArrayOfObject();
				else {
					result = createBag();
				}

				// The result handle is released once its contents have been copied, and the
				// previous handle is restored.
				CollectionMethods._dispose(txn.hdl, collectionHdl);
				collectionHdl = oldHdl;
				return result;
			} catch (LibraryRuntimeException e) {
				throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
			}
		}
	}

	/**
	 * Fill given java.util.Collection with all elements from collection.
	 * 
	 * @param coll
	 *            Collection object to be filled with collection elements.
	 * @param size
	 *            Number of elements to read.
	 */
	protected void readCollectionContent(java.util.Collection coll, int size) {
		// size is supplied by the caller. A lazy collection gets one array through tempSet; other
		// collections get one add call per element, in backend order.
		POETEmbeddedObjectReader reader = getEmbeddedElementReader();
		try {
			if (coll instanceof LazyInitializableCollection) {
				Object[] array = new Object[size];
				for (int i = 0; i < size; ++i) {
					Object value = fillElement(reader);
					array[i] = value;
				}
				((LazyInitializableCollection)coll).tempSet(array);
			} else
				for (int i = 0; i < size; ++i) {
					Object value = fillElement(reader);
					coll.add(value);
				}
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Embedded elements are read only through fillElement.
	 */
	protected PersistenceCapable readElement() {
		throw getPersistenceManager().bindingSupport().runtime(
				"embedded types are not referencable");
	}

	protected int startReading() {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		try {
			int size = CollectionOfEmbeddedMethods._startReading(txn.hdl, collectionHdl);
			// A classId of 0 means the type is not yet known, so it is fetched from the backend
			// handle on the first read.
			if (classId == 0)
				this.classId = CollectionMethods._getClassId(txn.hdl, collectionHdl);
			return size;
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
		}
	}

	protected void startWriting(int maxCapacity) {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		try {
			// maxCapacity is the number of elements the caller is about to write.
			CollectionOfEmbeddedMethods._startWriting(txn.hdl, collectionHdl, maxCapacity);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
		}
	}

	/**
	 * Writes the element with the given handle into the collection.
	 * 
	 * @param instanceHdl
	 *            Handle to collection element to be inserted to collection.
	 */
	protected void writeElement(int instanceHdl) {
		POETTransaction txn = (POETTransaction)getPersistenceManager()
				.getTransaction();
		try {
			// A zero handle is rejected before the backend is called.
			if (instanceHdl == 0)
				throw getPersistenceManager().bindingSupport().runtime(
						"writeElement for null.");

			CollectionOfEmbeddedMethods._writeElement(txn.hdl, instanceHdl, collectionHdl);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, getPersistenceManager().bindingSupport());
		}
	}

	protected void writeElement(Referencable ref) {
		throw new RuntimeException("not implemented. ");
	}
}

package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.tracked.LazyInitializableCollection;

import javax.jdo.spi.PersistenceCapable;

/**
 * A collection that an object stores as references to other objects, or as values that are
 * no objects (e.g. the elements of an Integer[] field); the kernel holds it behind a handle.
 */
public class POETCollection extends Collection {
	protected int collectionHdl;

	public POETCollection(LocalPersistenceManager pm, int collectionHdl, int classId) {
		super(pm);
		this.collectionHdl = collectionHdl;
		this.classId = classId;
	}

	int txnHdl() {
		LocalTransaction t = getPersistenceManager().getTransaction();
		return t instanceof POETTransaction ? ((POETTransaction) t).getHdl() : 0;
	}

	int dbHdl() {
		return ((POETDatabase) getPersistenceManager().getDatabase()).getHdl();
	}

	RuntimeException convert(LibraryRuntimeException e) {
		return ExceptionConverter.convert(e, getPersistenceManager());
	}

	protected int startReading() {
		try {
			return CollectionMethods._size(txnHdl(), collectionHdl);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	/**
	 * The element at index: the object referenced, null, or the value.
	 */
	Object element(int index) {
		Object e = CollectionMethods._getElement(txnHdl(), collectionHdl, index);
		if (e instanceof int[]) {
			int[] r = (int[]) e;
			return r[3] == 0 ? null : getPersistenceManager().getObject(new LookupReference(r[0], r[1], (short) r[2], r[3]));
		}
		return e;
	}

	protected void readCollectionContent(java.util.Collection coll, int size) {
		try {
			Object[] elements = new Object[size];
			for (int i = 0; i < size; i++)
				elements[i] = element(i);
			addAll(coll, elements);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	protected Object newArray(int size) {
		try {
			String itemType = CollectionMethods._getItemType(txnHdl(), collectionHdl);
			if (itemType != null)
				return java.lang.reflect.Array.newInstance(
					getPersistenceManager().getLocalPersistenceManagerFactory().loadUserClass(itemType), size);
		} catch (ClassNotFoundException e) {
			// an array of objects does
		}
		return super.newArray(size);
	}

	protected void startWriting(int maxCapacity) {
		try {
			CollectionMethods._clear(txnHdl(), collectionHdl);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	protected void endWriting() {
	}

	protected void writeElement(Referencable ref) {
		try {
			if (ref == null)
				CollectionMethods._addReference(txnHdl(), collectionHdl, 0, 0, (short) 0, 0);
			else
				CollectionMethods._addReference(txnHdl(), collectionHdl, ref._pt_getBlkId(), ref._pt_getLVal(),
												ref._pt_getHVal(), ref._pt_getClassId());
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}

	/**
	 * Writes an element: a persistence capable object (made persistent) or an object id as a
	 * reference, anything else as a value.
	 */
	private void write(Object element, boolean isOid) {
		if (element == null) {
			writeElement((Referencable) null);
		} else if (isOid && element instanceof Referencable) {
			writeElement((Referencable) element);
		} else if (element instanceof PersistenceCapable) {
			writeElement(getPersistenceManager().makePersistentNoAssertGetStateManager((PersistenceCapable) element, false)
							 .getRef());
		} else {
			try {
				CollectionMethods._addValue(txnHdl(), collectionHdl, element);
			} catch (LibraryRuntimeException e) {
				throw convert(e);
			}
		}
	}

	/**
	 * Replaces the elements with those of an array (null empties the collection).
	 */
	public void assign(Object array) {
		Object[] a = (Object[]) array;
		startWriting(a == null ? 0 : a.length);
		if (a != null)
			for (int i = 0; i < a.length; i++)
				write(a[i], false);
		endWriting();
	}

	/**
	 * Replaces the elements with those of a collection; the pending elements of a lazily
	 * initialized collection are taken as they are.
	 * @param isOids whether the elements are object ids
	 */
	public void assign(java.util.Collection coll, boolean isOids) {
		Object[] a;
		if (coll == null)
			a = new Object[0];
		else if (coll instanceof LazyInitializableCollection && ((LazyInitializableCollection) coll).tempGet() != null)
			a = (Object[]) ((LazyInitializableCollection) coll).tempGet();
		else {
			checkCollection(coll);
			a = coll.toArray();
		}
		startWriting(a.length);
		for (int i = 0; i < a.length; i++)
			write(a[i], isOids);
		endWriting();
	}
}

package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.CollectionHelper;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.tracked.LazyInitializableCollection;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * The base of the collections that an object of the native kernel stores: the values of a
 * collection, array or map field are read into the collection classes of the runtime and written
 * from them. A subclass reads (startReading, readCollectionContent, endReading) and writes
 * (startWriting, writeElement, endWriting, assign) in its own way.
 */
public abstract class Collection {
	/** The class id of the elements, 0 when unknown or not a class. */
	protected int classId;
	private final LocalPersistenceManager pm;

	protected Collection(LocalPersistenceManager pm) {
		this.pm = pm;
	}

	public LocalPersistenceManager getPersistenceManager() {
		return pm;
	}

	/**
	 * The name of the class of the elements, java.lang.Object when unknown.
	 */
	public String getItemType() {
		return classId == 0 ? GlobalMetaData.OBJECT_CLASS_NAME : pm.getClassManager().getClassName(classId);
	}

	/**
	 * Rejects a collection that cannot be stored (a sorted one with a comparator).
	 */
	public void checkCollection(java.util.Collection c) {
		CollectionHelper.checkCollection(c, pm);
	}

	public void checkMap(Map m) {
		CollectionHelper.checkMap(m, pm);
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Starts reading; returns the number of elements.
	 */
	protected abstract int startReading();

	protected void endReading() {
	}

	/**
	 * Reads size elements into the collection (a lazily initialized one takes them at once).
	 */
	protected abstract void readCollectionContent(java.util.Collection coll, int size);

	/**
	 * Reads the entries of a map; only collections of entries have them.
	 */
	protected void fillMap(Map map) {
		throw pm.bindingSupport().unsupported("map from a collection of references");
	}

	protected void initializeEmbeddedElement(int elementHdl) {
	}

	/**
	 * The elements in order, as a list.
	 */
	public java.util.Collection createArrayOfObject() {
		int size = startReading();
		List result = new ArrayList(size);
		readCollectionContent(result, size);
		endReading();
		return result;
	}

	/**
	 * The elements as a bag (a collection that allows duplicates).
	 */
	public java.util.Collection createBag() {
		return createArrayOfObject();
	}

	/**
	 * The elements as an array of the class, or of the item type if cmd is null.
	 */
	public Object createArray(ClassMetaData cmd) {
		java.util.Collection elements = createArrayOfObject();
		Object result = cmd != null ? pm.newArray(cmd, elements.size()) : newArray(elements.size());
		int i = 0;
		for (java.util.Iterator it = elements.iterator(); it.hasNext(); i++)
			Array.set(result, i, it.next());
		return result;
	}

	/**
	 * An array of the item type.
	 */
	protected Object newArray(int size) {
		try {
			return Array.newInstance(pm.getLocalPersistenceManagerFactory().loadUserClass(getItemType()), size);
		} catch (ClassNotFoundException e) {
			return new Object[size];
		}
	}

	/**
	 * A new collection of the class cmd (a tracked collection class), owned by sm.
	 */
	public java.util.Collection createCollection(LocalStateManager sm, int typeId, ClassMetaData cmd) {
		int size = startReading();
		java.util.Collection result = (java.util.Collection) cmd.newInstance();
		readCollectionContent(result, size);
		endReading();
		if (result instanceof PersistenceCapable)
			((PersistenceCapable) result).jdoReplaceStateManager(sm);
		return result;
	}

	/**
	 * A new map of the class cmd (a tracked map class), owned by sm.
	 */
	public Map createMap(LocalStateManager sm, ClassMetaData cmd) {
		Map result = (Map) cmd.newInstance();
		fillMap(result);
		if (result instanceof PersistenceCapable)
			((PersistenceCapable) result).jdoReplaceStateManager(sm);
		return result;
	}

	/**
	 * Adds the elements read to the collection, at once for a lazily initialized one.
	 */
	protected static void addAll(java.util.Collection coll, Object[] elements) {
		if (coll instanceof LazyInitializableCollection)
			((LazyInitializableCollection) coll).tempSet(elements);
		else
			for (int i = 0; i < elements.length; i++)
				coll.add(elements[i]);
	}

	// ------------------------------------------------------------------ nullable values

	/**
	 * The wrappers of pairs of value and null flag: {7, 0, 0, 1} gives {7, null}.
	 */
	public static Object[] makeArrayOfWrappers(boolean[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] ? null : Boolean.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(byte[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Byte.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(char[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Character.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(short[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Short.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(int[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Integer.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(long[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Long.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(float[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Float.valueOf(pairs[2 * i]);
		return r;
	}

	public static Object[] makeArrayOfWrappers(double[] pairs) {
		Object[] r = new Object[pairs.length / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = pairs[2 * i + 1] != 0 ? null : Double.valueOf(pairs[2 * i]);
		return r;
	}
}

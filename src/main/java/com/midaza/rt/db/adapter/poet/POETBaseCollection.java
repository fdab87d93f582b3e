package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.LocalPersistenceManager;

/**
 * A collection of values (numbers, strings, dates...) that was read from an object at once; it
 * is only read.
 */
public class POETBaseCollection extends Collection {
	private final Object[] values;

	public POETBaseCollection(LocalPersistenceManager pm, Object[] values) {
		super(pm);
		this.values = values == null ? new Object[0] : values;
	}

	protected int startReading() {
		return values.length;
	}

	protected void readCollectionContent(java.util.Collection coll, int size) {
		addAll(coll, (Object[]) values.clone());
	}

	protected Object newArray(int size) {
		return java.lang.reflect.Array.newInstance(values.getClass().getComponentType(), size);
	}
}

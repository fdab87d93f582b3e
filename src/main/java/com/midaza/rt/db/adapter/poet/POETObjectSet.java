package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.CollectionMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.LocalPersistenceManager;

/**
 * A new, empty set of references to objects of a class, kept by the kernel.
 */
public class POETObjectSet extends POETCollection {
	public POETObjectSet(LocalPersistenceManager pm, int classId) {
		super(pm, 0, classId);
		try {
			collectionHdl = CollectionMethods._constructSet(dbHdl(), txnHdl(), classId);
		} catch (LibraryRuntimeException e) {
			throw convert(e);
		}
	}
}

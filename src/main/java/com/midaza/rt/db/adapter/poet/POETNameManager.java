/*
 * Binds, unbinds, looks up and lists object names through the kernel's name methods. Each call
 * passes the database handle and the current transaction's handle, and kernel failures are
 * converted against the persistence manager.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.backend.poet.NameMethods;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;

import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

/**
 * The named roots of a persistence manager: names bound to objects in the kernel, changed in
 * the transaction and stored at its commit.
 */
public class POETNameManager {
	private final LocalPersistenceManager pm;

	public POETNameManager(LocalPersistenceManager pm) {
		this.pm = pm;
	}

	private int dbHdl() {
		return ((POETDatabase) pm.getDatabase()).getHdl();
	}

	/**
	 * A transaction that is not a POETTransaction is passed to the kernel as handle 0.
	 */
	private int txnHdl() {
		return pm.getTransaction() instanceof POETTransaction ? ((POETTransaction) pm.getTransaction()).getHdl() : 0;
	}

	public void bind(PersistenceCapable pc, String name) {
		// The kernel binds the name to the object id's four parts, not to the object.
		Referencable ref = LocalPersistenceManager.getInternalObjectId(pc);
		try {
			NameMethods._bind(name, ref._pt_getBlkId(), ref._pt_getLVal(), ref._pt_getHVal(), ref._pt_getClassId(), dbHdl(),
							  txnHdl());
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
	}

	public void unbind(String name) {
		try {
			NameMethods._unbind(name, dbHdl(), txnHdl());
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
	}

	/**
	 * The reference bound to the name, or null.
	 */
	public Object lookup(String name) {
		// The kernel fills the four slots in the order bind passes them: block id, low value, high
		// value, class id.
		int[] ref = new int[4];
		try {
			if (!NameMethods._lookup(name, ref, dbHdl(), txnHdl()))
				return null;
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
		// Only the reference is built; the object itself is not fetched here.
		return new LookupReference(ref[0], ref[1], (short) ref[2], ref[3]);
	}

	public Iterator getObjectNames() {
		try {
			return new NameIterator(NameMethods._getNames(dbHdl(), txnHdl()));
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, pm);
		}
	}

	/**
	 * Nothing is held between transactions.
	 */
	public void terminate() {
	}
}

/*
 * Wraps the cursor and lookup calls of an extent in ReconnectingTransaction.call. Each runs under
 * the shared reconnect lock, and one that fails because the connection was lost is run again after
 * the database reconnects, unless its transaction cannot be restored. The database and transaction
 * are fetched from the extent's persistence manager on each call, and no state of its own is kept
 * between calls.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETExtent;
import com.midaza.rt.db.adapter.poet.POETTransaction;

/**
 * An extent that reconnects when the connection was lost and goes on.
 */
public class ReconnectingExtent extends POETExtent {
	public ReconnectingExtent(LocalPersistenceManager pm, String className, boolean subclasses) {
		super(pm, className, subclasses);
	}

	/**
	 * Cast because call needs the kernel database, from which it gets the reconnect adapter and
	 * the disconnect test.
	 */
	private POETDatabase db() {
		return (POETDatabase) getLocalPersistenceManager().getDatabase();
	}

	private POETTransaction txn() {
		return (POETTransaction) getLocalPersistenceManager().getTransaction();
	}

	public boolean hasNext() {
		return ReconnectingTransaction.call(db(), txn(), new ReconnectingTransaction.Operation<Boolean>() {
			public Boolean run() {
				return ReconnectingExtent.super.hasNext();
			}
		});
	}

	public int size() {
		return ReconnectingTransaction.call(db(), txn(), new ReconnectingTransaction.Operation<Integer>() {
			public Integer run() {
				return ReconnectingExtent.super.size();
			}
		});
	}

	public Referencable currentRef() {
		return ReconnectingTransaction.call(db(), txn(), new ReconnectingTransaction.Operation<Referencable>() {
			public Referencable run() {
				return ReconnectingExtent.super.currentRef();
			}
		});
	}

	public boolean findKey(Identifiable id) {
		return ReconnectingTransaction.call(db(), txn(), new ReconnectingTransaction.Operation<Boolean>() {
			public Boolean run() {
				return ReconnectingExtent.super.findKey(id);
			}
		});
	}
}

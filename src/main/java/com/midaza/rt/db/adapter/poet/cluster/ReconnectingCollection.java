/*
 * Runs the start of reading a reference collection through ReconnectingTransaction.call, so a read
 * that fails on a lost connection is tried again after a reconnect.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETCollection;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETTransaction;

/**
 * A collection of references that reconnects when the connection was lost before it is read.
 */
public class ReconnectingCollection extends POETCollection {
	public ReconnectingCollection(LocalPersistenceManager pm, int collectionHdl, int classId) {
		super(pm, collectionHdl, classId);
	}

	protected int startReading() {
		// Any other failure, or one in a transaction that cannot be restored, is thrown unchanged.
		return ReconnectingTransaction.call((POETDatabase) getPersistenceManager().getDatabase(),
											(POETTransaction) getPersistenceManager().getTransaction(),
											new ReconnectingTransaction.Operation<Integer>() {
			public Integer run() {
				return ReconnectingCollection.super.startReading();
			}
		});
	}
}

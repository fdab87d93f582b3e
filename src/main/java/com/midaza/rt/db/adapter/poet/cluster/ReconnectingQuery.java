/*
 * Runs OQL queries through ReconnectingTransaction.call, so an execute that fails on a lost
 * connection is run again, with the same query and parameters, after a reconnect.
 */
package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETQuery;
import com.midaza.rt.db.adapter.poet.POETTransaction;

/**
 * An OQL query that reconnects when the connection was lost and runs again.
 */
public class ReconnectingQuery extends POETQuery {
	/**
	 * Kept to reach the database and current transaction on each execute.
	 */
	private final LocalPersistenceManager pm;

	public ReconnectingQuery(LocalPersistenceManager pm) {
		super(pm);
		this.pm = pm;
	}

	public Object execute(String query, Object[] parameters) {
		return ReconnectingTransaction.call((POETDatabase) pm.getDatabase(), (POETTransaction) pm.getTransaction(),
											new ReconnectingTransaction.Operation<Object>() {
			public Object run() {
				return ReconnectingQuery.super.execute(query, parameters);
			}
		});
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETObjectReader;
import com.midaza.rt.db.adapter.poet.POETTransaction;
import com.midaza.rt.metadata.ClassMetaData;

import javax.jdo.spi.PersistenceCapable;

/**
 * An object reader that reconnects when the connection was lost and reads again; the
 * transaction must be restorable.
 */
public class ReconnectingObjectReader extends POETObjectReader {
	public ReconnectingObjectReader(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
	}

	public synchronized void fill(LocalStateManager sm, PersistenceCapable pc) {
		ReconnectingTransaction.run((POETDatabase) sm.getLocalPersistenceManager().getDatabase(),
									(POETTransaction) sm.getTransaction(), new Runnable() {
			public void run() {
				ReconnectingObjectReader.super.fill(sm, pc);
			}
		});
	}
}

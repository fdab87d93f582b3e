package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETObjectWriter;
import com.midaza.rt.db.adapter.poet.POETTransaction;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * An object writer that reconnects when the connection was lost before the object is written,
 * and writes it then; the transaction must be restorable.
 */
public class ReconnectingObjectWriter extends POETObjectWriter {
	private final POETDatabase db;

	public ReconnectingObjectWriter(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
		this.db = db;
	}

	public void openForInsert(LocalStateManager sm) {
		ReconnectingTransaction.run(db, (POETTransaction) sm.getTransaction(), new Runnable() {
			public void run() {
				ReconnectingObjectWriter.super.openForInsert(sm);
			}
		});
	}

	public void openForUpdate(LocalStateManager sm) {
		ReconnectingTransaction.run(db, (POETTransaction) sm.getTransaction(), new Runnable() {
			public void run() {
				ReconnectingObjectWriter.super.openForUpdate(sm);
			}
		});
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETTransaction;

import java.util.function.Supplier;

/**
 * A transaction on a database that reconnects by itself: an operation that fails because the
 * connection to the server was lost reconnects the database (restoring the transactions that
 * can be restored, see {@link POETReconnect}) and is tried again.
 */
public class ReconnectingTransaction extends POETTransaction {
	private boolean flushed;

	public ReconnectingTransaction(POETDatabase db) {
		super(db);
	}

	public ReconnectingTransaction(POETDatabase db, LocalPersistenceManager pm) {
		super(db, pm);
	}

	/**
	 * Whether changes were written to the server before the commit (flush, checkpoint); such a
	 * transaction cannot be restored after a disconnect.
	 */
	public boolean isFlushed() {
		return flushed;
	}

	/**
	 * Runs op under the shared reconnect lock; if the connection was lost, reconnects and runs it
	 * again. A transaction that cannot be restored gets the failure.
	 */
	static <T> T call(POETDatabase db, POETTransaction txn, Supplier<T> op) {
		POETReconnect reconnect = (POETReconnect) db.getReconnectAdapter();
		while (true) {
			RuntimeException failure;
			reconnect.sharedLockBegin();
			try {
				return op.get();
			} catch (RuntimeException e) {
				failure = e;
			} finally {
				reconnect.sharedLockEnd();
			}
			if (!db.getLocalPersManagerFactory().bindingSupport().isDisconnected(failure)
				|| (txn != null && !POETReconnect.canRestore(txn)))
				throw failure;
			reconnect.handleDisconnect(failure);
		}
	}

	static void run(POETDatabase db, POETTransaction txn, Runnable op) {
		call(db, txn, () -> {
			op.run();
			return null;
		});
	}

	private POETDatabase database() {
		return (POETDatabase) getDatabase();
	}

	protected void _begin() {
		if (getLevel() == 0)
			flushed = false;
		run(database(), this, () -> super._begin());
	}

	protected void _commit() {
		run(database(), this, () -> super._commit());
		if (getLevel() == 0)
			flushed = false;
	}

	protected void _abort() {
		run(database(), this, () -> super._abort());
		if (getLevel() == 0)
			flushed = false;
	}

	protected void _checkpoint() {
		run(database(), this, () -> super._checkpoint());
		flushed = true;
	}

	protected void _flush() {
		run(database(), this, () -> super._flush());
		flushed = true;
	}

	protected void doAutoFlush() {
		run(database(), this, () -> super.doAutoFlush());
		flushed = true;
	}

	protected void _delete(Referencable object) {
		run(database(), this, () -> super._delete(object));
	}

	protected long _getNewObjectId() {
		return call(database(), this, () -> super._getNewObjectId());
	}

	protected int[] readAll(LocalStateManager[] sms) {
		return call(database(), this, () -> super.readAll(sms));
	}

	public long getSeal() {
		return call(database(), this, () -> super.getSeal());
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETTransaction;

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
	static <T> T call(POETDatabase db, POETTransaction txn, Operation<T> op) {
		POETReconnect reconnect = (POETReconnect) db.getReconnectAdapter();
		while (true) {
			RuntimeException failure;
			reconnect.sharedLockBegin();
			try {
				return op.run();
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

	static void run(POETDatabase db, POETTransaction txn, final Runnable op) {
		call(db, txn, new Operation<Object>() {
			public Object run() {
				op.run();
				return null;
			}
		});
	}

	/**
	 * An operation that {@link #call} runs, and runs again after a reconnect.
	 */
	interface Operation<T> {
		T run();
	}

	private POETDatabase database() {
		return (POETDatabase) getDatabase();
	}

	protected void _begin() {
		if (getLevel() == 0)
			flushed = false;
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._begin();
			}
		});
	}

	protected void _commit() {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._commit();
			}
		});
		if (getLevel() == 0)
			flushed = false;
	}

	protected void _abort() {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._abort();
			}
		});
		if (getLevel() == 0)
			flushed = false;
	}

	protected void _checkpoint() {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._checkpoint();
			}
		});
		flushed = true;
	}

	protected void _flush() {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._flush();
			}
		});
		flushed = true;
	}

	protected void doAutoFlush() {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super.doAutoFlush();
			}
		});
		flushed = true;
	}

	protected void _delete(Referencable object) {
		run(database(), this, new Runnable() {
			public void run() {
				ReconnectingTransaction.super._delete(object);
			}
		});
	}

	protected long _getNewObjectId() {
		return call(database(), this, new Operation<Long>() {
			public Long run() {
				return ReconnectingTransaction.super._getNewObjectId();
			}
		});
	}

	protected int[] readAll(LocalStateManager[] sms) {
		return call(database(), this, new Operation<int[]>() {
			public int[] run() {
				return ReconnectingTransaction.super.readAll(sms);
			}
		});
	}

	public long getSeal() {
		return call(database(), this, new Operation<Long>() {
			public Long run() {
				return ReconnectingTransaction.super.getSeal();
			}
		});
	}
}

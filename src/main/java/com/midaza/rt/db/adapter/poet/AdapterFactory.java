package com.midaza.rt.db.adapter.poet;

import com.midaza.product.Product;
import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.QueryAdapter;
import com.midaza.rt.db.TransactionAdapter;

import javax.jdo.PersistenceManagerFactory;

/**
 * Adapter factory of the native kernel backend (protocols e7 and t7, and the generic protocol
 * where the kernel is installed). The kernel belongs to the editions e7 and t7 (see
 * {@link Product}); in another edition {@link #newInstance()} fails as a missing native library
 * does, so the generic protocol falls back to the pure Java backend.
 * <p>
 * A database opened on a server (t7) reconnects by itself: its objects are then made by its
 * reconnect adapter (see {@link POETDatabase#getReconnectAdapter()}).
 */
public final class AdapterFactory extends com.midaza.rt.db.AdapterFactory {
	private AdapterFactory() {
	}

	/**
	 * @throws UnsatisfiedLinkError if the edition has no native kernel
	 */
	public static com.midaza.rt.db.AdapterFactory newInstance() {
		Product product = Product.get();
		if (!"poet".equals(product.getInternalName()))
			throw new UnsatisfiedLinkError("the native kernel is not part of " + product.getFullName());
		return new AdapterFactory();
	}

	private static ReconnectAdapter reconnect(PersistenceManagerAdapter pm) {
		return ((POETDatabase) ((LocalPersistenceManager) pm).getDatabase()).getReconnectAdapter();
	}

	public BlobAdapter makeBlob(PersistenceManagerAdapter pm, short pageSize) {
		ReconnectAdapter r = reconnect(pm);
		return r != null ? r.makeBlob((LocalPersistenceManager) pm, pageSize)
						 : new POETBlob((LocalPersistenceManager) pm, pageSize);
	}

	public DatabaseAdapter makeDatabase(LocalPersManagerFactory pmf) {
		return new POETDatabase(this, pmf);
	}

	public ExtentAdapter makeExtent(PersistenceManagerAdapter pm, String extentName, boolean subclasses) {
		ReconnectAdapter r = reconnect(pm);
		return r != null ? r.makeExtent(pm, extentName, subclasses)
						 : new POETExtent((LocalPersistenceManager) pm, extentName, subclasses);
	}

	public PersistenceManagerAdapter makePersistenceManager(PersistenceManagerFactory pmf, DatabaseAdapter database) {
		return new LocalPersistenceManager((LocalPersManagerFactory) pmf, database);
	}

	public QueryAdapter makeQuery(PersistenceManagerAdapter pm) {
		ReconnectAdapter r = reconnect(pm);
		return r != null ? r.makeQuery((LocalPersistenceManager) pm) : new POETQuery((LocalPersistenceManager) pm);
	}

	public TransactionAdapter makeTransaction(DatabaseAdapter db, PersistenceManagerAdapter pm) {
		ReconnectAdapter r = ((POETDatabase) db).getReconnectAdapter();
		return r != null ? r.makeTransaction(db, pm)
						 : new POETTransaction((POETDatabase) db, (LocalPersistenceManager) pm);
	}
}

package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.ExtentAdapter;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.db.PersistenceManagerAdapter;
import com.midaza.rt.db.TransactionAdapter;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * Makes the objects of a database that reconnects by itself after its server connection was
 * lost (see cluster.POETReconnect), and reconnects it on request.
 */
public interface ReconnectAdapter {
	POETBlob makeBlob(LocalPersistenceManager pm, short type);

	POETCollection makeCollection(LocalPersistenceManager pm, int collectionHdl, int classId);

	POETCollectionOfEmbedded makeCollectionOfEmbedded(int collectionHdl, String elementClassName,
													  LocalStateManager owner);

	POETEmbeddedObjectReader makeEmbeddedReader(ClassMetaData cmd);

	POETEmbeddedObjectWriter makeEmbeddedWriter(ClassMetaData cmd);

	ExtentAdapter makeExtent(PersistenceManagerAdapter pm, String candidateClassName, boolean subclasses);

	ObjectReader makeObjectReader(ClassMetaData cmd);

	ObjectWriter makeObjectWriter(ClassMetaData cmd);

	POETQuery makeQuery(LocalPersistenceManager pm);

	TransactionAdapter makeTransaction(DatabaseAdapter db, PersistenceManagerAdapter pm);

	/**
	 * @param flags RESTORE_TRANSACTIONS, RESTORE_LOCKS and RESTORE_WATCHES of POETReconnect
	 */
	void reconnect(String name, boolean forceRollback, int flags);
}

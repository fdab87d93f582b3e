package com.midaza.rt.db.adapter.poet;

import com.midaza.rt.backend.poet.DatabaseMethods;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.DatabaseAdapter;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.adapter.poet.cluster.POETReconnect;
import com.midaza.rt.util.mt.RWMutex;
import com.midaza.rt.util.resource.Resource;

import java.io.File;
import java.util.Properties;

/**
 * A database of the native kernel, opened by the URL e7://LOCAL/path, t7://server/path or the
 * generic protocol; the database must have been created by the schema tools (ptj -register
 * -create). A database on a server (any host but LOCAL) reconnects by itself after its connection
 * was lost (see {@link #getReconnectAdapter()}).
 */
public class POETDatabase extends LocalDatabase {
	/**
	 * Taken shared by every operation of a reconnecting database and exclusively by a reconnect.
	 */
	private static final RWMutex reconnectMutex = new RWMutex();

	/** The kernel's handle of the open database, 0 while closed. */
	int hdl;
	private boolean readOnly;
	private ReconnectAdapter reconnectAdapter;

	public POETDatabase(AdapterFactory factory, LocalPersManagerFactory pmf) {
		super(factory, pmf);
	}

	public static RWMutex getReconnectMutex() {
		return reconnectMutex;
	}

	public int getHdl() {
		return hdl;
	}

	/**
	 * The adapter that makes the objects of a database on a server, or null for a local one.
	 */
	public ReconnectAdapter getReconnectAdapter() {
		return reconnectAdapter;
	}

	/**
	 * Locks are taken by the kernel, not by a lock service of the runtime.
	 */
	public boolean usesExternalLockService() {
		return false;
	}

	/**
	 * The package of the lock service factory: the kernel's own locking.
	 */
	public String getLSFDefaultPackage() {
		return "com.midaza.rt.db.adapter.poet";
	}

	public void open(String host, String path, int mode, String user, String pw, int port) {
		readOnly = mode == LocalPersManagerFactory.OPEN_READ_ONLY;
		if (!"LOCAL".equalsIgnoreCase(host)) {
			POETReconnect r = new POETReconnect();
			r.init(this);
			reconnectAdapter = r;
		}
		try {
			hdl = DatabaseMethods._open(host, path, readOnly);
		} catch (LibraryRuntimeException e) {
			reconnectAdapter = null;
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	public void close() {
		if (hdl != 0) {
			try {
				DatabaseMethods._close(hdl);
			} catch (LibraryRuntimeException e) {
				throw ExceptionConverter.convert(e, bindingSupport());
			} finally {
				hdl = 0;
			}
		}
	}

	public ClassManager getClassManager(String genericFactory) {
		ClassManager classManager = new POETClassManager(this);
		if (genericFactory != null)
			classManager = classManager.makeGeneric(genericFactory);
		return classManager;
	}

	/**
	 * When the database file was last written, as the kernel keeps no creation time.
	 */
	public long getCreationTime() {
		try {
			return DatabaseMethods._getFileTime(hdl);
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
	}

	/**
	 * Adds what the kernel tells of the database and its dictionary: DatabaseCreationTime (in
	 * milliseconds since 1970), DatabaseLengthOfFile, DatabaseOpenMode (1 read only, 2
	 * read/write), DatabaseNumberOfObjects, DictionaryName, DictionaryCreationTime and
	 * DictionaryLengthOfFile.
	 */
	public Properties addInfo(Properties info) {
		try {
			File db = new File(DatabaseMethods._getPath(hdl));
			info.put("DatabaseCreationTime", String.valueOf(getCreationTime()));
			info.put("DatabaseLengthOfFile", String.valueOf(db.length()));
			info.put("DatabaseOpenMode", readOnly ? "1" : "2");
			info.put("DatabaseNumberOfObjects", String.valueOf(DatabaseMethods._getObjectCount(hdl)));
			String schema = DatabaseMethods._getSchema(hdl);
			if (schema != null) {
				File dict = new File(schema);
				info.put("DictionaryName", dict.getPath());
				info.put("DictionaryCreationTime", String.valueOf(dict.lastModified()));
				info.put("DictionaryLengthOfFile", String.valueOf(dict.length()));
			}
		} catch (LibraryRuntimeException e) {
			throw ExceptionConverter.convert(e, bindingSupport());
		}
		return info;
	}

	/**
	 * Reconnects a database on a server, restoring its transactions and locks.
	 */
	public void reconnect(String server, int port) {
		if (reconnectAdapter == null)
			throw bindingSupport().unsupported("reconnect of a local database");
		reconnectAdapter.reconnect(server, false,
								   POETReconnect.RESTORE_TRANSACTIONS | POETReconnect.RESTORE_LOCKS);
	}

	/**
	 * Nothing is delivered: the kernel stand-in has no progress events.
	 */
	public Resource enableProgressEvent(Object evt) {
		return new NoEvents();
	}

	/**
	 * Nothing is delivered: the kernel stand-in has no concurrency events.
	 */
	public Resource enableConcurrencyEvent(Object evt) {
		return new NoEvents();
	}

	/**
	 * Nothing is delivered: the kernel stand-in has no operation events.
	 */
	public Resource enableOperationEvent(Object evt) {
		return new NoEvents();
	}

	private static final class NoEvents implements Resource {
		public void free() {
		}
	}
}

/*
 * Implements the JDO persistence manager factory: it holds connection and option settings, then
 * hands out persistence managers that share pooled, reference-counted database adapters. The
 * public getPersistenceManager methods freeze the settings, so later calls to setters that call
 * frozen() throw. The pool is keyed by a URL that carries the configured user name and password
 * when both are set. Created managers are kept in a weak set, so close() and setEventSink reach
 * every live one, and deregister gives back a manager's share of its pool entry. The pool, the
 * weak set and the lazy adapter factory are guarded by syncObject, and the event sink is told
 * about opens, creations and closes.
 */
package com.midaza.rt.db;

import com.midaza.jdo.PersistenceManagers;
import com.midaza.jdo.admin.SecurityDescription;
import com.midaza.product.Product;
import com.midaza.rt.classhelper.ClassHelperAdapter;
import com.midaza.rt.db.weak.WeakReferences;
import com.midaza.rt.db.weak.WeakSet;
import com.midaza.rt.db.weak.strong.AdapterImpl;
import com.midaza.rt.net.URL;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.resource.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.JDOPermission;

public class LocalPersManagerFactory implements PersistenceManagerFactory {

	private static final boolean DEBUG=false;

	/**
	 * Holds one open adapter shared by all managers that use the same pool key. refs counts those
	 * managers and starts at 1 for the manager whose request opened the adapter.
	 */
	private class DbPoolEntry {
		int refs;
		DatabaseAdapter db;

		DbPoolEntry(DatabaseAdapter db) {
			this.db=db;
			refs=1;
		}

		/**
		 * Drops one reference. At zero, and only when explicitClose is false, it fires the close
		 * events, closes the adapter, clears db and returns true so the caller removes the entry.
		 * Example: refs 2 gives 1 and false, then 0 and true. With explicitClose set it returns
		 * false and the adapter stays pooled.
		 */
		final boolean close() {
			if(--refs==0) {
				if(!explicitClose) {
					// Runtime exceptions from listeners or from closing are dropped, so db is
					// still cleared and the entry is still reported closed.
					try {
						getEventSink().fireClose(LocalPersManagerFactory.this);
						db.close();
						getEventSink().fireClosed(LocalPersManagerFactory.this);
					} catch(RuntimeException ignored) {
					}
					db=null;
					return true;
				}
			}
			return false;
		}
		/**
		 * Closes whatever the count and explicitClose are. Factory close() and
		 * close(DatabaseAdapter) use it to tear down entries outright.
		 */
		final void forcedClose() {
			try {
				getEventSink().fireClose(LocalPersManagerFactory.this);
				db.close();
				getEventSink().fireClosed(LocalPersManagerFactory.this);
			} catch(RuntimeException ignored) {
			}
			db=null;
		}
		/**
		 * Adds a reference and returns the adapter. It returns null once close has cleared db, and
		 * getPersistenceManager then opens a fresh adapter and replaces the entry.
		 */
		final DatabaseAdapter open() {
			refs++;
			return db;
		}
	}


	private AdapterFactory factory;

	/**
	 * Entries are only read or changed under syncObject, except for the unsynchronized size read
	 * in getDatabaseCount and the lookups in the event methods.
	 */
	private HashMap pool=new HashMap(); // URL to DbPoolEntry
	/**
	 * Only changeable while the pool is empty; see setDatabaseTimeout.
	 */
	private long databaseTimeout=0L;
	private ClassLoader metaClassLoader;             // optional classloader
	private UserOptionsRetriever
	lazyUserOptionsRetriever;// needed for lazy fetching support
	private boolean  includeOdmgBuiltInTypes=false;
	private boolean  nestedTransactionsEnabled=false;
	private Resource adminProgressResource;
	/**
	 * Set after a public getPersistenceManager succeeds. frozen() checks it in the guarded
	 * setters.
	 */
	boolean isFrozen=false;  // Config info frozen once getPersistenceManager() is called for the first time.

	// jdo interface attributes:

	private URL    url;        // connection
	private String userName;        // options

	private	String  	passWord;
	private Object connectionFactory;   private String connectionFactoryName;
	private Object connectionFactory2;  private String connectionFactory2Name;
	private String  	driverName;

	private boolean multithreaded;
	private boolean optimistic;
	private boolean retainValues;
	private boolean restoreValues;

	private boolean nonTransactionalRead;
	private boolean nonTransactionalWrite;
	private boolean ignoreCache;
	/**
	 * When true, an entry whose count reaches zero keeps its adapter open and stays in the pool.
	 */
	private boolean explicitClose=false;
	private boolean readOnly;

	private String genericObjectFactory;
	/**
	 * Holds the backend properties, transaction properties and language that the accessors below
	 * delegate to.
	 */
	private LocalConfiguration config = new LocalConfiguration();

	/**
	 * Starts as a null sink, so the fire calls never need a null check.
	 */
	private EventSink eventSink = new NullEventSink();

	// Security
	private SecurityDescription recodingDescription    = null;
	private SecurityDescription encryptionDescription  = null;
	private SecurityDescription communicationDescription = null;

	private ClassHelperAdapter classHelper=null;

	/** Set of weak references to all PM's created. */
	private WeakSet myPmSet;

	// ------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------

	/** Create persistence manager factory, not attached to any database */
	public LocalPersManagerFactory() {
		// The binding is chosen first because the weak set choice and the construction error both
		// depend on it.
		this.bindingSupport=BindingSupport.getBindingSupport();

		// Passes frozen() because isFrozen is still false at this point.
		setRestoreValues(false);

		// An ODMG binding gets the weak reference set, and any other binding gets the one from the
		// strong adapter.
		if(bindingSupport.isOdmg()) {
			this.myPmSet = WeakReferences.createWeakSet();
		} else {
			this.myPmSet = new AdapterImpl().createWeakSet();
		}

		// The static helpers castException and userException use this copy, so each new factory
		// replaces the binding they use.
		staticBindingSupport=bindingSupport;

		// loadUserClass needs the class helper, so construction fails without one.
		classHelper=ClassHelperAdapter.getClassHelper();
		if(classHelper==null) {
			throw bindingSupport.runtime("Incomplete FastObjects jar file: No ClassHelperImpl class found.");
		}
	}   // construct()


	// ------------------------------------------------------------------------
	// polymorph & exception handling
	// ------------------------------------------------------------------------



	private final BindingSupport bindingSupport;
	public final BindingSupport bindingSupport() {
		return bindingSupport;
	}
	private static BindingSupport staticBindingSupport=BindingSupport.getBindingSupport();
	/**
	 * Appends the runtime class name of casted to the message, so casted must be non-null.
	 */
	static public RuntimeException castException(String msg, Object casted) {
		return staticBindingSupport.runtime(msg
				+" ("+casted.getClass().getName()+") not of expected type");
	}

	// ------------------------------------------------------------------------
	// application of configuration parameters
	// ------------------------------------------------------------------------

	public final void close() {
		// The permission check comes before any state is touched, so a denied caller leaves every
		// manager open.
		SecurityManager sman=System.getSecurityManager();
		if(sman!=null) {
			sman.checkPermission(JDOPermission.CLOSE_PERSISTENCE_MANAGER_FACTORY);
		}

		// Drains the weak set with pick and closes each manager under its own sync object,
		// skipping those already closed. If one fails, it goes back into the set and a retryable
		// exception is thrown before the pool is touched, so a later close() still reaches it.
		synchronized(syncObject) {
			LocalPersistenceManager pmImpl;

			while((pmImpl=(LocalPersistenceManager)myPmSet.pick())!=null) {
				synchronized(pmImpl.getSyncObject()) {
					if(!pmImpl.isClosed()) {
						try {
							pmImpl.close();
						} catch(RuntimeException ex) {
							myPmSet.add(pmImpl);
							throw bindingSupport().canRetryRuntime("Closing persistence manager failed", ex);
						}
					}
				}
			}

			// Once every manager is closed, each pooled adapter is closed whatever its count, and
			// the pool is emptied.
			Iterator dbs=pool.keySet().iterator();
			while(dbs.hasNext()) {
				URL     url=(URL) dbs.next();
				DbPoolEntry dbe=(DbPoolEntry)pool.get(url);
				dbe.forcedClose();
			}
			pool.clear();
		}
	}   //  close()

	/**
	 * Finds the entry by adapter identity, force-closes it and removes it. With no match the pool
	 * is left unchanged.
	 */
	final void close(DatabaseAdapter db) {
		synchronized(syncObject) {
			Iterator dbs=pool.keySet().iterator();
			while(dbs.hasNext()) {
				URL     url=(URL) dbs.next();
				DbPoolEntry dbe=(DbPoolEntry)pool.get(url);
				if(dbe.db==db) {
					System.out.println("---- closeInactiveDB() "+url);
					dbe.forcedClose();
					// Removing from the map while iterating its key set works here only because
					// the loop breaks right after.
					pool.remove(url);
					break;
				}
			}
		}
	} //  close()


	/**
	 * Builds the manager through the lazily made adapter factory, so a URL must already be set.
	 */
	protected PersistenceManagerAdapter createPersistenceManager(LocalPersManagerFactory pmf, DatabaseAdapter db) {
		return getAdapterFactory().makePersistenceManager(this,db);
	}

	/**
	 * Expects a LocalPersistenceManager. It leaves the weak set, then its database's entry loses
	 * one reference, and the entry is removed only when DbPoolEntry.close reports the adapter
	 * closed.
	 */
	final void deregister(PersistenceManager pm) {
		synchronized(syncObject) {
			myPmSet.remove(pm);

			LocalDatabase db=((LocalPersistenceManager)pm).getDatabase();
			Iterator dbs=pool.keySet().iterator();
			while(dbs.hasNext()) {
				URL     url=(URL) dbs.next();
				DbPoolEntry dbe=(DbPoolEntry)pool.get(url);
				if(dbe.db==db) {
					if (dbe.close()) {
						pool.remove(url);
					}
					break;
				}
			}
		}
	}   //  deregister()

	// ------------------------------------------------------------------------
	// Event handling
	// ------------------------------------------------------------------------

	final synchronized void disableProgressEvent(Object evt) {
		// Clears the resource only for the factory itself, which pairs with the special case in
		// enableProgressEvent.
		if (evt == this) {
			adminProgressResource = null;
		}
	}   // disableProgressEvent()

	/**
	 * This and the next two methods work on the open adapter for poolKey(). Without one, getDB
	 * throws the binding's no-connection exception.
	 */
	final synchronized Resource enableConcurrencyEvent(Object evt) {
		return getDB().enableConcurrencyEvent(evt);
	}   // enableConcurrencyEvent()

	final synchronized Resource enableOperationEvent(Object evt) {
		return getDB().enableOperationEvent(evt);
	}

	/**
	 * Looks up the pooled entry for the current url and credentials.
	 */
	final synchronized Resource enableProgressEvent(Object evt) {
		DbPoolEntry dbe=(DbPoolEntry)pool.get(poolKey());
		// When the factory itself asks and no database is open for url and credentials, a fresh
		// adapter is made only for progress events. It is never pooled, and its resource is kept
		// until disableProgressEvent is called with this factory.
		if(evt==this && (dbe==null || dbe.db==null)) {
			DatabaseAdapter da=makeDatabaseAdapter();
			adminProgressResource = da.enableProgressEvent(evt);
			return adminProgressResource;
		}
		return getDB().enableProgressEvent(evt);
	}   // enableProgressEvent()

	// ------------------------------------------------------------------------
	// exceptions
	// ------------------------------------------------------------------------

	public final BindingSupport exception() {
		return bindingSupport;
	}

	/**
	 * Called by the public getPersistenceManager methods only after the manager was obtained, so a
	 * failed open leaves settings changeable.
	 */
	private void freeze() {
		isFrozen=true;
	}   // freeze()

	/**
	 * Throws a retryable exception, so callers may catch it and go on with the settings they
	 * already have.
	 */
	private void frozen() {
		if(isFrozen) {
			throw exception().canRetryRuntime("this is read-only after getPersistenceManager");
		}
	}   // frozen()


	// ------------------------------------------------------------------------
	// // getter, setter...
	// ------------------------------------------------------------------------

	public AdapterFactory getAdapterFactory() {
		// Every adapter operation depends on the URL protocol, so a factory without a URL fails
		// here.
		if(url==null) {
			throw bindingSupport().runtime("Operation requires database URL.");
		}

		// Fast path without locking. The check is repeated under syncObject, so concurrent first
		// calls build only one factory.
		if(factory!=null) {
			return factory;
		}

		synchronized(syncObject) {
			if(factory==null) {
				// Picked from the URL protocol. A later setConnectionURL does not replace an
				// already built factory.
				factory=AdapterFactory.make(url.getProtocol(), this);
			}
		}
		return factory;
	}   // getAdapterFactory()

	public final Resource getAdminProgressResource() {
		return adminProgressResource;
	}   // getAdminProgressResource()

	public final Properties getBackendProperties(String backendName) {
		return config.getBackendProperties(backendName);
	}   // getBackendProperties()

	public final ClassLoader getClassLoader() {
		return metaClassLoader;
	}   // getClassLoader()

	public final SecurityDescription getCommunicationDescription() {
		return communicationDescription;
	}   // getCommunicationDescription()

	public final Context getConfiguration(String backendName) {
		return config.getBackendConfiguration(backendName);
	}   // getConfiguration()

	public final String getConnectionDriverName() {
		return driverName;
	}   // getConnectionDriverName()

	public final Object getConnectionFactory() {
		return connectionFactory;
	}   // getConnectionFactory()

	public final Object getConnectionFactory2() {
		return connectionFactory2;
	}   // getConnectionFactory2()

	public final String getConnectionFactory2Name() {
		return connectionFactory2Name;
	}   // getConnectionFactory2Name()

	public final String getConnectionFactoryName() {
		return connectionFactoryName;
	}   // getConnectionFactoryName()

	public final String getConnectionURL() {
		return url.toString();
	}   // getConnectionURL()

	public final String getConnectionUserName() {
		return userName;
	}   // getConnectionUserName()

	/**
	 * Looks up only the entry keyed by the configured url and credentials and needs its database
	 * to be open.
	 */
	private LocalDatabase getDB() {
		// Only the entry under poolKey() counts. Managers opened with other credentials through
		// getPersistenceManager(String, String) are not found here.
		DbPoolEntry dbe=(DbPoolEntry)pool.get(poolKey());
		if(dbe==null || dbe.db==null)
			throw bindingSupport().noConnection();
		return (LocalDatabase) dbe.db;
	}   // getDB()

	/**
	 * Example: with user "a" and password "b" set, the key has the url's protocol, host, path and
	 * port plus those credentials. If either is null, the key is the plain url. The public
	 * no-argument getPersistenceManager builds the same key.
	 */
	private URL poolKey() {
		if(userName!=null && passWord!=null) {
			return new URL(url.getProtocol(), url.getHost(), url.getPath(),
					userName, passWord, url.getPort());
		}
		return url;
	}   // poolKey()

	/**
	 * Counts pool entries, including entries kept open by explicitClose with no managers.
	 */
	final int getDatabaseCount() {
		return pool.size();
	}   // getDatabaseCount()

	public final DatabaseMonitorAdapter getDatabaseMonitor() {
		return getAdapterFactory().makeDatabaseMonitor(this);
	}

	final long getDatabaseTimeout() {
		return databaseTimeout;
	}   // getDatabaseTimeout()

	public final SecurityDescription getEncryptionDescription() {
		return encryptionDescription;
	}   // getEncryptionDescription()

	public final EventSink getEventSink() {
		return eventSink;
	}   // getEventSink()


	public final boolean getExplicitClose() {
		return explicitClose;
	}   // getExplicitClose()

	/**
	 * Converts the checked ContextException into the binding's runtime exception and keeps it as
	 * the cause.
	 */
	public final String getFromBackendConfiguration(String name,String keys[],String defaultVal) {
		try {
			return config.getFromBackendConfiguration(name,keys,defaultVal);
		} catch(ContextException ex) {
			throw bindingSupport().runtime(ex.getMessage(),ex);
		}
	}   // getFromBackendConfiguration()

	public final String getGenericObjectFactory() {
		return genericObjectFactory;
	}   // getGenericObjectFactory()

	public final boolean getIgnoreCache() {
		return ignoreCache;
	}   // getIgnoreCache()

	public final String getLanguage() {
		return config.getLanguage();
	}

	/**
	 * Made on first call and reused afterwards.
	 */
	public final UserOptionsRetriever getLazyUserOptionsRetriever() {
		if(lazyUserOptionsRetriever==null) {
			lazyUserOptionsRetriever=new JdoLazyUserOptionsRetriever(this, bindingSupport);
		}
		return lazyUserOptionsRetriever;
	}   // getLazyUserOptionsRetriever()

	public final boolean getMultithreaded() {
		return multithreaded;
	}   // getMultithreaded()

	public final boolean getNontransactionalRead() {
		return nonTransactionalRead;
	}   // getNontransactionalRead()

	public final boolean getNontransactionalWrite() {
		return nonTransactionalWrite;
	}   // getNontransactionalWrite()

	/**
	 * Returns a new list built from the pool keys, so later pool changes do not show in it.
	 */
	public Collection getOpenConnectionURLs() {
		synchronized(syncObject) {
			ArrayList list=new ArrayList();
			Iterator dbs=pool.keySet().iterator();
			while(dbs.hasNext()) { list.add(((URL) dbs.next()).toString()); }
			return list;
		}
	}   // getOpenConnectionURLs()

	public final boolean getOptimistic() {
		return optimistic;
	}   // getOptimistic()

	public PersistenceManager getPersistenceManager() {
		PersistenceManager pm;
		// Uses the same credential rule as poolKey(), so the event and reconnect methods find the
		// adapter this opens.
		if(userName!=null && passWord!=null) {
			pm=getPersistenceManager(
					new URL(url.getProtocol(), url.getHost(), url.getPath(),
							userName, passWord, url.getPort()));
		} else {
			pm=getPersistenceManager(url);
		}
		freeze();
		return pm;
	}   // getPersistenceManager()

	/**
	 * Reuses the pooled adapter when the entry exists and its adapter is open, since open() counts
	 * the new user. Otherwise it makes and opens a new adapter and stores a fresh entry with refs
	 * 1.
	 */
	private PersistenceManager getPersistenceManager(URL url) {
		synchronized(syncObject) {
			DbPoolEntry dbe=(DbPoolEntry)pool.get(url);
			DatabaseAdapter db=null;
			if(dbe==null || (db=dbe.open())==null) {
				db=makeDatabaseAdapter();
				// The readOnly flag, which is not frozen, is read at open time only. It has no
				// effect on an adapter that is already pooled.
				int openMode=OPEN_READ_WRITE; if(readOnly) openMode=OPEN_READ_ONLY;
				
				// fireOpen comes before the open and fireOpened after the entry is stored. If
				// db.open throws, nothing is pooled and fireOpened is never sent.
				getEventSink().fireOpen(this);
				
				db.open(url.getHost(),url.getPath(),
						openMode,
						url.getUserName(),url.getPassword(),
						url.getPort());
				pool.put(url, new DbPoolEntry(db));
				getEventSink().fireOpened(this);
			}

			PersistenceManagerAdapter pm=null;
			
			getEventSink().fireCreate(this);
			
			pm=createPersistenceManager(this, db);
			pm.setEventSink(getEventSink());
			// Tracked before fireCreated, so close() and setEventSink reach the manager even if a
			// listener throws.
			myPmSet.add(pm);
			
			getEventSink().fireCreated(PersistenceManagers.cast(pm));

			return (PersistenceManager)pm;
		}
	} // getPersistenceManager()

	/**
	 * Uses the given credentials instead of the configured ones. The resulting pool key can differ
	 * from poolKey(), and the settings are frozen all the same.
	 */
	public PersistenceManager getPersistenceManager(String userName, String password) {
		PersistenceManager pm;
		pm = getPersistenceManager(new URL(url.getProtocol(), url.getHost(), url.getPath(),
				userName, password, url.getPort()));
		freeze();
		return pm;
	}


	/**
	 * Only properties that are present are applied. Boolean options need "true" or "false" in any
	 * case, and any other value leaves the default. Example: Optimistic "TRUE" gives tri 1 and
	 * setOptimistic(true), while "yes" gives -1 and nothing changes.
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
		LocalPersManagerFactory pmf=new LocalPersManagerFactory();
		String s;
		int tri;

		if((s=props.getProperty("javax.jdo.option.ConnectionURL"))!=null)
			pmf.setConnectionURL(s);

		if((s=props.getProperty("javax.jdo.option.ConnectionUserName"))!=null)
			pmf.setConnectionUserName(s);

		if((s=props.getProperty("javax.jdo.option.ConnectionPassword"))!=null)
			pmf.setConnectionPassword(s);

		if((s=props.getProperty("javax.jdo.option.ConnectionDriverName"))!=null)
			pmf.setConnectionDriverName(s);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.Multithreaded")))!=-1)
			pmf.setMultithreaded(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.Optimistic")))!=-1)
			pmf.setOptimistic(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.RetainValues")))!=-1)
			pmf.setRetainValues(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.RestoreValues")))!=-1)
			pmf.setRestoreValues(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.NonTransactionalRead")))!=-1)
			pmf.setNontransactionalRead(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.NonTransactionalWrite")))!=-1)
			pmf.setNontransactionalWrite(tri!=0);

		if((tri=parseTriState(props.getProperty("javax.jdo.option.IgnoreCache")))!=-1)
			pmf.setIgnoreCache(tri!=0);

		if((tri=parseTriState(props.getProperty("explicitClose")))!=-1)
			pmf.setExplicitClose(tri!=0);

		if((s=props.getProperty("GenericObjectFactory"))!=null) pmf.setGenericObjectFactory(s);

		// handle named-param props (fastobjects.backend.blah, fastobjects.transaction.blah)

		Properties backendProps=new Properties();
		Properties transactionProps=new Properties();

		// Each key with the backend prefix is stored with the prefix stripped. Example: the prefix
		// followed by "pagesize" is stored as "pagesize". Transaction keys are handled the same
		// way. Keys must be Strings or the cast fails.
		Enumeration keys=props.keys();
		while(keys.hasMoreElements()) {
			String key   =(String)keys.nextElement();
			String prefix="fastobjects.backend.";
			if(key.startsWith(prefix))
				backendProps.put(key.substring(prefix.length()),props.get(key));
			// prefix is reassigned here. The two prefixes differ, so a key lands in at most one
			// set.
			if(key.startsWith(prefix=("fastobjects.transaction."))) {
				transactionProps.put(key.substring(prefix.length()),props.get(key));
			}
		}   //   while(keys.hasMoreElements())

		// The backend and transaction sets are only passed on when at least one key matched, so
		// the configuration defaults stay otherwise.
		if(backendProps.size()>0) {
			pmf.setBackendProperties("fastobjects",backendProps);
		}

		if(transactionProps.size()>0) {
			pmf.setTransactionProperties(transactionProps);
		}

		return pmf;
	}   // getPersistenceManagerFactory()

	public final Properties getProperties() {
		String versionNumber="unknown";
		// Overwrites the "unknown" initial value. A new Properties is built on each call.
		versionNumber=new _pt_VersionInfo().getVersionNumberAsString();
		Properties propSet=new Properties();
		propSet.put("VendorName",     "FastObjects by Poet");
		propSet.put("VersionNumber",  versionNumber);
		return propSet;
	}   // getProperties()

	public final SecurityDescription getRecodingDescription() {
		return recodingDescription;
	}   // getRecodingDescription()

	/**
	 * Each call creates a persistence manager on the plain url for the lookup and closes it again
	 * afterwards.
	 */
	public final String getReconnectServer() {
		// Uses the plain url without credentials, so it may open or share a different pool entry
		// than poolKey(). The finally block closes the manager even when the lookup throws, and
		// the settings are not frozen.
		PersistenceManager pm=getPersistenceManager(url);
		try {
			return ((LocalPersistenceManager) pm).getDatabase().getReconnectServer();
		} finally {
			pm.close();
		}
	}   // getReconnectServer()

	public final boolean getRestoreValues() {
		return restoreValues;
	}   // getRestoreValues()


	public final boolean getRetainValues() {
		return retainValues;
	}   // getRetainValues()

	/**
	 * Lock for the pool, the weak set and the lazy adapter factory. getSyncObject exposes it so
	 * collaborators can take the same lock.
	 */
	private final Object syncObject=new Object();

	public final Object getSyncObject() {
		return syncObject;
	}

	public final Properties getTransactionProperties() {
		return config.getTransactionProperties();
	}   // getTransactionProperties()

	public final URL getURL() {
		return url;
	}   // getURL()

	public final boolean includeOdmgBuiltInTypes() {
		return includeOdmgBuiltInTypes;
	}   // includeOdmgBuiltInTypes()

	final boolean isNestedTransactionsEnabled() {
		return nestedTransactionsEnabled;
	}   // isNestedTransactionsEnabled()

	public final boolean isReadOnly() {
		return readOnly;
	}   // isReadOnly()

	/**
	 * The explicit loader wins, and its ClassNotFoundException propagates with no fallback.
	 * Otherwise the context loader is tried, then Class.forName with this class's loader.
	 */
	public final Class loadUserClass(String name) throws ClassNotFoundException {
		if(metaClassLoader!=null) {
			return classHelper.loadClass(name, metaClassLoader);
		}

		try {
			ClassLoader contextClassLoader = classHelper.getContextClassLoader();
			return classHelper.loadClass(name, contextClassLoader);
		} catch(ClassNotFoundException cnfEx) {
		}

		return Class.forName(name);
	}   // loadUserClass()

	/**
	 * Without an explicit loader, the context loader is tried first, then the classpath root
	 * through this class with a leading slash. Returns null rather than throwing when nothing is
	 * found.
	 */
	public final InputStream loadUserResource(String name) throws IOException {
		java.net.URL u=null;

		if(metaClassLoader!=null) {
			u=metaClassLoader.getResource(name);
		} else {
			ClassLoader l = classHelper.getContextClassLoader();
			if(l!=null) {
				u=l.getResource(name);
			}
			if(u==null) {
				u=getClass().getResource("/"+name);
			}
		}   // else if(metaClassLoader!=null)

		if(u!=null) return u.openStream();
		return null;
	}   // loadUserResource();

	public final DatabaseAdapter makeDatabaseAdapter() {
		return getAdapterFactory().makeDatabase(this);
	}   // makeDatabaseAdapter()

	public final ServerAdministrationAdapter makeServerAdministration() {
		return getAdapterFactory().makeServerAdministration(this);
	}   // makeServerAdministration()

	public final void putToBackendConfiguration(String backendName,
			String keys[],String key,String val) {
		try {
			config.putToBackendConfiguration(backendName,keys,key,val);
		} catch(ContextException ex) {
			throw bindingSupport().runtime(ex.getMessage(),ex);
		}
	}

	public final void reconnect(String serverName, int portNo) {
		synchronized(syncObject) {
			// Does nothing when no adapter is open for poolKey().
			DbPoolEntry dbe=(DbPoolEntry)pool.get(poolKey());
			if(dbe!=null && dbe.db!=null) {
				dbe.db.reconnect(serverName, portNo);
			}
		}
	}   // reconnect()

	public final void setBackendProperties(String backendName,Properties props) {
		// Setters that call frozen() throw after the first public getPersistenceManager. Those
		// marked NO frozen may change at any time.
		frozen();
		config.setBackendProperties(backendName,props);
	}   // setBackendProperties()

	public final void setClassLoader(ClassLoader loader) {
		metaClassLoader = loader; // NO frozen()
	}   // setClassLoader()

	public final void setCommunicationDescription(SecurityDescription d) {
		communicationDescription = d; // NO frozen()
	}   // setCommunicationDescription()

	public final void setConnectionDriverName(String name) {
		frozen();
		driverName = name;
	}   // setConnectionDriverName()

	public final void setConnectionFactory(Object obj) {
		frozen();
		connectionFactory = obj;
	}   // setConnectionFactory()
	
	public final void setConnectionFactory2(Object obj) {
		frozen();
		connectionFactory2 = obj;
	}   // setConnectionFactory2()

	public final void setConnectionFactory2Name(String name) {
		frozen();
		connectionFactory2Name = name;
	}   // setConnectionFactory2Name()

	public final void setConnectionFactoryName(String name) {
		frozen();
		connectionFactoryName = name;
	}   // setConnectionFactoryName()

	public final void setConnectionPassword(String pw) {
		frozen();
		passWord = pw;
	}   // setConnectionPassword()

	public final void setConnectionURL(String u) {
		frozen();
		try {
			// The URL is parsed at once, so a malformed string fails here with a retryable
			// exception rather than at connect time.
			url=new URL(u);
		} catch(MalformedURLException ex) {
			throw bindingSupport().canRetryRuntime("Wrong URL "+u,ex);
		}
	}   // setConnectionURL

	public final void setConnectionUserName(String name) {
		frozen();
		userName = name;
	}   // setConnectionUserName()

	final void setDatabaseTimeout(long v) {
		// Example: one pooled entry makes the count 1, so this throws and the timeout keeps its
		// old value.
		if(getDatabaseCount()>0) {
			throw exception().canRetryRuntime("Databases are already open");
		}
		databaseTimeout = v;
	}   // setDatabaseTimeout()

	public final void setEncryptionDescription(SecurityDescription d) {
		encryptionDescription = d; // NO frozen()
	}   // setEncryptionDescription()

	/**
	 * The field is replaced before locking, so managers created after this call get the new sink.
	 * The previous sink is returned.
	 */
	public final EventSink setEventSink(EventSink sink) {
		EventSink old=eventSink;
		eventSink = sink;
		
		synchronized(syncObject) {
			
			Set pmSet=new HashSet();

			PersistenceManager pm;
			// The weak set is drained by pick, so each live manager is removed once. The HashSet
			// keeps strong references while the sink is set, then the managers are put back.
			while((pm=(PersistenceManager)myPmSet.pick())!=null) {
				pmSet.add(pm);
				((LocalPersistenceManager) pm).setEventSink(eventSink);
			}

			Iterator i=pmSet.iterator();

			while(i.hasNext()) {
				pm=(PersistenceManager) i.next();
				myPmSet.add(pm);
			}
		}
		return old;
	}   // setEventSink()

	public final void setExplicitClose(boolean v) {
		frozen();
		explicitClose = v;
	}   // setExplicitClose()

	public final void setGenericObjectFactory(String o) {
		frozen();
		genericObjectFactory = o;
	}   // setGenericObjectFactory()

	public final void setIgnoreCache(boolean v) {
		frozen();
		ignoreCache = v;
	}   // setIgnoreCache()

	public final void setIncludeOdmgBuiltInTypes(boolean v) {
		includeOdmgBuiltInTypes = v; // NO frozen()
	}   // setIncludeOdmgBuiltInTypes()

	public final void setLanguage(String lang) {
		frozen();
		config.setLanguage(lang);
	}

	public final void setMultithreaded(boolean v) {
		frozen();
		multithreaded = v;
	}   // setMultithreaded

	public final void setNestedTransactionsEnabled(boolean enable) {
		nestedTransactionsEnabled = enable; // NO frozen()
	}   // setNestedTransactionsEnabled()

	public final void setNontransactionalRead(boolean v) {
		frozen();
		nonTransactionalRead = v;
	}   // setNontransactionalRead()

	public final void setNontransactionalWrite(boolean v) {
		frozen();
		nonTransactionalWrite = v;
	}   // setNontransactionalWrite()

	public final void setOptimistic(boolean v) {
		frozen();
		optimistic = v;
	}   // setOptimistic()

	public final void setReadOnly(boolean v) {
		readOnly = v; // NO frozen()
	}

	public final void setRecodingDescription(SecurityDescription d) {
		recodingDescription = d; // NO frozen()
	}   // setRecodingDescription()

	/**
	 * Creates a manager on the plain url to reach its database. The settings are not frozen.
	 */
	public final void setReconnectServer(String s) {
		((LocalPersistenceManager)
				getPersistenceManager(url)).getDatabase().setReconnectServer(s);
	}   // setReconnectServer()

	public final void setRestoreValues(boolean v) {
		frozen();
		restoreValues = v;
	}   // setRestoreValues()

	public final void setRetainValues(boolean v) {
		frozen();
		retainValues = v;
	}   // setRetainValues()

	public final void setTransactionProperties(Properties props) {
		// Has no frozen() check, so it works after managers exist.
		config.setTransactionProperties(props);
	}   // setTransactionProperties()

	public final Collection supportedOptions() {
		ArrayList opts=new ArrayList();

		opts.add("javax.jdo.option.TransientTransactional");
		opts.add("javax.jdo.option.NontransactionalWrite");
		opts.add("javax.jdo.option.RetainValues");
		opts.add("javax.jdo.option.RestoreValues");
		opts.add("javax.jdo.option.DatastoreIdentity");
		opts.add("javax.jdo.option.ArrayList");
		opts.add("javax.jdo.option.LinkedList");
		opts.add("javax.jdo.option.Vector");
		opts.add("javax.jdo.option.HashSet");
		opts.add("javax.jdo.option.TreeSet");
		opts.add("javax.jdo.option.List");
		opts.add("javax.jdo.option.Array");
		opts.add("javax.jdo.option.NullCollection");
		opts.add("javax.jdo.query.JDOQL");
		opts.add("org.odmg.OQL");
		opts.add("javax.jdo.option.Map");
		opts.add("javax.jdo.option.HashMap");
		opts.add("javax.jdo.option.TreeMap");
		opts.add("javax.jdo.option.Hashtable");
		
		// Optimistic is listed only when Product.get().optimisticLocking() is true. The other
		// entries are fixed.
		if(Product.get().optimisticLocking()) {
			opts.add("javax.jdo.option.Optimistic");
		}
		return opts;
	}   // supportedOptions()


	// ------------------------------------------------------------------------
	// static stuff
	// ------------------------------------------------------------------------



	static private int parseTriState(String a) {
		// Returns 1 for "true" and 0 for "false" in any case, and -1 for null or any other value.
		if(a!=null) {
			if(((String)a).equalsIgnoreCase("true") ) return 1;
			if(((String)a).equalsIgnoreCase("false")) return 0;
		}
		return -1; // Unknown option
	}   // parseTriState()

	public static RuntimeException userException(String msg) {
		return staticBindingSupport.runtime(msg);
	}

	/**
	 * Passed to db.open. OPEN_READ_ONLY is used only when readOnly is set.
	 */
	public static final int OPEN_READ_ONLY=1, OPEN_READ_WRITE=2;


	// JDO 2 methods. Those without a counterpart here throw the binding's unsupported exception.

	public final void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener,
			Class[] classes) {
		// Lifecycle listeners and the detach and mapping setters are not supported and always
		// throw.
		throw bindingSupport().unsupported("addInstanceLifecycleListener");
	}

	/**
	 * There is no second level cache, so this is the empty one.
	 */
	public final javax.jdo.datastore.DataStoreCache getDataStoreCache() {
		// A new empty cache is returned on each call.
		return new javax.jdo.datastore.DataStoreCache.EmptyDataStoreCache();
	}

	public final boolean getDetachAllOnCommit() {
		// Always false, which matches setDetachAllOnCommit being unsupported.
		return false;
	}

	public final String getMapping() {
		return null;
	}

	public final boolean isClosed() {
		// Always throws, even after close().
		throw bindingSupport().unsupported("isClosed");
	}

	public final void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) {
		throw bindingSupport().unsupported("removeInstanceLifecycleListener");
	}

	public final void setDetachAllOnCommit(boolean flag) {
		throw bindingSupport().unsupported("setDetachAllOnCommit");
	}

	public final void setMapping(String mapping) {
		throw bindingSupport().unsupported("setMapping");
	}

	/**
	 * The form that JDOHelper of JDO 2 calls.
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(java.util.Map props) {
		// Copies the map into Properties and then parses it the same way. getProperty returns null
		// for non-String values, so such options are skipped.
		Properties properties=new Properties();
		properties.putAll(props);
		return getPersistenceManagerFactory(properties);
	}

}   // class LocalPersManagerFactory

/*
 * Stores class descriptors for the database backend and caches them in memory. Two B-trees map
 * each class to the buffer holding its record: one keyed by class id plus version, one keyed by
 * class name. Lookups check the in-memory maps first, then read the trees under transaction 0 and
 * build a NavajoClass from the buffer. A stored class whose layout no longer matches the runtime
 * metadata gets a new version, and its indexes are carried over. New or changed classes wait in a
 * dirty set and deleted ones in a second set; flush writes or removes them both.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.Buffer;
import com.midaza.rt.backend.navajo.backend.BufferService;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyLong;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.db.ClassManager;
import com.midaza.rt.db.KeyExtractor;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.ObjectReader;
import com.midaza.rt.db.ObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.container.MapOfIntToObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class NavajoClassManager extends ClassManager
{
	/* Name of the index for navajo classes */
	static final String CLASS_BY_ID_INDEX = "_pt_classByIdIndex";
	/**
	 * Name of the tree mapping class names to buffer ids; flush inserts one entry per newly
	 * buffered version, so a class with several stored versions has several entries here.
	 */
	static final String CLASS_BY_NAME_INDEX = "_pt_classByNameIndex";
	/**
	 * newClassId pre-increments from this value when the id tree is empty, so the first new class
	 * gets id 1001; ids in the SPECIAL range 900 to 918 stay below it.
	 */
	static final int FIRST_CLASS_ID = 1000;

	/**
	 * Read once in init from the last id-tree key; only newClassId advances it, and only in
	 * memory.
	 */
	private int highestClassId;
	private final NavajoDatabase db;
	private BTree classByNameTree;
	private BTree classByIdTree;

	/**
	 * Classes to write at the next flush; cleared only after every write succeeded.
	 */
	private final HashSet dirtyClasses = new HashSet();
	/**
	 * Classes whose index entries and buffers flush removes; filled by deleteClass.
	 */
	private final HashSet deletedClasses = new HashSet();
	/**
	 * Class id to a map of version to NavajoClass; register fills it for every version it sees.
	 */
	private final MapOfIntToObject id2Version2DBClass = new MapOfIntToObject();
	/**
	 * Class id to its most recent NavajoClass; only updated when register is forced or the class
	 * reports itself most recent.
	 */
	private final MapOfIntToObject id2MostRecentDBClass = new MapOfIntToObject();
	/**
	 * Same as id2MostRecentDBClass but keyed by qualified class name; register and unregister keep
	 * the two in step.
	 */
	private final HashMap name2MostRecentDBClass = new HashMap();

	/**
	 * Set of the names of the classes that were actually read from the db.
	 */
	private final HashSet registeredDatabaseClasses = new HashSet();

	/**
	 * Single cached reader; null while it is lent out.
	 */
	private ObjectReader objectReader;

	/**
	 * Cached ObjectWriter, lent out like the reader.
	 */
	private ObjectWriter objectWriter;

	/**
	 * init reads the highest class id from the id tree, so it runs only after db is assigned.
	 */
	public NavajoClassManager(NavajoDatabase db)
	{
		super(db.getLocalPersManagerFactory());
		this.db = db;
		this.objectReader = new NavajoObjectReader();
		this.objectWriter = new NavajoObjectWriter();

		init();
	}

	/**
	 * Returns null when the name is not in the name tree. With register true it calls register
	 * with force, so the class enters the most-recent maps even if its layout is outdated.
	 * IOException is wrapped in a runtime exception.
	 */
	private NavajoClass _getMostRecentStoredDatabaseClass(String className, boolean register, boolean resolveTypes, boolean resolveAll, ClassMetaData cm)
	{
		NavajoClass nc = null;
		try
		{
			int bufferId = mapClassName2BufferId(className);
			if (bufferId != -1)
			{
				nc = getClassByBufferId(bufferId, resolveTypes, resolveAll, cm);
				if(register)
					register(nc, true);
			}

		} catch (IOException e)
		{
			throw getPersistenceManagerFactory().exception().runtime("cannot read class information for '" + className + "'", e);
		}

		return nc;
	}

	public boolean classIsStored(String className) throws IOException
	{
		return mapClassName2BufferId(className) >= 0;
	}

	/**
	 * Sizes the result by the number of entries in the name tree, so a name appears once per
	 * stored version. For example, A at versions 0 and 1 plus B at version 0 gives three names in
	 * tree order. Returns an empty array when no name tree exists.
	 */
	public synchronized String[] databaseClasses()
	{
		try
		{
			// With transaction 0 the tree getters never create a tree, so an empty database yields
			// null here.
			long txnId = 0;
			String[] names = null;

			BTree treeByClassName = getClassByNameTree(txnId);
			if (treeByClassName == null)
				return new String[0];

			int numVersions = getNumberOfClassVersions();
			names = new String[numVersions];

			IterData iciter = treeByClassName.createIter();
			if (iciter.getTree().first(0, iciter))
			{
				int ix = 0;
				do
				{
					String value = ((BTKeyString) iciter.getKey()).getValue();
					names[ix++] = value;
				} while (iciter.getTree().next(0, iciter, 0) && ix < numVersions);
			}

			return names;

		} catch (NavajoException e)
		{
			throw getPersistenceManagerFactory().exception().runtime("cannot load classes", e);
		} catch (NavajoFatalErrorException e2)
		{
			throw getPersistenceManagerFactory().exception().fatalErrorException(e2.getPlainMessage(), e2.getReason(), e2.getProperties());
		}
	}

	/**
	 * The class leaves the caches and the dirty set at once; its index entries and buffer go only
	 * at the next flush.
	 */
	public synchronized void deleteClass(NavajoClass cls)
	{
		deletedClasses.add(cls);
		unregister(cls);
	}

	protected void fillWithMostRecentDatabaseClass(ClassMetaData cm)
	{
		_getMostRecentStoredDatabaseClass(cm.getName(), false, true, true, cm);
	}

	/**
	 * Writes dirty classes before processing deletions. A class with buffer id 0 has never been
	 * stored: it gets a new buffer, and entries in both trees pointing at that buffer, before it
	 * is written.
	 */
	public synchronized void flush(long txnId)
	{
		if (dirtyClasses.size() > 0)
		{
			BufferService bufferService = getBufferService();

			try
			{
				for (Iterator di = dirtyClasses.iterator(); di.hasNext();)
				{
					NavajoClass c = (NavajoClass) di.next();
					int bufferId = c.getBufferId();
					Buffer buffer;
					if (bufferId == 0)
					{
						buffer = bufferService.createNewBuffer(txnId, 60);
						bufferId = buffer.getBufferId();
						BTKeyInt bufferIdKey = new BTKeyInt(bufferId);
						// The id key packs class id and version, see makeKey; the name key is the
						// plain class name.
						getClassByIdTree(txnId).insert(new BTEntryLeaf(makeKey(c.getId(), c.getVersion()), bufferIdKey));
						getClassByNameTree(txnId).insert(new BTEntryLeaf(new BTKeyString(c.getClassMetaData().getName()), bufferIdKey));
					} else
						buffer = bufferService.getBuffer(txnId, bufferId, true);
					c.write(txnId, buffer);
				}
			} catch (IOException e)
			{
				throw getPersistenceManagerFactory().exception().runtime("cannot write classes", e);
			}
			// Skipped when an IOException is thrown, so those classes are still dirty on the next
			// flush.
			dirtyClasses.clear();
		}

		if (deletedClasses.size() > 0)
		{
			BufferService bufferService = getBufferService();
			try
			{
				for (Iterator di = deletedClasses.iterator(); di.hasNext();)
				{
					NavajoClass c = (NavajoClass) di.next();
					int bufferId = c.getBufferId();
					// A class that was never flushed has no tree entries or buffer to remove.
					if (bufferId == 0)
						continue;
					BTKeyInt bufferIdKey = new BTKeyInt(bufferId);
						getClassByIdTree(txnId).delete(new BTEntryLeaf(makeKey(c.getId(), c.getVersion()), bufferIdKey));
						getClassByNameTree(txnId).delete(new BTEntryLeaf(new BTKeyString(c.getClassMetaData().getName()), bufferIdKey));
					bufferService.removeBuffer(txnId, bufferId, 60);
				}
			} catch (IOException e)
			{
				throw getPersistenceManagerFactory().exception().runtime("cannot delete classes", e);
			}
			deletedClasses.clear();
		}
	}

	private BufferService getBufferService()
	{
		return db.getBackend().getBufferService();
	}

	/**
	 * Always reads under transaction 0. The name is recorded before resolveUsedTypes runs, so
	 * registerReferencedClasses treats this class as already seen during that resolution.
	 */
	public NavajoClass getClassByBufferId(int bufferId, boolean resolveTypes, boolean resolveAll, ClassMetaData cm) throws IOException
	{
		long txnId = 0L;
		Buffer buffer = getBufferService().getBuffer(txnId, bufferId, false);
		NavajoClass nc = new NavajoClass(this, txnId, buffer, cm);

		// remember that this class was read from the database before its
		// used types are resolved
		registeredDatabaseClasses.add(nc.getClassMetaData().getName());

		if (resolveTypes)
			nc.resolveUsedTypes(resolveAll);
		return nc;

	}

	/**
	 * Reuses the cached tree while it is valid, otherwise reopens it. Only a non-zero transaction
	 * may create the tree, so read paths get null on a database without classes.
	 */
	private BTree getClassByIdTree(long txnId) throws NavajoException
	{
		if (classByIdTree != null && classByIdTree.isValid())
			return classByIdTree;
		TreeIndexService treeService = getTreeIndexService();
		classByIdTree = treeService.openTree(txnId, CLASS_BY_ID_INDEX);
		if (classByIdTree == null && txnId != 0)
			classByIdTree = treeService.createTree(txnId, CLASS_BY_ID_INDEX, new int[] { 26 }, 7, 2, 32, 32);

		return classByIdTree;
	}

	/**
	 * Same open-or-create rule as getClassByIdTree, for the name index.
	 */
	private BTree getClassByNameTree(long txnId) throws NavajoException
	{
		if (classByNameTree != null && classByNameTree.isValid())
			return classByNameTree;

		TreeIndexService treeService = getTreeIndexService();

		classByNameTree = treeService.openTree(txnId, CLASS_BY_NAME_INDEX);
		if (classByNameTree == null && txnId != 0)
			classByNameTree = treeService.createTree(txnId, CLASS_BY_NAME_INDEX, new int[] { 11 }, 7, 0, 32, 32);

		return classByNameTree;
	}

	/**
	 * getMostRecentDatabaseClass may create and register a class with a fresh id when the name is
	 * not stored yet.
	 */
	public int getClassId(String qualifiedClassName)
	{
		try
		{
			db.beginRead();
			return getMostRecentDatabaseClass(qualifiedClassName).getId();
		} finally
		{
			db.endRead();
		}
	}

	public String getClassName(int classId)
	{
		try
		{
			db.beginRead();
			return getMostRecentDatabaseClass(classId).getClassMetaData().getName();
		} finally
		{
			db.endRead();
		}
	}

	public LocalDatabase getDatabase()
	{
		return db;
	}

	/**
	 * Throwing variant: a missing class becomes a runtime exception. Integer.MAX_VALUE means the
	 * most recent version and is left out of the message.
	 */
	public NavajoClass getDatabaseClass(int classId, int classVersion)
	{
		NavajoClass nc = getDatabaseClass(classId, classVersion, true);
		if (nc == null)
		{
			String msg = "no class registered for classId " + classId;
			if (classVersion != Integer.MAX_VALUE)
				msg += ", version " + classVersion;
			throw getPersistenceManagerFactory().exception().runtime(msg);
		}
		return nc;
	}

	/**
	 * The cache is read without the lock and read again inside it, so two threads do not both
	 * build the class. For Integer.MAX_VALUE an outdated stored class is replaced by a new
	 * version. A specific version is only cached when resolve is true. registerReferencedClasses
	 * runs after the lock is released.
	 */
	public NavajoClass getDatabaseClass(int classId, int classVersion, boolean resolve)
	{
		boolean needsResolve = false;
		NavajoClass nc = getDatabaseClassFromCache(classId, classVersion);
		if (nc == null)
		{
			synchronized (this)
			{
				nc = getDatabaseClassFromCache(classId, classVersion);
				if (nc == null)
				{
					try
					{
						// mapClassAndVersion2BufferId accepts any entry whose id half matches
						// classId, so for Integer.MAX_VALUE the version found depends on where
						// lookup places the iterator.
						int bufferId = mapClassAndVersion2BufferId(classId, classVersion);
						if (bufferId != -1)
						{
							nc = getClassByBufferId(bufferId, true, false, null);
							if (nc == null)
							{
								String msg = "no class registered for classId " + classId;
								if (classVersion != Integer.MAX_VALUE)
									msg += ", version " + classVersion;
								throw getPersistenceManagerFactory().exception().runtime(msg);
							}

							if (classVersion == Integer.MAX_VALUE)
							{
								NavajoClass oldVersion = nc;
								if (needsVersioning(nc))
								{
									needsResolve = true;
									nc = registerRuntimeClass(nc);
								} else
								{
									register(nc, false);
								}
							} else if (resolve)
							{
								register(nc, false);
							}
						}
					} catch (IOException e)
					{
						throw getPersistenceManagerFactory().exception().runtime("cannot read class information for id " + classId, e);
					}
				}
			}
		}
		if (needsResolve)
			registerReferencedClasses(nc);
		return nc;
	}

	/**
	 * Reads by name without registering the result, resolving used types but not all of them.
	 */
	public NavajoClass getDatabaseClass(String qualifiedClassName)
	{
		return _getMostRecentStoredDatabaseClass(qualifiedClassName, false, true, false, null);
	}

	/**
	 * Integer.MAX_VALUE selects the most-recent map; any other version goes through the per-id
	 * version map, and the result is null when either level is missing.
	 */
	private NavajoClass getDatabaseClassFromCache(int classId, int classVersion)
	{
		if (classVersion == Integer.MAX_VALUE)
			return (NavajoClass) id2MostRecentDBClass.get(classId);
		MapOfIntToObject version2DBClass;
		NavajoClass nc = null;
		version2DBClass = (MapOfIntToObject) id2Version2DBClass.get(classId);
		if (version2DBClass != null)
			nc = (NavajoClass) version2DBClass.get(classVersion);
		return nc;
	}

	/**
	 * The last id-tree key belongs to the highest class id, because makeKey puts the id in the
	 * upper 32 bits. Returns FIRST_CLASS_ID when the tree or its entries are absent.
	 */
	private synchronized int getHighestClassId()
	{
		try
		{
			int highest = FIRST_CLASS_ID;
			long txnId = 0L;
			BTree tree = getClassByIdTree(0);
			if (tree != null)
			{
				IterData idata = tree.createIter();
				if (tree.last(0, idata))
				{
					long key = ((BTKeyLong) idata.getKey()).getValue();
					// Example: id 1005, version 2 is stored as 1005·2^32+2; shifting right by 32
					// gives 1005.
					highest = (int) (key >> 32);
				}
			}
			return highest;
		} catch (NavajoFatalErrorException e2)
		{
			throw getPersistenceManagerFactory().exception().fatalErrorException(e2.getPlainMessage(), e2.getReason(), e2.getProperties());
		} catch (NavajoException e)
		{
			throw getPersistenceManagerFactory().exception().runtime("cannot determine highest class-id", e);
		}
	}

	public KeyExtractor getKeyExtractor(int classId)
	{
		return getMostRecentDatabaseClass(classId).getKeyExtractor();
	}

	public NavajoClass getMostRecentDatabaseClass(int classId)
	{
		return getDatabaseClass(classId, Integer.MAX_VALUE);
	}

	/**
	 * Returns null for a null or empty name. Otherwise it uses the name cache, then the store with
	 * forced registration, and finally creates a new class when the name was never stored. A new
	 * or re-versioned class also pulls in the classes its fields reference, after the lock is
	 * released.
	 */
	public NavajoClass getMostRecentDatabaseClass(String className)
	{
		boolean needsResolve = false;

		if (className == null || className.length() == 0)
			return null;

		NavajoClass nc;
		synchronized (this)
		{
			nc = (NavajoClass) name2MostRecentDBClass.get(className);
		}
		if (nc == null)
		{
			synchronized (this)
			{
				nc = (NavajoClass) name2MostRecentDBClass.get(className);
				if (nc == null)
				{
					ClassMetaData cm = null;
					// In generic mode the runtime metadata is passed along to reading the stored
					// class.
					if (isGeneric())
						cm = getClassMetaData(className);
					nc = _getMostRecentStoredDatabaseClass(className, true, true, false, cm);
					if (nc == null)
					{
						// A new class starts at version 0 with minimal version 0 and a fresh id,
						// and makeDatabaseClass marks it dirty.
						nc = makeDatabaseClass(getClassMetaData(className), newClassId(), 0, 0, 0);
						needsResolve = true;
					} else if (needsVersioning(nc))
					{
						NavajoClass oldVersion = nc;
						nc = registerRuntimeClass(nc);
						needsResolve = true;
					}
				}
			}
		}
		if (needsResolve)
			registerReferencedClasses(nc);
		return nc;
	}

	/**
	 * Counts name-tree entries, one per stored class version, or 0 without a tree.
	 */
	private synchronized int getNumberOfClassVersions()
	{
		try
		{
			int numVersions = 0;
			BTree treeByClassName = null;
			long txnId = 0;

			treeByClassName = getClassByNameTree(txnId);
			if (treeByClassName != null)
				numVersions += treeByClassName.getNumEntries();
			return numVersions;
		} catch (NavajoException e)
		{
			throw getPersistenceManagerFactory().exception().runtime("cannot determine number of classes", e);
		}
	}

	/**
	 * Hands out the cached reader and clears the field, so a concurrent caller gets a new reader
	 * until ungetObjectReader returns one.
	 */
	public final synchronized ObjectReader getObjectReader(int totalFieldSize)
	{
		if (objectReader != null)
		{
			ObjectReader r = objectReader;
			objectReader = null;
			return r;
		} else
			return new NavajoObjectReader();
	}

	/**
	 * Lends out the cached writer as getObjectReader does the reader, so two threads never write
	 * through the same writer.
	 */
	public synchronized ObjectWriter getObjectWriter(int totalFieldSize)
	{
		if (objectWriter != null)
		{
			ObjectWriter w = objectWriter;
			objectWriter = null;
			return w;
		} else
			return new NavajoObjectWriter();
	}

	private TreeIndexService getTreeIndexService()
	{
		return db.getBackend().getTreeIndexService();
	}

	/**
	 * Dropping the tree references makes the next access reopen them. The highest id is read last
	 * because getHighestClassId opens the id tree itself.
	 */
	private final void init()
	{
		classByIdTree = null;
		classByNameTree = null;

		clearIdCaches();
		dirtyClasses.clear();
		deletedClasses.clear();

		id2Version2DBClass.clear();
		id2MostRecentDBClass.clear();
		name2MostRecentDBClass.clear();
		highestClassId = getHighestClassId();
	}

	public boolean isSpecial(int id)
	{
		return isSpecialId(id);
	}

	/**
	 * True for ids 900 through 918, the built-in type ids declared at the end of the class.
	 */
	public static boolean isSpecialId(int id)
	{
		return id >= SPECIAL && id <= ULONG_ID;
	}

	/**
	 * The name is recorded before the superclass is looked up, so a reference cycle back to this
	 * class is skipped. The superclass is resolved and registered first. The new class is
	 * registered without force and marked dirty, so it gets a buffer at the next flush.
	 */
	private NavajoClass makeDatabaseClass(ClassMetaData cm, int classId, long txnId, int currentVersion, int minimalVersion)
	{
		String superClassName = cm.getBaseClass() == null ? null : cm.getBaseClass().getName();

		// we need to note here that we already looked at his cm before going down
		registeredDatabaseClasses.add(cm.getName());
		if (superClassName != null && superClassName.length() > 0)
			getMostRecentDatabaseClass(superClassName);

		NavajoClass nc = new NavajoClass(this, classId, txnId, currentVersion, minimalVersion, cm);
		register(nc, false);
		markModified(nc);
		return nc;
	}

	/**
	 * Puts the class id in the upper 32 bits and the version in the lower: id 1001, version 3
	 * becomes 1001·4294967296+3. Entries for one class therefore sort together, ordered by
	 * version.
	 */
	private static BTKeyLong makeKey(int classId, int version)
	{
		return new BTKeyLong(((long) classId << 32) + version);
	}

	private int mapClassAndVersion2BufferId(int classId, int version) throws IOException
	{
		long txnId = 0L;

		BTKeyInt userData;
		BTree treeByClassId = getClassByIdTree(txnId);
		if (treeByClassId != null)
		{
			IterData iciter = treeByClassId.createIter();
			treeByClassId.lookup(txnId, iciter, makeKey(classId, version));

			BTKeyLong key = (BTKeyLong) iciter.getKey();
			// The key under the iterator belongs to this class only if its upper 32 bits equal
			// classId; otherwise -1 is returned.
			if (key != null && (key.getValue() >> 32) == classId)
			{
				userData = (BTKeyInt) iciter.getUserData();
				return userData.getValue();
			}
		}
		return -1;
	}

	/**
	 * Looks the name up with BTKeyInt.MAX_KEY_INT as the user data of the probe entry. The hit is
	 * accepted only when the key under the iterator equals the name exactly; otherwise -1 is
	 * returned.
	 */
	private int mapClassName2BufferId(String qualifiedClassName) throws IOException
	{
		long txnId = 0L;

		BTKeyInt userData;
		BTree treeByClassName = getClassByNameTree(txnId);
		if (treeByClassName != null)
		{
			BTEntryLeaf bte = new BTEntryLeaf(new BTKeyString(qualifiedClassName), BTKeyInt.MAX_KEY_INT);
			IterData iciter = treeByClassName.createIter();
			treeByClassName.lookup(txnId, iciter, bte);

			BTKeyString key = (BTKeyString) iciter.getKey();
			if (key != null && qualifiedClassName.equals(key.getValue()))
			{
				userData = (BTKeyInt) iciter.getUserData();
				return userData.getValue();
			}
		}
		return -1;
	}

	public void markModified(NavajoClass cls)
	{
		cls.getBaseClass();
		dirtyClasses.add(cls);
	}

	/**
	 * A stored class is outdated when isMostRecent is false. That case throws unless the adapter
	 * factory enables schema evolution.
	 */
	private boolean needsVersioning(NavajoClass cls)
	{
		boolean needsVersion = cls.isMostRecent() == false;
		if (needsVersion && !((AdapterFactory) db.getAdapterFactory()).getEnableSchemaEvolution())
			throw getPersistenceManagerFactory().exception().runtime("layout of class '" + cls.getClassMetaData().getName() + "' changed (schema evolution not enabled)");

		return needsVersion;
	}

	private int newClassId()
	{
		return ++highestClassId;
	}

	/**
	 * Does nothing in generic mode. API indexes are re-added to the new version; one that fails is
	 * dropped with a warning. Changed indexes are marked on the new version only. Added indexes
	 * are marked on it and on each base class upward while markIndex returns true. Every class
	 * that gets marked is made dirty.
	 */
	private void patchIndexes(NavajoClass oldVersion, NavajoClass newVersion)
	{
		/*
		 * Indexes are ignored in generic mode
		 */
		if (isGeneric())
			return;
		/*
		 * Carry the api-indexes over to the new version, dropping invalid ones
		 */
		for (Iterator ci = oldVersion.getApiIndexDescriptions(); ci.hasNext();)
		{
			NavajoIndexDescription nid = (NavajoIndexDescription) ci.next();

			try
			{
				newVersion.addIndex(nid.getIndexMetaData(), true);
			} catch (RuntimeException t)
			{
				getPersistenceManagerFactory().exception().warning("Removed invalid API-index " + nid.getIndexName() + ": " + t.getMessage());
			}
		}

		/*
		 * Mark all the indexes that were changed or added
		 */
		Iterator changedIndexes = oldVersion.getChangedIndexes(newVersion);
		Iterator addedIndexes = oldVersion.getAddedIndexes(newVersion);

		NavajoClass youngerClass;

		while (changedIndexes.hasNext())
		{
			String name = (String) changedIndexes.next();
			if (newVersion.markIndex(name, "changed"))
			{
				markModified(newVersion);
			}
		}

		while (addedIndexes.hasNext())
		{
			String name = (String) addedIndexes.next();

			youngerClass = newVersion;

			// added indexes are marked up the base class chain
			while (youngerClass.markIndex(name, "added"))
			{
				markModified(youngerClass);

				NavajoClass parent = (NavajoClass) youngerClass.getBaseClass();
				if (parent == null)
					break;

				youngerClass = parent;
			}

		}
	}

	/**
	 * Always stores the class in the per-version map, replacing an entry with the same id and
	 * version. The most-recent maps change only when forced or when the class is most recent.
	 */
	private synchronized void register(NavajoClass cls, boolean force)
	{
		int classId = cls.getId();
		MapOfIntToObject version2DBClass = (MapOfIntToObject) id2Version2DBClass.get(classId);
		if (version2DBClass == null)
		{
			version2DBClass = new MapOfIntToObject();
			id2Version2DBClass.put(classId, version2DBClass);
		}
		version2DBClass.put(cls.getVersion(), cls);
		if (force || cls.isMostRecent())
		{
			id2MostRecentDBClass.put(classId, cls);
			name2MostRecentDBClass.put(cls.getClassMetaData().getName(), cls);
		}

	}

	/**
	 * Walks the fields from last to first and loads the most recent class for each class-typed
	 * field not yet seen, which may recurse through makeDatabaseClass.
	 */
	private void registerReferencedClasses(NavajoClass nc)
	{
		// we need to register all the referenced types as well.
		ClassMetaData cm = nc.getClassMetaData();
		for (int i = cm.getNumberOfFields() - 1; i >= 0; i--)
		{
			TypeMetaData tmd = cm.getFieldMetaData(i).getTypeMetaData();
			// type id 1: field refers to a class
			if (tmd.getId() == 1)
			{
				String n = tmd.getName();
				if (!registeredDatabaseClasses.contains(n))
				{
					getMostRecentDatabaseClass(n);
				}
			}
		}
	}

	/**
	 * The next version is one above the stored one. When only indexes differ, the minimal version
	 * stays at the stored lowest compatible version. Example: stored v2 with lowest compatible 0
	 * becomes v3 with minimal 0 when only indexes differ, and v3 with minimal 3 otherwise.
	 */
	private NavajoClass registerRuntimeClass(NavajoClass nc)
	{
		int nextVersion = nc.getVersion() + 1;
		int compatibleVersion = nextVersion;

		if (nc.isMostRecentIgnoreIndexes())
		{
			// only indexes differ: keep the lowest compatible version
			compatibleVersion = nc.getLowestCompatibleVersion();
		}

		// create the next version of the class
		NavajoClass targetNc = makeDatabaseClass(getClassMetaData(nc.getClassMetaData().getName()), nc.getId(), 0, nextVersion, compatibleVersion);

		try
		{

			// patch all indexes:
			patchIndexes(nc, targetNc);

			targetNc.setupDerivedClasses(nc);

			return targetNc;
		} catch (RuntimeException e)
		{
			// Takes the half-built version back out of the caches and the dirty set before
			// rethrowing.
			unregister(targetNc);
			throw e;
		}
	}

	/**
	 * Has no effect for this backend.
	 */
	public void restart(long txnId)
	{
	}

	/**
	 * The returned reader becomes the cached one and replaces any reader already cached.
	 */
	public final synchronized void ungetObjectReader(ObjectReader reader)
	{
		objectReader = reader;
	}

	public synchronized void ungetObjectWriter(ObjectWriter writer)
	{
		objectWriter = writer;
	}

	/**
	 * Removes the class from its version map and the dirty set. The most-recent maps are cleared
	 * only when this exact instance is the cached one.
	 */
	private synchronized void unregister(NavajoClass nc)
	{
		int classId = nc.getId();
		MapOfIntToObject version2DBClass = (MapOfIntToObject) id2Version2DBClass.get(classId);
		if (version2DBClass != null)
			version2DBClass.remove(nc.getVersion());

		dirtyClasses.remove(nc);

		if (nc == (NavajoClass) id2MostRecentDBClass.get(classId))
		{
			String className = nc.getClassMetaData().getName();
			id2MostRecentDBClass.remove(classId);
			name2MostRecentDBClass.remove(className);
		}
	}

	public static final boolean DEBUG = false;
	/**
	 * Base of the built-in type ids 900 to 918 that isSpecialId tests; they lie below
	 * FIRST_CLASS_ID.
	 */
	public static final int SPECIAL = 900;
	public static final int BYTE_ID = SPECIAL;
	public static final int SHORT_ID = SPECIAL + 1;
	public static final int INTEGER_ID = SPECIAL + 2;
	public static final int LONG_ID = SPECIAL + 3;
	public static final int BOOLEAN_ID = SPECIAL + 4;
	public static final int CHARACTER_ID = SPECIAL + 5;
	public static final int DOUBLE_ID = SPECIAL + 6;
	public static final int FLOAT_ID = SPECIAL + 7;
	public static final int STRING_ID = SPECIAL + 8;
	public static final int DATE_ID = SPECIAL + 9;
	public static final int SERIALIZABLE_ID = SPECIAL + 10;
	public static final int BLOB_ID = SPECIAL + 11;
	public static final int LOCALE_ID = SPECIAL + 12;
	public static final int BIGINTEGER_ID = SPECIAL + 13;
	public static final int BIGDECIMAL_ID = SPECIAL + 14;
	public static final int UBYTE_ID = SPECIAL + 15;
	public static final int USHORT_ID = SPECIAL + 16;
	public static final int UINT_ID = SPECIAL + 17;
	public static final int ULONG_ID = SPECIAL + 18;
}

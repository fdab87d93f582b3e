/*
 * Checks the B-tree indexes of a Navajo-backed database for consistency and reports every problem
 * found. runCheck builds the tool, and the constructor opens a TreeIndexService on the backend's
 * record manager. check then opens the system index first and walks it to collect per-type entry
 * counts, class ids and the highest key. It reads the class-by-name index and class metadata to
 * learn which class ids each user index should cover. Each index is then dispatched by name to a
 * structural scan plus name-specific cross-checks, and most of these look entries up in
 * systemIndex, so that field must be opened before them. All findings go into the shared
 * CheckResultIndex, whose error count is returned and written back into the Properties. getUsed is
 * a separate entry point that only scans trees and marks the buffer ids the system index refers
 * to.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyIntX2;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IndexException;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.index.ScanIndex;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.navajo.NavajoClass;
import com.midaza.rt.db.adapter.navajo.NavajoClassManager;
import com.midaza.rt.db.adapter.navajo.NavajoDatabase;
import com.midaza.rt.db.adapter.navajo.NavajoIndexDescription;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.tools.util.app.Console;

import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.jdo.PersistenceManager;

public final class IndexCheckTool
{
	private static final boolean DEBUG = false;
	private static final boolean VERBOSE = false;

	/**
	 * Every index is opened by name through this service, which is created once in the
	 * constructor.
	 */
	private TreeIndexService idx = null;
	/**
	 * Transaction id passed to every open, next and lookup call; it stays 0 for the life of the
	 * tool.
	 */
	private long xid = 0;
	/**
	 * Assigned by check before any per-index check runs. checkSystemIndex, checkNameIndex,
	 * checkType2BufferIndex, checkUserIndex and getBuffers all iterate over it or look entries up
	 * in it.
	 */
	private BTree systemIndex = null;
	private NavajoDatabase db;
	private LocalPersistenceManager pm_;
	/**
	 * Replaced at the start of each check or getUsed call; every check method records its errors
	 * and warnings here.
	 */
	private CheckResultIndex results = null;
	/**
	 * Filled by getIndexClassIds with the first description seen for each index name, then
	 * compared against the on-disk tree in checkUserIndex. It is never cleared, so entries persist
	 * across calls on the same instance.
	 */
	private Hashtable indexDescriptions = new Hashtable(); // Hashtable<String,NavajoIndexDescription>
	/**
	 * Index name mapped to the class-by-name key whose description was stored first; it only feeds
	 * error texts.
	 */
	private Hashtable indexClasses = new Hashtable(); // Hashtable<String,String>
	private PrintStream output;
	private Console console;

	/**
	 * Built-in index names; any name not in this list is handled as a user index, and a selected
	 * name starting with "_pt_" is treated as a system index.
	 */
	private static final String SYSTEM_INDEX = "_pt_systemIndex";
	private static final String NAME_INDEX = "_pt_nameIndex";
	private static final String TYPE2BUFFER_INDEX = "_pt_type2bufferIndex";
	private static final String TYPE2NUM_INDEX = "_pt_type2NumIndex";
	private static final String CLASS_BY_ID_INDEX = "_pt_classByIdIndex";
	private static final String CLASS_BY_NAME_INDEX = "_pt_classByNameIndex";

	/**
	 * Property value selecting what to check: absent means everything, "usr" or "sys" means a
	 * whole group, anything else means a single index name.
	 */
	static final String key_idxSelect = "indexSelection";

	/**
	 * Only the presence of the key matters; it switches off the record lookup during the system
	 * index walk.
	 */
	static final String key_idxnorec = "indexNoRecordCheck";

	/**
	 * Presence switches off the ScanIndex structural scan for every index.
	 */
	static final String key_idxnotree = "indexNoTreeCheck";

	/**
	 * Presence switches off the system index walk for user checks and the class id lookup that
	 * user checks rely on.
	 */
	static final String key_idxnousrfull = "indexNoUsrFull";

	/**
	 * check writes the error count under this key as a decimal string.
	 */
	public static final String key_numErrors = "numberOfIndexCheckErrors";

	public static final String key_numWarnings = "numberOfIndexCheckWarnings";

	IndexCheckTool(LocalPersistenceManager pm_, PrintStream output,
			Console console) throws NavajoException, NavajoFatalErrorException
	{
		xid = 0;
		this.console = console;
		this.output = output;
		LocalDatabase database = pm_.getDatabase();
		// Only a NavajoDatabase exposes the backend used below; any other database type fails here
		// with a runtime exception from the binding support.
		if (!(database instanceof NavajoDatabase)) {
			throw pm_.bindingSupport().runtime("Unsupported database type");
		}
		db = (NavajoDatabase) database;
		this.pm_ = pm_;

		// open anything to get the indexservice
		idx = new TreeIndexService(db.getBackend().getRecordManager(), 20);
		idx.open(xid);
	}

	/**
	 * Returns the number of errors found. The Properties object is both input (selection options,
	 * "breakOnError", "output") and output (key_numErrors).
	 */
	private int check(Properties properties)
	{
		String indexName = null;
		console.println("Index Check");
		console.print("\r0%\r");
		boolean seenSystemIndex = false;
		boolean seenNameIndex = false;
		boolean seenType2Bufferindex = false;
		boolean seenType2NumIndex = false;
		boolean seenClassByIdIndex = false;
		boolean seenClassByNameIndex = false;

		// selected index: null, "usr", "sys" or a specific index name
		String item = properties.getProperty(key_idxSelect);
		// No selection turns on both groups. For example, "sys" gives checkSysIndexes true and
		// checkUsrIndexes false, while "myIdx" leaves both false and keeps item, so chkUsrName
		// becomes true.
		boolean isFullCheck = (item == null);
		boolean checkUsrIndexes = isFullCheck
				|| item.equals("usr");
		boolean checkSysIndexes = isFullCheck
				|| item.equals("sys");

		// Group selections clear item, so later indexName.equals(item) tests can only match a
		// single named selection.
		if (checkUsrIndexes || checkSysIndexes) {
			// no specific names
			item = null;
		}

		boolean checkTrees = !properties.containsKey(key_idxnotree);
		boolean chkrecords = !properties.containsKey(key_idxnorec);
		boolean chkUsrFull = !properties.containsKey(key_idxnousrfull);
		boolean chkSysIndex = item != null && item.startsWith("_pt_");
		boolean chkUsrName = item != null && !chkSysIndex;
		// breakOnError is set only when the value is exactly "true".
		boolean breakOnError = properties.containsKey("breakOnError")
				&& ((String) properties.getProperty("breakOnError"))
						.equals("true");
		results = new CheckResultIndex(breakOnError, checkSysIndexes,
				checkUsrIndexes, checkTrees, chkrecords, chkUsrFull, item);
		// Both maps are filled by checkSystemIndex: the first maps a type to a MyInt count of its
		// system index entries, the second maps each type-60 key to a MyInt holding that same key.
		MapOfIntToObject allArrayBufferIds = new MapOfIntToObject(); // MapOfIntToObject<MyInt>
		MapOfIntToObject allClassIds = new MapOfIntToObject(); // MapOfIntToObject<MyInt>
		Hashtable indexClassIds = null;
		int maxBufferId = 0;
		BTree classByNameIndex = null;

		System.currentTimeMillis();

		// compute the total number of items in all indexes
		Set allIndexes = idx.getIndexNames();
		// Both totals start at 1 so the percentage never divides by zero. For example, two indexes
		// with 40 and 59 entries give totalItems 100, and totalRead reaches 100 after both are
		// read, printing 100%.
		long totalRead = 1;
		long totalItems = 1;
		for (Iterator iter = allIndexes.iterator(); iter.hasNext();) {
			indexName = (String) iter.next();
			// Trees that fail to open are left out of the total and reported later in the main
			// loop.
			try {
				BTree b = idx.openTree(xid, indexName);
				totalItems += b.getNumEntries();
			} catch (Exception ex) {
				// while we check indexes, some may be in error..
			}
		}

		try {
			// The read lock covers every tree walk below and is released in the finally block,
			// even when the walk stops early.
			db.getSynchronizationObject().beginRead();

			// we need the system index. It needs to be
			// checked upfront, since all other index checks may depend on it
			try {
				// indexName is set before each open so that the catch records the tree that
				// actually failed. Failing on the class-by-name index only leaves classByNameIndex
				// null, while failing on the system index aborts the walk.
				indexName = SYSTEM_INDEX;
				systemIndex = idx.openTree(xid, indexName);
				indexName = CLASS_BY_NAME_INDEX;
				classByNameIndex = idx.openTree(xid, indexName);
			} catch (NavajoException ex) {
				results.error(indexName, 1, ex);
				if (indexName.equals(SYSTEM_INDEX)) {
					throw new BreakOnErrorException("Index cannot be opened");
				}
			}

			// Also covers openTree returning null without throwing.
			if (systemIndex == null) {
				results.error(SYSTEM_INDEX, 1);
				throw new BreakOnErrorException("Index cannot be opened2");
			}

			// get the list of all known arrays types
			if (checkSysIndexes || chkUsrFull || chkSysIndex) {
				maxBufferId = checkSystemIndex(allArrayBufferIds, allClassIds,
						chkrecords);
				// The highest system index key must not exceed the buffer service's highest buffer
				// id.
				if (maxBufferId > db.getBackend().getBufferService()
						.getHighestBufferId()) {
					results.error(SYSTEM_INDEX,
							14, maxBufferId, db
									.getBackend().getBufferService()
									.getHighestBufferId());
				}
			}

			// to check user indexes and get their class ids
			if (classByNameIndex != null
					&& (checkUsrIndexes || chkUsrName)
					&& chkUsrFull) {
				try {
					indexClassIds = getIndexClassIds(classByNameIndex);
				} catch (NavajoException ne) {
					results.error(CLASS_BY_NAME_INDEX, 3, ne);
				} catch (NavajoFatalErrorException ne) {
					results.error(CLASS_BY_NAME_INDEX, 4, ne);
				}
			}

			Iterator it = allIndexes.iterator();
			// now for each index, invoke sub check based on its name: standard
			// or user
			while (it.hasNext()) {
				indexName = (String) it.next();
				// reuse the index pointers that are already open
				BTree idxPtr = null;
				if (indexName.equals(CLASS_BY_NAME_INDEX)) {
					idxPtr = classByNameIndex;
				} else if (indexName.equals(SYSTEM_INDEX)) {
					idxPtr = systemIndex; // already open
				} else {
					try {
						idxPtr = idx.openTree(xid, indexName);
					} catch (NavajoException ex) {
						results.error(indexName, 1, ex);
					}
				}

				// Each branch sets its seen flag whether or not the index was checked, so the
				// missing-index errors below fire only for names absent from getIndexNames.
				if (indexName.equals(SYSTEM_INDEX)) { // system indexes
					// checkSystemIndex already walked this tree's contents, so only the structural
					// scan is left to do here.
					if (checkTrees && (checkSysIndexes || indexName.equals(item))) {
						checkIndex(SYSTEM_INDEX, idxPtr, null);
					}
					seenSystemIndex = true;
				} else if (indexName.equals(NAME_INDEX)) {
					if (idxPtr != null && (checkSysIndexes || indexName.equals(item))) {
						if (checkTrees) {
							checkIndex(indexName, idxPtr, null);
						}
						checkNameIndex(idxPtr);
					}
					seenNameIndex = true;
				} else if (indexName.equals(TYPE2BUFFER_INDEX)) {
					if (idxPtr != null && (checkSysIndexes || indexName.equals(item))) {
						if (checkTrees) {
							checkIndex(indexName, idxPtr, null);
						}
						checkType2BufferIndex(idxPtr, maxBufferId);
					}
					seenType2Bufferindex = true;
				} else if (indexName.equals(TYPE2NUM_INDEX)) {
					if (idxPtr != null && (checkSysIndexes || indexName.equals(item))) {
						if (checkTrees) {
							checkIndex(indexName, idxPtr, null);
						}
						checkType2NumIndex(idxPtr, allArrayBufferIds);
					}
					seenType2NumIndex = true;
				} else if (indexName.equals(CLASS_BY_ID_INDEX)
						|| indexName.equals(CLASS_BY_NAME_INDEX)) {
					// Both class indexes are checked against the same allClassIds map;
					// checkClassIndex restores the map's values after each call, so the second
					// call starts from the same state.
					if (idxPtr != null && (checkSysIndexes
							|| indexName.equals(item))) {
						if (checkTrees) {
							checkIndex(indexName, idxPtr, null);
						}
						checkClassIndex(indexName, idxPtr, allClassIds);
					}
					if (indexName.equals(CLASS_BY_ID_INDEX))
						seenClassByIdIndex = true;
					else
						seenClassByNameIndex = true;
				} else {
					// user indexes, except those flagged to be ignored
					if (idxPtr != null && (checkUsrIndexes || indexName.equals(item))
							&& !results.contains(indexName, 26)) {
						if (checkTrees) {
							checkIndex(indexName, idxPtr, null);
						}
						// checkUserIndex removes this name from indexClassIds, so any names left
						// after the loop are described by classes but have no tree.
						checkUserIndex(indexName, idxPtr, indexClassIds, maxBufferId);
					}
				}

				// display entries number
				if (idxPtr != null) {
					totalRead += idxPtr.getNumEntries();
				}
				console.print(new StringBuffer("\r")
						.append(totalRead * 100 / totalItems).append("%\r")
						.toString());
			}

			// not matched anywhere ?
			if (indexClassIds != null && item == null) {
				Enumeration enumV = indexClassIds.keys();
				Enumeration enumS = indexClassIds.elements();
				while (enumV.hasMoreElements()) {
					Set s = (Set) enumS.nextElement(); // Set<Integer>
					String n = (String) enumV.nextElement();
					if (hasBuffers(s, maxBufferId)) {
						results.error(n, 7);
					}
				}
			}

			// now that all indexes have been checked, check that we did see
			// the special indexes
			if (!seenSystemIndex) {
				results.error(SYSTEM_INDEX, 7);
			}
			if (!seenNameIndex) {
				results.error(NAME_INDEX, 7);
			}
			if (!seenType2Bufferindex) {
				results.error(TYPE2BUFFER_INDEX, 7);
			}
			if (!seenType2NumIndex) {
				results.error(TYPE2NUM_INDEX, 7);
			}
			// The class indexes are required only if the system index walk found at least one
			// type-60 entry.
			boolean classesExist = allClassIds != null
					&& allClassIds.size() > 0;
			if (!seenClassByIdIndex && classesExist) {
				results.error(CLASS_BY_ID_INDEX, 7);
			}
			if (!seenClassByNameIndex && classesExist) {
				results.error(CLASS_BY_NAME_INDEX, 7);
			}

		} catch (BreakOnErrorException expected) {
			// nothing
		} finally {
			db.getSynchronizationObject().endRead();

		}

		// print results
		properties.put(key_numErrors, String.valueOf(results
				.getNumberOfErrors()));
		// Printing happens only when "output" is given; the value "xml" selects the XML form and
		// any other value the other form.
		if (properties.containsKey("output")) {
			boolean bDoXml = ((String) properties
					.getProperty("output")).equals("xml");
			output.println(results.print(pm_.getPersistenceManagerFactory()
					.getConnectionURL(), bDoXml, true));
		}
		return results.getNumberOfErrors();
	}

	// ============ checkClassIndex ================================
	private boolean checkClassIndex(String name, BTree index,
			MapOfIntToObject allClassIds // MapOfIntToObject<MyInt> allClassIds
			)
	{
		// Walks a class index whose user data holds a class id and compares it with the ids from
		// the system index. Each hit flips the sign of the matching MyInt, so afterwards an id is
		// negative exactly when it was hit an odd number of times. The second loop reports
		// positive ids and restores the sign of the others. The count comparison catches extra or
		// missing entries. Returns false only when the walk throws.
		BTKey prevKey = null;
		IterData iter = index.createIter();
		try {
			boolean unique = index.isUnique();
			int keyValue = 0;
			int numClassIdsSeen = 0;
			while (index.next(xid, iter, 0)) {
				BTKeyInt btki = (BTKeyInt) iter.getUserData();
				keyValue = btki.getValue();
				MyInt classId = (MyInt) allClassIds.get(keyValue);
				if (classId == null) {
					results.error(name, 9, keyValue);
				} else {
					classId.value = -classId.value;
				}
				checkSorting(name, unique, iter.getKey(), prevKey);
				prevKey = iter.getKey();
				numClassIdsSeen++;
			}

			// any class id not seen, identify it now:
			// if classId < 0 it means we've seen it
			for (Iterator it = allClassIds.iterator(); it.hasNext();) {
				MyInt i = (MyInt) it.next();
				if (i.value > 0) {
					results.error(name,
							10, i.value);
				} else {
					i.value = -i.value; // put back the right value
				}
			}
			// For example, with class ids {5, 7} and index entries 5 and 9: 9 is reported with
			// code 9, 7 with code 10, and the count 2 matches the map size 2.
			if (numClassIdsSeen != allClassIds.size()) {
				results.error(name,
						25, numClassIdsSeen,
						allClassIds.size());
			}
		} catch (NavajoException ne) {
			results.error(name, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(name, 4, ne);
			return false;
		}
		return true;
	}

	// ============ checkIndex ================================
	private boolean checkIndex(String name, BTree index, BitSet slots)
	{
		// Scans the tree's structure through ScanIndex, passing slots to the IndexCounter. With a
		// null slots value, it then compares the counter's totals and the returned order-error
		// count with the counts the tree keeps for itself. Returns false only when the scan
		// throws.
		int orderError = 0;
		// checks the soundness of the index structure. This is done using
		// ScanIndex
		IndexCounter counter = new IndexCounter(slots);
		try {
			orderError = ScanIndex.scanTree(xid, index, counter);
		} catch (NavajoException e) {
			results.error(name, 5, e);
			return false;
		} catch (NavajoFatalErrorException e) {
			results.error(name, 6, e);
			return false;
		} catch (IOException e) {
			results.error(name, 5, e);
			return false;
		}

		// if we have a bitset, then no need to continue the test
		if (slots != null)
			return true;

		// check that each number we've counted matches the numbers
		// of entries, dups etc...
		if (counter.numEntries != index.getNumEntries()) {
			results.error(name, 15,
					counter.numEntries, index.getNumEntries());
		}
		if (counter.numDupEntries != index.getNumDupEntries()) {
			results.error(name, 16,
					counter.numDupEntries, index.getNumDupEntries());
		}
		if (counter.numDupLists != index.getNumDupLists()) {
			results.error(name, 17,
					counter.numDupLists, index.getNumDupLists());
		}
		if (orderError > 0) {
			results.error(name, 19, orderError);
		}
		return true;
	}

	// ============ checkNameIndex ================================
	private boolean checkNameIndex(BTree index)
	{
		// Verifies ordering, and that each entry's user data key exists in the system index with a
		// type of at least 1000 or exactly 50.
		BTKey prevKey = null;
		IterData iter = index.createIter();
		IterData systemiter = systemIndex.createIter();
		try {
			boolean unique = index.isUnique();
			while (index.next(xid, iter, 0)) {
				//  verify sorting
				checkSorting(NAME_INDEX, unique, iter.getKey(), prevKey);
				prevKey = iter.getKey();
				// lookup the stuff in system index, check that the key is
				// there
				// and that it is a user type
				BTKeyInt k = (BTKeyInt) iter.getUserData();
				if (!systemIndex.lookup(xid, systemiter, k)) {
					results.error(NAME_INDEX, 9,
							k.getValue());
				} else {
					int type = ((BTKeyIntX2) systemiter.getUserData())
							.getAdditionalValue();
					if (type < 1000 && type != 50) {
						results.error(NAME_INDEX, 18,
								k.getValue(), type);
					}
				}
			}
		} catch (NavajoException ne) {
			results.error(NAME_INDEX, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(NAME_INDEX, 4, ne);
			return false;
		}
		return true;
	}

	// ============ checkSorting ================================
	private boolean checkSorting(String name, boolean unique, BTKey currentKey,
			BTKey prevKey)
	{

		// The first key has no predecessor and always passes. After that, a predecessor greater
		// than the current key is an order error, and an equal one is an error only in a unique
		// index.
		if (prevKey != null) {
			try {
				int comp = prevKey.compare(currentKey);
				if (comp > 0) {
					results.error(name, 23,
							currentKey.toString());
					return false;
				} else if (unique && comp == 0) {
					results.error(name, 24, currentKey
							.toString());
					return false;
				}
			} catch (IndexException ie) {
				// this works only for local comparisons
				results.error(name, 23,
						currentKey.toString());
				return false;
			}
		}
		return true;
	}

	// ============ checkSystemIndex ================================
	private int checkSystemIndex(MapOfIntToObject allArrayBufferIds, // MapOfIntToObject<MyInt> allArrayBufferIds
			MapOfIntToObject allClassIds, // MapOfIntToObject<MyInt> allClassIds,
			boolean chkrecords)
	{
		// Walks the whole system index. Each entry's key is a BTKeyInt, and its user data holds a
		// buffer id as the value and a type as the additional value. Per-type counts and type-60
		// keys are collected for later checks, ordering is verified, and, if requested, each
		// record is fetched to confirm its type. Returns the last key seen, which is the largest
		// only when the keys ascend, as checkSorting verifies. On an exception it returns the
		// value reached so far.
		int maxBufferId = 0;
		IterData iter = systemIndex.createIter();
		BTKeyInt prevKey = null;
		RecordManager rBackend = db.getBackend().getRecordManager();
		try {
			boolean unique = systemIndex.isUnique();
			while (systemIndex.next(xid, iter, 0)) {
				BTKeyInt btki = (BTKeyInt) iter.getKey();
				int type = ((BTKeyIntX2) iter.getUserData())
						.getAdditionalValue();
				int bufId = ((BTKeyIntX2) iter.getUserData()).getValue();
				// verify sorting
				checkSorting(SYSTEM_INDEX, unique, btki, prevKey);
				prevKey = btki;
				// keep the stuff around for future use
				MyInt cnt = (MyInt) allArrayBufferIds.get(type);
				// Counts entries per type. For example, three entries of type 1001 leave a MyInt
				// of 3 under 1001, which checkType2NumIndex later compares with the stored count.
				if (cnt != null) {
					cnt.value++;
				} else {
					cnt = new MyInt(1);
					allArrayBufferIds.put(type, cnt);
				}
				if (type == 60) {
					allClassIds
							.put(btki.getValue(), new MyInt(btki.getValue()));
				}
				maxBufferId = btki.getValue();
				// check for effective records if options is given
				if (chkrecords) {
					Record rec;
					try {
						// The record is looked up by the buffer id in the user data, not by the
						// key. unget is reached only when getRecord returns.
						rec = rBackend.getRecord(xid, bufId, false);
						if (type != rec.getType()) {
							results.error(SYSTEM_INDEX, 21,
									bufId, type, rec.getType());
						}
						rec.unget();
					} catch (NavajoException e1) {
						results.error(SYSTEM_INDEX,
								12, bufId, e1);
					}
				}
			}
		} catch (NavajoException ne) {
			results.error(SYSTEM_INDEX, 3, ne);
		} catch (NavajoFatalErrorException ne) {
			results.error(SYSTEM_INDEX, 4, ne);
		}
		return maxBufferId;
	}

	// ============ checkType2BufferIndex ================================
	private boolean checkType2BufferIndex(BTree index, int maxBufferId)
	{
		// Each entry maps a type key to a buffer id. The entry count must equal the system index's
		// count, each buffer must exist in the system index with the same type, and a second pass
		// reports system index keys that no entry referenced.
		BTKey prevKey = null;
		IterData iter = index.createIter();
		IterData systemiter = systemIndex.createIter();
		boolean unique = index.isUnique();
		BitSet totalTypes = new BitSet(maxBufferId + 1);

		if (index.getNumEntries() != systemIndex.getNumEntries()) {
			results.error(TYPE2BUFFER_INDEX, 25,
					index.getNumEntries(), systemIndex.getNumEntries());
		}
		try {
			int type = 0, bufId = 0;

			while (index.next(xid, iter, 0)) {
				type = ((BTKeyInt) iter.getKey()).getValue();
				bufId = ((BTKeyInt) iter.getUserData()).getValue();
				// the key is the bufid
				if (!systemIndex.lookup(xid, systemiter, (BTKeyInt) (iter
						.getUserData()))) {
					results.error(TYPE2BUFFER_INDEX, 9,
							bufId);
					// Buffers missing from the system index are not marked and also skip the
					// sorting step, so the next entry is compared with the last key that was
					// found.
					continue;
				} else {
					int type2 = ((BTKeyIntX2) systemiter.getUserData())
							.getAdditionalValue();
					if (type != type2) {
						results.error(TYPE2BUFFER_INDEX,
								20,
								bufId, type, type2);
					}
				}
				totalTypes.set(bufId);
				// verify sorting
				checkSorting(TYPE2BUFFER_INDEX, unique, iter.getKey(), prevKey);
				prevKey = iter.getKey();
			}
		} catch (NavajoException ne) {
			results.error(TYPE2BUFFER_INDEX, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(TYPE2BUFFER_INDEX, 4, ne);
			return false;
		}

		// check which system index buffers were not present
		iter = systemIndex.createIter();
		int bufId;
		try {
			while (systemIndex.next(xid, iter, 0)) {
				bufId = ((BTKeyInt) iter.getKey()).getValue();
				if (!totalTypes.get(bufId)) {
					results.error(TYPE2BUFFER_INDEX, 10,
							bufId);
				}
			}
		} catch (NavajoException ne) {
			results.error(SYSTEM_INDEX, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(SYSTEM_INDEX, 4, ne);
			return false;
		}
		return true;
	}

	// ============ checkType2NumIndex ================================
	private boolean checkType2NumIndex(BTree index,
			MapOfIntToObject allArrayBufferIds // MapOfIntToObject<MyInt> allArrayBufferIds
			)
	{
		// Each entry maps a type key to a stored count, which must equal the count
		// checkSystemIndex collected for that type. A matched MyInt is set to -1, and any value
		// still at zero or above afterwards is reported. The map is left changed after the call.
		BTKey prevKey = null;
		IterData iter = index.createIter();
		try {
			boolean unique = index.isUnique();
			int result = 0, current = 0, currentType = 0;
			while (index.next(xid, iter, 0)) {

				current = ((BTKeyInt) iter.getUserData()).getValue();
				currentType = ((BTKeyInt) iter.getKey()).getValue();

				// check validity
				MyInt cnt = (MyInt) allArrayBufferIds.get(currentType);
				// A type listed twice here finds -1 the second time, so it mismatches. For
				// example, a second (1001, 3) entry compares 3 with -1 and reports code 22.
				if (cnt != null) {
					result = cnt.value;
					cnt.value = -1; // we have seen it
				} else {
					result = 0;
				}

				if (result != current) {
					results.error(TYPE2NUM_INDEX,
							22, currentType,
							current, result);
				}

				// verify sorting
				checkSorting(TYPE2NUM_INDEX, unique, iter.getKey(), prevKey);
				prevKey = iter.getKey();
			}

			// check for unknown stuff
			for (Iterator it = allArrayBufferIds.iterator(); it.hasNext();) {
				MyInt i = (MyInt) it.next();
				if (i.value >= 0) {
					results.error(TYPE2NUM_INDEX, 11,
							i.value);
				}
			}
		} catch (NavajoException ne) {
			results.error(TYPE2NUM_INDEX, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(TYPE2NUM_INDEX, 4, ne);
			return false;
		}
		return true;
	}

	// ============ checkUserIndex ================================
	private boolean checkUserIndex(String name, BTree index,
			Hashtable indexClassIds, // Hashtable<String,Set<Integer>> indexClassIds
			int maxBufferId)
	{
		// Removes this index from indexClassIds and, when class ids are known, expects every
		// entry's type to be one of them. For a non-set index, every system index buffer of those
		// types must be referenced by some entry. Each entry's buffer must also exist in the
		// system index with a matching type. Finally the tree's set, unique, data and slot-count
		// flags are compared with the stored description.
		BTKey prevKey = null;
		IterData iter = index.createIter();
		IterData systemiter = systemIndex.createIter();
		boolean extraChecks = !name.equals(NAME_INDEX);
		boolean unique = index.isUnique();
		Set classIds = null; // Set<Integer>
		BitSet isUsed = null;

		if (indexClassIds != null) {
			classIds = (Set) indexClassIds.get(name);
			indexClassIds.remove(name);
			// Ids of zero or null only raise a warning, and the class membership checks below are
			// then skipped.
			if (classIds == null || classIds.size() == 0) {
				results.warning(name, 8);
			}
			try {
				// Set indexes skip the coverage bitmap, so only the per-entry checks apply to
				// them.
				if (!index.isSet()) {
					isUsed = getBuffers(classIds, maxBufferId);
				}
			} catch (NavajoException ne) {
				results.error(SYSTEM_INDEX, 3, ne);
			} catch (NavajoFatalErrorException ne) {
				results.error(SYSTEM_INDEX, 4, ne);
			}
		}
		try {
			while (index.next(xid, iter, 0)) {
				// verify sorting
				checkSorting(name, unique, iter.getKey(), prevKey);
				prevKey = iter.getKey();
				// more verifications
				int type = ((BTKeyIntX2) iter.getUserData())
						.getAdditionalValue();
				int bufferId = ((BTKeyIntX2) iter.getUserData())
						.getValue();
				// check that the buffer is in the systemindex
				BTKeyInt k = new BTKeyInt(bufferId);
				if (!systemIndex.lookup(xid, systemiter, k)) {
					results.error(name, 9, k
							.getValue());
				} else {
					int type2 = ((BTKeyIntX2) systemiter.getUserData())
							.getAdditionalValue();
					if (type2 != type) {
						results.error(name,
								20,
								k.getValue(), type, type2);
					}
				}
				if (classIds != null && classIds.size() > 0) {
					if (!classIds.contains(new Integer(type))) {
						results
								.error(name, 18,
										bufferId, type);
					}
					// Clearing the bit marks the buffer as covered; bits still set after the walk
					// are buffers of the index's classes that no entry points to.
					if (isUsed != null)
						isUsed.clear(bufferId);
				}
			}
		} catch (NavajoException ne) {
			results.error(name, 3, ne);
			return false;
		} catch (NavajoFatalErrorException ne) {
			results.error(name, 4, ne);
			return false;
		}
		// BitSet.size() is the allocated bit count, which is at least the highest set bit plus
		// one, so the loop sees every set bit.
		if (isUsed != null) {
			int size = isUsed.size();
			for (int i = 0; i < size; i++) {
				if (isUsed.get(i)) {
					results.error(name, 10, i);
				}
			}
		}
		NavajoIndexDescription indexDescription = (NavajoIndexDescription) this.indexDescriptions
				.get(name);
		if (indexDescription != null) {
			// we have a index description in the database,
			// this has to match also the real index on disk in the database
			if (index.isSet() != indexDescription.isSetIndex()
					|| index.isUnique() != indexDescription.isUnique()
					|| index.hasData() != indexDescription.hasData()
					|| index.getTypeIds().length != indexDescription
							.getNumberOfIndexedSlots()) {
				results.error(name,
						27,
						(String) this.indexClasses.get(name));
			}
			return false;
		}
		return true;
	}

	// ============ getBuffers ================================
	private BitSet getBuffers(Set types, // Set<Integer> types
			int maxBufferId) throws NavajoException, NavajoFatalErrorException
	{
		// gets the list of buffers per type
		// used for user indexes
		IterData iter = systemIndex.createIter();
		// Returns a BitSet with a bit set at the key of every system index entry whose type is in
		// types. A null types value returns an empty set, meaning no buffer is expected.
		BitSet resu = new BitSet(maxBufferId);
		if (types == null) { // no type... OK !
			return resu;
		}
		while (systemIndex.next(xid, iter, 0)) {
			int type2 = ((BTKeyIntX2) iter.getUserData()).getAdditionalValue();
			if (types.contains(new Integer(type2))) { // select entry
				int bufferId = ((BTKeyInt) iter.getKey()).getValue();
				resu.set(bufferId);
			}
		}
		return resu;
	}

	// ============ getIndexClassIds ================================
	private Hashtable getIndexClassIds(BTree tree) throws NavajoException,
			NavajoFatalErrorException
	{
		// Walks the class-by-name index, whose string keys map to a class buffer id, and loads
		// each class. It checks that the class's index count equals the sum of used and API
		// indexes over the class and its base classes. For the most recent class version only,
		// each index description is stored or compared with the one already stored. Unmarked
		// descriptions add the class id to the set for their index name. NavajoException from the
		// walk or the class lookup reaches the caller, while fatal and I/O errors for one class
		// are recorded and the walk continues.
		Hashtable resu = new Hashtable(); // Hashtable<String, Set<Integer>>
		IterData iter = tree.createIter();
		while (tree.next(xid, iter, 0)) { // name, buffer is class
			int bufferId = ((BTKeyInt) iter.getUserData()).getValue();
			String indexName = ((BTKeyString) iter.getKey()).getValue();
			NavajoClassManager manager = (NavajoClassManager) pm_
					.getClassManager();
			try {
				NavajoClass navajoClass = manager.getClassByBufferId(bufferId,
						true, false, null);
				// calculate number of index slots in class and in its base classes
				int numberOfIndexes = navajoClass.getNumberOfIndexes();
				int numberOfIndexes2 = 0;
				NavajoClass baseClass = navajoClass;
				while (baseClass != null) {
					numberOfIndexes2 += baseClass.getClassMetaData()
							.getNumberOfUsedIndexes()
							+ baseClass.getNumberOfApiIndexes();
					baseClass = (NavajoClass) baseClass.getBaseClass();
				}
				// For example, a class reporting 3 indexes whose own metadata gives 1 used and 1
				// API index, with a base class giving 0 and 0, sums to 2 and is reported with code
				// 27.
				if (numberOfIndexes != numberOfIndexes2) {
					results.error(CLASS_BY_NAME_INDEX,
							27, indexName);
				}
				if (navajoClass.isMostRecent()) {
					for (Iterator i = navajoClass.getIndexDescriptions(); i
							.hasNext();) {
						NavajoIndexDescription desc = (NavajoIndexDescription) i
								.next();
						String descName = desc.getIndexName();
						NavajoIndexDescription desc2 = (NavajoIndexDescription) indexDescriptions
								.get(descName);
						if (desc2 != null) {
							// check that we have the same index name
							// description in the two classes
							if (!desc.isEqual(desc2)) {
								results.error(descName,
										27,
										indexName + " "
												+ indexClasses.get(descName));
							}
						} else {
							indexDescriptions.put(descName, desc);
							indexClasses.put(descName, indexName);
						}
						// A marked description yields only a warning, and its class id is not
						// added. check then skips the whole index because results holds code 26
						// for it.
						if (desc.getMark() != null) {
							results.warning(descName,
									26, desc
											.getMark());
						} else {
							Set set = (Set) resu.get(descName); // Set<Integer>
							if (set == null) {
								set = new HashSet();
								resu.put(descName, set);
							}
							set.add(new Integer(navajoClass.getId()));
						}
					}
				}
			} catch (NavajoFatalErrorException ne) {
				// class corrupted
				results.error(CLASS_BY_NAME_INDEX,
						13, bufferId, ne);
			} catch (IOException ne) {
				// class corrupted
				results.error(CLASS_BY_NAME_INDEX,
						13, bufferId, ne);
			}
		}
		return resu;
	}

	// ============ getUsed ================================
	int getUsed(BitSet bmap)
	{
		// Package-private entry point that scans every tree with bmap as the counter's slot set
		// and also sets, in bmap, the user data buffer id of every system index entry. It starts a
		// fresh result set with all options off, does not take the read lock, and does not touch
		// systemIndex. It returns the number of trees that failed to open or scan, or
		// Integer.MAX_VALUE when the system index is among them.
		String item = null;
		BTree idxPtr = null;
		int nb = 0;
		boolean fatal = false;
		results = new CheckResultIndex(false, false, false, false, false,
				false, null);
		for (Iterator iter = idx.getIndexNames().iterator(); iter.hasNext();) {
			item = (String) iter.next();
			idxPtr = null;
			boolean isSysIndex = item.equals(SYSTEM_INDEX);
			try {
				idxPtr = idx.openTree(xid, item);
			} catch (NavajoException ex) {
				results.error(item, 1, ex);
				nb++;
				// The OR only sets fatal for the system index, so failures in other trees just add
				// to the count.
				fatal |= isSysIndex;
				continue;
			}
			if (!checkIndex(item, idxPtr, bmap)) {
				nb++;
				fatal |= isSysIndex;
				continue;
			}
			if (isSysIndex) {
				IterData iter2 = idxPtr.createIter();
				try {
					while (idxPtr.next(xid, iter2, 0)) {
						bmap.set(((BTKeyIntX2) iter2.getUserData()).getValue());
					}
				} catch (NavajoException ne) {
					results.error(SYSTEM_INDEX, 3, ne);
					nb++;
					fatal |= isSysIndex;
				} catch (NavajoFatalErrorException ne) {
					results.error(SYSTEM_INDEX, 4, ne);
					nb++;
					fatal |= isSysIndex;
				}
			}
		}
		if (fatal) {
			nb = Integer.MAX_VALUE;
		}
		return nb;
	}

	// ============ hasBuffers ================================
	private boolean hasBuffers(Set types, // Set<Integer>
			int maxBufferId)
	{
		// Reports whether the system index holds any entry whose type is in types. Lookup errors
		// are recorded and yield false.
		BitSet res = null;
		try {
			res = getBuffers(types, maxBufferId);
		} catch (NavajoException ne) {
			results.error(SYSTEM_INDEX, 3, ne);
		} catch (NavajoFatalErrorException ne) {
			results.error(SYSTEM_INDEX, 4, ne);
		}
		if (res != null) {
			int size = res.size();
			for (int i = 0; i < size; i++) {
				if (res.get(i)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	// ============ runCheck ================================
	public static int runCheck(PersistenceManager pm, Properties prop, PrintStream out)
	{
		// Without an error stream, progress goes to the default Console.
		return runCheck(pm, prop, out, null);
	}

	/**
	 * pm must be a LocalPersistenceManager, or the cast fails. Only the constructor declares the
	 * two Navajo exceptions; they are rethrown as the binding support's runtime exception, keeping
	 * the message and cause.
	 */
	public static int runCheck(PersistenceManager pm, Properties prop,
			PrintStream out, PrintStream errorStream)
	{
		Console console = null;
		if (errorStream != null) {
			console = Console.get(errorStream);
		} else {
			console = Console.get();
		}
		try {
			IndexCheckTool check = new IndexCheckTool(
					(LocalPersistenceManager) pm, out, console);
			return check.check(prop);
		} catch (NavajoException e) {
			throw ((LocalPersistenceManager) pm).bindingSupport()
					.runtime(e.getMessage(), e);
		} catch (NavajoFatalErrorException e) {
			throw ((LocalPersistenceManager) pm).bindingSupport()
					.runtime(e.getMessage(), e);
		}
	}
}

/*
 * Walks every persistent class, or only the one named in the properties, and checks that each
 * stored object is found in each of its class's indexes under the keys extracted from it. Objects
 * are read in batches of 5000, each in a transaction that is rolled back afterwards. For every
 * index, the extracted key together with the object's id and class id forms the leaf looked up in
 * the index tree. Opened trees are cached by name for the run, and every problem goes to an
 * IndexKeyCheckResults, which prints the report once the scan ends or is cut short.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyIntX2;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.db.JDOExtent;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.navajo.NavajoClass;
import com.midaza.rt.db.adapter.navajo.NavajoClassManager;
import com.midaza.rt.db.adapter.navajo.NavajoDatabase;
import com.midaza.rt.db.adapter.navajo.NavajoIndexDescription;
import com.midaza.rt.db.adapter.navajo.NavajoKeyExtractor;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.util.app.Console;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

//--------------------------------------------------------------------------
// Checks for every object of every class (or of the selected class) that
// the keys extracted from the object are present in the object's indexes.
//--------------------------------------------------------------------------
public class IndexKeyCheckTool {
	private final static boolean debug = false;

	// ------- instance member variables -----------------------------------
	private NavajoClassManager classMgr;

	private TreeIndexService idx;

	private LocalPersistenceManager pm;

	private PrintStream output;

	private Console console;

	/**
	 * Passed unchanged to every tree open and lookup; nothing here changes it.
	 */
	private long xid = 0L;

	/**
	 * Cache of opened BTree objects keyed by index name, filled by getTree.
	 */
	private Hashtable trees;

	/**
	 * Created anew by each run call; checkKeys and scanClasses report into it.
	 */
	private IndexKeyCheckResults results;

	/**
	 * Property names under which run stores the error and warning counts as decimal strings.
	 */
	public static final String key_numErrors = "numberOfIndexKeyErrors";

	public static final String key_numWarnings = "numberOfIndexKeyWarnings";

	// ---------------------------------------------------------------------
	// private constructor (public entry point is the static method runCheck)
	// ---------------------------------------------------------------------
	private IndexKeyCheckTool(LocalPersistenceManager pm, PrintStream output,
			Console console) {
		this.console = console;
		this.output = output;
		this.trees = new Hashtable();
		this.pm = pm;
		LocalDatabase db = pm.getDatabase();
		// The tree index service is reached through NavajoDatabase, so any other database type is
		// refused with a runtime exception.
		if (!(db instanceof NavajoDatabase))
			throw pm.bindingSupport().runtime("Unsupported database type");
		NavajoDatabase ndb = (NavajoDatabase) db;
		this.classMgr = (NavajoClassManager) pm.getClassManager();
		idx = ((NavajoDatabase) ndb).getBackend().getTreeIndexService();
	}

	// utility method
	private final static int classIdOf(PersistenceCapable pc) {
		return LocalPersistenceManager.getClassId(pc);
	}

	// utility method
	private final static int objectId(PersistenceCapable pc) {
		return LocalPersistenceManager.getIntId(pc);
	}

	/**
	 * Looks up the object's leaf in one index, where s is the key extracted for this index and
	 * btkey holds the object id and class id. A tree that cannot be opened gives one
	 * IndexOpenError with object id -1, and no lookup is done.
	 */
	private void checkKeys(PersistenceCapable pc, BTKey btkey, Object s,
			String treeName) {
		Object[] oa = null;
		BTree tree = null;
		try {
			tree = getTree(treeName);
		}
		catch (Exception ex) {
			results.error(treeName, -1, null, "IndexOpenError", ex, true);
			return;
		}
		// For a set index the extractor yields an array of keys, and each element must be found as
		// its own leaf; anything other than an Object[] is reported as KeyExtractError.
		if (tree.isSet()) {
			if (!(s instanceof Object[])) {
				results.error(treeName, objectId(pc), null, "KeyExtractError",
						null, true);
				return;
			}
			oa = (Object[]) s;
			for (int k = 0; k < oa.length; k++)
				try {
					IterData id = tree.createIter();
					// A false lookup means the leaf is absent; a thrown exception is reported
					// under the same LookupError name but carries the exception.
					if (!tree.lookup(xid, id, new BTEntryLeaf((BTKey) oa[k],
							btkey)))
						results.error(treeName, objectId(pc), (BTKey) oa[k],
								"LookupError", null, true);
				}
				catch (Exception ex) {
					results.error(treeName, objectId(pc), (BTKey) oa[k],
							"LookupError", ex, true);
				}
		}
		else
			try {
				// A non-set index holds a single key per object, so s is cast straight to BTKey.
				IterData id = tree.createIter();
				if (!tree.lookup(xid, id,
						new BTEntryLeaf((BTKey) s, btkey)))
					results.error(treeName, objectId(pc), (BTKey) s,
							"LookupError", null, true);
			}
			catch (Exception ex) {
				results.error(treeName, objectId(pc), (BTKey) s,
						"LookupError", ex, true);
			}
	}

	// -----------------------------------------------------------------------------
	// getTree - open index tree or return already opened one from cached
	// collection
	// -----------------------------------------------------------------------------
	private BTree getTree(String treeName) throws NavajoException {
		BTree rtVal = (BTree) trees.get(treeName);
		if (rtVal != null)
			return rtVal;
		// A failed open throws before the put, leaving the cache unchanged, so a later call for
		// the same name tries again.
		rtVal = idx.openTree(xid, treeName);
		trees.put(treeName, rtVal);
		return rtVal;
	}

	// -----------------------------------------------------------------------------
	// run - performs the check, prints the results and stores the error and
	// warning counts in the properties
	// -----------------------------------------------------------------------------
	private int run(Properties props) {
		results = new IndexKeyCheckResults(props, output);
		try {
			// Absent properties give null, which scanClasses treats as no filter.
			scanClasses(props.getProperty("className"), props
					.getProperty("indexName"));
		}
		catch (BreakOnErrorException boee) {
			//nothing to do here
		}
		catch (Exception e) {
			// Other failures end the scan as well, but the results gathered so far are still
			// printed and counted below.
			e.printStackTrace();
		}
		results.print(pm.getPersistenceManagerFactory().getConnectionURL());
		props.put(key_numErrors, String.valueOf(results.getNumberOfErrors()));
		props.put(key_numWarnings, String.valueOf(results.getNumberOfWarnings()));

		// Only errors decide the return value; warnings are reported through the properties.
		return results.getNumberOfErrors();
	}

	public static int runCheck(PersistenceManager pm, Properties props,
			PrintStream o) {
		return runCheck(pm, props, o, null);
	}

	public static int runCheck(PersistenceManager pm, Properties props,
			PrintStream o, PrintStream verbose) {
		// With a verbose stream, progress messages go there; otherwise they go to the default
		// console.
		Console console = verbose != null ? Console.get(verbose) : Console
					.get();
		// The cast requires the local implementation; any other PersistenceManager fails here with
		// ClassCastException.
		return new IndexKeyCheckTool((LocalPersistenceManager) pm, o, console)
					.run(props);
	}

	// -----------------------------------------------------------------------------
	// scanClasses - performs all checks
	// -----------------------------------------------------------------------------
	private void scanClasses(String className, String indexName) {
		console.println("Index Key Check");

		int classCounter = 0;
		Map classes = GenericSupport.getAllClasses(this.pm);
		// A null class map ends the scan with no findings.
		if (classes == null)
			return;
		int numClasses = classes.size();
		Iterator cIter;

		// carry out different tests for objects of all classes:
		// iterate over all classes
		cIter = classes.values().iterator();
		while (cIter.hasNext()) {
			ClassMetaData cmd = (ClassMetaData) cIter.next();
			String cmdName = cmd.getName();
			// The counter rises before the class filter, so with className set the progress line
			// still shows the class's position among all classes.
			classCounter++;
			if ((className != null) && (!className.equals(cmdName)))
				continue;

			NavajoClass navClass = classMgr.getDatabaseClass(cmdName);
			if (navClass == null) {
				// The trailing space marks the group as a class, which the results print under a
				// Class scope.
				results.error(cmdName + " ", -1, null, "ClassReadError", null,
						true);
				continue;
			}
			console.println("Class " + classCounter + "/" + numClasses + ": "
					+ cmdName);

			if (navClass.getNumberOfIndexes() == 0)
				continue;
			// The key extractor is taken for the first class id the database class lists.
			int clsid = navClass.getClassIds()[0];
			NavajoKeyExtractor getKeyX = (NavajoKeyExtractor) classMgr
					.getKeyExtractor(clsid);
			if (getKeyX == null) {
				results.error(cmdName + " ", -1, null, "ClassReadError", null,
						true);
				continue;
			}
			// The batch count comes from the size read in batch 0. Since num_batches = num_objects
			// / 5000 and batches run from 0 to num_batches inclusive, 12000 objects give batches
			// 0, 1 and 2, covering objects 0–4999, 5000–9999 and 10000–11999. With exactly 10000
			// objects, the last batch finds nothing left.
			final int tx_batch_size = 5000;
			int percOld = 0;
			int num_batches = 0, num_objects = 0, obj_count = 0, perc = 0, batch_count = 0;
			console.print("\r0%\r");
			// objects are checked in batches, each within its own transaction
			for (batch_count = 0; batch_count <= num_batches; batch_count++) {
				// Each batch opens its own transaction and extent and skips the objects of earlier
				// batches, so no transaction covers more than 5000 objects.
				pm.currentTransaction().begin();
				Extent ext = null;
				Iterator i = null;
				try {
					ext = pm.getExtent(cmdName, true);
					i = ext.iterator();

					if (batch_count > 0)
						JDOExtent.getLocalExtent(i).advance(
										batch_count * tx_batch_size);
					else {
						num_objects = JDOExtent.getLocalExtent(i).size();
						num_batches = num_objects / tx_batch_size;
					}
					int cnt = 0;
					while (i.hasNext() && cnt < tx_batch_size) {
						obj_count++;
						cnt++;
						// Progress is shown in steps of two percent. With 100 objects, object 2
						// rounds to 2%, which exceeds percOld+1 = 1, so 2% is printed. Object 3
						// gives 3%, which is not above 3, so nothing is printed.
						perc = (int) Math.round(obj_count / (double) num_objects
									* 100);
						if (perc > percOld + 1) {
							percOld += 2;
							console.print("\r" + percOld + "%\r");
						}
						PersistenceCapable pc = (PersistenceCapable) i.next();

						try {
							pm.retrieve(pc);
						}
						catch (Exception ex) {
							results.error(cmdName + " ", objectId(pc), null,
									"ResolveError", ex, true);
							continue;
						}
						Object[] keys;
						try {
							keys = (Object[]) getKeyX.extract(pm
									.getStateManager(pc));
						}
						catch (Exception ex) {
							results.error(cmdName + " ", objectId(pc), null,
									"KeyExtractError", ex, true);
							continue;
						}
						// The object's id and class id form the leaf value looked up together with
						// each extracted key.
						BTKey btkey = new BTKeyIntX2(objectId(pc), classIdOf(pc));
						Iterator iter = navClass.getIndexDescriptions();
						// keys holds one entry per index description in the same order. The
						// position counter therefore rises before the index filter, keeping
						// keys[index] matched to its index even when other indexes are skipped.
						int index = -1;
						while (iter.hasNext()) {
							index++; // first index has number 0
							NavajoIndexDescription desc = (NavajoIndexDescription) iter
											.next();
							String treeName = desc.getIndexName();
							if (((indexName != null) && (!indexName
									.equals(treeName)))) continue;
							// A marked index is not checked; its OutOfDate warning is reported
							// once per class, at the first object, with object id -1.
							if (desc.getMark() != null) {
								if (obj_count == 1)
									results.error(treeName, -1, null,
											"OutOfDate", null, false);
								continue;
							}
							checkKeys(pc, btkey, keys[index], treeName);
						}
						pm.deactivate(pm.getStateManager(pc));
					}
				}
				finally {
					if (i != null)
						ext.close(i);
					// The batch only reads, so an active transaction is rolled back rather than
					// committed, also when an exception or BreakOnErrorException leaves the loop;
					// the iterator is closed first.
					if (pm.currentTransaction().isActive())
						pm.currentTransaction().rollback();
				}
			}
		} // foreach class
	}
}

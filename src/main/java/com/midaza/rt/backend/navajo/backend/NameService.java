/*
 * Maps symbolic names to integer object ids through one B-tree index obtained from the tree index
 * service. The constructor either creates or opens that index, and bind, lookup, unbind and
 * getNames all work on the same tree; lookup yields -1 for an unknown name.
 */
package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.index.TreeIndexService;

public final class NameService
{
	static final String NAME_INDEX_NAME = "_pt_nameIndex";

	private TreeIndexService idxserve;
	private BTree nameTree;

	public NameService(long txn, TreeIndexService idxserve, boolean create)
		throws NavajoException
	{
		this.idxserve = idxserve;
		// Every other method uses nameTree, so init must run before the constructor returns.
		init(txn, create);
	}

	public void bind(long txn, String symName, int oid)
		throws NavajoException
	{
		nameTree.insert(new BTEntryLeaf(new BTKeyString(symName),
			new BTKeyInt(oid)));
	}

	public void close()
	{
		// Only the service reference is cleared; nameTree stays set.
		idxserve = null;
	}

	public String[] getNames(long txn)
		throws NavajoException, NavajoFatalErrorException
	{
		int count = getNumberOfNames();
		String[] names = new String[count];
		
		IterData iter = nameTree.createIter();
		iter.getTree().first(txn, iter);
		// The loop is bounded by the tree's entry count rather than by an end-of-iteration check,
		// so the array is filled exactly.
		for (int i = 0; i < count; i++) {
			names[i] = iter.getKey().toString();
			iter.getTree().next(txn, iter, 0);
		}
		return names;
	}

	public int getNumberOfNames()
	{
		return nameTree.getNumEntries();
	}

	private void init(long txn, boolean create)
		throws NavajoException
	{
		if (create) {
			// Single string key column, tree options as used for the name index
			nameTree = idxserve.createTree(txn, NAME_INDEX_NAME,
				new int[]{11},
				7,
				2, 32, 0);
		} else {
			nameTree = idxserve.openTree(txn, NAME_INDEX_NAME);
		}
	}

	public int lookup(long txn, String symName)
		throws NavajoException, NavajoFatalErrorException
	{
		// Stays -1 when lookup finds no entry for the name.
		int oid = -1;
		IterData iter = nameTree.createIter();
		if (nameTree.lookup(txn, iter, new BTKeyString(symName)) == true) {
			oid = ((BTKeyInt)iter.getUserData()).getValue();
		}
		return oid;
	}

	public void unbind(long txn, String symName)
		throws NavajoException
	{
		// Deletion is keyed by the name alone, so null is passed as the user data.
		nameTree.delete(new BTEntryLeaf(new BTKeyString(symName), null));
	}
}

/*
 * Declares a cursor-style contract over a BTree. Positioning and stepping methods return a
 * boolean, while current, currentKey, getIter and getTree expose the position and structures. Most
 * methods may throw NavajoException, and the moving ones may also throw NavajoFatalErrorException.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.db.LookupReference;

interface IndexWalker {
	boolean advance() throws NavajoException, NavajoFatalErrorException;
	LookupReference current() throws NavajoException;
	BTKey currentKey() throws NavajoException;
	boolean findKey(Object key) throws NavajoException, NavajoFatalErrorException;
	boolean first() throws NavajoException, NavajoFatalErrorException;
	IterData getIter() throws NavajoException;
	BTree getTree() throws NavajoException;
	boolean hasUniqueKeys();
	boolean last() throws NavajoException, NavajoFatalErrorException;
	boolean previous() throws NavajoException, NavajoFatalErrorException;
	int size() throws NavajoException, NavajoFatalErrorException;
}

package com.midaza.tools.schema.adapter.poet;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

final class ObjectTable {

	/**
	 * Maps each peer handle to exactly one Java adapter and back. The table is static, so it is
	 * shared by all schemas.
	 */
	private static Hashtable objectTable = new Hashtable(30, 0.75f);

	/* -------------------------------------------------------------
	 * (4) package methods
	 * ---------------------------------------------------------- */
	/**
	 * Registers a Java object for a C++ pointer.
	 * @param peer int
	 * @param adapter java.lang.Object
	 */
	static void add(int peer, Object adapter) throws ObjectTableRuntimeException {
		// Both directions are checked: a handle may not be reused, and an adapter may not be
		// registered twice.
		Integer key = new Integer(peer);
		if (objectTable.containsKey(key)) {
			throw new ObjectTableRuntimeException("Already registered a Java object using this C++ pointer");
		} else if (objectTable.contains(adapter)) {
			throw new ObjectTableRuntimeException("Already registered a C++ pointer for this Java object");
		} else {
			objectTable.put(key, adapter);
		}
	}

	/**
	 * @param ps java.io.PrintStream
	 */
	static void dumpTo(PrintStream ps) {
		ps.println("ObjectTable");
		for (Enumeration e = objectTable.elements();e.hasMoreElements();) {
			ps.println(e.nextElement().toString());
		}
	}

	/**
	 * @return java.lang.Object
	 * @param peer int
	 */
	static Object get(int peer) {
		// Returns null for a handle that is not registered.
		return (Object)objectTable.get(new Integer(peer));
	}

	/**
	 * @param peer int
	 */
	static void remove(int peer) {
		Integer key = new Integer(peer);
		// Removing a handle that is not registered does nothing.
		objectTable.remove(key);
	}
}

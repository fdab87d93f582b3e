package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETObjectSet;

/**
 * A set of references of a reconnecting database (made by POETReconnect, which reconnects when
 * making it fails).
 */
public class ReconnectingObjectSet extends POETObjectSet {
	public ReconnectingObjectSet(LocalPersistenceManager pm, int classId) {
		super(pm, classId);
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.poet.POETBlob;

/**
 * A blob of a reconnecting database. Its bytes stay with the client until its owner is written,
 * so a lost connection does not touch it.
 */
public class ReconnectingBlob extends POETBlob {
	public ReconnectingBlob(LocalPersistenceManager pm, short pageSize) {
		super(pm, pageSize);
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.LocalStateManager;
import com.midaza.rt.db.adapter.poet.POETCollectionOfEmbedded;
import com.midaza.rt.db.adapter.poet.POETDatabase;

/**
 * A collection of embedded objects of a reconnecting database; it is read and written with its
 * owner, whose reader or writer reconnects.
 */
public class ReconnectingCollectionOfEmbedded extends POETCollectionOfEmbedded {
	public ReconnectingCollectionOfEmbedded(POETDatabase db, int collectionHdl, String itemType, LocalStateManager owner) {
		super(collectionHdl, itemType, owner);
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectReader;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * An embedded object reader of a reconnecting database; it reads with its owner's reader, which
 * reconnects.
 */
public class ReconnectingEmbeddedReader extends POETEmbeddedObjectReader {
	public ReconnectingEmbeddedReader(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
	}
}

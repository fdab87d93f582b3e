package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.POETEmbeddedObjectWriter;
import com.midaza.rt.metadata.ClassMetaData;

/**
 * An embedded object writer of a reconnecting database; it writes with its owner's writer, which
 * reconnects.
 */
public class ReconnectingEmbeddedWriter extends POETEmbeddedObjectWriter {
	public ReconnectingEmbeddedWriter(POETDatabase db, ClassMetaData cmd) {
		super(db, cmd);
	}
}

package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.Progress;

/**
 * The progress events of a reconnecting database.
 */
public class ReconnectingProgress extends Progress {
	public ReconnectingProgress(POETDatabase source, Object resource) {
		super(source, resource);
	}
}

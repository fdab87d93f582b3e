package com.midaza.rt.db.adapter.poet.cluster;

import com.midaza.rt.db.adapter.poet.POETDatabase;
import com.midaza.rt.db.adapter.poet.Watch;

/**
 * A watch of a reconnecting database; POETReconnect restores the watches after a reconnect.
 */
public class ReconnectingWatch extends Watch {
	public ReconnectingWatch(POETDatabase source, Object resource, int eventKind) {
		super(source, resource, eventKind);
	}
}

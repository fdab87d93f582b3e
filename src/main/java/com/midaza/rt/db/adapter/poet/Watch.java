package com.midaza.rt.db.adapter.poet;

/**
 * A watch on a resource (an object, an extent or a root name) of a database: the kernel
 * delivers its events through the event sink. The kernel stand-in delivers none, so a watch
 * holds no kernel handle.
 */
public class Watch {
	private final POETDatabase source;
	private final Object resource;
	private final int eventKind;
	protected int hdl;

	public Watch(POETDatabase source, Object resource, int eventKind) {
		this.source = source;
		this.resource = resource;
		this.eventKind = eventKind;
	}

	public int getHdl() {
		return hdl;
	}
}

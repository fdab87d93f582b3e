package com.midaza.rt.db.adapter.poet;

/**
 * The progress events of a long operation of a database, for a listener resource. The kernel
 * stand-in reports none.
 */
public class Progress {
	private final POETDatabase source;
	private final Object resource;

	public Progress(POETDatabase source, Object resource) {
		this.source = source;
		this.resource = resource;
	}
}

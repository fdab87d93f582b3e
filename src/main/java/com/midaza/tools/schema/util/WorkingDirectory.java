/*
 * Gives get and set access to a working directory through a peer made by the Factory chosen by the
 * protocol given at construction. The synchronized get and set reach the peer through getPeer,
 * which creates it on first use, and then delegate to it. destroyPeer, also called from finalize,
 * hands the peer its own destroyPeer and clears the field, so a later get or set builds a new one.
 */
package com.midaza.tools.schema.util;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.peer.WorkingDirectoryPeer;

public final class WorkingDirectory {

	WorkingDirectoryPeer peer;
	String protocol;

	public WorkingDirectory(String protocol) throws SchemaException {
		this.protocol = protocol;
	}
	
	/**
	 * The null check keeps an existing peer instead of replacing it.
	 */
	void createPeer() throws SchemaRuntimeException, SchemaException {
		if (peer == null)
			peer = getFactory().createWorkingDirectory(this);
	}
	
	void destroyPeer(){
		if (peer != null){
			peer.destroyPeer();
			peer = null;
		}
	}
	
	protected void finalize(){
		destroyPeer();
	}
	
	public synchronized String get() throws SchemaException {
		return getPeer().get();
	}
	
	/**
	 * Once a peer exists its own factory is returned; before that the protocol string picks one,
	 * which is how createPeer finds its factory.
	 */
	Factory getFactory(){
		if (peer != null)
			return peer.getFactory();
		return Factory.getFactory(protocol);
	}

	/**
	 * Both public accessors go through here, so neither needs the peer to exist beforehand.
	 */
	WorkingDirectoryPeer getPeer() throws SchemaException {
		if (peer == null)
			createPeer();
		return peer;
	}
	
	public synchronized void set(String dir) throws SchemaException {
		getPeer().set(dir);
	}
}

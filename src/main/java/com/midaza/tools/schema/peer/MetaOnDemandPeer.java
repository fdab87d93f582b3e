/*
 * Links a type peer to a persistent class, set with a MetaPersistentClassPeer and read back as a
 * MetaPersistentClass.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.MetaPersistentClass;

public interface MetaOnDemandPeer extends MetaTypePeer {

	// public schema interface
	public MetaPersistentClass getMetaPersistentClass();
	public void setMetaPersistentClass(MetaPersistentClassPeer meta_persistent_class_peer);
	
}

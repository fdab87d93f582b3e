/*
 * Adds no methods to MetaClassListPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaPersistentClassListPeer extends MetaClassListPeer {

	
}

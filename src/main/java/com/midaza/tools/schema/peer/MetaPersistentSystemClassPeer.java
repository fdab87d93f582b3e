/*
 * Adds no methods to MetaPersistentClassPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaPersistentSystemClassPeer extends MetaPersistentClassPeer {

	
}

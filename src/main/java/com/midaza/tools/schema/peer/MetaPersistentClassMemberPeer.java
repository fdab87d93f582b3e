/*
 * Adds no methods to MetaClassMemberPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaPersistentClassMemberPeer extends MetaClassMemberPeer {

	
}

/*
 * Adds no methods to MetaListPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaBaseTypeListPeer extends MetaListPeer {

	
}

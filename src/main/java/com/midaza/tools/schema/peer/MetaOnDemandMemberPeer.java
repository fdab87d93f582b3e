/*
 * Adds no methods to MetaMemberPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaOnDemandMemberPeer extends MetaMemberPeer {

	
}

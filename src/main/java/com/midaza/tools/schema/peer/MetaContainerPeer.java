/*
 * Adds no methods to MetaTypePeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaContainerPeer extends MetaTypePeer {

}

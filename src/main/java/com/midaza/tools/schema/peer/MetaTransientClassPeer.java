/*
 * Adds no methods to MetaClassPeer, so it only marks a distinct peer kind.
 */
package com.midaza.tools.schema.peer;

public interface MetaTransientClassPeer extends MetaClassPeer {

}

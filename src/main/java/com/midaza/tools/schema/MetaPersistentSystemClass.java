/*
 * Persistent class variant with its own peer kind. It adds no state, and its initFromPeer only
 * delegates to MetaPersistentClass.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaPersistentSystemClassPeer;

public class MetaPersistentSystemClass
        extends MetaPersistentClass {

    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    public MetaPersistentSystemClass(String name, int id, int version) {
        // Unlike MetaPersistentClass, this class has no alias-only public constructor, so id and
        // version are always given here.
        super(name, id, version);
    }

    MetaPersistentSystemClass(Schema schema, MetaPersistentSystemClassPeer peer) {
        super(schema, peer);
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaPersistentSystemClassPeer PEER() {
        return (MetaPersistentSystemClassPeer) peer;
    }

    // ////////////////////////////////////////////////////
    // / PROTECTED METHODS
    // ////////////////////////////////////////////////////

    synchronized void createPeer()
            throws SchemaRuntimeException, SchemaException {
        // Returns early if a peer already exists; otherwise it asks the factory for a persistent
        // system class peer.
        if (PEER() != null) {
            return;
        }
        peer = getFactory().createMetaPersistentSystemClass(this);
    }

    synchronized void initFromPeer() {
        super.initFromPeer();
    }
}

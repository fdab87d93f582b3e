/*
 * Meta class for transient types. It adds no state to MetaClass and differs only in the kind of
 * peer it asks the factory for.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaTransientClassPeer;

public final class MetaTransientClass
        extends MetaClass {

    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    public MetaTransientClass() {
        super();
    }

    public MetaTransientClass(String aliasName) {
        super(aliasName);
    }

    MetaTransientClass(Schema schema, MetaTransientClassPeer peer) {
        super(schema, peer);
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaTransientClassPeer PEER() {
        return (MetaTransientClassPeer) peer;
    }

    // ////////////////////////////////////////////////////
    // / PROTECTED METHODS
    // ////////////////////////////////////////////////////

    synchronized void createPeer()
            throws SchemaRuntimeException, SchemaException {
        // Leaves an existing peer in place; otherwise getFactory must find a factory or it throws.
        if (PEER() != null) {
            return;
        }
        peer = getFactory().createMetaTransientClass(this);
    }
}

/*
 * List type whose items are MetaPersistentClass types. MetaClassList holds the state, and this
 * class adds only its own peer kind and an item setter typed to MetaPersistentClass.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaPersistentClassListPeer;

public final class MetaPersistentClassList
extends MetaClassList
{
    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    MetaPersistentClassList(Schema schema, MetaPersistentClassListPeer peer) {
        super(schema, peer);
    }

    /**
     * Array size and order go to MetaClassList unchanged; unlike MetaTransientClassList, here the
     * caller chooses the order.
     */
    public MetaPersistentClassList(MetaPersistentClass metaPersistentClass, int numberOfArrayItems, int order) throws SchemaException {
        super(metaPersistentClass, numberOfArrayItems, order);
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaPersistentClassListPeer PEER() {
        return (MetaPersistentClassListPeer) peer;
    }

    // ////////////////////////////////////////////////////
    // / PROTECTED METHODS
    // ////////////////////////////////////////////////////

    synchronized void createPeer()
            throws SchemaRuntimeException, SchemaException {
        // Returns early if a peer already exists; otherwise it asks the factory for a persistent
        // class list peer.
        if (PEER() != null) {
            return;
        }
        peer = getFactory().createMetaPersistentClassList(this);
    }

    // ////////////////////////////////////////////////////
    // / PUBLIC METHODS
    // ////////////////////////////////////////////////////

    public synchronized void setMetaTypeOfListItems(MetaPersistentClass mpc) {
        // Limits list items to MetaPersistentClass at compile time; MetaList stores the value.
        super.setMetaTypeOfListItems(mpc);
    }
}

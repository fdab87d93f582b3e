/*
 * List type whose items are MetaOnDemand types. MetaList holds the construction and state, and
 * this class adds only its own peer kind and an item setter typed to MetaOnDemand.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaOnDemandListPeer;

public final class MetaOnDemandList
extends MetaList
{
    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    public MetaOnDemandList() {
        super();
    }

    MetaOnDemandList(Schema schema, MetaOnDemandListPeer peer) {
        super(schema, peer);
    }

    /**
     * The order value is passed to MetaList unchanged.
     */
    public MetaOnDemandList(MetaOnDemand metaOnDemand, int order)
        throws SchemaException
    {
        super(metaOnDemand, order);
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaOnDemandListPeer PEER()
    {
        return (MetaOnDemandListPeer)peer;
    }

    // ////////////////////////////////////////////////////
    // / PROTECTED METHODS
    // ////////////////////////////////////////////////////

    synchronized void createPeer() throws SchemaRuntimeException, SchemaException
    {
        // Returns early if a peer already exists, so repeated calls keep the first peer.
        if (PEER() != null) return;

        peer = getFactory().createMetaOnDemandList(this);
    }

    // ////////////////////////////////////////////////////
    // / PUBLIC METHODS
    // ////////////////////////////////////////////////////

    public synchronized void setMetaTypeOfListItems(MetaOnDemand metaOnDemand)
    {
        // Limits list items to MetaOnDemand at compile time; MetaList stores the value.
        super.setMetaTypeOfListItems(metaOnDemand);
    }
}

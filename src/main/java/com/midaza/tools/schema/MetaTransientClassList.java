/*
 * List type whose items are MetaTransientClass types, built on MetaClassList. It adds only its own
 * peer kind and an item setter typed to MetaTransientClass.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaTransientClassListPeer;

public final class MetaTransientClassList
extends MetaClassList
{
///========== CONSTRUCTORS =========================================================================

	public MetaTransientClassList(MetaTransientClass metaMetaClass, int numberOfArrayItems)
	    throws SchemaException
	{
		// The order is always 1 here, whereas MetaPersistentClassList lets the caller choose it.
		super(metaMetaClass, numberOfArrayItems, 1);
	}

    MetaTransientClassList(Schema schema, MetaTransientClassListPeer peer)
    {
    	super(schema, peer);
    }

///========== PRIVATE METHODS =========================================================================

	private final MetaTransientClassListPeer PEER()
	{
		return (MetaTransientClassListPeer)peer;
	}

///========== PROTECTED METHODS =========================================================================

	synchronized void createPeer() throws SchemaRuntimeException, SchemaException
	{
	    // Returns early if a peer already exists, so repeated calls keep the first peer.
	    if (PEER() != null) return;
		peer = getFactory().createMetaTransientClassList(this);
	}

///========== PUBLIC METHODS =========================================================================

	public synchronized void setMetaTypeOfListItems(MetaTransientClass mtc)
	{
		// Limits list items to MetaTransientClass at compile time; MetaList stores the value.
		super.setMetaTypeOfListItems(mtc);
	}
}

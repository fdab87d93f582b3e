package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaBaseTypeListPeer;

/**
 *
 * Base class which describes a PoET basic type list.
 * 
 *
 */
public final class MetaBaseTypeList extends MetaList
{	
	/* ===============================================================*\
	 * --------------------- constructor -----------------------------
	\* ===============================================================*/
	/**
	 * Create a basic type list meta type descrption object.
	 */
	public MetaBaseTypeList()
	{
	}
	/**
	 * Create a basic type list meta type description object with
	 * the given base type and the maximum number of
	 * elements set to <code>maxNElements</code>.
	 * @param		baseType	the basic type of which this list consists.
	 * @param		maxNElements	the maximum number of elements of this list.
	 * @throws		SchemaException if the list cannot be created
	 * 				with the given arguments.
	 * @see			#setMetaTypeOfListItems(MetaBaseType)
	 */
	public MetaBaseTypeList(MetaBaseType baseType,
							int maxNElements)
	  throws SchemaException
	{		
		// All validation of the type and size is left to MetaList.
		super(baseType, maxNElements);
	}
	
	
	/* =============================================================*\
	 * --------------------- package constructor -------------------
	 \* =============================================================*/
	MetaBaseTypeList(Schema sch, MetaBaseTypeListPeer peer)
	{
		// Wraps an existing peer. createPeer() will then not replace it.
		super(sch, peer);
	}
		
	
	/* =============================================================*\
	 * --------------------- private methods -----------------------
	 \* =============================================================*/
	private final MetaBaseTypeListPeer PEER()
	{
		return (MetaBaseTypeListPeer)peer;
	}
	synchronized void createPeer()
	  throws SchemaRuntimeException, SchemaException
	{
		// Only this list's peer is created here; super.createPeer() is not called.
		if (PEER() == null)
		{
			// Create peer
			peer = getFactory().createMetaBaseTypeList(this);
		}
	}

	
	/* =============================================================*\
	 * --------------------- overwritten methods -------------------
	 \* =============================================================*/
	/**
	 * Set the type of the items of this meta list to the given
	 * basic type.
	 * 
	 * @param		metaType the basic type the elements of this list consist of.
	 */
	public synchronized void setMetaTypeOfListItems(MetaBaseType metaType)
	{
		// This accepts only a MetaBaseType and passes it unchanged to MetaList.
		super.setMetaTypeOfListItems(metaType);
	}
}

package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaBaseTypeMemberPeer;

/**
 * Base class which describes a PoET basic type member.
 * 
 * @see		MetaClass
 *			MetaMember
 *			MetaBaseType
 */
public final class MetaBaseTypeMember extends MetaMember
{	
	/* =============================================================*\
	 * ------------------- constructor -----------------------------
	 \* =============================================================*/
	/**
	 * Create a basic type meta member and set its basic type and name.
	 * 
	 * @param		type	the meta type
	 * @param		name	the name of the basic type member
	 */
	public MetaBaseTypeMember(MetaBaseType type, String name)
	{
		// The type and name are passed unchanged to MetaMember, without checks here.
		super(type, name);
	}
	/**
	 * Create a basic type meta member.
	 */
	public MetaBaseTypeMember()
	{
	}


	/* =============================================================*\
	 * ------------------ package constructor ----------------------
	 \* =============================================================*/
	MetaBaseTypeMember(MetaClass metaClass, MetaBaseTypeMemberPeer peer)
	{
		// Binds the member to its class and an existing peer. createPeer() then leaves that peer
		// in place.
		super(metaClass, peer);
	}
	
	
	/* =============================================================*\
	 * --------------------- private methods -----------------------
	 \* =============================================================*/
	private final MetaBaseTypeMemberPeer PEER()
	{
		return (MetaBaseTypeMemberPeer)this.peer;
	}
	synchronized void createPeer()
	  throws SchemaRuntimeException, SchemaException
	{
		// Only this member's peer is created here; super.createPeer() is not called.
		if (PEER() == null)
		{
			// Create peer
			this.peer = getFactory().createMetaBaseTypeMember(this);
		}
	}
	
	/* =============================================================*\
	 * --------------------- overwritten methods -------------------
	 \* =============================================================*/
	/**
	 * Set the type of this instance to the specified
	 * basic type.
	 * @param		metaType	the new type of this member.
	 **/
	public synchronized void setMemberType(MetaBaseType metaType)
	{
		// This accepts only a MetaBaseType and passes it unchanged to MetaMember.
		super.setMemberType(metaType);
	}
}

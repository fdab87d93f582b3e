/*
 * Member whose type is a MetaTransientClass. It adds only its own peer kind and a member-type
 * setter typed to MetaTransientClass on top of MetaClassMember.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaTransientClassMemberPeer;

public final class MetaTransientClassMember
extends MetaClassMember
{
///========== CONSTRUCTORS =========================================================================

	public MetaTransientClassMember()
	{
		super();
	}

    MetaTransientClassMember(MetaClass metaClass, MetaTransientClassMemberPeer peer)
    {
        super(metaClass, peer);
    }

    public MetaTransientClassMember(MetaTransientClass memberType, String memberName)
    {
        super(memberType, memberName);
    }

///========== PRIVATE METHODS =========================================================================

	private final MetaTransientClassMemberPeer PEER()
	{
		return (MetaTransientClassMemberPeer)peer;
	}

///========== PROTECTED METHODS =========================================================================

    synchronized void createPeer() throws SchemaRuntimeException, SchemaException
    {
        // Returns early if a peer already exists; otherwise it asks the factory for a transient
        // class member peer.
        if (PEER() != null) return;

        peer = getFactory().createMetaTransientClassMember(this);
    }

///========== PUBLIC METHODS =========================================================================

	public synchronized void setMemberType(MetaTransientClass memberType)
	{
		// Limits the type to MetaTransientClass at compile time; the read-only check and the peer
		// update happen in MetaMember.
		super.setMemberType(memberType);
	}
}

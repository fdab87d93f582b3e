/*
 * Member whose type is a MetaPersistentClass. Its public constructors set access method 2 in place
 * of MetaMember's default of 1. It makes the access method, the dependent flag and a member-type
 * setter public.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaPersistentClassMemberPeer;

public final class MetaPersistentClassMember
extends MetaClassMember
{
///========== CONSTRUCTORS =========================================================================


	public MetaPersistentClassMember()
	{
		try {
		    // 2 lies within the 0 to 2 range that checkAccessMethod accepts; the catch rethrows
		    // any SchemaException as a SchemaRuntimeException.
		    this.setAccessMethod(2);
		} catch (SchemaException e) {
		    // SHALL NOT OCCUR
		    throw new SchemaRuntimeException(e.getMessage());
		}
	}

	/**
	 * This path sets no access method; the value comes from the peer.
	 */
	MetaPersistentClassMember(MetaClass schemaContainer, MetaPersistentClassMemberPeer peer)
	{
		super(schemaContainer, peer);
	}

	public MetaPersistentClassMember(MetaPersistentClass memberType, String memberName)
	{
		super(memberType, memberName);
		try {
		    // Same reasoning as in the no-argument constructor: 2 is in range, and any
		    // SchemaException is rethrown unchecked.
		    this.setAccessMethod(2);
		} catch (SchemaException e) {
		    // SHALL NOT OCCUR
		    throw new SchemaRuntimeException(e.getMessage());
		}
	}

///========== PRIVATE METHODS =========================================================================

	private final MetaPersistentClassMemberPeer PEER()
	{
		return (MetaPersistentClassMemberPeer)peer;
	}

///========== PROTECTED METHODS =========================================================================

	synchronized void createPeer() throws SchemaRuntimeException, SchemaException
	{
		// Returns early if a peer already exists; otherwise it asks the factory for a persistent
		// class member peer.
		if (PEER() != null) return;

	    peer = getFactory().createMetaPersistentClassMember(this);
	}

///========== PUBLIC METHODS =========================================================================

    public synchronized void setAccessMethod(int accessMethod) throws SchemaException
    {
        // Checks the 0 to 2 range unless the member is read-only, in which case nothing happens.
        super._setAccessMethod(accessMethod);
    }

    public synchronized void setDependent(boolean dependent)
    {
        super._setDependent(dependent);
    }

    public synchronized void setMemberType(MetaPersistentClass memberType)
    {
        super.setMemberType(memberType);
    }
}

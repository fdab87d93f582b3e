/*
 * Member whose type is a MetaOnDemand. It adds a factory-made peer of its own kind and makes the
 * dependent flag and a member-type setter public; everything else comes from MetaMember.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaOnDemandMemberPeer;

public final class MetaOnDemandMember
extends MetaMember
{
///========== CONSTRUCTORS =========================================================================

    public MetaOnDemandMember()
    {
        super();
    }

    MetaOnDemandMember(MetaClass theMetaClass, MetaOnDemandMemberPeer peer)
    {
        super(theMetaClass, peer);
    }

    public MetaOnDemandMember(MetaOnDemand theMemberType, String memberName)
    {
        super(theMemberType, memberName);
    }

///========== PRIVATE METHODS =========================================================================

    private final MetaOnDemandMemberPeer PEER()
    {
        return (MetaOnDemandMemberPeer)peer;
    }

///========== PROTECTED METHODS =========================================================================

    synchronized void createPeer() throws SchemaRuntimeException, SchemaException
    {
        // Keeps an existing peer; otherwise getFactory throws if the member has neither a peer nor
        // a class.
        if (PEER() != null) return;

        peer = getFactory().createMetaOnDemandMember(this);
    }

///========== PUBLIC METHODS =========================================================================

    public synchronized void setDependent(boolean dependent)
    {
        // A read-only member ignores this, following the rule in MetaMember.
        super._setDependent(dependent);
    }

    public synchronized void setMemberType(MetaOnDemand memberType)
    {
        super.setMemberType(memberType);
    }
}

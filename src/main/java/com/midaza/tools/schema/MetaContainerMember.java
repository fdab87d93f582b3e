package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaContainerMemberPeer;

/**
 * This class represents a member whose memberType is a MetaContainer.
 */
public final class MetaContainerMember extends MetaMember {

	/**
	 * Creates a new MetaContainerMember.
	 */
	public MetaContainerMember() {
		super();
	}

	/**
	 * Creates a MetaContainerMember.
	 * 
	 * @param metaClass
	 *            The MetaClass of this MetaContainerMember.
	 * @param peer
	 *            The peer of this MetaContainerMember.
	 */
	MetaContainerMember(MetaClass metaClass, MetaContainerMemberPeer peer) {
		super(metaClass, peer);
	}

	/**
	 * Creates a MetaContainerMember with a container as memberType.
	 * 
	 * @param metaContainer
	 *            The MetaType of this MetaContainerMember.
	 * @param name
	 *            The memberName of this MetaContainerMember.
	 */
	public MetaContainerMember(MetaContainer metaContainer, String name) {
		super(metaContainer, name);
	}

	/**
	 * Returns the Peer of this MetaContainerMember.
	 * 
	 * @return MetaContainerMemberPeer the peer of this MetaContainerMember.
	 */
	private final MetaContainerMemberPeer PEER() {
		return (MetaContainerMemberPeer) peer;
	}

	/**
	 * Creates a peer for this MetaContainerMember, if it has none yet.
	 * 
	 * @exception SchemaRuntimeException
	 *                this exception is passed through to the schema peer.
	 * @exception SchemaException
	 *                this exception is passed through to the schema peer.
	 */
	synchronized void createPeer() throws SchemaRuntimeException,
			SchemaException {
		// A peer is created at most once; later calls keep the existing one.
		if (PEER() == null) {
			peer = getFactory().createMetaContainerMember(this);
		}
	}

	/**
	 * Sets the dependent flag of this member.
	 * 
	 * @param isDependent
	 *            Should this member be dependent or not.
	 */
	public synchronized void setDependent(boolean isDependent) {
		// The public setter only delegates; the flag is handled by MetaMember._setDependent.
		super._setDependent(isDependent);
	}

	/**
	 * Sets the memberType of this MetaContainerMember.
	 * 
	 * @param memberType
	 *            The memberType to set for this MetaContainerMember.
	 */
	public synchronized void setMemberType(MetaContainer memberType) {
		// Narrows the member type to MetaContainer. MetaClassOrder still checks with instanceof
		// before treating it as a MetaClassList.
		super.setMemberType(memberType);
	}
}

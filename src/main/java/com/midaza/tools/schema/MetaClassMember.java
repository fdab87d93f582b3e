package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaClassMemberPeer;

/**
 * Represents a member whose memberType is a MetaClass.
 */
public abstract class MetaClassMember extends MetaMember {

	/**
	 * Constructor for class MetaClassMember.
	 */
	public MetaClassMember() {
		super();
	}

	/**
	 * Constructor for class MetaClassMember.
	 * 
	 * @param slot
	 *            the metaclass of the new member.
	 * @param peer
	 *            the peer of the new member.
	 */
	MetaClassMember(MetaClass slot, MetaClassMemberPeer peer) {
		// Package-private, so only this package builds members around an existing peer.
		super(slot, peer);
	}

	/**
	 * Constructor for class MetaClassMember.
	 * 
	 * @param slot
	 *            the metaclass of the member.
	 * @param name
	 *            the name of the member to be created.
	 */
	public MetaClassMember(MetaClass slot, String name) {
		// MetaClassOrder treats every member of this type as an embedded-object reference to its
		// MetaClass.
		super(slot, name);
	}

	/**
	 * Answers the peer of this member.
	 * 
	 * @return MetaClassMemberPeer peer of this class
	 */
	private final MetaClassMemberPeer PEER() {
		return (MetaClassMemberPeer) peer;
	}

}

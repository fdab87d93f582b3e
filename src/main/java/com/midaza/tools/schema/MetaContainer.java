package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaContainerPeer;

/**
 * This class is the base class for all container types.
 */
public abstract class MetaContainer extends MetaType {

	/**
	 * Creates a MetaContainer.
	 */
	public MetaContainer() {
		super();
	}

	/**
	 * Creates a MetaContainer.
	 * 
	 * @param schema
	 *            The schema of this MetaContainer.
	 * @param peer
	 *            The peer of this MetaContainer.
	 */
	MetaContainer(Schema schema, MetaContainerPeer peer) {
		// Package-private: only this package creates containers around an existing peer.
		super(schema, peer);
	}

	/**
	 * Returns the peer of this MetaContainer.
	 * 
	 * @return MetaContainerPeer the peer of this MetaContainer.
	 */
	private final MetaContainerPeer PEER() {
		return (MetaContainerPeer) peer;
	}
}

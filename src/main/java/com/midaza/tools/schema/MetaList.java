package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaListPeer;

/**
 * This class is the base class for all lists.
 */

public abstract class MetaList extends MetaContainer {

	/**
	 * LARGE is the default for lists built without a type. The peer-backed path overwrites it in
	 * initFromPeer.
	 */
	int metaListType = 2 /* LARGE */;

	/**
	 * The meta type for the items in the list.
	 */
	MetaType metaType;

	/**
	 * Creates a MetaList.
	 */
	public MetaList() {
		super();
	}

	/**
	 * Creates a MetaList with a metaType for its items and a metaListType.
	 * 
	 * @param metaType
	 *            the metaType of the listitems.
	 * @param metaListType
	 *            the type of the MetaList.
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public MetaList(MetaType metaType, int metaListType) throws SchemaException {
		// The type is validated before any field is assigned, so an invalid type leaves no object
		// behind.
		checkMetaListType(metaListType);
		this.metaListType = metaListType;
		this.metaType = metaType;
	}

	/**
	 * Creates a MetaList.
	 * 
	 * @param schema
	 *            The schema this MetaList is assigned to.
	 * @param peer
	 *            The peer of this MetaList.
	 */
	MetaList(Schema schema, MetaListPeer peer) {
		super(schema, peer);
	}

	/**
	 * Returns the MetaList-peer.
	 * 
	 * @return MetaListPeer the MetaList-peer of this MetaList.
	 */
	private final MetaListPeer PEER() {
		return (MetaListPeer) peer;
	}

	/**
	 * Checks if the listtype is allowed.
	 * 
	 * @param metaListType
	 *            type of MetaList. Valid: Compact = 1 Large = 2 Huge = 3
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	void checkMetaListType(int metaListType) throws SchemaException {
		// Only 1 to 3 pass. UNKNOWN (0) and EXTENT (4) are rejected here, although a value read
		// from a peer is not checked.
		if (metaListType != MetaListType.COMPACT
				&& metaListType != MetaListType.LARGE
				&& metaListType != MetaListType.HUGE) {
			throw new SchemaException(
					"invalide MetaListType. only COMPACT, LARGE and HUGE allowed");
		}
	}

	/**
	 * Returns the logical type name of this MetaList.
	 * 
	 * @return String the logical type name of this MetaList.
	 */
	public String getLogicalTypeName() {
		String logicalName;
		if (metaType != null) {
			logicalName = metaType.getLogicalTypeName();
		} else {
			logicalName = "";
		}
		// Example: item type "Int" with COMPACT gives "IntCSet". The default branch only sees
		// values that skipped validation, such as ones read from a peer.
		switch (metaListType) {
		case MetaListType.COMPACT:
			logicalName += "CSet";
			break;
		case MetaListType.LARGE:
			logicalName += "LSet";
			break;
		case MetaListType.HUGE:
			logicalName += "HSet";
			break;
		default:
			logicalName += "Set";
		}
		return logicalName;
	}

	/**
	 * Returns the type of the MetaList.
	 * 
	 * @return int the type of the MetaList. Valid: COMPACT = 1, LARGE = 2,
	 *         HUGE = 3, EXTENT = 4;
	 */
	public final synchronized int getMetaListType() {
		return metaListType;
	}

	/**
	 * Returns the meta type of the items that list shall contain.
	 * 
	 * @return MetaType the MetaType, that list shall contain.
	 */
	public final synchronized MetaType getMetaTypeOfListItems() {
		return metaType;
	}

	/**
	 * Initialized this MetaList from it's peer.
	 */
	synchronized void initFromPeer() {
		// Both fields are overwritten from the peer, replacing the LARGE default.
		metaListType = PEER().getMetaListType();
		metaType = PEER().getMetaTypeOfListItems();
	}

	/**
	 * Links the MetaList.
	 */
	void link() throws SchemaException {
		if (isLinked()) {
			return;
		}
		super.link();
		// The item type is linked after this list itself.
		if (!this.metaType.isLinked()) {
			this.metaType.link();
		}
	}

	/**
	 * Pre-links the MetaList.
	 */
	void prelink() throws SchemaException {
		if (isPrelinked()) {
			return;
		}
		super.prelink();
		// A list without an item type cannot be prelinked. The item type is prelinked before its
		// peer is handed to this list's peer.
		if (this.metaType == null) {
			throw new SchemaException("unknown MetaType of list items");
		}
		if (!this.metaType.isPrelinked()) {
			this.metaType.prelink();
		}
		PEER().setMetaTypeOfListItems(this.metaType.getPeer());
	}

	/**
	 * Sets the type of the MetaList.
	 * 
	 * @param metaListType
	 *            type of MetaList. Valid: Compact = 1 Large = 2 Huge = 3
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public final synchronized void setMetaListType(int metaListType)
			throws SchemaException {
		if (!isReadOnly()) {
			// Validation happens only past the read-only gate, so a read-only list ignores even an
			// invalid type without throwing.
			checkMetaListType(metaListType);
			this.metaListType = metaListType;
			if (PEER() != null) {
				PEER().setMetaListType(metaListType);
			}
		}
	}

	/**
	 * Sets the metaType of the List items
	 * 
	 * @param metaType
	 *            The metaType of the list items. If not set, the MetaList can
	 *            not be prelinked.
	 */
	final void setMetaTypeOfListItems(MetaType metaType) {
		if (!isReadOnly()) {
			// A read-only list ignores the new item type.
			this.metaType = metaType;
			if (PEER() != null) {
				PEER().setMetaTypeOfListItems(metaType.getPeer());
			}
		}
	}

	/**
	 * Takes a visitor and passes itself the visitor.
	 * 
	 * @param visitor
	 *            the passed visitor.
	 */
	public void visit(Visitor visitor) {
		// metalisttype traversal
		visitor.onMetaListType(metaListType);

		// metatype traversal
		if (visitor.onMetaTypeBegin(metaType)) {
			metaType.visit(visitor);
		}
		// The End callback always runs, even when Begin returns false.
		visitor.onMetaTypeEnd();
	}
}

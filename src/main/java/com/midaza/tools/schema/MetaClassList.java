package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaClassListPeer;

/**
 * This class represents the definition of a list of MetaClass's.
 */
public abstract class MetaClassList extends MetaList {

	/**
	 * The access method used for accessing the items in the list.
	 */
	private int itemAccessMethod;

	/**
	 * Creates a new ClassList.
	 * 
	 * @param metaType
	 *            The MetaClass of the items that can be contained in the list.
	 * @param metaListType
	 *            The type of the list.
	 * @param itemAccessMethod
	 *            The access method used for accessing the items in the list.
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public MetaClassList(MetaClass metaType, int metaListType,
			int itemAccessMethod) throws SchemaException {
		// The super constructor validates the list type, so an invalid type throws before the
		// access method is set.
		super(metaType, metaListType);
		setItemAccessMethod(itemAccessMethod);
	}

	/**
	 * Creates a new ClassList.
	 * 
	 * @param schema
	 *            The schema of this class list.
	 * @param peer
	 *            The persistent peer of this class list.
	 */
	MetaClassList(Schema schema, MetaClassListPeer peer) {
		super(schema, peer);
	}

	/**
	 * Returns the peer of this class list.
	 * 
	 * @return MetaClassListPeer the peer of this class list.
	 */
	private final MetaClassListPeer PEER() {
		return (MetaClassListPeer) peer;
	}

	/**
	 * Returns the access method used for accessing the items in the list.
	 * 
	 * @return int the access method used for accessing the items in the list.
	 */
	public int getItemAccessMethod() {
		return itemAccessMethod;
	}

	/**
	 * Returns the logical type name of this class list.
	 * 
	 * @return String the logical type name of this class list.
	 */
	public String getLogicalTypeName() {
		String logicalName;
		if (metaType != null) {
			logicalName = metaType.getLogicalTypeName();
		} else {
			logicalName = "";
		}
		// Example: item type "Person" with LARGE gives "PersonIndirectLSet" for a
		// MetaPersistentClassList and "PersonDirectLSet" otherwise. A null item type gives, for
		// example, "DirectCSet".
		if (this instanceof MetaPersistentClassList) {
			logicalName += "Indirect";
		} else {
			logicalName += "Direct";
		}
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
	 * Initialized this class list from its peer.
	 */
	synchronized void initFromPeer() {
		super.initFromPeer();
		// The super call reads the list type and item type first.
		itemAccessMethod = PEER().getItemAccessMethod();
	}

	/**
	 * Sets the access method used for accessing the items in the list.
	 * 
	 * @param newAccessMethod
	 *            The access method used for accessing the items in the list.
	 */
	public void setItemAccessMethod(int newAccessMethod) {
		// A read-only list ignores the new value.
		if (!isReadOnly()) {
			itemAccessMethod = newAccessMethod;
			if (PEER() != null) {
				PEER().setItemAccessMethod(newAccessMethod);
			}
		}
	}

	/**
	 * Sets the metaType of the list items.<br>
	 * 
	 * @param metaClass
	 *            The metaType of the list items to set.
	 */
	final synchronized void setMetaTypeOfListItems(MetaClass metaClass) {
		// Accepts only a MetaClass as the item type, then delegates unchanged.
		super.setMetaTypeOfListItems(metaClass);
	}
}

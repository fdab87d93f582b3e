/*
 * Adds an int list kind and an item type to the container peer contract.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.MetaType;

public interface MetaListPeer extends MetaContainerPeer {

	// public schema interface
	int getMetaListType();
	MetaType getMetaTypeOfListItems();
	void setMetaListType(int list_type);
	/**
	 * The item type is set as a peer but read back by getMetaTypeOfListItems as a MetaType.
	 */
	void setMetaTypeOfListItems(MetaTypePeer item_type);
	
}

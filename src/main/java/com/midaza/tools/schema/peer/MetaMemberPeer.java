/*
 * Holds one member's description behind a peer: its name and type, int codes for access method,
 * access specifier and storage class, an array item count, and flags for dependent, final,
 * transient, volatile and null initialisation. As in MetaListPeer, setMemberType takes a
 * MetaTypePeer while getMemberType returns a MetaType.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.MetaType;

public interface MetaMemberPeer {

	// public schema interface
	int getAccessMethod();
	int getAccessSpecifier();
	Factory getFactory();
	String getMemberName();
	MetaType getMemberType();
	int getNumberOfArrayItems();
	int getStorageClass();
	boolean isDependent();
	boolean isFinal();
	boolean isInitWithNullValues();
	boolean isTransient();
	boolean isVolatile();
	void setAccessMethod(int access);
	void setAccessSpecifier(int access);
	void setDependent(boolean flag);
	void setFinal(boolean final_flag);
	void setInitWithNullValues(boolean flag);
	void setMemberName(String name);
	void setMemberType(MetaTypePeer type);
	void setNumberOfArrayItems(int number);
	void setStorageClass(int storageclass);
	void setTransient(boolean trans);
	void setVolatile(boolean batile);
	
	public void destroyPeer();
	
}

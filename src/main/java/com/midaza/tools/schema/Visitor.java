package com.midaza.tools.schema;

import java.util.Vector;

/**
 * Callbacks come in Begin/End pairs of the same name. Only the Begin ones return a boolean, while
 * End and single-value callbacks return nothing.
 */
public interface Visitor {
	/**
	 * @param _inheritance
	 */
	boolean onInheritanceBegin(Inheritance _inheritance);
	void onInheritanceEnd();
	
	/**
	 * @param _metaClass
	 */
	boolean onMetaClassBegin(MetaClass _metaClass);
	void onMetaClassEnd();

	/**
	 * @param _metaMembers
	 */
	boolean onMetaMembersBegin(Vector _metaMembers);
	void onMetaMembersEnd();
	
	/**
	 * @param _interfaces
	 */
	boolean onInterfacesBegin(Vector _interfaces);
	void onInterfacesEnd();
	
	/**
	 * @param _memberName
	 */
	void onMemberName(String _memberName);
	/**
	 * @param _membertype
	 */
	boolean onMemberTypeBegin(MetaType _membertype);
	void onMemberTypeEnd();

	/**
	 * @param _metaType
	 */
	boolean onMetaTypeBegin(MetaType _metaType);
	void onMetaTypeEnd();

	/**
	 * @param _baseType
	 */
	void onBaseType(int _baseType);

	/**
	 * @param _virtual
	 */
	void onVirtualInheritance(boolean _virtual);
	
	/**
	 * @param _persistent
	 */
	void onPersistentInheritance(boolean _persistent);

	/**
	 * @param _listType
	 */
	void onMetaListType(int _listType);
}

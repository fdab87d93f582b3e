/*
 * Base for member adapters. The member attributes (name, type, flags, access, storage class and
 * array size) are read and written straight through MemberMethods on the handle. Constructing from
 * a schema MetaMember copies its attributes onto the handle via initialize. Constructing from a
 * handle alone leaves the schema member to be made later by a subclass's createTarget. The owning
 * class is found through the factory accessor, and it decides whether a member type name is
 * written qualified.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.MemberMethods;
import com.midaza.tools.schema.lib.TypeMethods;
import com.midaza.tools.schema.peer.MetaMemberPeer;
import com.midaza.tools.schema.peer.MetaTypePeer;

/* package */
abstract class MetaMemberAdapter extends Adapter implements MetaMemberPeer {
  
  /* package */
  MetaMemberAdapter() { super(); }
  
  /* package */
  MetaMemberAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaMemberAdapter(MetaMember target, int ptHandle) {
    super(target, ptHandle);
    initialize();
  }
  
  private final MetaMember TARGET() { return (MetaMember)target; }
  
  abstract void createTarget(MetaClassAdapter mca);
  
  /**
   * Drops both the schema member and the handle, so later calls see handle 0 and a null target.
   */
  public void destroyPeer() {
    target = null;
    THIS(0);
  }
  
  public final int getAccessMethod() {
    return MemberMethods.getAccessMethod(THIS());
  }
  
  public final int getAccessSpecifier() {
    return MemberMethods.getAccessSpecifier(THIS());
  }

  public final String getMemberName() {
    return MemberMethods.getMemberName(THIS());
  }
  
  public final MetaType getMemberType() {
    int typeId;
    // Base type members store a base type id. An id that the MetaBaseType constructor rejects
    // yields a default MetaBaseType rather than an exception.
    if (this instanceof MetaBaseTypeMemberAdapter) {
      try {
        return new MetaBaseType(MemberMethods.getMemberTypeBaseTypeId(THIS()));
      } catch (SchemaException e) {
        return new MetaBaseType();
      }
    } else {
      typeId = MemberMethods.getMemberType(THIS());
      
      // Type id 0 means no type is set, so null is returned without looking up a schema.
      if (typeId != 0) {
        return (MetaType)MetaTypeAdapterFactory.getMetaTypeAdapter(SchemaAdapterFactory.getSchemaAdapter(TypeMethods.getSchema(typeId)),typeId).target;
      } else {
        return null;
      }
    }
  }
  
  final MetaClassAdapter getMetaClass() {
    // Passes the schema member to the accessor, so this relies on target having been set by the
    // constructor or by createTarget.
    return (MetaClassAdapter)getFactory().accessor().getMetaClassPeer(TARGET());
  }
  
  public final int getNumberOfArrayItems() {
    // Non-array members report 0 without asking the handle.
    if (isArray()) {
      return MemberMethods.getNumberOfArrayItems(THIS());
    } else {
      return 0;
    }
  }
  
  final int getPtTypeMgr() {
    return getMetaClass().getPtTypeMgr();
  }
  
  public final int getStorageClass() {
    return MemberMethods.getStorageClass(THIS());
  }
  
  private final void initialize() {
    // Copies the schema member's attributes onto the handle one setter at a time. The member type
    // is not among them and is set separately through setMemberType.
    MetaMember member = TARGET();
    
    setFinal(member.isFinal());
    setTransient(member.isTransient());
    setVolatile(member.isVolatile());
    setAccessMethod(member.getAccessMethod());
    setAccessSpecifier(member.getAccessSpecifier());
    setDependent(member.isDependent());
    setMemberName(member.getMemberName());
    setNumberOfArrayItems(member.getNumberOfArrayItems());
    setStorageClass(member.getStorageClass());
    setInitWithNullValues(member.getInitWithNullValues());
  }
  
  public final boolean isArray() { return  MemberMethods.isArray(THIS()); }
  
  public final boolean isDependent() { return  MemberMethods.isDependent(THIS()); }
  
  public final boolean isFinal() { return  MemberMethods.isFinal(THIS()); }
  
  public final boolean isInitWithNullValues() { return MemberMethods.isInitWithNullValues(THIS()); }
  
  public final boolean isTransient() { return  MemberMethods.isTransient(THIS()); }
  
  public final boolean isVolatile() { return  MemberMethods.isVolatile(THIS()); }
  
  public final void setAccessMethod(int accessMethod) { MemberMethods.setAccessMethod(THIS(),accessMethod); }
  
  public final void setAccessSpecifier(int accessSpecifier) { MemberMethods.setAccessSpecifier(THIS(),accessSpecifier); }
  
  public final void setDependent(boolean dependent) { MemberMethods.setDependent(THIS(),dependent); }
  
  public final void setFinal(boolean isFinal) { MemberMethods.setFinal(THIS(),isFinal); }
  
  public final void setInitWithNullValues (boolean initWithNullValues) {  MemberMethods.setInitWithNullValues(THIS(),initWithNullValues); }
  
  public final void setMemberName(String memberName) { MemberMethods.setMemberName(THIS(),memberName); }
  
  public void setMemberType(MetaTypePeer memberType) {
    // For base type members, the peer must be a MetaBaseTypeAdapter, or the cast throws
    // ClassCastException.
    if (this instanceof MetaBaseTypeMemberAdapter) {
      MemberMethods.setMemberTypeBaseTypeId(THIS(),((MetaBaseTypeAdapter)memberType).getBaseTypeId());
    } else {
      MetaTypeAdapter type = (MetaTypeAdapter)memberType;
      
      // A type from another schema is recorded by its qualified name, and one from the owning
      // class's schema by its plain internal name. The schemas are compared by reference identity.
      if (type.getSchema() != getMetaClass().getSchema()) {
			MemberMethods.setMemberTypeName(THIS(),type.getQualifiedInternalTypeName());
		  } else {
			MemberMethods.setMemberTypeName(THIS(),type.getInternalTypeName());
		  }
    }
  }
  
  public final void setNumberOfArrayItems(int numberOfArrayItems) { MemberMethods.setNumberOfArrayItems(THIS(),numberOfArrayItems); }
  
  public final void setStorageClass(int storageClass) { MemberMethods.setStorageClass(THIS(),storageClass); }
  
  public final void setTransient(boolean isTransient) { MemberMethods.setTransient(THIS(),isTransient); }
  
  public final void setVolatile(boolean isVolatile) { MemberMethods.setVolatile(THIS(),isVolatile); }
}

/*
 * Base for list type adapters. It stores the list kind and the item type behind the handle through
 * ListMethods and derives the list's internal type name from them. Each setter here that changes
 * the kind or the item type calls buildTypeName, as does the class list access method setter, so
 * the name tracks the stored values. When an adapter is built from a schema MetaList, initialize
 * copies its list kind, which also builds the first name.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaList;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.lib.ListMethods;
import com.midaza.tools.schema.lib.TypeMethods;
import com.midaza.tools.schema.peer.MetaListPeer;
import com.midaza.tools.schema.peer.MetaTypePeer;

/* package */
abstract class MetaListAdapter extends MetaContainerAdapter implements MetaListPeer {
  
  /* package */
  MetaListAdapter() { super(); }
  
  /* package */
  MetaListAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaListAdapter(MetaList target, int ptHandle) {
    super(target, ptHandle);
    initialize();
  }
  
  private final MetaList TARGET() { return (MetaList)target; }
  
  /**
   * The name is built as item type name, then access method suffix, then list kind suffix. For
   * example, items named Foo, no suffix and list type 2 give FooLSet. The item type comes from the
   * schema list when there is one, and otherwise from the handle.
   */
  final void buildTypeName() {
    MetaTypeAdapter mta;
    
    if (TARGET() != null) {
      mta = (MetaTypeAdapter)getPeer(TARGET().getMetaTypeOfListItems());
    } else {
      mta= getMetaTypeAdapterOfListItems();
    }
    
    String typeName;
    if (mta != null) {
      typeName = mta.getInternalTypeName();
    } else {
      // With no item type adapter, the name is still built, using this placeholder in place of the
      // item type name.
      typeName = "UNKNWONTYPE";
    }
    
    typeName = typeName + getAccessMethodName();
    
    String type;
    
    switch (getMetaListType()) {
      case 3:
        type= "HSet";
        break;
      case 2:
        type= "LSet";
        break;
      case 1:
        type= "CSet";
        break;
      default:
        type= "Set";
        break;
    }
    
    setInternalTypeName(typeName + type);
  }
  
  String getAccessMethodName() { return""; }
  
  public int getMetaListType() {
    return ListMethods.getListType(THIS());
  }
  
  MetaTypeAdapter getMetaTypeAdapterOfListItems() {
    // Base type items are stored as a base type id and resolved through this list's schema. Other
    // items are stored as a type handle and resolved through the schema adapter that owns that
    // handle.
    if (this instanceof MetaBaseTypeListAdapter) {
      int typeOfList = ListMethods.getBaseTypeIdOfListItems(THIS());
      return (MetaTypeAdapter)getSchema().getMetaBaseTypeAdapter(typeOfList);
    } else {
      int typeOfList = ListMethods.getTypeOfListItems(THIS());
      
      return (MetaTypeAdapter)MetaTypeAdapterFactory.getMetaTypeAdapter(SchemaAdapterFactory.getSchemaAdapter(TypeMethods.getSchema(typeOfList)), typeOfList);
    }
  }

  public MetaType getMetaTypeOfListItems() {
    // If no adapter is found for the item type, dereferencing null here throws
    // NullPointerException.
    return (MetaType)getMetaTypeAdapterOfListItems().target;
  }
  
  private final void initialize() {
    setMetaListType(TARGET().getMetaListType());
  }

  public void setMetaListType(int metaListType) {
    ListMethods.setListType(THIS(),metaListType);
    buildTypeName();
  }
  
  public void setMetaTypeOfListItems(MetaTypePeer metaTypeOfListItems) {
    // Base type adapters are recorded by base type id and all others by their handle, matching the
    // two lookups in getMetaTypeAdapterOfListItems.
    if (metaTypeOfListItems instanceof MetaBaseTypeAdapter) {
      ListMethods.setBaseTypeOfListItems(THIS(),((MetaBaseTypeAdapter)metaTypeOfListItems).getBaseTypeId());
    } else {
      ListMethods.setTypeOfListItems(THIS(),((MetaTypeAdapter)metaTypeOfListItems).THIS());
    }
    buildTypeName();
  }
}

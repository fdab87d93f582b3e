/*
 * Adapter for an on-demand type that refers to a persistent class, pairing a handle with a
 * MetaOnDemand. The referenced class is kept as a type handle through OnDemandMethods and resolved
 * back through the schema adapter that owns it. Setting the class also names this type after it.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.lib.OnDemandMethods;
import com.midaza.tools.schema.lib.TypeMethods;
import com.midaza.tools.schema.peer.MetaOnDemandPeer;
import com.midaza.tools.schema.peer.MetaPersistentClassPeer;

/* package */
final class MetaOnDemandAdapter extends MetaTypeAdapter implements MetaOnDemandPeer {
  
  /* package */
  MetaOnDemandAdapter() { super(); }
  
  /* package */
  MetaOnDemandAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaOnDemandAdapter(MetaOnDemand target) { this(target, OnDemandMethods.create()); }
  
  /* package */
  MetaOnDemandAdapter(MetaOnDemand target, int ptHandle) {
    super(target, ptHandle);
    initialize();
  }
  
  private final MetaOnDemand TARGET() { return (MetaOnDemand)target; }
  
  void createTarget(SchemaAdapter sa) {
    // Only an adapter with a handle and no schema object gets one, made by the reverse factory in
    // the given schema adapter's schema. The target is stored before init because init reads it
    // through TARGET().
    if (TARGET() == null && THIS() != 0) {
      MetaOnDemand peer= getFactory().reverseFactory().createMetaOnDemand((Schema)sa.target, this);
      target = peer;
      getFactory().accessor().init(TARGET());
    }
  }
  
  public MetaPersistentClass getMetaPersistentClass() {
    int classType= OnDemandMethods.getPersistentClass(THIS());
    return (MetaPersistentClass)MetaTypeAdapterFactory.getMetaTypeAdapter(SchemaAdapterFactory.getSchemaAdapter(TypeMethods.getSchema(classType)),classType).target;
  }

  private final void initialize() {
  }
  
  public void setMetaPersistentClass(MetaPersistentClassPeer metaClass) {
    MetaPersistentClassAdapter mc= (MetaPersistentClassAdapter)metaClass;
    OnDemandMethods.setPersistentClass(THIS(), mc.THIS());
    // The internal name is the class's name plus OnDemand, so Foo becomes FooOnDemand. A peer that
    // is not a MetaPersistentClassAdapter fails the cast above.
    setInternalTypeName(mc.getInternalTypeName() + "OnDemand");
  }
}

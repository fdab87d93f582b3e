/*
 * Adapter for lists of on-demand items, inheriting type naming and item storage from
 * MetaListAdapter. Built from a schema list, it creates a new handle through OnDemandListMethods.
 * Built from a handle alone, it relies on createTarget to make the schema list in the given
 * schema.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaOnDemandList;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.lib.OnDemandListMethods;
import com.midaza.tools.schema.peer.MetaOnDemandListPeer;

/* package */
final class MetaOnDemandListAdapter extends MetaListAdapter implements MetaOnDemandListPeer {
  
  /* package */
  MetaOnDemandListAdapter() { super(); }
  
  /* package */
  MetaOnDemandListAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaOnDemandListAdapter(MetaOnDemandList target) { this(target, OnDemandListMethods.create()); }
  
  /* package */
  MetaOnDemandListAdapter(MetaOnDemandList target, int ptHandle) { super(target, ptHandle); }
  
  private final MetaOnDemandList TARGET() { return (MetaOnDemandList)target; }
  
  void createTarget(SchemaAdapter sa) {
    // Skips adapters that already have a target or that have handle 0. The target is assigned
    // before init because init reads it through TARGET().
    if (TARGET() == null && THIS() != 0) {
      MetaOnDemandList peer= getFactory().reverseFactory().createMetaOnDemandList((Schema)sa.target, this);
      target = peer;
      getFactory().accessor().init(TARGET());
    }
  }
}

/*
 * Adapter for members of on-demand type, pairing a handle with a MetaOnDemandMember. Built from a
 * schema member, it creates a new handle through OnDemandMemberMethods and copies the member's
 * attributes onto it. Built from a handle alone, it relies on createTarget to make the schema
 * member in the owning class.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaOnDemandMember;
import com.midaza.tools.schema.lib.OnDemandMemberMethods;
import com.midaza.tools.schema.peer.MetaOnDemandMemberPeer;

/* package */
final class MetaOnDemandMemberAdapter extends MetaMemberAdapter implements MetaOnDemandMemberPeer {
  
  /* package */
  MetaOnDemandMemberAdapter() { super(); }
  
  /* package */
  MetaOnDemandMemberAdapter(int ptHandle) { super(ptHandle); }

  /* package */
  MetaOnDemandMemberAdapter(MetaOnDemandMember target) { this(target, OnDemandMemberMethods.create()); }
  
  /* package */
  MetaOnDemandMemberAdapter(MetaOnDemandMember target, int ptHandle) { super(target, ptHandle); }
  
  private final MetaOnDemandMember TARGET() { return (MetaOnDemandMember)target; }
  
  void createTarget(MetaClassAdapter mca) {
    // Acts only once: with a target already set, or with handle 0, it does nothing. The target is
    // stored before init because init reads it through TARGET().
    if (TARGET() == null && THIS() != 0) {
      MetaOnDemandMember peer= getFactory().reverseFactory().createMetaOnDemandMember((MetaClass)mca.target, this);
      target = peer;
      getFactory().accessor().init(TARGET());
    }
  }
}

/*
 * Adapter for members that hold a container, pairing a handle with a MetaContainerMember. It is
 * built either from a schema member, which gets a fresh handle, or from a handle alone, in which
 * case createTarget later makes the matching schema member in the owning class.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaContainerMember;
import com.midaza.tools.schema.lib.ContainerMemberMethods;
import com.midaza.tools.schema.peer.MetaContainerMemberPeer;

/* package */
final class MetaContainerMemberAdapter extends MetaMemberAdapter implements MetaContainerMemberPeer {
  
  /* package */
  MetaContainerMemberAdapter() { super(); }
  
  /* package */
  MetaContainerMemberAdapter(int ptHandle) { super(ptHandle); }

  /* package */
  MetaContainerMemberAdapter(MetaContainerMember target) { this(target, ContainerMemberMethods.create()); }
  
  /* package */
  MetaContainerMemberAdapter(MetaContainerMember target, int ptHandle) { super(target, ptHandle); }
  
  private final MetaContainerMember TARGET() { return (MetaContainerMember)target; }
  
  void createTarget(MetaClassAdapter mca) {
    // Acts only when there is a handle but no target yet, so a repeat call or a schema-built
    // adapter is left unchanged. The target is stored before init because init is passed TARGET(),
    // which reads that field.
    if (TARGET() == null && THIS() != 0) {
      MetaContainerMember peer= getFactory().reverseFactory().createMetaContainerMember((MetaClass)mca.target, this);
      target = peer;
      getFactory().accessor().init(TARGET());
    }
  }
}

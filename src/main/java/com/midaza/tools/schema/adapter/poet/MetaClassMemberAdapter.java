/*
 * Abstract base for adapters of class-typed members. It only forwards its constructors to
 * MetaMemberAdapter and adds a typed view of the wrapped MetaClassMember, leaving createTarget to
 * subclasses.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClassMember;
import com.midaza.tools.schema.peer.MetaClassMemberPeer;

/* package */
abstract class MetaClassMemberAdapter extends MetaMemberAdapter implements MetaClassMemberPeer {
  
  /* package */
  MetaClassMemberAdapter() { super(); }
  
  /* package */
  MetaClassMemberAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaClassMemberAdapter(MetaClassMember target, int ptHandle) { super(target, ptHandle); }
  
  private final MetaClassMember TARGET() { return (MetaClassMember)target; }
}

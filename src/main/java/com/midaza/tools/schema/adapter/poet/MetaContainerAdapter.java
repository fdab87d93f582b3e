/*
 * Abstract base for container type adapters, sitting between MetaTypeAdapter and the list
 * adapters. It passes its three constructor forms straight to MetaTypeAdapter and adds no state or
 * behaviour of its own.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaContainer;
import com.midaza.tools.schema.peer.MetaContainerPeer;

/* package */
abstract class MetaContainerAdapter extends MetaTypeAdapter implements MetaContainerPeer {
  
  /* package */
  MetaContainerAdapter() { super(); }
  
  /* package */
  MetaContainerAdapter(int ptHandle) { super(ptHandle); }
  
  /* package */
  MetaContainerAdapter(MetaContainer target, int ptHandle) { super(target, ptHandle); }
  
  private final MetaContainerAdapter TARGET() { return (MetaContainerAdapter)target; }
}

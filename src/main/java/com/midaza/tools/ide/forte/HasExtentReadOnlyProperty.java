/*
 * Read-only sheet property that shows the owning PcClassNode's hasExtent flag, boxed as a Boolean,
 * for nodes built from class metadata.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class HasExtentReadOnlyProperty extends PropertySupport.ReadOnly
{
   private final PcClassNode owner;

   HasExtentReadOnlyProperty(PcClassNode owner, String name, Class valueClass,
                             String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return new Boolean(owner.hasExtent);
   }
}

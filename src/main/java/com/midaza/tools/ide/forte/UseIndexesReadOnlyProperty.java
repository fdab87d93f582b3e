/*
 * Read-only sheet property that shows the owning PcClassNode's useIndexes string, for example "a,
 * b" when it is built from class metadata.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class UseIndexesReadOnlyProperty extends PropertySupport.ReadOnly
{
   private final PcClassNode owner;

   UseIndexesReadOnlyProperty(PcClassNode owner, String name, Class valueClass,
                              String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return owner.useIndexes;
   }
}

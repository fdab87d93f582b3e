/*
 * Read-only sheet property that shows the owning PcClassNode's persistent flag as a Boolean and,
 * like the editable variant, is marked preferred.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class PersistentReadOnlyProperty extends PropertySupport.ReadOnly
{
   private final PcClassNode owner;

   PersistentReadOnlyProperty(PcClassNode owner, String name, Class valueClass,
                              String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
      setPreferred( true );
   }

   public Object getValue() {
      return new Boolean(owner.persistent);
   }
}

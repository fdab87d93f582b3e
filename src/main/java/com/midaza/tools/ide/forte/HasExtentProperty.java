/*
 * Editable sheet property backed by the owning PcClassNode's hasExtent flag: getValue boxes the
 * flag and setValue stores the new value and rewrites the file keyword.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class HasExtentProperty extends PropertySupport.ReadWrite
{
   private final PcClassNode owner;

   HasExtentProperty(PcClassNode owner, String name, Class valueClass,
                     String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return new Boolean(owner.hasExtent);
   }

   public synchronized void setValue(Object val) {
      // There is no equality check, so every set rewrites the keyword line; a value that is not a
      // Boolean throws ClassCastException.
      owner.hasExtent = ((Boolean)val).booleanValue();
      owner.setKeywordValue("hasExtent", val);
   }
}

/*
 * Editable sheet property backed by the owning PcClassNode's persistent flag; setValue stores the
 * new Boolean in the node and rewrites the file keyword without checking whether the value
 * changed.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class PersistentProperty extends PropertySupport.ReadWrite
{
   private final PcClassNode owner;

   PersistentProperty(PcClassNode owner, String name, Class valueClass,
                      String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
      // Marks the property as preferred in its feature descriptor; the other editable properties
      // leave this unset.
      setPreferred( true );
   }

   public Object getValue() {
      return new Boolean(owner.persistent);
   }

   public synchronized void setValue(Object val) {
      owner.persistent = ((Boolean)val).booleanValue();
      owner.setKeywordValue("persistent", val);
   }
}

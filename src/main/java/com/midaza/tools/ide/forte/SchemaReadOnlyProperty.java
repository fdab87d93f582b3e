/*
 * Read-only sheet property that shows the owning PcClassNode's schema name, as used for nodes
 * built from class metadata.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class SchemaReadOnlyProperty extends PropertySupport.ReadOnly
{
   private final PcClassNode owner;

   SchemaReadOnlyProperty(PcClassNode owner, String name, Class valueClass,
                          String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return owner.schema;
   }
}

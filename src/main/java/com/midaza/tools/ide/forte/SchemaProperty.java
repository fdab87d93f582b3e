/*
 * Editable sheet property backed by the owning PcClassNode's schema field; each real change is
 * written into the backing options file through setKeywordValue.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class SchemaProperty extends PropertySupport.ReadWrite
{
   private final PcClassNode owner;

   SchemaProperty(PcClassNode owner, String name, Class valueClass,
                  String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return owner.schema;
   }

   public synchronized void setValue(Object val) {
      if (!owner.schema.equals(val))
      {
         //Different value...
         owner.schema = (String)val;
         // An empty entry sets the shown value back to "(Default)", the same fallback the
         // options-file constructor uses, and removes the schema line from the file.
         if (owner.schema.equals(""))
         {
            //Unset
            owner.schema = "(Default)";
            owner.setKeywordValue("schema", null);
         }
         else
         {
            owner.setKeywordValue("schema", val);
         }
      }
   }
}

/*
 * Editable sheet property backed by the owning PcClassNode's useIndexes string, which the metadata
 * constructor builds as a comma-separated list; each real change is written to the options file.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class UseIndexesProperty extends PropertySupport.ReadWrite
{
   private final PcClassNode owner;

   UseIndexesProperty(PcClassNode owner, String name, Class valueClass,
                      String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return owner.useIndexes;
   }

   public synchronized void setValue(Object val) {
      // An equal value returns at once, so the file is not rewritten.
      if (!owner.useIndexes.equals(val))
      {
         owner.useIndexes = (String)val;
         // An empty string removes the useIndexes line instead of writing an empty value.
         if (owner.useIndexes.equals(""))
         {
            //Unset
            owner.setKeywordValue("useIndexes", null);
         }
         else
         {
            owner.setKeywordValue("useIndexes", val);
         }
      }
   }
}

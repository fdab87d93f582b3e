/*
 * Editable sheet property backed by the owning PcClassNode's alias field; each real change is
 * written into the node's backing options file through setKeywordValue.
 */
package com.midaza.tools.ide.forte;

import org.openide.nodes.PropertySupport;

final class AliasProperty extends PropertySupport.ReadWrite
{
   private final PcClassNode owner;

   AliasProperty(PcClassNode owner, String name, Class valueClass,
                 String propertyString, String descriptionString)
   {
      super( name, valueClass, propertyString, descriptionString );
      this.owner = owner;
   }

   public Object getValue() {
      return owner.alias;
   }

   public synchronized void setValue(Object val) {
      // An equal value returns at once, so the file is not rewritten.
      if (!owner.alias.equals(val))
      {
         owner.alias = (String)val;
         // An empty alias removes the keyword line from the file instead of writing an empty
         // value; the field itself stays empty.
         if (owner.alias.equals(""))
         {
            //Unset
            owner.setKeywordValue("alias", null);
         }
         else
         {
            owner.setKeywordValue("alias", val);
         }
      }
   }
}

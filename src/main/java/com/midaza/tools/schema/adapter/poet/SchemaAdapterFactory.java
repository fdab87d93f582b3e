/*
 * Returns the SchemaAdapter registered in ObjectTable for a native handle. If none is registered,
 * it creates a new adapter and builds its target. A zero handle is rejected.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.SchemaRuntimeException;

final class SchemaAdapterFactory
{

   static final SchemaAdapter getSchemaAdapter(int THIS)
   {
      // Zero is rejected before the table lookup, so no adapter is ever created without a handle.
      if (THIS == 0)
         throw new SchemaRuntimeException("C++ null pointer !!!");

      SchemaAdapter adapter = (SchemaAdapter)ObjectTable.get(THIS);
      if (adapter == null)
      {
         adapter = new SchemaAdapter(THIS);
         adapter.createTarget();
      }
      return adapter;
   }
}

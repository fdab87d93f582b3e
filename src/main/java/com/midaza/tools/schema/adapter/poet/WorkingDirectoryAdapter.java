/*
 * Exposes the working directory to a WorkingDirectory object. Both get and set go straight to
 * static WorkingDirectoryMethods calls, so no state is kept in this adapter and destroyPeer has
 * nothing to release.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.WorkingDirectoryMethods;
import com.midaza.tools.schema.peer.WorkingDirectoryPeer;
import com.midaza.tools.schema.util.WorkingDirectory;

final class WorkingDirectoryAdapter extends Adapter implements WorkingDirectoryPeer
{
   public WorkingDirectoryAdapter(WorkingDirectory tgt)
   {
      super(tgt);
   }

   private final WorkingDirectory TARGET()
   {
      return (WorkingDirectory)target;
   }

   public void destroyPeer()
   {
   }

   public String get()
   {
      return WorkingDirectoryMethods.get();
   }

   /**
    * Any failure from the native call reaches the caller as a SchemaException.
    */
   public void set(String path) throws SchemaException
   {
      WorkingDirectoryMethods.set(path);
   }
}

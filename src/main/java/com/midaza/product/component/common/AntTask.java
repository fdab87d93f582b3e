package com.midaza.product.component.common;

import com.midaza.tools.ptj.ant.PtjAntTask;

//
// This class provides a dependency on class PtjAntTask
//
class AntTask
{
   /**
    * Only the type reference matters here; the null local is never used.
    */
   public void forceDependency()
   {
      PtjAntTask dummy1 = (PtjAntTask)null;
   }
}

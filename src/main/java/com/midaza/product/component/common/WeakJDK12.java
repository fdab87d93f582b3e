package com.midaza.product.component.common;

import com.midaza.rt.db.weak.WeakReferences;

//
// This class provides a dependency on the weak references for JDK 1.2 and later
//
class WeakJDK12
{
   /**
    * The JDK 1.1 variant lives in rt.db.jdk11weak; this names the JDK 1.2 one.
    */
   public void forceDependency()
   {
      WeakReferences dummy1 = (WeakReferences)null;
   }
}

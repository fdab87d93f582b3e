package com.midaza.product.component.common;

import com.midaza.rt.classhelper.ClassHelperAdapter;

//
// This class provides a dependency on the class helper for JDK 1.2 and later
//
class ClassHelper12
{
   /**
    * ClassHelperAdapter picks its JDK-specific implementation by name. That implementation is
    * named nowhere in the tree, so only the adapter is named here.
    */
   public void forceDependency()
   {
      ClassHelperAdapter dummy1 = (ClassHelperAdapter)null;
   }
}

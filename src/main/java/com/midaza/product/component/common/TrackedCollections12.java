package com.midaza.product.component.common;

import com.midaza.rt.db.tracked.TrackedArrayList;
import com.midaza.rt.db.tracked.TrackedHashSet;

//
// This class provides a dependency on the tracked JDK 1.2 collections
//
class TrackedCollections12
{
   /**
    * The runtime creates tracked collections from class names (GlobalMetaData.TRACKED_*_NAME).
    * Only the two that the tree names as classes are listed here.
    */
   public void forceDependency()
   {
      TrackedArrayList dummy1 = (TrackedArrayList)null;
      TrackedHashSet dummy2 = (TrackedHashSet)null;
   }
}

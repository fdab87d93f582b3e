package com.midaza.product.component.odmg;

import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.LargeArrayOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.odmg.util.SetOfObject;

//
// This class provides a dependency on the ODMG collection classes
//
public class Collections
{
   /**
    * The readers create these collections from the class name stored in the database.
    */
   public void forceDependency()
   {
      ArrayOfObject dummy1 = (ArrayOfObject)null;
      BagOfObject dummy2 = (BagOfObject)null;
      LargeArrayOfObject dummy3 = (LargeArrayOfObject)null;
      ListOfObject dummy4 = (ListOfObject)null;
      MapOfStringToObject dummy5 = (MapOfStringToObject)null;
      SetOfObject dummy6 = (SetOfObject)null;
   }
}

package com.midaza.product.component.common;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.adapter.poet.POETTransaction;

//
// This class provides a dependency on the runtime core of the e7 and t7 editions
//
class CoreX7
{
   /**
    * The factory is reached through the JDO property PersistenceManagerFactoryClass, and the
    * native kernel adapter through the URL protocol, both by name. The adapter's factory class
    * is not in the tree yet, so its transaction class stands for it.
    */
   public void forceDependency()
   {
      LocalPersManagerFactory dummy1 = (LocalPersManagerFactory)null;
      POETTransaction dummy2 = (POETTransaction)null;
   }
}

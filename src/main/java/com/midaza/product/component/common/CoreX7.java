package com.midaza.product.component.common;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.adapter.poet.AdapterFactory;

//
// This class provides a dependency on the runtime core of the e7 and t7 editions
//
class CoreX7
{
   /**
    * The factory is reached through the JDO property PersistenceManagerFactoryClass, and the
    * native kernel adapter through the URL protocol, both by name.
    */
   public void forceDependency()
   {
      LocalPersManagerFactory dummy1 = (LocalPersManagerFactory)null;
      AdapterFactory dummy2 = (AdapterFactory)null;
   }
}

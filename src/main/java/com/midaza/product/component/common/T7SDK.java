/*
 * Names two cluster adapter classes plus X7SDK and T7Product, so every type that X7SDK chains to
 * is also reached from here.
 */
package com.midaza.product.component.common;

import com.midaza.product.t7.T7Product;
import com.midaza.rt.db.adapter.poet.cluster.POETPrimaryDatabaseAdminImp;
import com.midaza.rt.db.adapter.poet.cluster.POETReconnect;

public class T7SDK
{
   // Put T7-specific stuff here
   public void forceDependency()
   {
      POETPrimaryDatabaseAdminImp adminImp = null;
      POETReconnect reconnect = null;
      X7SDK xp1 = null;
      T7Product xp2 = null;
   }
}

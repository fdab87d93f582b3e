/*
 * Shares one PersistenceManagerFactory per connection URL through a single instance and counts how
 * many users hold each one. open creates a factory on the first request and otherwise raises the
 * count. close lowers the count and, once it drops below zero, removes the entry and passes the
 * factory to PersistenceManagerFactories.closeAll.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.jdo.PersistenceManagerFactories;
import com.midaza.rt.generic.GenericSupport;

import java.util.HashMap;

import javax.jdo.PersistenceManagerFactory;

public class DatabaseManager {
  static class Info {
    PersistenceManagerFactory pmf; 
    /**
     * Holders beyond the first: the count is 0 after the open that creates the entry.
     */
    int refs;
    Info(PersistenceManagerFactory pmf) {
      this.pmf = pmf;
    }
  }
  static DatabaseManager instance = new DatabaseManager();
  static HashMap map = new HashMap();

  private DatabaseManager() {
  }
  
  public synchronized void close(String uri) {
    Info info = get(uri);
    if(info != null) {
      // Two opens need two closes: refs goes 0, then 1, then back to 0, then -1, at which point
      // the factory is removed and closed.
      info.refs--;
      if(info.refs < 0) {
        map.remove(uri);
        PersistenceManagerFactories.closeAll(info.pmf);
      }
    }
  }
  public static DatabaseManager get() {
    return instance;
  }
  private Info get(String uri) {
    return (Info)map.get(uri);
  }
  public synchronized PersistenceManagerFactory getDatabase(String uri) {
    Info info = get(uri);
    if(info == null) {
      return null;
    } else {
      return info.pmf;
    }
  }
  public synchronized PersistenceManagerFactory open(String uri) {
    Info info = get(uri);
    if(info == null) {
      PersistenceManagerFactory pmf = PersistenceManagerFactories.getFactory();
      pmf.setConnectionURL(uri);

      PersistenceManagerFactories.setIncludeOdmgBuiltInTypes(pmf, true);
      
      put(pmf, uri);
      return pmf;
    }
    info.refs++;
    return info.pmf;
  }
  public synchronized PersistenceManagerFactory openGeneric(String uri) {
    // Generic support is set only on a factory that this call created, not on one that is already
    // shared.
    boolean newFactory = get(uri) == null;
    PersistenceManagerFactory pmf = open(uri);
    if(newFactory) {
      GenericSupport.setGeneric(pmf);
    }
    return pmf;
  }
  private void put(PersistenceManagerFactory pmf, String uri) {
    
    map.put(uri, new Info(pmf));
  }  
}

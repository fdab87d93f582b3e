package com.midaza.tools.ptj.configuration;

import com.midaza.tools.util.classmodel.ClassNameFilter;

/**
 * Filter implementation to determine if a class does or does
 * not have a persistence capable class configuration associated 
 * with it.
 */
class PcClassNameFilter implements ClassNameFilter {
  
    private ClassesPersistenceConfiguration classesPersistenceConf;
    
    PcClassNameFilter(
      ClassesPersistenceConfiguration classesPersistenceConf
    ) 
    {
        this.classesPersistenceConf = classesPersistenceConf;
    }
    
    /**
     * Requires getClassConfiguration to return a configuration for every name passed in. The
     * result is its persistence capable flag.
     */
    public boolean include(String className) {
       return classesPersistenceConf
                .getClassConfiguration(className)
                .getPersistenceCapable();
     }
}

package com.midaza.tools.ptj.configuration;

import com.midaza.tools.util.classmodel.ClassNameFilter;

/**
 * Excludes classes whose names start with "_pt_meta".
 */
public class PtMetaFilter implements ClassNameFilter {
    public boolean include(String className) {
       // Case-sensitive prefix test. A null className throws NullPointerException.
       return !className.startsWith("_pt_meta");  
     }
}

/*
 * Declares what a database class exposes: metadata, base class, key extractor and identifier.
 */
package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;

public interface DatabaseClass {
    public ClassMetaData getClassMetaData();
    public DatabaseClass getBaseClass();
    public KeyExtractor getKeyExtractor();
    public int getId();    
}

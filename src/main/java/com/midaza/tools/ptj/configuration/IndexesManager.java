/*
 * Declares queries over a set of index configurations: name availability, the full array, and
 * lookups by class and attribute names.
 */
package com.midaza.tools.ptj.configuration;

import java.util.Collection;

public interface IndexesManager {
	  public boolean allowNewIndexName(String indexName);
	  public IndexConfiguration[] getIndexConfiguration();
	  public String[] getIndexNames(String className);
	  public IndexConfiguration[] getIndexes(String className, Collection attributesNames);

}

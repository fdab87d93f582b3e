/*
 * Adds to the IndexesManager queries the adding, name lookup and removal of index configurations,
 * plus registering listeners for their changes.
 */
package com.midaza.tools.ptj.configuration;

public interface IndexesConfiguration extends IndexesManager {
  public void addConfigurationChangeListener(ConfigurationChangeListener listener);
  public void addIndexConfiguration(IndexConfiguration indexConfiguration);
  public IndexConfiguration getIndexConfiguration(String indexName);
  public void removeConfigurationChangeListener(ConfigurationChangeListener listener);
  public boolean removeIndexConfiguration(String name);
}

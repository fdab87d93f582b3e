/*
 * Wraps a class's metadata record as an editable configuration. The embedded, incremental, unicode
 * and used-index settings are read from and written to the metadata, and the setters fire change
 * events. Member configurations are kept by name and are created on demand from the metadata's
 * field records. Each one is subscribed so that its changes re-fire on this class. Index
 * configurations are stored as extensions on their index metadata, which is how they are
 * recovered.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.IndexMetaData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ClassConfiguration extends ClassOrInterfaceConfiguration
{
  /**
   * This is kept so that lazily created member configurations share the same persistence
   * configuration.
   */
  private ClassesPersistenceConfiguration persistenceConf;

  private Language language;
  private boolean languageIsDefault = true;

  /**
   * The map is keyed by member name, and a later add under the same name replaces the earlier
   * entry.
   */
  private Map name2MemberConfiguration = new HashMap();



  ClassConfiguration(ClassesPersistenceConfiguration persistenceConfiguration,
		     ClassMetaData classData)
  {
    super(persistenceConfiguration.getGlobalConfiguration(), classData);
    this.persistenceConf = persistenceConfiguration;
  }

  public void addMemberConfiguration(MemberConfiguration m) {
    this.name2MemberConfiguration.put(m.getName(), m);
    // The shared pass-up listener re-fires every change to the member on this class.
    m.addConfigurationChangeListener(this.passUpConfigurationChangeListener);
  }

  /**
   * Storing the configuration as the index metadata's extension lets getUsedIndexConfigurations
   * map back to it. The result is whatever the metadata's addUsedIndex reports.
   */
  public boolean addUsedIndex(IndexConfiguration iconfig) {
    // register usage in classdata
    IndexMetaData idata = iconfig.getIndexMetaData();
    idata.setExtension(iconfig);
    return getClassMetaData().addUsedIndex(idata);
  }

  public boolean existsMemberConfiguration(String name) {
    return this.name2MemberConfiguration.get(name) != null;
  }

  public final boolean getEmbedded() {
    return getClassMetaData().getEmbedded();
  }

  public final boolean getEmbeddedDefault() {
    return getClassMetaData().getEmbeddedDefault();
  }

  public boolean getEmbeddedIsDefault() {
    return getClassMetaData().getEmbeddedIsDefault();
  }

  public final boolean getIncremental() {
    return getClassMetaData().getIncremental();
  }

  public final boolean getIncrementalDefault() {
    return getClassMetaData().getIncrementalDefault();
  }

  public boolean getIncrementalIsDefault() {
    return getClassMetaData().getIncrementalIsDefault();
  }

  public MemberConfiguration[] getMemberConfiguration() {
   return (MemberConfiguration[]) this.name2MemberConfiguration.values().toArray(new MemberConfiguration[0]);
  }

  /**
   * Every call runs initTypesConfiguration again, even for a member that already exists, and that
   * call may throw IOException.
   */
  public final MemberConfiguration getMemberConfiguration(String name) throws IOException {
    MemberConfiguration memberConf = getMemberConfigurationNoIO(name);
    memberConf.initTypesConfiguration();
    return memberConf;
  }

  private final MemberConfiguration getMemberConfigurationNoIO(String name) {
    MemberConfiguration memberConfiguration =
       (MemberConfiguration) this.name2MemberConfiguration.get(name);
    // A missing entry is built from the field record, which is created if absent, and then
    // registered so that later lookups reuse it.
    if (memberConfiguration == null)
    {
      // not loaded
      memberConfiguration = new MemberConfiguration(this.persistenceConf, this,
          getClassMetaData().getOrCreateFieldMetaData(name));
      addMemberConfiguration(memberConfiguration);
    }
    return memberConfiguration;
  }

  public final boolean getUnicode() {
    return getClassMetaData().getUnicode();
  }

  public final boolean getUnicodeDefault() {
    return getClassMetaData().getUnicodeDefault();
  }

  public boolean getUnicodeIsDefault() {
    return getClassMetaData().getUnicodeIsDefault();
  }

  /**
   * Each extension is cast to IndexConfiguration, so used indexes are expected to have been added
   * through addUsedIndex. An index with no extension yields a null entry.
   */
  public IndexConfiguration[] getUsedIndexConfigurations() {
    Collection cUsedIndexes = getClassMetaData().getUsedIndexes();
    IndexConfiguration[] result = new IndexConfiguration[cUsedIndexes.size()];
    int i = 0;
    for (Iterator it = cUsedIndexes.iterator(); it.hasNext();)
    {
      IndexMetaData indexData = (IndexMetaData) it.next();
      result[i++] = (IndexConfiguration) indexData.getExtension();
    }
    return result;
  }

  public final String[] getUsedIndexes() {
    Collection cUsedIndexes = getClassMetaData().getUsedIndexNames();
    return (String[]) getClassMetaData().getUsedIndexNames().toArray(new String[cUsedIndexes.size()]);
  }

  public boolean getUsedIndexesIsDefault() {
    return getClassMetaData().getUsedIndexes().size() == 0;
  }

  public boolean removeMemberConfiguration(String name) {
    // This returns true only if an entry with that name existed.
    return this.name2MemberConfiguration.remove(name) != null;
  }

  public boolean removeUsedIndex(String indexName) {
    return getClassMetaData().removeUsedIndex(indexName);
  }

  public void setEmbedded(boolean embedded) {
    getClassMetaData().setEmbedded(embedded);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setEmbeddedIsDefault(boolean isDefault) {
    getClassMetaData().setEmbeddedIsDefault(isDefault);
    // An event fires only when the setting switches back to the default; switching it to
    // non-default fires nothing.
    if (isDefault) fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setIncremental(boolean incremental) {
    getClassMetaData().setIncremental(incremental);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setIncrementalIsDefault(boolean isDefault) {
    getClassMetaData().setIncrementalIsDefault(isDefault);
    if (isDefault) fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setUnicode(boolean unicode) {
    getClassMetaData().setUnicode(unicode);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setUnicodeIsDefault(boolean isDefault) {
    getClassMetaData().setUnicodeIsDefault(isDefault);
    if (isDefault) fireConfChanged(new ConfigurationChangeEvent(this));
  }


  public void visit(ConfigurationVisitor visitor) {
    // When startClass returns false, the class and all its members are skipped and finishedClass
    // is not called.
    if (visitor.startClass(this)) {
      super.visit(visitor);

      visitor.onClassEmbedded(getEmbedded(), getEmbeddedIsDefault());
      visitor.onClassUnicode(getUnicode(), getUnicodeIsDefault());

      visitor.onClassUseIndexes(this.getUsedIndexes(), getUsedIndexesIsDefault());
      // Members are visited in hash order, not in the order they were added.
      MemberConfiguration[] confs = getMemberConfiguration();
      for (int i=0; i < confs.length; i++) {
	confs[i].visit(visitor);
      }
      visitor.finishedClass();
    }
  }

}

/*
 * Wraps an IndexMetaData as an editable index configuration. Class name, full text, uniqueness and
 * members are read and written straight through to the metadata, while the chosen search engine,
 * the per-engine service configurations and the list of using classes live here. Each member
 * metadata carries an IndexMemberConfiguration as its extension, attached in setIndexMetaData or
 * created on demand, so setIndexMetaData must run before any method that reads the metadata. Most
 * setters fire change events. visit walks the index settings, then every service configuration,
 * then every member configuration.
 */
package com.midaza.tools.ptj.configuration;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class IndexConfiguration extends Configuration {

  private SearchEngine service;
  /**
   * One slot per search engine, indexed by SearchEngine.getNumber(). Slots start null and are
   * filled through setServiceConfiguration, and visit calls every slot, so each must be set before
   * visiting.
   */
  private IndexServiceConfiguration[] indexServiceConfiguration = new IndexServiceConfiguration[SearchEngine.getAll().length];
  private com.midaza.rt.metadata.IndexMetaData myIndexData;

  /**
   * Class configurations that use this index, created lazily as a Vector. getUsingClasses returns
   * the raw field, so it is null until a class is added or after resetUsingClasses.
   */
  transient List classConfigurationList;

  /**
   * The argument is not kept; myIndexData stays null until setIndexMetaData is called.
   */
  IndexConfiguration(ClassesPersistenceConfiguration classesPersistenceConfiguration) {
  }

  void addClassConfiguration(ClassConfiguration classConfiguration) {
    getClassConfigurationList().add(classConfiguration);
  }

  /**
   * Only registers the inherited passUpConfigurationChangeListener on the member; the member is
   * not stored here.
   */
  public void addIndexMemberConfiguration(IndexMemberConfiguration indexMemberConfiguration) {
    indexMemberConfiguration.addConfigurationChangeListener(passUpConfigurationChangeListener);
  }

  public boolean existsIndexMemberConfiguration(String name) {
    return this.myIndexData.getIndexMemberMetaData(name) != null;
  }

  private List getClassConfigurationList() {
    if (classConfigurationList == null) {
      classConfigurationList = new java.util.Vector();
    }
    return (List) classConfigurationList;
  }

  public String getClassName() {
    return myIndexData.getClassName();
  }

  /**
   * Full-text indexes default to VERITY and all others to MIM.
   */
  private SearchEngine getDefaultService() {
    return this.getFullText() ? SearchEngine.VERITY : SearchEngine.MIM;
  }

  public boolean getFullText() {
    return this.myIndexData.getFulltext();
  }

  public boolean getFullTextIsDefault() {
    return this.myIndexData.getFulltextIsDefault();
  }

  /**
   * Full text is possible only for an index with exactly one member.
   */
  public final boolean getFulltextIsPossible() {
    if (getMembers().length != 1) {
      return false;
    }
    return true;
  }

  /**
   * Builds an array parallel to the member metadata, attaching a new configuration to any member
   * that lacks an extension, so no returned entry is null.
   */
  public IndexMemberConfiguration[] getIndexMemberConfiguration() {
                  com.midaza.rt.metadata.IndexMemberMetaData[] allMembers = this.myIndexData.getOrCreateIndexMemberMetaData();
                  IndexMemberConfiguration[] imc = new IndexMemberConfiguration[allMembers.length];
                  for ( int i = 0; i < allMembers.length; i++) {
                    if (allMembers[i].getExtension() == null) {
                      allMembers[i].setExtension( new IndexMemberConfiguration( this, allMembers[i]));
                    }
                    imc[i] = (IndexMemberConfiguration)allMembers[i].getExtension();
                  }
                  return imc;
  }

  /**
   * An existing member returns its stored extension without registering a listener. A new name
   * creates the member metadata and a configuration, which sets itself as the extension, and hooks
   * up the pass-up listener.
   */
  public IndexMemberConfiguration getIndexMemberConfiguration(String memName) {
    com.midaza.rt.metadata.MetaData mem = this.myIndexData.getIndexMemberMetaData( memName);
    if (mem != null)
      return (IndexMemberConfiguration)mem.getExtension();
    IndexMemberConfiguration icon = new IndexMemberConfiguration( this, this.myIndexData.getOrCreateIndexMemberMetaData( memName));
    addIndexMemberConfiguration( icon);
    return icon;
  }

  com.midaza.rt.metadata.IndexMetaData getIndexMetaData() {
    return this.myIndexData;
  }

  public String[] getMembers() {
      return this.myIndexData.getMembers();
  }

  public String getName() {
    return this.myIndexData.getName();
  }

  public IndexMemberConfiguration getNewIndexMemberConfiguration() {
    return new IndexMemberConfiguration(this, null);
  }

  /**
   * An explicit service wins; otherwise the result follows the full-text flag, so toggling full
   * text changes the effective service.
   */
  public SearchEngine getService() {
    return service == null ? getDefaultService() : service;
  }

  public IndexServiceConfiguration[] getServiceConfiguration() {
    return indexServiceConfiguration;
  }

  public IndexServiceConfiguration getServiceConfiguration(int index) {
    return indexServiceConfiguration[index];
  }

  /**
   * An unknown engine name yields null; a known one returns its slot, which may still be null.
   */
  public IndexServiceConfiguration getServiceConfiguration(String name) {
    SearchEngine se = SearchEngine.get(name);
    if (se == null) {
      return null;
    } else {
      return indexServiceConfiguration[se.getNumber()];
    }
  }

  public boolean getUnique() {
    return myIndexData.getUnique();
  }

  public boolean getUniqueDefault() {
    return myIndexData.getUniqueDefault();
  }

  public boolean getUniqueIsDefault() {
    return myIndexData.getUniqueIsDefault();
  }

  public List getUsingClasses() {
    return classConfigurationList;
  }

  public boolean isBuiltIn() { return myIndexData.isBuiltIn(); }

  private boolean membersIsDefault() {
    return getMembers().length == 0;
  }

  public boolean removeIndexMemberConfiguration(String memName) {
    com.midaza.rt.metadata.MetaData mem = myIndexData.getIndexMemberMetaData( memName);
    if (mem != null) {
      mem.setExtension( null);
      myIndexData.removeIndexMemberMetaData( memName);
      return true;
    }
    else
      return false;
  }

  /**
   * Copies the members into a list, removes the first occurrence and writes the rest back through
   * setMembers, which fires an event. An absent name returns false with no event.
   */
  public boolean removeMember(String memberName) {
    LinkedList memList = new LinkedList( Arrays.asList(getMembers()));
    boolean removed = memList.remove(memberName);
    if (removed) {
      setMembers( (String[]) memList.toArray(new String[memList.size()]));
      return true;
    }
    else
      return false;
  }

  void resetUsingClasses() {
    this.classConfigurationList = null;
  }

  /**
   * Choosing the same engine that the default would give also counts as default.
   */
  public boolean serviceIsDefault() {
    return service == null || service == getDefaultService();
  }

  public void setClassName(String className) {
    this.myIndexData.setClassName( className);
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Setting true clears the is-default flag, and setting false keeps the previous flag. For
   * example, flag true then setFullText(true) leaves it false; flag true then setFullText(false)
   * keeps it true.
   */
  public void setFullText(boolean b) {
    this.myIndexData.setFulltext( b);
    this.myIndexData.setFulltextIsDefault( !b && this.myIndexData.getFulltextIsDefault());
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Gives every member a fresh configuration as its extension, replacing any configuration
   * attached earlier.
   */
  void setIndexMetaData( com.midaza.rt.metadata.IndexMetaData indexData) {
    this.myIndexData = indexData;
    com.midaza.rt.metadata.IndexMemberMetaData[] allMembers = this.myIndexData.getOrCreateIndexMemberMetaData();
    for ( int i = 0; i < allMembers.length; i++) {
      allMembers[i].setExtension( new IndexMemberConfiguration( this, allMembers[i]));
    }
  }

  public void setMembers( String[] members) {
    this.myIndexData.setMembers( java.util.Arrays.asList( members));
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Renames the metadata without firing a change event.
   */
  public void setName( String newName) {
    this.myIndexData.rename( newName);
  }

  public void setService(SearchEngine service) {
    this.service = service;
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Stores the slot without firing a change event.
   */
  public void setServiceConfiguration(int index, IndexServiceConfiguration isc) {
    indexServiceConfiguration[index] = isc;
  }

  public void setUnique(boolean b) {
    myIndexData.setUnique( b);
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setUniqueIsDefault(boolean b) {
    myIndexData.setUniqueIsDefault( b);
    if (b)
      this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public String toString() {
    return new StringBuffer("IndexConfiguration: ").append(getName()).toString();
  }

  /**
   * Passes the raw service field, null when unset, rather than getService, together with the
   * default flag.
   */
  public void visit(ConfigurationVisitor cv) {
    if (cv.startIndex(this) == true) {
      super.visit(cv);
      cv.onIndexClassName(this.getClassName());
      cv.onIndexFullText(this.getFullText(), this.getFullTextIsDefault());
      cv.onIndexUnique(this.getUnique(), this.getUniqueIsDefault());
      cv.onIndexService(this.service, this.serviceIsDefault());
      cv.onIndexMembersNamesList(this.getMembers(), this.membersIsDefault());

      for (int i = 0; i < this.indexServiceConfiguration.length; i++)
        this.indexServiceConfiguration[i].visit(cv);
      IndexMemberConfiguration[] allMembers = this.getIndexMemberConfiguration();
      for (int i = 0; i < allMembers.length; i++)
        allMembers[i].visit(cv);

      cv.finishedIndex();
    }
  }

}

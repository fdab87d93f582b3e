/*
 * Holds the settings shared by classes and interfaces, reading alias, extent and weak from a class
 * metadata record and firing a change event when most of them change. The persistence-capable flag
 * is stored as the metadata's extension object: null means the default (false), and a Boolean
 * means it was set explicitly. The schema is kept locally; while it is default, it is taken from
 * the enclosing package configuration if one was given. copyTo transfers only explicitly set
 * values, and visit reports each value together with its is-default flag.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.ClassMetaData;

public abstract class ClassOrInterfaceConfiguration extends Configuration
{
  private final static boolean DEFAULT_VALUE_KEY_CLASSES_PERSISTENT = false;
  private boolean persistenceCapable = DEFAULT_VALUE_KEY_CLASSES_PERSISTENT;
  private boolean persistenceCapableIsDefault = true;
  private String schema;
  private boolean schemaIsDefault = true;

  private PackageConfiguration enclosingPackageConfiguration;
  private GlobalConfiguration globalConfiguration;
  private ClassMetaData myClassData;

  ClassOrInterfaceConfiguration(GlobalConfiguration gc, ClassMetaData classData)
  {
    this.myClassData = classData;
    this.globalConfiguration = gc;
  }

  /**
   * Values still at their default are not copied, so the target keeps its own defaults. Each
   * copied value fires an event on the target.
   */
  public void copyTo(ClassOrInterfaceConfiguration otherConf) {
    if (! this.getPersistenceCapableIsDefault())
      otherConf.setPersistenceCapable(this.getPersistenceCapable());
    if (! this.getAliasIsDefault())
      otherConf.setAlias(this.getAlias());
    if (! this.getExtentIsDefault())
      otherConf.setHasExtent(this.getHasExtent());
    if (! this.getSchemaIsDefault())
      otherConf.setSchema(this.getSchema());
    if (! this.getWeakIsDefault())
      otherConf.setWeak(this.getWeak());
  }

  public String getAlias()
  {
    return myClassData.getAlias();
  }

  public boolean getAliasIsDefault() {
    return myClassData.getAliasIsDefault();
  }

  protected final ClassMetaData getClassMetaData()
  {
    return myClassData;
  }

  public boolean getExtentIsDefault() {
    return this.myClassData.getHasExtentIsDefault();
  }

  public GlobalConfiguration getGlobalConfiguration() {
    return this.globalConfiguration;
  }

  public boolean getHasExtent() {
    return this.myClassData.getHasExtent();
  }

  public boolean getHasExtentDefault() {
    return this.myClassData.getHasExtentDefault();
  }

  public String getName() {
    return getClassMetaData().getName();
  }

  public boolean getPersistenceCapable() {
    Boolean bval = (Boolean) this.myClassData.getExtension();
   if (bval == null) return false;
   return bval;
  }

  public boolean getPersistenceCapableDefault() {
    return DEFAULT_VALUE_KEY_CLASSES_PERSISTENT;
  }

  public boolean getPersistenceCapableIsDefault() {
    return this.myClassData.getExtension() == null;
  }

  public String getSchema() {
    // For example, with schemaIsDefault true and no package set the result is null; with a package
    // set, it is the package's schema.
    return this.schemaIsDefault ?
	(this.enclosingPackageConfiguration==null ? null : this.enclosingPackageConfiguration.getSchema())
      :this.schema;
  }

  public boolean getSchemaIsDefault() {
    return this.schemaIsDefault;
  }

  public boolean getWeak() {
    return this.myClassData.getWeak();
  }

  public boolean getWeakDefault() {
    return this.myClassData.getWeakDefault();
  }

  public boolean getWeakIsDefault() {
    return this.myClassData.getWeakIsDefault();
  }

  public void setAlias(String alias) {
    this.myClassData.setAlias(alias);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setAliasIsDefault(boolean aliasIsDefault) {
    this.myClassData.setAliasIsDefault(aliasIsDefault);
    if (aliasIsDefault)
      fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * This only affects getSchema while the schema is default, and no event is fired.
   */
  public void setEnclosingPackageConfiguration(PackageConfiguration pc) {
    this.enclosingPackageConfiguration = pc;
  }

  public void setExtentIsDefault(boolean b) {
    this.myClassData.setHasExtentIsDefault(b);
    if (b) fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setHasExtent(boolean b) {
    this.myClassData.setHasExtent(b);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setPersistenceCapable(boolean persistenceCapable)
  {
    this.myClassData.setExtension(Boolean.valueOf(persistenceCapable));
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setPersistenceCapableIsDefault(boolean newIsDefault)
  {
    // Restoring the default clears the extension without firing an event. Leaving the default
    // stores FALSE only if nothing was set yet, so an explicit true survives, and an event always
    // fires.
    if (newIsDefault)
      this.myClassData.setExtension(null);
    else
    {
      if (getPersistenceCapableIsDefault())
	this.myClassData.setExtension(Boolean.FALSE);
      fireConfChanged(new ConfigurationChangeEvent(this));
    }
  }

  public void setSchema(String s) {
    // Setting a schema also marks it non-default, so getSchema stops consulting the package.
    this.schema = s;
    this.schemaIsDefault = false;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }
  public void setSchemaIsDefault(boolean b) {
    this.schemaIsDefault = b;
    if (b) fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setWeak(boolean b) {
    this.myClassData.setWeak(b);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setWeakIsDefault(boolean b) {
    // Unlike the other is-default setters, this one fires no event.
    this.myClassData.setWeakIsDefault(b);
  }

  public String toString() {
    return "Configuration " + getName() + " (" + getAlias() +").";
  }

  public void visit(ConfigurationVisitor visitor) {
    // Settings from the base class are reported first, followed by the five class-or-interface
    // values.
    super.visit(visitor);
    visitor.onClassOrInterfaceAlias(getAlias(), getAliasIsDefault());
    visitor.onClassOrInterfaceHasExtent(getHasExtent(), getExtentIsDefault());
    visitor.onClassOrInterfacePersistenceCapable(getPersistenceCapable(), getPersistenceCapableIsDefault());
    visitor.onClassOrInterfaceWeak(getWeak(), getWeakIsDefault());
    visitor.onClassOrInterfaceSchema(this.getSchema(), this.getSchemaIsDefault());
  }

}

/*
 * Holds the global settings of a persistence configuration. Some values live in this object's own
 * fields, while the default database path and the schema name are read from and written to the
 * wrapped global metadata, and the one-file flag goes to a non-standard metadata object created
 * here. Most settings pair a value with an "is default" answer that visitors use to tell
 * customized values from defaults. Most setters notify listeners through fireConfChanged, and the
 * IsDefault setters fire only when the flag becomes true. visit reports each setting with its
 * default flag in a fixed order between startGlobalConfiguration and finishedGlobalConfiguration.
 */
package com.midaza.tools.ptj.configuration;

public class GlobalConfiguration extends Configuration {

  private static final boolean DEFAULT_VALUE_KEY_GLOBAL_HASEXTENT = true;
  private static final String DEFAULT_VALUE_KEY_GLOBAL_DEFAULTDATABASEPATH = ".";
  private static final ContainerType DEFAULT_VALUE_KEY_GLOBAL_CONTAINERTYPE = ContainerType.LSET;
  private static final int DEFAULT_VALUE_KEY_GLOBAL_VERBOSEMODE = 0;
  private static final boolean DEFAULT_VALUE_KEY_GLOBAL_ONEFILE = false;
  private static final Binding DEFAULT_VALUE_KEY_GLOBAL_BINDING = Binding.ODMG30;
  private static final boolean DEFAULT_VALUE_KEY_GLOBAL_GENERATEDEFAULTS = false;

  private String defaultDatabasePath = DEFAULT_VALUE_KEY_GLOBAL_DEFAULTDATABASEPATH;
  private boolean defaultDatabasePathIsDefault = true;

  /**
   * Consulted only once unicodeIsDefault is false; until then the value is derived from the
   * backend.
   */
  private boolean unicode;
  private boolean unicodeIsDefault = true;

  private boolean hasExtent = DEFAULT_VALUE_KEY_GLOBAL_HASEXTENT;
  /**
   * Null means no backend was chosen, so getBackend falls back to the product's backend and
   * getBackendIsDefault answers true.
   */
  private Backend backend;
  private Binding binding = DEFAULT_VALUE_KEY_GLOBAL_BINDING;
  private ContainerType containerType = DEFAULT_VALUE_KEY_GLOBAL_CONTAINERTYPE;
  private boolean containerTypeIsDefault = true;

  private com.midaza.rt.metadata.GlobalMetaData myGlobalData;
  private com.midaza.tools.metadata.NonStandardGlobalMetaData myNonStandardGlobalData = new com.midaza.tools.metadata.NonStandardGlobalMetaData();
  private boolean generateDefaults = DEFAULT_VALUE_KEY_GLOBAL_GENERATEDEFAULTS;

  public GlobalConfiguration(com.midaza.rt.metadata.GlobalMetaData globalData) {
    myGlobalData = globalData;
  }

  /**
   * With no explicit backend, the backend is looked up by the product's backend name on every
   * call; an unknown name is turned into a RuntimeException.
   */
  public Backend getBackend() {
    if (this.backend == null) {
      try {
        return Backend.get(com.midaza.product.Product.get().getBackendName());
      }
      catch (Backend.NonExistingException ex1) {
        throw new RuntimeException(ex1.toString());
      }
    }
    else {
      return this.backend;
    }
  }

  public boolean getBackendIsDefault() {
    return this.backend == null;
  }

  public Binding getBinding() {
    return binding;
  }

  /**
   * Compares by identity with ODMG30, so explicitly setting ODMG30 also counts as default.
   */
  public boolean getBindingIsDefault() {
    return binding == DEFAULT_VALUE_KEY_GLOBAL_BINDING;
  }

  /**
   * While the flag is true this returns LSET even if setContainerType stored another type, because
   * setContainerType does not clear the flag and callers must also call
   * setContainerTypeIsDefault(false).
   */
  public ContainerType getContainerType() {
    if (this.containerTypeIsDefault) {
      return DEFAULT_VALUE_KEY_GLOBAL_CONTAINERTYPE;
    }
    else {
      return this.containerType;
    }
  }

  public ContainerType getContainerTypeDefault() {
    return DEFAULT_VALUE_KEY_GLOBAL_CONTAINERTYPE;
  }

  public boolean getContainerTypeIsDefault() {
    return containerTypeIsDefault;
  }

  public String getDefaultDatabasePath() {
    return this.myGlobalData.getDefaultDatabasePath().toString();
  }

  public boolean getDefaultDatabasePathIsDefault() {
    return this.myGlobalData.getDefaultDatabasePathIsDefault();
  }

  public boolean getGenerateDefaults() {
    return generateDefaults;
  }

  /**
   * The default is false, so the setting is default exactly when it is false.
   */
  public boolean getGenerateDefaultsIsDefault() {
    return !generateDefaults;
  }

  public boolean getHasExtent() {
    return hasExtent;
  }

  /**
   * The default is true, so a true value is reported as default and false as customized.
   */
  public boolean getHasExtentIsDefault() {
    return hasExtent;
  }

  public String getName() {
    return  myGlobalData.getName();
  }

  public boolean getOneFile() {
    return  myNonStandardGlobalData.getOneFile();
  }

  public boolean getOneFileDefault() {
    return  false;
  }

  public boolean getOneFileIsDefault() {
    return  myNonStandardGlobalData.getOneFileIsDefault();
  }

  /**
   * Returns the name of the first schema metadata the iterator yields, or null when the global
   * metadata has none.
   */
  public String getSchemaName() {
    java.util.Iterator it = myGlobalData.getAllSchemaMetaData().iterator();
    if (it.hasNext()) {
      return ((com.midaza.rt.metadata.DbOrSchemaMetaData)it.next()).getName();
    }
    return null;
  }

  public boolean getUnicode() {
    if (unicodeIsDefault) {
      return getUnicodeDefault();
    }
    else {
      return unicode;
    }
  }

  /**
   * Unicode defaults to true only for the NAVAJO backend; the call to getBackend can throw when
   * the product's backend name is unknown.
   */
  public final boolean getUnicodeDefault() {
    return (getBackend() == Backend.NAVAJO);
  }

  public final boolean getUnicodeIsDefault() {
    return unicodeIsDefault;
  }

  public void setBackend(Backend backend) {
    this.backend = backend;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setBinding(Binding binding) {
    this.binding = binding;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setContainerType(ContainerType containerType) {
    this.containerType = containerType;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Fires an event only when the flag becomes true; switching it to false fires nothing.
   */
  public void setContainerTypeIsDefault(boolean containerTypeIsDefault) {
    this.containerTypeIsDefault = containerTypeIsDefault;
    if (containerTypeIsDefault == true) {
      fireConfChanged(new ConfigurationChangeEvent(this));
    }
  }

  public void setDefaultDatabasePath(String defaultDatabasePath) {
    myGlobalData.setDefaultDatabasePath( new java.io.File(defaultDatabasePath));
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setDefaultDatabasePathIsDefault(boolean defaultDatabasePathIsDefault) {
    myGlobalData.setDefaultDatabasePathIsDefault(defaultDatabasePathIsDefault);
    if (defaultDatabasePathIsDefault == true) {
      fireConfChanged(new ConfigurationChangeEvent(this));
    }
  }

  /**
   * Unlike the other value setters, this one fires no change event.
   */
  public void setGenerateDefaults(boolean generateDefaults) {
    this.generateDefaults = generateDefaults;
  }

  public void setHasExtent(boolean hasExtent) {
    this.hasExtent = hasExtent;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setOneFile(boolean oneFile) {
    myNonStandardGlobalData.setOneFile( oneFile);
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setOneFileIsDefault(boolean oneFileIsDefault) {
    myNonStandardGlobalData.setOneFileIsDefault( oneFileIsDefault);
    if (oneFileIsDefault) {
      fireConfChanged(new ConfigurationChangeEvent(this));
    }
  }

  /**
   * If a schema exists, a null or empty name removes the first schema and any other name renames
   * it. If none exists, a schema is created under the given name.
   */
  public void setSchemaName(String schemaName) {
    java.util.Iterator it = myGlobalData.getAllSchemaMetaData().iterator();
    if (it.hasNext()) {
      if (schemaName == null || "".equals(schemaName)) {
        myGlobalData.removeSchemaMetaData( (com.midaza.rt.metadata.DbOrSchemaMetaData)it.next());
      }
      else {
        ((com.midaza.rt.metadata.DbOrSchemaMetaData)it.next()).rename(schemaName);
      }
    }
    else {
      myGlobalData.getOrCreateSchemaMetaData( schemaName);
    }
  }

  public final void setUnicode(boolean unicode) {
    this.unicode = unicode;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public final void setUnicodeIsDefault(boolean unicodeIsDefault) {
    this.unicodeIsDefault = unicodeIsDefault;
    if (unicodeIsDefault == true) {
      fireConfChanged(new ConfigurationChangeEvent(this));
    }
  }

  /**
   * startGlobalConfiguration decides whether this configuration is visited at all; inherited
   * settings are reported before the global ones.
   */
  public void visit(ConfigurationVisitor cv) {
    if (cv.startGlobalConfiguration(this)) {
      super.visit(cv);
      cv.onGlobalDefaultDatabasePath(this.getDefaultDatabasePath(), this.getDefaultDatabasePathIsDefault());
      cv.onGlobalHasExtent(this.getHasExtent(), this.getHasExtentIsDefault());
      cv.onGlobalUnicode(this.getUnicode(), this.getUnicodeIsDefault());
      // If determining the product fails while no backend was set, the backend callback is skipped
      // and visiting continues; with an explicit backend the failure is rethrown as a
      // RuntimeException.
      try {
        cv.onGlobalBackend(this.getBackend(), this.getBackendIsDefault());
      }
      catch (com.midaza.product.Product.DetermineException ex) {
        if (!this.getBackendIsDefault()) {
          throw new RuntimeException(ex.toString());
        }
      }
      cv.onGlobalBinding(this.getBinding(), this.getBindingIsDefault());
      cv.onGlobalContainerType(this.getContainerType(), this.getContainerTypeIsDefault());
      cv.finishedGlobalConfiguration();
    }
  }

}

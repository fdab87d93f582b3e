package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.PackageMetaData;

/**
 * Configuration of a package, backed by its package meta data:
 * <ul>
 *  <li> name</li>
 *  <li> hasExtent </li>
 *  <li> incremental </li>
 *  <li> schema </li>
 *  <li> unicode </li>
 * </ul>
**/
public 
class PackageConfiguration extends Configuration {
    private final static
      String DEFAULT_VALUE_PACKAGES_SCHEMA
      = null;
    private GlobalConfiguration globalConf;
    private PackageMetaData myPackageData;
    /**
     * All values live in the PackageMetaData. This class keeps no copies, so changes made to the
     * meta data elsewhere show up here.
     */
    PackageConfiguration(
       GlobalConfiguration globalConf,
       PackageMetaData pmd
     ) {
        this.globalConf = globalConf;
        this.myPackageData = pmd;
    }
    /** 
     *   @return hasExtentIsDefault of this Package */
    public boolean getExtentIsDefault() {
        return myPackageData.getHasExtentIsDefault();
    }
    /** @return hasExtent attribute */
    public boolean getHasExtent() { 
    	return myPackageData.getHasExtent();
    }
    public boolean getHasExtentDefault() { 
    	return myPackageData.getHasExtentDefault();
    }
    /**
     * Final, so subclasses cannot override the incremental and unicode getters.
     */
    public final boolean getIncremental() { 
        return myPackageData.getIncremental();
    }
    public final boolean getIncrementalDefault() { 
        return myPackageData.getIncrementalDefault();
    }
    /** @return isDefault flag of the incremental indexing */
    public boolean getIncrementalIsDefault() { 
        return myPackageData.getIncrementalIsDefault(); 
    } 
    /**
     * @return name of the package
     */
    public String getName() { 
        return  myPackageData.getName(); 
    }
    /**
     * Returns the configured schema name for this package.
     */
    public String getSchema() { 
        return myPackageData.getSchema(); 
    }
    /**
     *  returns true if the schema of this package is default 
     **/
    public boolean getSchemaIsDefault() { 
        return myPackageData.getSchemaIsDefault();
    }
    
    /**
     * @return unicode value
     */
    public final boolean getUnicode() { 
        return myPackageData.getUnicode();
    }
    /**
     * @return unicode default value
     */
    public final boolean getUnicodeDefault() { 
        return myPackageData.getUnicodeDefault();
    }
    /**
     * @return isDefault flag of unicode
     */
    public boolean getUnicodeIsDefault() { 
        return myPackageData.getUnicodeIsDefault(); 
    } 
    /**
     * Sets the extent isDefault flag of this package.
     * @param isDefault The extent is default to set
     */
    public void setExtentIsDefault(boolean isDefault) {
        myPackageData.setHasExtentIsDefault(isDefault);
        if(isDefault)this.fireConfChanged(
            new ConfigurationChangeEvent(this)
        );
    }
    /**
     * Sets the extent flag of this package.
     * @param hasExtent The extent to set
     */
    public void setHasExtent(boolean hasExtent) { 
        // Fires on every call, even when the value is unchanged. The hasExtent isDefault flag is
        // not touched here.
        myPackageData.setHasExtent(hasExtent);
        this.fireConfChanged(
          new ConfigurationChangeEvent(this)
        );
    }
    /**
     * set the incremental indexing of updates for this package.
     * @param incr incremental flag 
     */
    public void setIncremental(boolean incr) { 
        myPackageData.setIncremental(incr);
        this.fireConfChanged(
          new ConfigurationChangeEvent(this)
        );
    }
    /**
     * @param b - set the incremental attribute is default or not 
     */
    public void setIncrementalIsDefault(boolean b) {
        myPackageData.setIncrementalIsDefault(b);
        if (b) {
            this.fireConfChanged(
              new ConfigurationChangeEvent(this)
            );
        }
    }
    /**
     * Sets the schema of this package.
     * @param schema The schema to set
     */
    public void setSchema(String schema) { 
        myPackageData.setSchema(schema); 
        this.fireConfChanged(
          new ConfigurationChangeEvent(this)
        );
    }
    /**
     * Sets the schema isDefault flag of this package.
     * @param schemaIsDefault The schema is default to set
     */
    public void setSchemaIsDefault(boolean schemaIsDefault) {
        myPackageData.setSchemaIsDefault(schemaIsDefault);
        if (schemaIsDefault) {
            this.fireConfChanged(
              new ConfigurationChangeEvent(this)
            );
        }
    }
    
    /**
     * Sets the unicode flag and fires a change event.
     * @param unicode The unicode flag to set
     */
    public void setUnicode(boolean unicode) { 
        myPackageData.setUnicode(unicode); 
        this.fireConfChanged(
          new ConfigurationChangeEvent(this)
        );
    }
    /**
     *  Sets unicode isDefault flag.
     * @param isDefault
    */ 
    public void setUnicodeIsDefault(boolean isDefault) { 
        myPackageData.setUnicodeIsDefault(isDefault);
        if (isDefault) {
            this.fireConfChanged(
              new ConfigurationChangeEvent(this)
            );
        }
    }
    /**
     * Only the base attributes are visited. Schema, extent, incremental and unicode get no visitor
     * callback, and there is no start/finish pair.
     */
    public void visit(ConfigurationVisitor v) {
        super.visit(v);
    }
}

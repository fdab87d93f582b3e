package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.DbOrSchemaMetaData;

/**
 * Configuration of a database or schema:
 * <ul>
 * 	<li>oneFile</li>
 * 	<li>physicalName</li>
 * </ul>
 **/
public 
class PtDBConfiguration extends Configuration {
	private GlobalConfiguration globalConf;
	private DbOrSchemaMetaData myDbData;
     
	/**
	 * Package-private, so instances are created only within this package. The meta data is held,
	 * not copied.
	 */
	PtDBConfiguration(GlobalConfiguration globalConf, DbOrSchemaMetaData dbData) {
		this.globalConf = globalConf;
        myDbData = dbData;
	}
     
	/**
	 * Lets subclasses reach the backing meta data directly.
	 */
	protected DbOrSchemaMetaData getDbData() {
		return myDbData;
	}

    /** @return the name */
	public String getName() { 
		return myDbData.getName(); 
	}

	/** @return Returns the oneFile attribute */
	public boolean getOneFile() { 
		return myDbData.getOneFile(); 
	}
	
	/**
	 * @return oneFile default
	 */
	public boolean getOneFileDefault() { 
		return myDbData.getOneFileDefault(); 
	}
	
	/**
	 * @return Returns the isDefault flag of the oneFile attribute
	 */
	public boolean getOneFileIsDefault() { 
		return myDbData.getOneFileIsDefault(); 
	}
	
	/**
	 * @return Returns the physicalName
	 */
	public String getPhysicalName() { 
		return myDbData.getPhysicalName(); 
	}
	
	/**
	 * @return Returns the isDefault flag of the physical name
	 */
	public boolean getPhysicalNameIsDefault() { 
		return myDbData.getPhysicalNameIsDefault(); 
	}
				
	/**
	 * Renames the underlying database or schema meta data.
     * @param nameOfSchema2
	 **/
	public void setName(String nameOfSchema2) { 
		myDbData.rename(nameOfSchema2);
	}
	
	/**
	 * @param oneFile
	 */
	public void setOneFile(boolean oneFile) {
		myDbData.setOneFile(oneFile);
		this.fireConfChanged(
		  new ConfigurationChangeEvent(this)
		);
    }
    /**
     * @param b
     */
	public void setOneFileIsDefault(boolean b) {
        // Notifies listeners only when the flag becomes true.
        myDbData.setOneFileIsDefault(b);
        if (b) {
		    this.fireConfChanged(
			    new ConfigurationChangeEvent(this)
		    );
        }
	}
			
	/**
	 * @param physicalName The physicalName to set
	 */
	public void setPhysicalName(String physicalName) {
		myDbData.setPhysicalName(physicalName);
		this.fireConfChanged(
		  new ConfigurationChangeEvent(this)
		);
	}
		
	/**
   	 * @param b
	 */
	public void setPhysicalNameIsDefault(boolean b) {
		myDbData.setPhysicalNameIsDefault(b);
        if (b) {
            this.fireConfChanged(
                new ConfigurationChangeEvent(this)
            );
        }
	}
	
	/**
	 * No start/finish callbacks here; SchemaConfiguration wraps this call with them. oneFile is
	 * reported before the physical name.
	 */
	public void visit(ConfigurationVisitor v) {
        super.visit(v);
		v.onPtDBOneFile(getOneFile(), getOneFileIsDefault());
		v.onPtPhysicalName(getPhysicalName(), getPhysicalNameIsDefault());
	}
}

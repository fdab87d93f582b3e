/*
 * Adds a server name to the database attributes of PtDBConfiguration; the server is kept only in
 * this object, not in the schema meta data. visit reports the inherited attributes, then the
 * server, between startSchemaConfiguration and finishedSchema.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.DbOrSchemaMetaData;

public 
class SchemaConfiguration extends PtDBConfiguration { 
	private final static String DEFAULT_VALUE_KEY_SCHEMATA_SERVER	= "LOCAL";
	private String server = "LOCAL";
    	
	SchemaConfiguration(
	   GlobalConfiguration globalConf,
	   DbOrSchemaMetaData schemaData
	  ) {
		super(globalConf, schemaData);
	}
     
	/**
	 * @return server as String
	 */
	public String getServer() { 
		return server;
	}
	   
	/** @return Returns the isDefault flag of the server. */
	private  boolean getServerIsDefault() { 
		// Setting "LOCAL" explicitly still counts as default. After setServer(null), this call
		// throws NullPointerException.
		return server.equals(DEFAULT_VALUE_KEY_SCHEMATA_SERVER); 
	}
     
	/**
	 * @param newServer The server to set
	 */
	public void setServer(String newServer) {
		// The event fires on every call, even when the value is unchanged.
		this.server = newServer;
		this.fireConfChanged(
		  new ConfigurationChangeEvent(this)
		);
	}
	   
	/**
     * @param v 
	 */
	   public void visit(ConfigurationVisitor v) {
			if (v.startSchemaConfiguration(this)) {
	      	    super.visit(v);
		    	v.onSchemaServer(getServer(), getServerIsDefault());
			    v.finishedSchema();
			}
	   }
}

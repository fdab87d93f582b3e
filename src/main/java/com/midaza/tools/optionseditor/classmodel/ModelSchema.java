package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.SchemaConfiguration;

/**
* 
* Wrapper for a schema configuration object. Provides some tree node
* information.
* 
*/
public class ModelSchema implements ModelNodeOrLeaf {

	private SchemaConfiguration schemaConfiguration;

	/**
	 * Creates a model wrapper around a schema configuration object.
	 * 
	 * @param schemaConfiguration the configuration object
	 */
	public ModelSchema(final SchemaConfiguration schemaConfiguration) {
		// The configuration is held, not copied, so getName reflects its current name.
		this.schemaConfiguration = schemaConfiguration;
	}

	public SchemaConfiguration getConfiguration() {
		return this.schemaConfiguration;
	}

	public String getName() {
		return this.schemaConfiguration.getName();
	}

	/**
	 * Type code for a single schema, distinct from 13 used by ModelSchemata.
	 */
	public int getType() {
		return 12;
	}

}

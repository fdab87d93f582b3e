/*
 * Extends the schema peer contract with sub-schemata addressed by SchemaURL, which callers add,
 * list as a Vector, remove and then refresh through update.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.util.SchemaURL;

import java.util.Vector;

public interface MasterSchemaPeer extends SchemaPeer {

	// schema interface
	public void addSubSchema(SchemaURL suburl) throws SchemaException;
	public Vector getSubSchemata();
	public void removeSubSchema(SchemaURL suburl) throws SchemaException;
	public void update() throws SchemaException;

	
}

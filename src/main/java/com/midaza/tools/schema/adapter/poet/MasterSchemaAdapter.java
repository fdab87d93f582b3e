package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MasterSchema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.MasterSchemaMethods;
import com.midaza.tools.schema.lib.SchemaMethods;
import com.midaza.tools.schema.peer.MasterSchemaPeer;
import com.midaza.tools.schema.util.SchemaURL;

import java.util.Vector;

/**
 * Master schema peer. Sub schemas are handled by name through the native handle; the modify hooks
 * do nothing.
 */
final class MasterSchemaAdapter
  extends SchemaAdapter implements MasterSchemaPeer {

    public MasterSchemaAdapter(MasterSchema target) {
	super(target);
    }
    
    private final MasterSchema TARGET() { return (MasterSchema) target; }
    
    /*
     * cancel activities on locked object types.
     */
    public void abortModify() {
	// default implementation does nothing
    }
    
    /*
     * add a sub schema to this master schema
     */
    public void addSubSchema(SchemaURL subSchemaURL) throws SchemaException {
	// only the name of the sub schema is passed, not the host
	try { 
	    MasterSchemaMethods.addSubSchema(THIS(), subSchemaURL.getName());
	} catch (SchemaException exc) {
	    // Appends the sub schema name in parentheses, so "msg" becomes "msg(sub)". The original
	    // exception is not attached as a cause.
	    throw new SchemaException(exc.getMessage() + "(" + subSchemaURL.getName() + ")");
	}
    }
    
    /*
     * start activities on locked object types.
     */
    public void beginModify() {
	// default implementation does nothing
    }
    
    /*
     * create a schema with the name <host>:<name>
     */
    int createSchema(String host, String name, int userId, boolean readOnly, String configFileName) throws SchemaException {
	return MasterSchemaMethods.create(host, name, userId, readOnly);
    }
    
    /*
     * end activities on locked object types.
     */
    public void endModify() {
	// default implementation does nothing
    }
    
    /*
     * return a vector with the URLs of all subschemata
     */
    public Vector getSubSchemata() {
	Vector subSchemata = new Vector(3, 3);
	int entries = MasterSchemaMethods.getNumberOfSubSchemata(THIS());
	for (int i = 0; i < entries; i++) {
	    try {
		SchemaURL subSchemaURL = null;
		int subSchema = MasterSchemaMethods.getSubSchema(THIS(), i);
		subSchemaURL = new SchemaURL("poet://" +
					     SchemaMethods.getHost(subSchema) + "/" +
					     SchemaMethods.getName(subSchema));
		if (subSchemaURL != null)
		    subSchemata.addElement(subSchemaURL);
	    } catch (SchemaException exc) {
	    }
	}
	return subSchemata;
    }
    
    /*
     * open a schema with the name <host>:<name>
     */
    int openSchema(String host, String name, int userId, String configFileName) throws SchemaException {
	return MasterSchemaMethods.open(host, name, userId);
    }
    
    /*
     * remove a sub schema from this master schema
     */
    public void removeSubSchema(SchemaURL subSchemaURL) throws SchemaException {
	// Unlike addSubSchema, failures propagate with their message unchanged.
	MasterSchemaMethods.removeSubSchema(THIS(), subSchemaURL.getName());
    }
    
    /*
     * update the master schema
     */
    public void update() throws SchemaException {
	// Identified by the target's host and name rather than by the native handle.
	MasterSchemaMethods.update(TARGET().getHost(), TARGET().getName());
    }
    
}

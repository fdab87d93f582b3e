/*
 * Lists what a schema backend offers: creating, opening and closing the schema, creating or
 * updating a database named by URL, and registering meta type peers. Types are looked up by
 * internal name or by class id and version, with beginModify, endModify and abortModify around
 * changes. Most methods report failure as the checked SchemaException.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.MetaTypeRegistrationResult;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;

import java.util.Vector;

public interface SchemaPeer {
	
	// public schema interface
	public void abortModify() throws SchemaException;
	/**
	 * Registration returns a MetaTypeRegistrationResult instead of throwing for every outcome.
	 */
	public MetaTypeRegistrationResult addMetaType(MetaTypePeer mtp) throws SchemaException;
	public void beginModify() throws SchemaException;
	public void close() throws SchemaException;
	public void create(boolean overwrite) throws SchemaException;
	public void createDatabase(String urlname, int persistent_space_page_size, boolean overwrite) throws SchemaException;
	public void destroyPeer(); 
	public void endModify() throws SchemaException;
	public Factory getFactory();
	public String getHost();
	/**
	 * The id and version pair matches what setClassId stores on MetaPersistentClassPeer.
	 */
	public MetaPersistentClass getMetaPersistentClass(int bk_class_id, int bk_class_version) throws SchemaException;
	public MetaType getMetaType(String meta_type_internal_name) throws SchemaException;
	public Vector getMetaTypes() throws SchemaException;
	public String getName();
	public int getOpenMode();
	public Schema getSchema();
	public void open() throws SchemaException;
	public void setSpaceName(String spacename);
	/**
	 * Unlike createDatabase, this returns a String.
	 */
	public String updateDatabase(String urlname, boolean archive) throws SchemaException;
	
}

/*
 * Backend contract behind WorkingDirectory: get and set a directory string, where only set may
 * throw SchemaException.
 */
package com.midaza.tools.schema.peer;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.SchemaException;

public interface WorkingDirectoryPeer {

	public void destroyPeer();
	public String get();
	public Factory getFactory();
	public void set(String dir) throws SchemaException;
	
}

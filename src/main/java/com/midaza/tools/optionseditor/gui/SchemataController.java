/*
 * Extends SchemataManager with operations to remove a schema by name, reporting the outcome as a
 * boolean, add one, and edit a given configuration.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.SchemaConfiguration;
import com.midaza.tools.ptj.configuration.SchemataManager;

public interface SchemataController extends SchemataManager {

    public boolean
      removeSchema(String schemaName);

    public void
      addSchema();

    public void
      editSchema(SchemaConfiguration schema);

}

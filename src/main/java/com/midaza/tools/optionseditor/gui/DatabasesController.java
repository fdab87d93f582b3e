package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.DatabaseConfiguration;
import com.midaza.tools.ptj.configuration.DatabasesManager;

/**
 * Extends the option editor specific model for database administration
 * by a controller function.
 */
public interface DatabasesController extends DatabasesManager {

    /** Creates a database object and adds it to the organizer's database manager.
     * The data model must provide for a default implementation. */
    void addDatabase();

    /**
     * Edits an existing database object. Provide a database configuration, which
     * must be contained in the database manager's assortment. The database
     * properties are edited in a GUI component, that shows up initialized with
     * the specified database's settings. On confirming a change, the new settings
     * must be assigned to the specified database object.
     * @param database The database object to edit.
     */
    void editDatabase(DatabaseConfiguration database);

    /**
     * Removes a database object. Provide a database name, which must be contained
     * in the database manager's assortment. On confirming that the database has
     * to be removed, it must be removed from the database manager.
     * @param name The name of the database to remove.
     * @return <code>true</code> if something has changed.
     */
    boolean removeDatabase(String name);

}

/* end of file */

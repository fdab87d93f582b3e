package com.midaza.rt.db;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.DatabaseMetaData;
import com.midaza.rt.metadata.DbOrSchemaMetaData;
import com.midaza.rt.metadata.GlobalMetaData;

import java.util.Iterator;

/**
 * Reads the user options (the meta data the user wrote, e.g. in .jdo files)
 * into a global meta data of its own. Subclasses decide where the options come
 * from and when they are read: the runtime reads them lazily, per class
 * ({@link JdoLazyUserOptionsRetriever}); the tools read them all at once.
 */
public abstract class UserOptionsRetriever
{
    private final BindingSupport bindingSupport;
    private final GlobalMetaData globalMetaData;

    public UserOptionsRetriever(BindingSupport bindingSupport)
    {
        this.bindingSupport = bindingSupport;
        this.globalMetaData = new GlobalMetaData(bindingSupport);
    }

    public BindingSupport bindingSupport()
    {
        return bindingSupport;
    }

    /**
     * Copies the global options the user gave (those whose IsDefault flag is
     * not set) into the given global meta data: the default database path,
     * the ODMG and name settings, and the schemata and databases with their
     * settings.
     */
    public void copyGlobalUserOptionsInto(GlobalMetaData dest)
    {
        GlobalMetaData src = getGlobalMetaData();
        if(!src.getDefaultDatabasePathIsDefault()) {
            dest.setDefaultDatabasePath(src.getDefaultDatabasePath());
            dest.setDefaultDatabasePathIsDefault(false);
        }
        if(!src.getEnableOdmgIsDefault()) {
            dest.setEnableOdmg(src.getEnableOdmg());
            dest.setEnableOdmgIsDefault(false);
        }
        if(!src.getNameSignificanceIsDefault()) {
            dest.setNameSignificance(src.getNameSignificance());
            dest.setNameSignificanceIsDefault(false);
        }
        if(!src.getNameUniqueIsDefault()) {
            dest.setNameUnique(src.getNameUnique());
            dest.setNameUniqueIsDefault(false);
        }
        for(Iterator i = src.getAllSchemaMetaData().iterator(); i.hasNext(); ) {
            DbOrSchemaMetaData s = (DbOrSchemaMetaData)i.next();
            copyDbOrSchema(s, dest.getOrCreateSchemaMetaData(s.getName()));
        }
        for(Iterator i = src.getAllDatabaseMetaData().iterator(); i.hasNext(); ) {
            DatabaseMetaData d = (DatabaseMetaData)i.next();
            DatabaseMetaData destDb = dest.getOrCreateDatabaseMetaData(d.getName());
            copyDbOrSchema(d, destDb);
            if(!d.getSchemaNameIsDefault()) {
                destDb.setSchemaName(d.getSchemaName());
                destDb.setSchemaNameIsDefault(false);
            }
        }
    }

    private static void copyDbOrSchema(DbOrSchemaMetaData src, DbOrSchemaMetaData dest)
    {
        if(!src.getPhysicalNameIsDefault()) {
            dest.setPhysicalName(src.getPhysicalName());
            dest.setPhysicalNameIsDefault(false);
        }
        if(!src.getOneFileIsDefault()) {
            dest.setOneFile(src.getOneFile());
            dest.setOneFileIsDefault(false);
        }
    }

    /**
     * The global meta data that holds the user options read so far.
     */
    protected GlobalMetaData getGlobalMetaData()
    {
        return globalMetaData;
    }

    /**
     * Returns the user options of the class of the given name, or null if the
     * user gave none.
     */
    public abstract ClassMetaData readUserOptionsForClass(String className);
}

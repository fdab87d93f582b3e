package com.midaza.rt.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The options of a Java package, which are the defaults of its classes: the
 * schema, the extent, incremental storage and unicode strings.
 */
public class PackageMetaData
    extends MetaData
{
    private static final boolean DEFAULT_HAS_EXTENT = true;

    private final GlobalMetaData global;

    private String schema;
    private boolean schemaIsDefault = true;
    private boolean hasExtent = DEFAULT_HAS_EXTENT;
    private boolean hasExtentIsDefault = true;
    private boolean incremental;
    private boolean incrementalIsDefault = true;
    private boolean unicode;
    private boolean unicodeIsDefault = true;

    PackageMetaData(GlobalMetaData global, String name)
    {
        super(name);
        this.global = global;
    }

    /**
     * Copies the options the user gave into the given package meta data.
     */
    void copyUserOptionsInto(PackageMetaData dest)
    {
        if(!schemaIsDefault) {
            dest.schema = schema;
            dest.schemaIsDefault = false;
        }
        if(!hasExtentIsDefault) {
            dest.hasExtent = hasExtent;
            dest.hasExtentIsDefault = false;
        }
        if(!incrementalIsDefault) {
            dest.incremental = incremental;
            dest.incrementalIsDefault = false;
        }
        if(!unicodeIsDefault) {
            dest.unicode = unicode;
            dest.unicodeIsDefault = false;
        }
    }

    public boolean getHasExtent()
    {
        return hasExtent;
    }

    public boolean getHasExtentDefault()
    {
        return DEFAULT_HAS_EXTENT;
    }

    public boolean getHasExtentIsDefault()
    {
        return hasExtentIsDefault;
    }

    public boolean getIncremental()
    {
        return incremental;
    }

    public boolean getIncrementalDefault()
    {
        return false;
    }

    public boolean getIncrementalIsDefault()
    {
        return incrementalIsDefault;
    }

    /**
     * The name of the schema the classes of the package are registered in,
     * or null.
     */
    public String getSchema()
    {
        return schema;
    }

    public boolean getSchemaIsDefault()
    {
        return schemaIsDefault;
    }

    public boolean getUnicode()
    {
        return unicode;
    }

    public boolean getUnicodeDefault()
    {
        return false;
    }

    public boolean getUnicodeIsDefault()
    {
        return unicodeIsDefault;
    }

    public void setHasExtent(boolean hasExtent)
    {
        this.hasExtent = hasExtent;
    }

    public void setHasExtentIsDefault(boolean isDefault)
    {
        this.hasExtentIsDefault = isDefault;
    }

    public void setIncremental(boolean incremental)
    {
        this.incremental = incremental;
    }

    public void setIncrementalIsDefault(boolean isDefault)
    {
        this.incrementalIsDefault = isDefault;
    }

    /**
     * Sets the schema name. There is no default schema name, so a name counts
     * as given by the user and null as the default.
     */
    public void setSchema(String schema)
    {
        this.schema = schema;
        this.schemaIsDefault = (schema == null);
    }

    public void setSchemaIsDefault(boolean isDefault)
    {
        this.schemaIsDefault = isDefault;
    }

    public void setUnicode(boolean unicode)
    {
        this.unicode = unicode;
    }

    public void setUnicodeIsDefault(boolean isDefault)
    {
        this.unicodeIsDefault = isDefault;
    }

    /**
     * Reports the package and then its classes (built-in classes left out),
     * sorted by name.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        if(visitor.startPackage(this)) {
            visitor.startPackageClasses(this);
            List classes = new ArrayList();
            for(Iterator i = global.getAllClassMetaData(); i.hasNext(); ) {
                ClassMetaData cmd = (ClassMetaData)i.next();
                if(!cmd.isBuiltIn() && cmd.getPackageName().equals(getName())) {
                    classes.add(cmd);
                }
            }
            Collections.sort(classes, new Comparator() {
                    public int compare(Object a, Object b)
                    {
                        return ((MetaData)a).getName().compareTo(((MetaData)b).getName());
                    }
                });
            for(Iterator i = classes.iterator(); i.hasNext(); ) {
                ((ClassMetaData)i.next()).visit(visitor);
            }
            visitor.finishedPackageClasses();
        }
        visitor.finishedPackage();
    }
}

/*
 * Adapter for persistent classes, adding extent, indexes, alias, a weak flag and class id and
 * version to MetaClassAdapter. Extent and indexes go through PersistentClassMethods on the handle.
 * The weak flag lives only in this object. Class id and version are cached fields, filled either
 * by setClassId or lazily from the handle on first read. Constructing from a schema class copies
 * its extent, weak flag, indexes and id and version in initialize; constructing from a handle
 * relies on createTarget to build the schema class.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.IndexDescription;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.PersistentClassMethods;
import com.midaza.tools.schema.peer.MetaPersistentClassPeer;

/* package */
class MetaPersistentClassAdapter extends MetaClassAdapter implements MetaPersistentClassPeer {
	/* package */
    static final boolean DEBUG= false;
  
    /**
     * Held only on the Java side: it starts true, and setHasWeak is the only writer.
     */
    private boolean weak= true;
    
    /**
     * A value of -1 marks the id or version as not read yet, so the getters fetch it from the
     * handle.
     */
    private static final int UNDEFINED_CLASS_ID = -1;
    private static final int UNDEFINED_CLASS_VERSION = -1;
    
    int classId= UNDEFINED_CLASS_ID;
    int version = UNDEFINED_CLASS_VERSION;

    /* package */MetaPersistentClassAdapter() {
        super();
    }

    /* package */MetaPersistentClassAdapter(int ptHandle) {
        super(ptHandle);
    }

    /* package */MetaPersistentClassAdapter(MetaPersistentClass target)
            throws SchemaException {
        this(target, PersistentClassMethods.create());
    }

    /* package */MetaPersistentClassAdapter(MetaPersistentClass target,
            int ptHandle) throws SchemaException {
        super(target, ptHandle);
        initialize();
    }

    private final MetaPersistentClass TARGET() {
        return (MetaPersistentClass) target;
    }

    public final void addIndexDescription(IndexDescription indexInfo)
            throws SchemaException {
        // Each index description is wrapped in a PtIndexDescription with its own handle, and that
        // handle is then attached to this class's handle.
        PtIndexDescription pt= new PtIndexDescription(indexInfo);
        PersistentClassMethods.addIndexDescription(THIS(), pt.THIS());
    }

    void createTarget(SchemaAdapter sa) {
        if (TARGET() == null && THIS() != 0) {
            Factory factory = getFactory();
            MetaPersistentClass peer = factory.reverseFactory().createMetaPersistentClass((Schema)sa.target, this);
            target = peer;
            factory.accessor().init(TARGET());
        }
    }

    public int getClassId() {
        // Reads the handle only while the cache holds -1. If the handle itself reports -1, it is
        // read again on every call.
        if (classId == UNDEFINED_CLASS_ID) classId = PersistentClassMethods.getClassId(THIS());
        return classId;
    }

    public int getClassVersion() {
        if (version == UNDEFINED_CLASS_VERSION) version = PersistentClassMethods.getClassVersion(THIS());
        return version;
    }
    
    public final java.util.Vector getIndexDescriptions() {
        return new java.util.Vector();
    }

    public final boolean hasExtent() {
        return PersistentClassMethods.hasExtent(THIS());
    }

    public final boolean hasWeak() {
        return weak;
    }

    protected final void initAlias() {
		String alias;
		// Only a SchemaException moves on to the next choice; the chosen alias is then stored
		// through setAlias.
		try {
			// try to get ODMG binding alias
	        alias = PersistentClassMethods.getAlias(THIS(), "ODMG30");
	    } catch (com.midaza.tools.schema.SchemaException se1){
	        try {
				// try to use PtJava binding alias as fallback
		        alias = PersistentClassMethods.getAlias(THIS(), "PtJava");
		    } catch (com.midaza.tools.schema.SchemaException se2){
	        	// no alias - use class name
	        	alias = getClassName();
	        }
	    }
        setAlias(alias);
    }
    
    private final void initialize() throws SchemaException {
        MetaPersistentClass mpc = TARGET();
        setHasExtent(mpc.hasExtent());
        setHasWeak(mpc.hasWeak());
        
        // Index descriptions are added one by one through addIndexDescription, so each gets its
        // own handle. Id and version are set last, straight into the cache without touching the
        // handle.
        java.util.Enumeration en= mpc.getIndexDescriptions();
        
        while (en.hasMoreElements())
            addIndexDescription((IndexDescription) en.nextElement());
		
        setClassId(mpc.getClassId(),mpc.getClassVersion());
    }

	public void setClassId(int c, int v) {
		// Overwrites both caches, so passing -1 for either makes the next getter read it from the
		// handle.
		classId = c;	
		version = v;
	}

    public final void setHasExtent(boolean value) {
        PersistentClassMethods.setHasExtent(THIS(), value);
    }

    public final void setHasWeak(boolean value) {
        weak= value;
    }
    
	public String toString() {
	   return "Persistent " + super.toString() + "( weak ? " + weak + ")";
	}
}

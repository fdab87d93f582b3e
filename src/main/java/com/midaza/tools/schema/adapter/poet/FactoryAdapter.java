/*
 * Provides the schema Factory for this adapter package: each create method wraps the given schema
 * object in a new adapter of the matching kind, and nothing is cached, so two calls give two
 * adapters. One shared instance is made lazily by getInstance. Every construction, whether through
 * getInstance or the public constructor, loads the shared Library the first time and reinitializes
 * it after that. getLibrary and getBuildTimeInformation go through getInstance, so the library
 * exists before they use it.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.Factory;
import com.midaza.tools.schema.MasterSchema;
import com.midaza.tools.schema.MetaBaseType;
import com.midaza.tools.schema.MetaBaseTypeList;
import com.midaza.tools.schema.MetaBaseTypeMember;
import com.midaza.tools.schema.MetaContainerMember;
import com.midaza.tools.schema.MetaOnDemand;
import com.midaza.tools.schema.MetaOnDemandList;
import com.midaza.tools.schema.MetaOnDemandMember;
import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.MetaPersistentClassList;
import com.midaza.tools.schema.MetaPersistentClassMember;
import com.midaza.tools.schema.MetaPersistentSystemClass;
import com.midaza.tools.schema.MetaTransientClass;
import com.midaza.tools.schema.MetaTransientClassList;
import com.midaza.tools.schema.MetaTransientClassMember;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.lib.Library;
import com.midaza.tools.schema.lib.LibraryInfo;
import com.midaza.tools.schema.peer.MasterSchemaPeer;
import com.midaza.tools.schema.peer.MetaBaseTypeListPeer;
import com.midaza.tools.schema.peer.MetaBaseTypeMemberPeer;
import com.midaza.tools.schema.peer.MetaBaseTypePeer;
import com.midaza.tools.schema.peer.MetaContainerMemberPeer;
import com.midaza.tools.schema.peer.MetaOnDemandListPeer;
import com.midaza.tools.schema.peer.MetaOnDemandMemberPeer;
import com.midaza.tools.schema.peer.MetaOnDemandPeer;
import com.midaza.tools.schema.peer.MetaPersistentClassListPeer;
import com.midaza.tools.schema.peer.MetaPersistentClassMemberPeer;
import com.midaza.tools.schema.peer.MetaPersistentClassPeer;
import com.midaza.tools.schema.peer.MetaPersistentSystemClassPeer;
import com.midaza.tools.schema.peer.MetaTransientClassListPeer;
import com.midaza.tools.schema.peer.MetaTransientClassMemberPeer;
import com.midaza.tools.schema.peer.MetaTransientClassPeer;
import com.midaza.tools.schema.peer.SchemaPeer;
import com.midaza.tools.schema.peer.WorkingDirectoryPeer;
import com.midaza.tools.schema.util.WorkingDirectory;

public final class FactoryAdapter extends Factory {
    
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed factory, not a reference published before its constructor finished.
     */
    private static volatile FactoryAdapter instance = null;
    
    /**
     * Single lock guarding both the lazy instance and the static library, so instance creation and
     * library setup never interleave across threads.
     */
    private static final Object syncObject = new Object();
    
    /**
     * Static and shared by every FactoryAdapter; it stays null until the first construction loads
     * it.
     */
    private static Library library = null;
    
    /**
     * Public, so other code can build extra factories; each one re-runs initialize on the existing
     * library instead of loading a second one. For example, getInstance loads the library, and a
     * later new FactoryAdapter() only calls library.initialize().
     */
    public FactoryAdapter() {
	super();
	// synchronize static data members
	synchronized (syncObject) {
	    // Only the first construction loads the library; later ones reinitialize that same object,
	    // so all factories share one library state.
	    if (library == null)
		library = (Library) com.midaza.rt.library.Library.get(new LibraryInfo());
	    else {
		// the library already exists, only reinitialize it
		library.initialize();
	    }
	}
    }
    
    /*
     * create a MasterSchemaAdapter
     */
    public MasterSchemaPeer createMasterSchema(MasterSchema target) throws SchemaException {
	// Returns a fresh adapter on each call, and every create method below follows the same
	// pattern; any native setup happens in the adapter's constructor.
	return new MasterSchemaAdapter(target);
    }
    
    /*
     * create a MetaBaseTypeAdapter
     */
    public MetaBaseTypePeer createMetaBaseType(MetaBaseType target) throws SchemaException {
	return new MetaBaseTypeAdapter(target);
    }
    
    /*
     * create a MetaBaseTypeListAdapter
     */
    public MetaBaseTypeListPeer createMetaBaseTypeList(MetaBaseTypeList target) throws SchemaException {
	return new MetaBaseTypeListAdapter(target);
    }
    
    /*
    * create a MetaBaseTypeMemberAdapter
    */
    public MetaBaseTypeMemberPeer createMetaBaseTypeMember(MetaBaseTypeMember target) throws SchemaException {
	return new MetaBaseTypeMemberAdapter(target);
    }
    
    /*
    * create a MetaContainerMemberAdapter
    */
    public MetaContainerMemberPeer createMetaContainerMember(MetaContainerMember target) throws SchemaException {
	return new MetaContainerMemberAdapter(target);
    }
    
    /*
    * create a MetaOnDemandAdapter
    */
    public MetaOnDemandPeer createMetaOnDemand(MetaOnDemand target) throws SchemaException {
	return new MetaOnDemandAdapter(target);
    }
    
    /*
     * create a MetaOnDemandListAdapter
     */
    public MetaOnDemandListPeer createMetaOnDemandList(MetaOnDemandList target) throws SchemaException {
	return new MetaOnDemandListAdapter(target);
    }
    
    /*
     * create a MetaOnDemandMemberAdapter
     */
    public MetaOnDemandMemberPeer createMetaOnDemandMember(MetaOnDemandMember target) throws SchemaException {
	return new MetaOnDemandMemberAdapter(target);
    }
    
    /*
     * create a MetaPersistentClassAdapter
     */
    public MetaPersistentClassPeer createMetaPersistentClass(MetaPersistentClass target) throws SchemaException {
	return new MetaPersistentClassAdapter(target);
    }
    
    /*
     * create a MetaPersistentClassListAdapter
     */
    public MetaPersistentClassListPeer createMetaPersistentClassList(MetaPersistentClassList target) throws SchemaException {
	return new MetaPersistentClassListAdapter(target);
    }
    
    /*
     * create a MetaPersistentClassMemberAdapter
     */
    public MetaPersistentClassMemberPeer createMetaPersistentClassMember(MetaPersistentClassMember target) throws SchemaException {
	return new MetaPersistentClassMemberAdapter(target);
    }
    
    /*
     * create a MetaPersistentSystemClassAdapter
     */
    public MetaPersistentSystemClassPeer createMetaPersistentSystemClass(MetaPersistentSystemClass target) throws SchemaException {
	return new MetaPersistentSystemClassAdapter(target);
    }
    
    /*
     * create a MetaTransientClassAdapter
     */
    public MetaTransientClassPeer createMetaTransientClass(MetaTransientClass target) throws SchemaException {
	return new MetaTransientClassAdapter(target);
    }
    
    /*
     * create a MetaTransientClassListAdapter
     */
    public MetaTransientClassListPeer createMetaTransientClassList(MetaTransientClassList target) throws SchemaException {
	return new MetaTransientClassListAdapter(target);
    }
    
    /*
     * create a MetaTransientClassMemberAdapter
     */
    public MetaTransientClassMemberPeer createMetaTransientClassMember(MetaTransientClassMember target) throws SchemaException {
	return new MetaTransientClassMemberAdapter(target);
    }

    /*
     * create a SchemaAdapter
     */
    public SchemaPeer createSchema(Schema target) throws SchemaException {
	return new SchemaAdapter(target);
    }

    /*
     * create a WorkingDirectoryAdapter
     */
    public WorkingDirectoryPeer createWorkingDirectory(WorkingDirectory target) throws SchemaException {
	return new WorkingDirectoryAdapter(target);
    }
    
    /*
     * get the build time information of the library
     */
    public String getBuildTimeInformation() {
	// getLibrary makes sure the factory, and therefore the library, exists before this call.
	return getLibrary().getBuildTimeInformation();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test, under the lock, stops two threads that both saw null from each building a
     * factory and reinitializing the library twice.
     */
    static FactoryAdapter getInstance() throws SchemaRuntimeException {
	if (instance == null) {
	    synchronized (syncObject) {
		if (instance == null) {
		    instance = new FactoryAdapter();
		}
	    }
	}
	return instance;
    }
    
    static Library getLibrary() {
	// ensure existence of library instance
	getInstance();
	return library;
    }
    
}

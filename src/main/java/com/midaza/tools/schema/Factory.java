/*
 * Abstract factory that builds the peer object for each kind of schema object, with one create
 * method per kind, and hands out the shared Accessor and ReverseFactory. Concrete factories are
 * looked up by protocol name through getFactory. It accepts only "poet", loads the adapter class
 * by name on first use and caches the instance in a static table, so every later call for that
 * protocol returns the same object. getDefaultFactory is a shortcut for the "poet" protocol.
 */
package com.midaza.tools.schema;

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

import java.util.Hashtable;

/**
 * instances of `MasterSchemaPt', `SchemaPt' and all `MetaInstances' are
 * created via the `Factory'. A particular `Factory' is obtained via the static
 * `getFactory' `Factory' method. That method takes the name of the
 * C++-binding protocol as an argument. Currently the only protocol name
 * understood is `poet'.
 */
abstract public class Factory
{
	/**
	 * Maps a protocol name to its created factory; it is read and written only inside the
	 * synchronized getFactory, and entries are never removed.
	 */
	private static final Hashtable factories = new Hashtable();
	
	/**
	 * Final, so every subclass hands out the same package-wide Accessor singleton.
	 */
	public final Accessor accessor()
	{
		return Accessor.getInstance();
	}
	
	/**
	 * Each create method takes the schema object and returns the adapter-specific peer for it, and
	 * may throw the declared schema exceptions.
	 */
	abstract public MasterSchemaPeer createMasterSchema(com.midaza.tools.schema.MasterSchema a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaBaseTypePeer createMetaBaseType(com.midaza.tools.schema.MetaBaseType a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaBaseTypeListPeer createMetaBaseTypeList(com.midaza.tools.schema.MetaBaseTypeList a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaBaseTypeMemberPeer createMetaBaseTypeMember(com.midaza.tools.schema.MetaBaseTypeMember a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaContainerMemberPeer createMetaContainerMember(com.midaza.tools.schema.MetaContainerMember a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaOnDemandPeer createMetaOnDemand(com.midaza.tools.schema.MetaOnDemand a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaOnDemandListPeer createMetaOnDemandList(com.midaza.tools.schema.MetaOnDemandList a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaOnDemandMemberPeer createMetaOnDemandMember(com.midaza.tools.schema.MetaOnDemandMember a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaPersistentClassPeer createMetaPersistentClass(com.midaza.tools.schema.MetaPersistentClass a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaPersistentClassListPeer createMetaPersistentClassList(com.midaza.tools.schema.MetaPersistentClassList a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaPersistentClassMemberPeer createMetaPersistentClassMember(com.midaza.tools.schema.MetaPersistentClassMember a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaPersistentSystemClassPeer createMetaPersistentSystemClass(com.midaza.tools.schema.MetaPersistentSystemClass a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaTransientClassPeer createMetaTransientClass(com.midaza.tools.schema.MetaTransientClass a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaTransientClassListPeer createMetaTransientClassList(com.midaza.tools.schema.MetaTransientClassList a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public MetaTransientClassMemberPeer createMetaTransientClassMember(com.midaza.tools.schema.MetaTransientClassMember a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public SchemaPeer createSchema(com.midaza.tools.schema.Schema a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	abstract public WorkingDirectoryPeer createWorkingDirectory(com.midaza.tools.schema.util.WorkingDirectory a)
	  throws com.midaza.tools.schema.SchemaRuntimeException,
	         com.midaza.tools.schema.SchemaException;
	
	public static final Factory getDefaultFactory()
	  throws SchemaRuntimeException
	{
		// Goes through getFactory, so it shares the cached "poet" instance and throws the same
		// SchemaRuntimeException when loading fails.
		return getFactory( "poet" );
	}
	
	/**
	 * Returns a  specific `Factory' for instances of `MasterSchemaPt',
	 * `SchemaPt' and `MetaInstances'. For each protocol (e.g. `cxx') the
	 * `getFactory' method returns the _same_ `Factory' instance for all
	 * calls!
	 * <p>
	 * `protocol':
	 * Protocol that defines the C++ bindings.
	 * <p>
	 * Returns:
	 * a particular `Factory'.
	 * <p>
	 * Exceptions:
	 * `SchemaRuntimeException'
	 */
	public static final synchronized Factory getFactory( String protocol )
		throws SchemaRuntimeException
	{
		// Hashtable rejects a null key, so a null protocol throws NullPointerException here before
		// any other check.
		Factory factory = (Factory)factories.get( protocol );
		if ( factory == null )
		{
			// Because the table is filled only inside this branch, it never holds any name other
			// than "poet".
			if ( protocol.equals( "poet" ) )
			{
				// Builds com.midaza.tools.schema.adapter.poet.FactoryAdapter and loads it by name,
				// so this package has no compile-time link to the adapter. That class needs an
				// accessible no-argument constructor and must extend Factory, otherwise the cast
				// throws ClassCastException.
				String className = new StringBuffer( "com.midaza.tools.schema.adapter." ).append( protocol ).append( '.' ).append( "FactoryAdapter" ).toString();
				try
				{
					// Each checked reflection failure and a linkage mismatch become a
					// SchemaRuntimeException, while other throwables from the lookup or the
					// constructor pass through unchanged. Nothing is cached on failure, so the
					// next call tries to load the class again.
					factory = (Factory)Class.forName( className ).newInstance();
				}
				catch( ClassNotFoundException cnfe )
				{
					throw new SchemaRuntimeException( new StringBuffer( "Factory for protocol \"" ).append( protocol ).append( "\"not found: " ).append( className ).toString() );
				}
				catch( InstantiationException ie )
				{
					throw new SchemaRuntimeException( new StringBuffer( "Could not instantiate Factory for protocol \"" ).append( protocol ).append( "\": " ).append( className ).toString() );
				}
				catch( IllegalAccessException iae )
				{
					throw new SchemaRuntimeException( new StringBuffer( "Could not access Factory for protocol \"" ).append( protocol ).append( "\": " ).append( className ).toString() );
				}
				catch( IncompatibleClassChangeError icce )
				{
					// IncompatibleClassChangeError is an Error, not an Exception, so it needs its
					// own catch; it signals that the loaded classes don't match those compiled
					// against.
					throw new SchemaRuntimeException( new StringBuffer( "Could not create Factory for protocol \"" ).append( protocol ).append( "\": dependend libraries/classes incompatible." ).toString() );
				}
				// Cached only after a successful creation, and because getFactory is synchronized,
				// two threads can't create two instances for one protocol.
				factories.put( protocol , factory );
			}
			else
			{
				// The name check is exact and case-sensitive, so e.g. "Poet" ends here.
				throw new SchemaRuntimeException( new StringBuffer( "Invalid protocol: \"" ).append( protocol ).append( '"' ).toString() );
			}
		}
		return factory;
	}

	/**
	 * Returns the shared ReverseFactory instance, the same for every protocol.
	 */
	public final ReverseFactory reverseFactory()
	{
		return ReverseFactory.getInstance();
	}
	
	abstract public String getBuildTimeInformation();
	
}

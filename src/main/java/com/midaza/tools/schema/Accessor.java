/*
 * A single shared instance that forwards to the schema objects' own peer creation, peer lookup and
 * initFromPeer methods; code outside this package obtains it through Factory.accessor(), since
 * getInstance is package-visible.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaClassPeer;
import com.midaza.tools.schema.peer.MetaMemberPeer;
import com.midaza.tools.schema.peer.MetaTypePeer;
import com.midaza.tools.schema.peer.SchemaPeer;

/**
 * `Accessor' for schema structures.
 */
public final class Accessor
{
	private static Accessor instance = new Accessor();
	
	private Accessor()
	{
		instance = this;
	}
	
	/**
	 * Creates the peer only while getPeer returns null, so later calls return the peer made by the
	 * first.
	 */
	public MetaMemberPeer createPeer( MetaMember m )
	  throws SchemaException
	{
		if ( m.getPeer() == null )
			m.createPeer();
		return m.getPeer();
	}
	
	public MetaTypePeer createPeer( MetaType mt )
	  throws SchemaException
	{
		if ( mt.getPeer() == null )
			mt.createPeer();
		return mt.getPeer();
	}
	
	static Accessor getInstance()
	{
		return instance;
	}
	
	public MetaClass getMetaClass( MetaMember m )
	{
		return m.getMetaClass();
	}
	
	/**
	 * Throws ClassCastException if the owning class's peer isn't a MetaClassPeer.
	 */
	public MetaClassPeer getMetaClassPeer( MetaMember m )
	{
		return (MetaClassPeer)m.getMetaClass().getPeer();
	}
	
	public MetaMemberPeer getPeer( MetaMember m )
	{
		return m.getPeer();
	}
	
	/**
	 * Unlike the MetaMember overload, this accepts null and returns null.
	 */
	public MetaTypePeer getPeer( MetaType mt )
	{
		if ( mt != null )
			return mt.getPeer();
		return null;
	}
	
	public SchemaPeer getPeer( Schema s )
	{
		return s.getPeer();
	}
	
	public Schema getSchema( MetaType mt )
	{
		return mt.getSchema();
	}
	
	public SchemaPeer getSchemaPeer( MetaType mt )
	{
		if ( mt != null )
		{
			Schema schema = mt.getSchema();
			if ( schema != null )
				return schema.getPeer();
		}
		return null;
	}
	
	public void init( MetaMember m )
	{
		m.initFromPeer();
	}
	
	public void init( MetaType mt )
	{
		mt.initFromPeer();
	}
	
	public void init( Schema s )
	{
		s.initFromPeer();
	}
}

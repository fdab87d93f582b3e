package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaTypePeer;

/**
 * This is the base class for all classes which represents
 * system or user defined data types.
 */
public abstract class MetaType implements Visitable
{
	/**
	 * Null until a peer is created, and null again after destroyPeer or unbind; getFactory then
	 * falls back to the schema.
	 */
	MetaTypePeer peer;

	Schema schema;

	/* Flags influencing the operation of Schema's */
	private boolean bound = false; // Type does not know its Schema
	private boolean readOnly = false; // Type is (re-)linkable
	boolean linked = false; // Type is not yet linked
	boolean prelinked = false; // Type is not yet prelinked


	// Empty Constructor
	public MetaType()
	{
		// A type built this way starts unbound, writable and unlinked; it must pass bind, then
		// prelink, then link, in that order.
		bound = false;
		readOnly = false;
		linked = false;
		prelinked = false;
	}

	/**
	 * Constructs a new Type encapsulating <code>peer</code>
	 * 
	 * @param schema
	 *            Schema coupled of this MetaType
	 * @param peer
	 *            Peer to be coupled to this type
	 */
	MetaType(Schema schema, MetaTypePeer peer)
	{
		this.peer = peer;
		this.schema = schema;

		/*
		 * Only types deliverd from peers will have this flag set. Thus, returned
		 * types cannot be altered by a Schema.
		 */
		bound = true;
		// readOnly is set only here, so isReadOnly is true only for types built from a peer;
		// unbind does not clear it.
		readOnly = true;
		linked = true;
		prelinked = true;

		// With a null schema the type is still flagged bound but is registered nowhere.
		if (schema != null)
			schema.addBoundMetaType(this);
	}

	// --------------------------------------------------------------
	/**
	 * Returns a peer.
	 * 
	 * @returns MetaTypePeer Peer to be coupled to this type
	 */
	private final MetaTypePeer PEER()
	{
		return peer;
	}

	//--------------------------------------------------------------------------
	/**
	 * binds this Type to <code>schema</code>, i.e. it is now in the control of
	 * <code>schema</code>.
	 * 
	 * @param schema
	 *            Schema to bind this Type to.
	 * 
	 * @exception SchemaException
	 *                If this Type is allready bound.
	 */
	synchronized void bind(Schema schema) throws SchemaException
	{
		// Make sure that this type is not alredy bound.
		if (bound)
			throw new SchemaException("Could not bind \""
					+ this
					+ "\", because type is alredy bound");

		// The link flags are left as they are; prelink and link still have to follow.
		this.schema = schema;
		bound = true;
	}

	/**
	 * Creates a peer from the information contained in <code>this</code>
	 * objects members. If this failes, a SchemaRuntimeException will be thrown
	 * 
	 * @exception SchemaRuntimeException
	 *                Creation of the peer failed, either there was not enough
	 *                memory, or the peer couldn't be coupled over native calls.
	 */
	abstract void createPeer() throws SchemaRuntimeException, SchemaException;
	//--------------------------------------------------------------------------
	/**
	 * Destroy the peer of this type.
	 */
	synchronized void destroyPeer()
	{
		// The null check lets destroyPeer run more than once, since both unbind and finalize call
		// it.
		if (peer != null)
		{
			peer.destroyPeer();
			peer = null;
		}
	}

	// --------------------------------------------------------------------------
	protected void finalize()
	{
		// Releases the peer if unbind never did.
		destroyPeer();
	}

	// --------------------------------------------------------------------------
	Factory getFactory() throws SchemaRuntimeException
	{
		// The peer's factory wins over the schema's; with neither, the call fails.
		if (peer != null) return peer.getFactory();
		if (schema != null) return schema.getFactory();
		throw new SchemaRuntimeException("No factory found !!");
	}

	// --------------------------------------------------------------------------
	public synchronized String getInternalTypeName()
	{
		// Placeholder text used when the peer is absent, rather than null.
		if (PEER() != null) return PEER().getInternalTypeName();
		return "no peer";
	}

	// --------------------------------------------------------------------------
	/**
	 * Gets type name.
	 * 
	 * @return The type name provided by the user during schema definition
	 */
	public abstract String getLogicalTypeName();

	/**
	 * Gets peer.
	 * 
	 * @return <code>this</code> objects peer.
	 */
	synchronized MetaTypePeer getPeer()
	{
		return peer;
	}

	public Schema getSchema()
	{
		return schema;
	}

	// --------------------------------------------------------------------------
	/**
	 * Initialize this types member from the peer
	 */
	abstract void initFromPeer();

	//--------------------------------------------------------------------
	synchronized boolean isBound()
	{
		return bound;
	}

	// --------------------------------------------------------------------------
	boolean isLinked()
	{
		return linked;
	}

	//--------------------------------------------------------------------------
	boolean isPrelinked()
	{
		return prelinked;
	}

	//--------------------------------------------------------------------------
	/**
	 * @return TRUE, if and only if this was created from a Peer, otherwise FALSE
	 */
	public synchronized boolean isReadOnly()
	{
		return readOnly;
	}

	//--------------------------------------------------------------------------
	void link() throws SchemaException
	{
		// link only accepts a prelinked type, so prelink has to run first.
		if (isPrelinked() == false)
		{
			throw new SchemaException(this + " was not prelinked");
		}
		linked = true;
	}

	/**
	 * Marks this type as prelinked. The type must have a peer and be bound to a
	 * schema.
	 */
	void prelink() throws SchemaException
	{
		// Both a peer and a bound state are needed, so createPeer and bind must come before this.
		if (PEER() == null || isBound() == false)
		{
			throw new SchemaException(this + " was not added to a schema");
		}
		prelinked = true;
	}

	//--------------------------------------------------------------------------
	public String toString()
	{
		// Used in exception messages; a logical name "Address" gives "(Address)".
		return new StringBuffer().append("(").append(getLogicalTypeName()).append(")").toString();
	}

	//--------------------------------------------------------------------------
	/**
	 * unbinds this Type from it's Schema, i.e. it is now free from control.
	 */
	synchronized void unbind()
	{
		// Does nothing on an unbound type. It clears the link state and drops the peer, so binding
		// again needs a new peer and a new prelink and link.
		if (bound)
		{
			schema = null;
			bound = false;
			linked = false;
			prelinked = false;
			destroyPeer();
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Hand over <code>this</code> MetaType to the visitor.<br>
	 * This method must invoke <code>Visitor.visitXXXX(this)</code> for the
	 * specific Type in hand.
	 * 
	 * @param visitor
	 *            Visitor for type-specific tasks
	 */
	public abstract void visit(Visitor visitor);

}

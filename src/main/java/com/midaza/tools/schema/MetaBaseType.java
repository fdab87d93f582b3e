package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaBaseTypePeer;

/**
 *
 * Base class which describes a PoET basic type.
 * 
 * @see 	MetaBaseTypeList
 *			MetaMember
 *			MetaBaseTypeMember
 */
public final class MetaBaseType extends MetaType
{
	/**
	 * Valid ids are 1 to 40. Zero means no type has been set yet.
	 */
	int baseTypeId;
	
	
	/* ===============================================================*\
	 * --------------------- constructor -----------------------------
	\* ===============================================================*/
	/**
	 * Create a default basic type object with baseTypeId
	 * set to 0.<br>
	 * @see	#setBaseTypeId(int) 
	 */
	public MetaBaseType()
	{
		// Set attributes
		baseTypeId = 0;
		
		// Is linked 
		linked = true;
		
		// Set prelinked
		prelinked = true;
	}
	/**
	 * Create a basic type object with base type id
	 * set to the specified <code>baseTypeId</code>.
	 * 
	 * @param	baseTypeId	the PoET basetype id of this instance.
	 * @throws	SchemaException if <code>baseTypeId</code> is an
	 * 			invalid basic type id.
	 * @see		#setBaseTypeId(int) 
	 */
	public MetaBaseType(int baseTypeId) throws SchemaException
	{		
		// Unlike the default constructor, this one rejects ids outside 1 to 40.
		setBaseTypeId(baseTypeId);
		
		/*  Is linked */
		linked = true;
		
		/*  Set prelinked */
		prelinked = true;
	}
	
	
	/* ==============================================================*\
	 * ----------------- package constructor ------------------------
	\* ==============================================================*/
	MetaBaseType( Schema sch, MetaBaseTypePeer peer )
	{
		// The id is not set here; it is filled in later by initFromPeer. linked and prelinked are
		// also left to the superclass.
		super( sch, peer );
	}
		
	
	/* ==============================================================*\
	 * --------------------- private methods -------------------------
	\* ==============================================================*/
	private final MetaBaseTypePeer PEER()
	{
		return (MetaBaseTypePeer)peer;
	}
	private void checkTypeId(int type) throws SchemaException
	{
		// Accepts 1 to 40 inclusive. For example, 0 and 41 throw.
		if (!(type >= 1 && type <= 40))
		{
			throw new SchemaException("invalid base type id");
		}
	}
	/**
	 * This version of createPeer() ensures that a basetype peer is created.
	 */
	synchronized void createPeer()
	  throws SchemaRuntimeException, SchemaException
	{
		// Only this object's peer is created; super.createPeer() is not called.
		if (PEER() == null)
		{
			// Create peer
			peer = getFactory().createMetaBaseType(this);
		}
	}
	/**
	 * Returns the base type id of this basic type object. 
	 * 
	 * @return	the basic type id
	 * @see		#setBaseTypeId(int)
	 */
	public synchronized int getBaseTypeId()
	{
		return baseTypeId;
	}
	/**
	 * Returns the logical C++ name of the basic type id, or an empty
	 * string for an unknown id.
	 * @return the logical name of the PoET type.
	 */
	public String getLogicalTypeName()
	{    
		// Every id outside 1 to 39 yields the empty string. That includes 0 from the default
		// constructor.
		switch( baseTypeId )
		{
			case 1: 	return "char";
			case 2:  	return "short";
			case 3: 	return "long";
			case 4:  	return "double";
			case 5: 	return "float";
			case 6:  	return "PtWord";
			case 7: 	return "PtDWord";
		
			case 8:  	return "int";
			case 9: 	return "unsigned";
			case 10: 	return "enum";
			case 11:	return "PtByte";
			case 12:  	return "PtString";
			case 13: 	return "PtDate";
			case 14:   	return "PtTime";
			case 15:  	return "BlockId";
			case 16: 	return "PtObjId";
			case 17:	return "PtClassId";
			case 18: 	return "PtRef";
			case 19:	return "PtBlob";
			case 20:	return "PtDateTime";
			case 21:	return "PtIString";
			case 22:	return "PtCaseIString";
			case 23:	return "d_Date";
			case 24:	return "d_Time";
			case 25:	return "d_Timestamp";
			case 26:	return "d_Interval";
			case 27:	return "PtInt64";
			case 28:	return "bool";

			case 29:	return "PtNull_char";
			case 30:	return "PtNull_uchar";
			case 31:	return "PtNull_short";
			case 32:	return "PtNull_ushort";
			case 33:	return "PtNull_int";
			case 34:	return "PtNull_unsigned";
			case 35:	return "PtNull_long";
			case 36:	return "PtNull_ulong";
			case 37:	return "PtNull_float";
			case 38:	return "PtNull_double";
			case 39:	return "PtNull_PtInt64";
   
			default:	return "";
		}
	}
	synchronized void initFromPeer()
	{
		// This copies the peer's id without the 1 to 40 check that setBaseTypeId applies.
		baseTypeId = PEER().getBaseTypeId();
	}
	
	
	/* ===============================================================*\
	 * ---------------------- public methods -------------------------
	 \* ===============================================================*/
	/**
	 * Visit this meta type.
	 * 
	 * @param	v the schema visitor which handles events that occure during
	 *			schema hierarchy traversal
	 *			
	 * @see		Visitable
	 * @see		Visitor
	 */
	public void visit( Visitor v )
	{
		v.onBaseType( baseTypeId ); 
	}
	/**
	 * Set this basic type object's base type id to the
	 * specified <code>baseTypeId</code>. Nothing happens if this
	 * object is read only.
	 * 
	 * @param		baseTypeId	the base type id of this basic type definition.
	 * @throws		SchemaException if <code>baseTypeId</code> is not a valid
	 * 				basic type id; valid ids range from 1 to 40.
	 * @see			#getBaseTypeId()
	 */
	public synchronized void setBaseTypeId( int baseTypeId ) 
	  throws SchemaException
	{
		// On a read-only object the call is silently ignored. Even an invalid id does not throw.
		if( ! isReadOnly() )
		{
			// Check type 
			checkTypeId( baseTypeId );
	
			// Set type
			this.baseTypeId = baseTypeId;
	
			// The check above runs before assignment, so a rejected id leaves both the field and
			// the peer unchanged.
			if( PEER() != null )
			{
				PEER().setBaseTypeId( baseTypeId );
			}
		}
	} 
}

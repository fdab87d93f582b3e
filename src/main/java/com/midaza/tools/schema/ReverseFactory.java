/*
 * Builds the schema-side wrapper objects (types, members and the schema itself) from existing peer
 * objects. One eagerly created instance is handed out by getInstance. createMetaType and
 * createMetaMember test the runtime interface of a peer in a fixed order, call the matching typed
 * creator, and throw SchemaException when nothing matches. Each typed creator only passes the
 * schema (or owning MetaClass) and the peer to the wrapper's constructor, without checks of its
 * own.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaBaseTypeListPeer;
import com.midaza.tools.schema.peer.MetaBaseTypeMemberPeer;
import com.midaza.tools.schema.peer.MetaBaseTypePeer;
import com.midaza.tools.schema.peer.MetaContainerMemberPeer;
import com.midaza.tools.schema.peer.MetaMemberPeer;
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
import com.midaza.tools.schema.peer.MetaTypePeer;
import com.midaza.tools.schema.peer.SchemaPeer;

public class ReverseFactory
{
	/**
	 * Created when the class is initialised; with the private constructor below, this is the only
	 * instance, and getInstance returns it.
	 */
	private static ReverseFactory instance = new ReverseFactory();

	private ReverseFactory()
	{
		super();
	};

	/**
	 * Passes schema and peer straight through; the other single-type creators follow the same
	 * pattern, with members taking their owning MetaClass instead of a Schema.
	 */
	public MetaBaseType createMetaBaseType(Schema schema, MetaBaseTypePeer peer)
	{
		return new MetaBaseType(schema, peer);
	}

	public MetaBaseTypeList createMetaBaseTypeList(Schema schema, MetaBaseTypeListPeer peer)
	{
		return new MetaBaseTypeList(schema, peer);
	}

	public MetaBaseTypeMember createMetaBaseTypeMember(MetaClass mc, MetaBaseTypeMemberPeer peer)
	{
		return new MetaBaseTypeMember(mc, peer);
	}

	public MetaContainerMember createMetaContainerMember(MetaClass mc, MetaContainerMemberPeer peer)
	{
		return new MetaContainerMember(mc, peer);
	}

	/**
	 * Returns the wrapper for the first instanceof test that succeeds, so a peer implementing
	 * several member-peer interfaces gets the earliest one. For example, a peer that is both a
	 * MetaBaseTypeMemberPeer and a MetaContainerMemberPeer becomes a MetaBaseTypeMember. A null
	 * peer fails every test and ends in the exception below.
	 */
	public MetaMember createMetaMember(MetaClass mc, MetaMemberPeer peer) throws SchemaException
	{
		// ORDER is important here, might be changed if needed.

		// Own Memberships
		if (peer instanceof MetaBaseTypeMemberPeer)
		{
			return createMetaBaseTypeMember(mc, (MetaBaseTypeMemberPeer) peer);
		}

		if (peer instanceof MetaOnDemandMemberPeer)
		{
			return createMetaOnDemandMember(mc, (MetaOnDemandMemberPeer) peer);
		}

		// Class and System Class Member
		if (peer instanceof MetaPersistentClassMemberPeer)
		{
			return createMetaPersistentClassMember(mc, (MetaPersistentClassMemberPeer) peer);
		}

		if (peer instanceof MetaTransientClassMemberPeer)
		{
			return createMetaTransientClassMember(mc, (MetaTransientClassMemberPeer) peer);
		}

		// Associative containers
		if (peer instanceof MetaContainerMemberPeer)
		{
			return createMetaContainerMember(mc, (MetaContainerMemberPeer) peer);
		}

		// The message embeds the peer's toString, or "null" for a null peer.
		throw new SchemaException("Can not create MetaMember for: \"" + peer + "\"");
	}

	public MetaOnDemand createMetaOnDemand(Schema schema, MetaOnDemandPeer peer)
	{
		return new MetaOnDemand(schema, peer);
	}

	public MetaOnDemandList createMetaOnDemandList(Schema schema, MetaOnDemandListPeer peer)
	{
		return new MetaOnDemandList(schema, peer);
	}

	public MetaOnDemandMember createMetaOnDemandMember(MetaClass mc, MetaOnDemandMemberPeer peer)
	{
		return new MetaOnDemandMember(mc, peer);
	}

	public MetaPersistentClass createMetaPersistentClass(Schema schema, MetaPersistentClassPeer peer)
	{
		return new MetaPersistentClass(schema, peer);
	}

	public MetaPersistentClassList createMetaPersistentClassList(Schema schema, MetaPersistentClassListPeer peer)
	{
		return new MetaPersistentClassList(schema, peer);
	}

	public MetaPersistentClassMember createMetaPersistentClassMember(MetaClass mc, MetaPersistentClassMemberPeer peer)
	{
		return new MetaPersistentClassMember(mc, peer);
	}

	public MetaPersistentSystemClass createMetaPersistentSystemClass(Schema schema, MetaPersistentSystemClassPeer peer)
	{
		return new MetaPersistentSystemClass(schema, peer);
	}

	public MetaTransientClass createMetaTransientClass(Schema schema, MetaTransientClassPeer peer)
	{
		return new MetaTransientClass(schema, peer);
	}

	public MetaTransientClassList createMetaTransientClassList(Schema schema, MetaTransientClassListPeer peer)
	{
		return new MetaTransientClassList(schema, peer);
	}

	public MetaTransientClassMember createMetaTransientClassMember(MetaClass mc, MetaTransientClassMemberPeer peer)
	{
		return new MetaTransientClassMember(mc, peer);
	}

	/**
	 * Dispatches in the same first-match way as createMetaMember. MetaPersistentSystemClassPeer is
	 * tested before MetaPersistentClassPeer, so a peer implementing both yields a
	 * MetaPersistentSystemClass; swapping those two tests would give such a peer a
	 * MetaPersistentClass instead. A null peer matches nothing and raises SchemaException.
	 */
	public MetaType createMetaType(Schema schema, MetaTypePeer peer) throws SchemaException
	{
		// ORDER is important here, might be changed if needed.

		// BaseTypes
		if (peer instanceof MetaBaseTypePeer)
		{
			return createMetaBaseType(schema, (MetaBaseTypePeer) peer);
		}

		if (peer instanceof MetaOnDemandPeer)
		{
			return createMetaOnDemand(schema, (MetaOnDemandPeer) peer);
		}

		// Class and System Class Types
		if (peer instanceof MetaPersistentSystemClassPeer)
		{
			return createMetaPersistentSystemClass(schema, (MetaPersistentSystemClassPeer) peer);
		}

		if (peer instanceof MetaPersistentClassPeer)
		{
			return createMetaPersistentClass(schema, (MetaPersistentClassPeer) peer);
		}

		if (peer instanceof MetaTransientClassPeer)
		{
			return createMetaTransientClass(schema, (MetaTransientClassPeer) peer);
		}

		// Associative containers
		if (peer instanceof MetaBaseTypeListPeer)
		{
			return createMetaBaseTypeList(schema, (MetaBaseTypeListPeer) peer);
		}

		if (peer instanceof MetaOnDemandListPeer)
		{
			return createMetaOnDemandList(schema, (MetaOnDemandListPeer) peer);
		}

		if (peer instanceof MetaPersistentClassListPeer)
		{
			return createMetaPersistentClassList(schema, (MetaPersistentClassListPeer) peer);
		}

		// Last test before failure; any peer not matched by the nine checks reaches the exception
		// below.
		if (peer instanceof MetaTransientClassListPeer)
		{
			return createMetaTransientClassList(schema, (MetaTransientClassListPeer) peer);
		}

		// The more generic peers should be checked, FIRST the specific one !

		throw new SchemaException("Can not create MetaType for: \"" + peer + "\"");
	}

	/**
	 * No type dispatch is needed here, since a SchemaPeer always maps to a plain Schema.
	 */
	public Schema createSchema(SchemaPeer peer)
	{
		return new Schema(peer);
	}

	/**
	 * Package-private, so only code in this package can obtain the factory; every call returns the
	 * same object.
	 */
	static ReverseFactory getInstance()
	{
		return instance;
	}
}

/*
 * Base for adapters that pair a native type handle with a schema-side MetaType. The internal type
 * name is cached: it is read from the native side on first use and written back when set, except
 * in base type adapters. getSchema resolves the owning SchemaAdapter, from which the qualified
 * name and the type manager follow. destroyPeer clears both target and handle, and finalize calls
 * it.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.lib.TypeMethods;
import com.midaza.tools.schema.peer.MetaTypePeer;

abstract class MetaTypeAdapter extends Adapter implements MetaTypePeer {

	/**
	 * Cached name; stays null until it is read from the native side or set.
	 */
	String internalTypeName;

	/* -------------------------------------------------------------
	 * (1) constructors
	 * ---------------------------------------------------------- */
	MetaTypeAdapter() {}

	MetaTypeAdapter(int peer) {
		super(peer);
	}

	MetaTypeAdapter(MetaType target, int peer) {
		super(target, peer);
	}

	/* -------------------------------------------------------------
	 * (2) private methods
	 * ---------------------------------------------------------- */
	private final MetaType getTarget() {
		return (MetaType)super.target;
	}

	/* -------------------------------------------------------------
	 * (4) package methods
	 * ---------------------------------------------------------- */
	abstract void createTarget(SchemaAdapter schemaAdap)
		throws SchemaRuntimeException;

	public void destroyPeer() {
		super.target = null;
		THIS(0);
	}

	protected void finalize() {
		destroyPeer();
		super.finalize();
	}

	public synchronized String getInternalTypeName() {
		// With no cached name, a base type adapter throws instead of asking the native side, and a
		// handle of 0 makes this return null.
		if (internalTypeName == null) {
			if (this instanceof MetaBaseTypeAdapter) {
				throw new SchemaRuntimeException("Try to call _getTypeName for a MetaBaseTypeAdapter object!!");
			}
			if (THIS() != 0) {
				internalTypeName = TypeMethods.getTypeName(THIS());
			}
		}
		return internalTypeName;
	}

	final String getLinkName() {
		return TypeMethods.getLinkName(
			THIS());
	}

	final int getPtTypeMgr() {
		return getSchema().getPtTypeMgr();
	}

	final String getQualifiedInternalTypeName() {
		String internalName = getInternalTypeName();
		Schema targetSchema = (Schema)getSchema().target;
		// Example: internal name Foo in a schema named S gives Foo@S; this needs getSchema() to
		// return an adapter.
		return (internalName + "@") + targetSchema.getName();
	}

	final SchemaAdapter getSchema() {
		SchemaAdapter schemaAdap = null;

		// first, ask the accessor for the schema peer of the target
		schemaAdap = (SchemaAdapter)getFactory().accessor().getSchemaPeer(getTarget());

		if (schemaAdap == null) {
			if (THIS() != 0) {
				// Fallback when the accessor has no peer: ask the native type for its schema
				// handle and look up the adapter registered for it in ObjectTable. The result
				// stays null if either handle is 0 or nothing is registered.
				int ptSchemaId = TypeMethods.getSchema(THIS());
				if (ptSchemaId != 0) {
					schemaAdap = (SchemaAdapter)ObjectTable.get(ptSchemaId);
				}
			}
		}
		return schemaAdap;
	}

	final synchronized void setInternalTypeName(String typeName) {
		internalTypeName = typeName;
		if (!(this instanceof MetaBaseTypeAdapter))
			if (THIS() != 0) {
				TypeMethods.setTypeName(THIS(), internalTypeName);
		}
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("Type: ");
		stringBuffer.append(internalTypeName);
		return stringBuffer.toString();
	}

}

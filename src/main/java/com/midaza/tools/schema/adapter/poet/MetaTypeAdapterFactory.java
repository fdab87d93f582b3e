/*
 * Turns a native type handle into its Java adapter and reuses any adapter already registered in
 * ObjectTable. Otherwise the native side names the adapter class, which is loaded from this
 * package by reflection, given the handle and asked to create its schema target. Reflection
 * failures become SchemaRuntimeException with the same message.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.SchemaRuntimeException;
import com.midaza.tools.schema.lib.TypeFactoryMethods;

final class MetaTypeAdapterFactory {

	/* -------------------------------------------------------------
	 * (4) package methods
	 * ---------------------------------------------------------- */
	static final MetaTypeAdapter getMetaTypeAdapter(SchemaAdapter schemaAdap, int peer) {
		MetaTypeAdapter type = null;
		// A handle of 0 is rejected outright.
		if (peer == 0) {
			throw new SchemaRuntimeException("C++ null pointer !!!");
		} else {
			type = (MetaTypeAdapter)ObjectTable.get(peer);
			if (type == null) {
				try {
					String mjn = TypeFactoryMethods.getJavaClassName(peer);
					type = (MetaTypeAdapter)Class.forName("com.midaza.tools.schema.adapter.poet." + mjn).newInstance();
					type.THIS(peer);
					type.createTarget(schemaAdap);
				} catch (ClassNotFoundException cnfe) {
					throw new SchemaRuntimeException(cnfe.getMessage());
				} catch (InstantiationException ie) {
					throw new SchemaRuntimeException(ie.getMessage());
				} catch (IllegalAccessException iae) {
					throw new SchemaRuntimeException(iae.getMessage());
				}
			}
		}
		return type;
	}
}

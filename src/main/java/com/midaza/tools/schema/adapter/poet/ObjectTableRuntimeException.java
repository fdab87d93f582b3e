/*
 * Signals a registration conflict in ObjectTable.add, carrying only a message.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.SchemaRuntimeException;

final class ObjectTableRuntimeException
	extends SchemaRuntimeException {

	ObjectTableRuntimeException(String msg) {
		super(msg);
	}
}

/*
 * Link error description that also records the type that could not be found. Its name comes from
 * that type's logical type name, and toString appends the type after the inherited text.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.ReferentLinkErrorDescription;

abstract class ReferentLinkErrorDsc extends KnownLinkErrorDsc implements ReferentLinkErrorDescription {

	private MetaType notFoundType;

	ReferentLinkErrorDsc(String aName, int type, MetaType occuredAt, MetaType notFoundType) {
		super(aName, type, occuredAt);
		this.notFoundType = notFoundType;
	}

	ReferentLinkErrorDsc(
		String aName,
		int type,
		MetaTypeAdapter occuredAt,
		MetaType notFoundType) {
		// Unwraps the adapter to its schema-side MetaType.
		this(aName, type, (MetaType)occuredAt.target, notFoundType);
	}

	/**
	 * Returns the name of the not found type
	 */
	public final String getNotFoundTypeName() {
		return notFoundType.getLogicalTypeName();
	}

	public String toString() {
		return super.toString() + "\n" + notFoundType;
	}

}

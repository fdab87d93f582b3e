package com.midaza.tools.schema;

/**
 * A not to be found type reference error.
 */
public interface ReferentLinkErrorDescription extends KnownLinkErrorDescription
{
	/*
	 * (non javadoc)
	 * @return Name of the in {@link #getReferringType} referenced type which is not found
	 */
	String getNotFoundTypeName();
}

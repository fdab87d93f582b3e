/*
 * Marker subtype of LinkErrorDescription that adds no members of its own.
 */
package com.midaza.tools.schema;

public interface UnknownLinkErrorDescription extends LinkErrorDescription {

}

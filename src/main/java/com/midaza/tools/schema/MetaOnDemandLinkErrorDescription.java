/*
 * Link-error description for on-demand types; it adds nothing to ReferentLinkErrorDescription.
 */
package com.midaza.tools.schema;

public interface MetaOnDemandLinkErrorDescription
    extends ReferentLinkErrorDescription
{
}

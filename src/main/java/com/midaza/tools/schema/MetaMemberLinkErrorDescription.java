/*
 * Link-error description that also names the meta member involved.
 */
package com.midaza.tools.schema;

public interface MetaMemberLinkErrorDescription
    extends ReferentLinkErrorDescription
{
    public String getMetaMemberName();
}

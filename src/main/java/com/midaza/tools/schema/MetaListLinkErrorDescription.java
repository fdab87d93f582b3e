package com.midaza.tools.schema;

/**
 * This interface represents error descriptions for meta lists.
 */

public interface MetaListLinkErrorDescription extends ReferentLinkErrorDescription {
}

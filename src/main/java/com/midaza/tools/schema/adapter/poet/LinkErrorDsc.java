/*
 * Holds a description text and a numeric reason code, both set once at construction; subclasses
 * pass fixed codes, and toString shows only the description.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.LinkErrorDescription;

abstract class LinkErrorDsc implements LinkErrorDescription {
    
    private String description;
    
    private int reason;
    
    LinkErrorDsc(String description, int reason) {
	this.description = description;
	this.reason = reason;
    }
    
    public final String getDescription() {
	return description;
    }

    public final int getReason() {
	return reason;
    }
    
    public String toString() { return getDescription(); }
    
}

package com.midaza.tools.schema;

/**
 * Visitor pattern interface for MetaType instances, which allows
 * easy access for manipulating and scanning the MetaType instances.
 */
public interface Visitable {
	/**
	 * @param _visitor 
	 */
	public void visit(Visitor _visitor);
}

/*
 * Adapts flat iteration over an interfaces context to a ClassesInterfacesVisitor: each relative
 * location name is resolved to its sub context under the interfaces root and handed, together with
 * the name, to onInterface.
 */
package com.midaza.tools.ide;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

/**
 * Visitor visits an interfaces context while iterating over it.
 */
final class InterfaceContextFlatVisitor implements ContextFlatVisitor {
	private final ClassesInterfacesVisitor visitor;
	private final Context interfacesContext;

	InterfaceContextFlatVisitor(Context rootContext, ClassesInterfacesVisitor visitor) {
		this.interfacesContext = rootContext;
		this.visitor = visitor;
	}

	public void on(String location) throws ContextException {
		String[] relLoc = new String[] { location };
		Context ctx = interfacesContext.getSubContext(relLoc);
		visitor.onInterface(location, ctx);
	}
}

/*
 * Adapts flat iteration over a classes context to a ClassesInterfacesVisitor: each relative
 * location name is resolved back to its sub context and passed, with the name, to onClass.
 */
package com.midaza.tools.ide;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

/**
 * ClassVisitor visits a classes context while iterating
 */
final class ClassContextFlatVisitor implements ContextFlatVisitor {
	private final ClassesInterfacesVisitor visitor;
	private final Context classesContext;

	ClassContextFlatVisitor(Context rootContext, ClassesInterfacesVisitor visitor) {
		this.classesContext = rootContext;
		this.visitor = visitor;
	}

	public void on(String location) throws ContextException {
		String[] relLoc = new String[] { location };
		Context ctx = classesContext.getSubContext(relLoc);
		visitor.onClass(location, ctx);
	}
}

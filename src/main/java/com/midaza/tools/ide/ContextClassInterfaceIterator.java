/*
 * Reports every class and interface entry of a registration context to a ClassesInterfacesVisitor.
 * visit opens the classes and interfaces sub contexts at fixed paths and runs a ContextIterator
 * over each. A flat visitor turns each child name back into its context before calling onClass or
 * onInterface.
 */
package com.midaza.tools.ide;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.registration.RegistrationConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *  iterator over all classes and interfaces found in a context.
 */
public class ContextClassInterfaceIterator {

	private Context context;

	public ContextClassInterfaceIterator(Context root) {
		this.context = root;
	}
	/**
	 * Debug entry point: loads the context file named by the first argument, prints it, then
	 * prints each visited entry with its file location.
	 */
	public static void main(String[] args) throws IOException, ContextException {
		Context ctx = Context.create();
		File f = new File(args[0]);
		ctx.read(new FileInputStream(f), f);
		ctx.print(System.out);

		new ContextClassInterfaceIterator(ctx).visit(new ClassesInterfacesVisitor() {
			public void onClass(String location, Context context) throws ContextException {
				System.out.println("visited class : " + location + " at " + context.getFileLocation(null, null));
			}

			public void onInterface(String location, Context context) throws ContextException {
				System.out.println("visited interface : " + location + " at " + context.getFileLocation(null, null));
			}
		});
	}
	
	public void visit(ClassesInterfacesVisitor visitor) throws ContextException {
		Context classesCtx = context.getSubContext(RegistrationConstants.PATH_CLASSES);
		ContextIterator classIter = new ContextIterator(classesCtx);
		// All classes are visited before any interface; an exception while visiting classes stops
		// the walk before interfaces are reached.
		classIter.visitFlat(new ClassContextFlatVisitor(classesCtx, visitor));

		Context interfacesCtx = context.getSubContext(RegistrationConstants.PATH_INTERFACES);
		ContextIterator interfaceIter = new ContextIterator(interfacesCtx);
		interfaceIter.visitFlat(new InterfaceContextFlatVisitor(interfacesCtx, visitor));
	}
}

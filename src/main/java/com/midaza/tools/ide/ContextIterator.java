/*
 * Walks the sub contexts returned by RegistrationUtilities.getSubContexts for one context and
 * reports each one by its relative section name to a ContextFlatVisitor. The visitor receives
 * names, not contexts, so it must resolve them against the same root. A ContextException from the
 * visitor ends the walk.
 */
package com.midaza.tools.ide;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.registration.RegistrationUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 *  iterator over the direct sub contexts of a context.
 */
public class ContextIterator {

	private Context context;

	public ContextIterator(Context root) {
		this.context = root;
	}

	/**
	 * Debug entry point: reads the context file named by the first argument, prints it and lists
	 * the visited names.
	 */
	public static void main(String[] args)
		throws IOException, ContextException {
		Context ctx = Context.create();
		File f = new File(args[0]);
		ctx.read(new FileInputStream(f), f);
		ctx.print(System.out);

		new ContextIterator(ctx).visitFlat(new ContextFlatVisitor() {
			public void on(String location) {
				System.out.println("visit: " + location);
			}
		});
	}

	public void visitFlat(ContextFlatVisitor visitor) throws ContextException {
		Iterator iter = RegistrationUtilities.getSubContexts(context);

		while (iter.hasNext()) {
			Context subCtx = (Context) iter.next();
			String theRelLoc =
				RegistrationUtilities.getRelativeSectionName(subCtx);
			visitor.on(theRelLoc);
		}
	}
}

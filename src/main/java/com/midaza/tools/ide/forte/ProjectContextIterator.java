/*
 * Walks the entries of a named sub-context of a project Context and hands each entry's title and
 * sub-context to a caller-supplied visitor. The two convenience methods fix the path to
 * "Filesystems" or "Files".
 */
package com.midaza.tools.ide.forte;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.ide.ContextFlatVisitor;
import com.midaza.tools.ide.ContextIterator;

public class ProjectContextIterator {
	public interface Visitor {
		void onHit (String key, Context contextValue) throws ContextException;
	}
	
	private Context context;

	public ProjectContextIterator (Context context) {
		this.context = context;
	}

	public void visit (final Visitor visitor, String[] subcontext) throws ContextException {
		final Context subContext = context.getSubContext(subcontext);
		(new ContextIterator (subContext)).visitFlat (new ContextFlatVisitor () {
			@Override
			public void on(String title) throws ContextException {
				// Each flat title is resolved again as a one-element path under the same
				// sub-context; a ContextException from this lookup or from the visitor aborts the
				// walk.
				Context file = subContext.getSubContext (new String[] { title });
				visitor.onHit (title, file);
			}		
		});
	}
	public void visitFileSystems (Visitor visitor) throws ContextException {
		visit (visitor, new String[] {"Filesystems"});
	}
	public void visitFiles (Visitor visitor) throws ContextException {
		visit (visitor, new String[] {"Files"});
	}	
}

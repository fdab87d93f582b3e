package com.midaza.tools.ide;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

/**
 *  A visitor, which accepts all class and interface meta data information.
 */
public interface ClassesInterfacesVisitor {
	
	/**
	 * Called once for each direct sub context of the classes section, with its relative name.
	 */
	public void onClass(String location, Context context) throws ContextException;
	
	/**
	 * Called once for each direct sub context of the interfaces section, after all classes.
	 */
	public void onInterface(String location, Context context) throws ContextException;
}

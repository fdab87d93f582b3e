package com.midaza.tools.ide;

import com.midaza.rt.util.context.ContextException;

/**
 *  Input of meta data section to visitor runs from flat context hierarchy. 
 */
public interface ContextFlatVisitor {
	/**
	 * Receives one direct sub context's relative section name. Throwing ends the iteration.
	 */
	public void on(String location) throws ContextException;
}

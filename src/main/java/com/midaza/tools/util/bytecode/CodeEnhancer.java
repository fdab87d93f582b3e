/*
 * Hooks CodeAttribute.enhance calls to rewrite getfield, invokespecial and putfield instructions
 * in place.
 */
package com.midaza.tools.util.bytecode;

public interface CodeEnhancer {
	public void replaceGetField(short[] code, int idx);
	public void replaceInvokeSpecial(short[] code, int idx);
	public void replacePutField(short[] code, int idx);
}

package com.midaza.tools.util.bytecode;

/**
 * The <tt>CodeAttributeVisitor</tt> interface is designed to be implemented and supplied to the <tt>CodeAttribute</tt> via a call to
 * its generic visit method.
 *
 */
public interface CodeAttributeVisitor extends Visitor {
	/**
	 * Called before the code of an attribute is visited.
	 * @param attribute the code attribute being visited
	 * @return <tt>true</tt> to visit the code, <tt>false</tt> to skip it
	 */
	public boolean onCodeStart(CodeAttribute attribute);
	/**
	 * Callbacks arrive in this order: onOpCode for each instruction by pc, then exception entries,
	 * line numbers, local variables, and finally onCodeEnd.
	 */
	public void onExceptionTableEntry(CodeAttribute attribute, int startPC, int endPC, int handlerPC, int catchType);
	public void onOpCode(CodeAttribute attribute, int pc, String instr);
	public void onLocalVariable(CodeAttribute attribute, int pc, int len, String name, String sig, int idx);
	public void onLineNumber(CodeAttribute attribute, int pc, int lineNumber);
	public void onCodeEnd(CodeAttribute attribute);
}

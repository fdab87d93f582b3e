/*
 * Callbacks for walking a method pool; a false onStart skips the rest.
 */
package com.midaza.tools.util.bytecode;

public interface MethodPoolVisitor extends Visitor {
    public void onEnd(MethodPool pool);

    public void onMethodInfo(MethodInfo info);

    public boolean onStart(MethodPool pool);
}

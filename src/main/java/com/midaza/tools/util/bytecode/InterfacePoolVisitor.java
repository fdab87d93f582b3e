/*
 * Callbacks for walking an interface pool; a false onStart skips the rest.
 */
package com.midaza.tools.util.bytecode;

public interface InterfacePoolVisitor extends Visitor {
    public void onEnd(InterfacePool pool);

    public void onInterfaceInfo(InterfaceInfo info);

    public boolean onStart(InterfacePool pool);
}

/*
 * Shared base of the enhancement builders. It keeps an output reporter for subclasses and provides
 * two static print helpers. One emits bytecode that prints a message when the generated method
 * runs, and the other prints a prefixed line immediately.
 */
package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.GeneratedMethod;

public abstract class Builder {

    private CompilationOutputReporter out = null;

    public static final void debugOut(ClassInfo aClassInfo, GeneratedMethod aGeneratedMethod, String message) {
        // emits code that prints the message to System.out
        aGeneratedMethod.GETSTATIC(aClassInfo.constant().getFieldRefInfo("java/lang/System", "out", "Ljava/io/PrintStream;"));
        // System.out and then the string are pushed, and INVOKEVIRTUAL consumes both, so the
        // generated method needs two free stack slots here and the stack ends as it began.
        aGeneratedMethod.LDC(message);
        aGeneratedMethod.INVOKEVIRTUAL(aClassInfo.constant().getMethodRefInfo("java/io/PrintStream", "println", "(Ljava/lang/String;)V"));
    }

    public CompilationOutputReporter getOutputReporter() {
        return out;
    }

    public void setOutputReporter(CompilationOutputReporter outputReporter) {
        this.out = outputReporter;
    }

    public static final void verbose(String message) {
        System.out.println("FastObjects: " + message);
    }
}

/*
 * Abstract builder whose subclasses return a GeneratedMethod for a named field of the given class;
 * adding that method to the class is left to the caller.
 */
package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.GeneratedMethod;

public abstract class SlotMethodBuilder extends Builder {

    public abstract GeneratedMethod makeMethod(ClassInfo classInfo, String fieldName);
}

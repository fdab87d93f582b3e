/*
 * Adds to the class, and returns, a public ()V method with the given name whose body loads this,
 * reads the String field test of the codegen Enhancer class, and returns.
 */
package com.midaza.tools.ptjx.enhance.builder.jdo;

import com.midaza.tools.ptjx.enhance.builder.SlotMethodBuilder;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.GeneratedMethod;

public class JDOSlotMethodBuilder extends SlotMethodBuilder
{
  public GeneratedMethod makeMethod(ClassInfo classInfo, String name)
  {
    GeneratedMethod mi = new GeneratedMethod(classInfo.constant());

    mi.ALOAD(0);

    mi.GETFIELD(classInfo.constant().getFieldRefInfo(
        "com/midaza/tools/util/codegen/Enhancer", "test", "Ljava/lang/String;"));

    mi.RETURN();
    // access flags 1 = public
    classInfo.addMethod(mi, name, "()V", 1);

    return mi;
  }
}

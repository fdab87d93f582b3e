/*
 * Rewrites method bytecode so that reads and writes of persistent fields go through static
 * jdoGet/jdoSet accessor methods, and super.clone() calls go to a replacement method. Work runs
 * per class: startClass creates a JDOCodeEnhancer unless the class is already enhanced, makeAware
 * passes each method's code through it, and endClass reports whether anything changed and drops
 * it. The enhancer resolves each field reference once against class metadata, caches the result by
 * constant-pool index, and patches instructions in place.
 */
package com.midaza.tools.ptjx.enhance.builder.jdo;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.binding.Binding;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.tools.ptjx.PtJxRuntimeException;
import com.midaza.tools.ptjx.enhance.builder.BuilderException;
import com.midaza.tools.ptjx.enhance.builder.PersistentAwareness;
import com.midaza.tools.ptjx.enhance.builder.PersistentBuilder;
import com.midaza.tools.util.bytecode.AttributeInfo;
import com.midaza.tools.util.bytecode.AttributePool;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.CodeAttribute;
import com.midaza.tools.util.bytecode.CodeEnhancer;
import com.midaza.tools.util.bytecode.ConstantClassInfo;
import com.midaza.tools.util.bytecode.ConstantFieldMethodRef;
import com.midaza.tools.util.bytecode.ConstantNameAndTypeInfo;
import com.midaza.tools.util.bytecode.ConstantPool;
import com.midaza.tools.util.bytecode.ConstantPoolElement;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.bytecode.MethodInfo;

import java.io.IOException;

public class JDOPersistentAwareness extends PersistentAwareness
{
  /**
   * Set by startClass and cleared by endClass, so makeAware and endClass need a preceding
   * startClass that returned true.
   */
  JDOCodeEnhancer enhancer;

  /**
   * Dropping the enhancer gives the next class fresh caches and a zero change count.
   */
  public boolean endClass(ClassInfo currentClass)
  {
    boolean changed = enhancer.didEnhance();
    enhancer = null;
    return changed;
  }

  /**
   * Each attribute whose getCode returns a code attribute is rewritten in place, and its patched
   * bytes are stored back into the attribute; read and format errors become BuilderExceptions
   * naming the class.
   */
  public void makeAware(ClassInfo classInfo, MethodInfo mi)
  {
    // skip abstract and native methods (0x400 | 0x100), they have no code
    if (((mi.getAccessFlags()
        & 0x500) != 0))
      return;

    String name = mi.getName();

    if (name.startsWith("_pt_get") || name.startsWith("_pt_set"))
    {
      return;
    }

    AttributePool ap = mi.getAttributes();

    for (int j = 0; j < ap.length(); j++)
    {
      AttributeInfo ai = ap.attribute(j);
      try
      {
        CodeAttribute ca = ai.getCode();

        if (ca != null)
        {
          boolean isConstructor = mi.getName().equals("<init>");

          // Resets the constructor state before each code body, so the constructor rule applies
          // per method and does not carry over from the previous one.
          enhancer.startMethod(isConstructor);
          ca.enhance(enhancer);

          ai.setBuffer(ca.getBuffer());
        }
      }
      catch (java.io.IOException e)
      {
        throw new BuilderException(classInfo.getClassName() + ": "
            + "could not be read, " + e.getMessage());
      }
      catch (InvalidClassFileException e)
      {
        throw new BuilderException(classInfo.getClassName() + ": "
            + "has invalid format, " + e.getMessage());
      }
      catch (PtJxRuntimeException ex)
      {
        throw ex;
      }
      catch (RuntimeException ex)
      {
        ex.printStackTrace(System.err);
        throw new RuntimeException("In " + classInfo + ", method " + mi + ": "
            + ex);
      }
    }
  }

  /**
   * No enhancer is created for an already enhanced class, so its methods are not patched a second
   * time.
   */
  public boolean startClass(ClassInfo classInfo, GlobalMetaData config)
  {
    if (JDOPersistentBuilder.isAlreadyEnhanced(classInfo))
    {
      return false;
    }

    enhancer = new JDOCodeEnhancer(classInfo, config);

    return true;
  }

  /**
   * Result of resolving one field reference: idx is the constant-pool index of the accessor method
   * ref that replaces the access.
   */
  static class PField
  {
    int idx;
    boolean isPrivate;

    PField(int idx, boolean isPrivate)
    {
      this.idx = idx;
      this.isPrivate = isPrivate;
    }
  }

  /**
   * Each replace method gets the code array and an instruction offset, reads the two-byte
   * constant-pool operand after the opcode, and overwrites the three bytes in place.
   */
  static class JDOCodeEnhancer implements CodeEnhancer
  {
    ClassInfo info;
    ConstantPool cp;
    private boolean isPersistent;
    private boolean isBasePersistent;
    private int superClassClone;
    private int superCloneReplacement;

    /**
     * Compared by identity and cached like real results, so a rejected reference is resolved only
     * once per class.
     */
    private static final PField DO_NOT_PATCH = new PField(-1, false);

    /*
     * Caches from the constant pool index of a field reference to the
     * accessor method that replaces the field access.
     */
    MapOfIntToObject _indexGetFieldMap = new MapOfIntToObject();
    MapOfIntToObject _indexSetFieldMap = new MapOfIntToObject();

    GlobalMetaData config;

    /*
     * The no of replaced things. If 0 then we don't have
     * to write ourself back.
     */
    private int fieldAccessChanged = 0;

    /*
     * In a constructor we can enhance put/get operations only after
     * the first method call.
     */
    private boolean afterFirstMethodCall = false;
    private boolean isConstructor = false;

    JDOCodeEnhancer(ClassInfo classInfo, GlobalMetaData config)
    {
      this.info = classInfo;
      this.cp = classInfo.constantPool();
      this.config = config;

      String className = classInfo.getClassName();
      String superClassName;
      ClassMetaData superMeta;
      ClassMetaData meta = PersistentBuilder.getClassMetaData(config, className);
      if (meta != null)
      {
        isPersistent = meta.isPersistenceCapableType();
        superClassName = classInfo.getSuperClassName();
        superMeta = PersistentBuilder.getClassMetaData(config, superClassName);
        // True when the superclass has metadata but is not a persistence-capable type; then the
        // clone indices are not computed and clone calls stay as they are. Classes without
        // metadata keep isPersistent false, so replaceInvokeSpecial returns before it compares
        // against these indices.
        isBasePersistent = (superMeta != null) && (!superMeta.isPersistenceCapableType());
        if (!isBasePersistent)
        {
          // Both method refs use descriptor ()Ljava/lang/Object;, so a matching invokespecial can
          // be retargeted without changing the stack.
          superClassClone = cp.getMethodRefInfo(superClassName, "clone", "()Ljava/lang/Object;").getIndex();
          superCloneReplacement = cp.getMethodRefInfo(className, JDOPersistentBuilder.SUPER_CLONE, "()Ljava/lang/Object;").getIndex();
        }
      }
    }

    public boolean didEnhance()
    {
      return (fieldAccessChanged != 0);
    }

    /**
     * Looks the field up by name, starting at the given class. When that lookup throws
     * InvalidClassFileException, it retries on the superclass, and it rethrows once a class has no
     * superclass. It returns null as soon as the class it examines is not persistence-capable.
     */
    private FieldInfo getRealTypeInfo(ConstantClassInfo superClass, String fieldName) throws IOException, InvalidClassFileException
    {
      String _cnm = superClass.get();

      if (!PersistentBuilder.isPc(config, _cnm))
        return null; // not a persistence-capable class

      ClassInfo _clz = info.getClassInfo(_cnm);
      try
      {
        return _clz.getFields().field(fieldName);
      }
      catch (InvalidClassFileException ex)
      {
        ConstantClassInfo _superClass = _clz.getSuperClass();
        if (_superClass == null)
          throw ex;

        return getRealTypeInfo(_superClass, fieldName);
      }

    }

    /**
     * Returns DO_NOT_PATCH for enhancer-owned fields, for fields not found in a
     * persistence-capable class, and for fields without metadata in their declaring class.
     */
    private PField makeSetterGetterIndex(int idx, boolean isGetter)
    {
      ConstantFieldMethodRef fieldRef = cp.idxField(idx);
      ConstantClassInfo superClass = cp.idxClass(fieldRef.getClassIndex());
      ConstantNameAndTypeInfo nameAndTypeInfo = cp.idxNameAndType(fieldRef.getNameAndTypeIndex());

      String fieldName = cp.idxUTF8(nameAndTypeInfo.getNameIndex());
      String typeName = cp.idxUTF8(nameAndTypeInfo.getTypeIndex());

      if (Binding.current().isEnhancerField(fieldName))
      {
        return DO_NOT_PATCH;
      }

      FieldInfo fi;

      try
      {
        fi = getRealTypeInfo(superClass, fieldName);
      }
      catch (IOException ex)
      {
        throw new BuilderException("Class " + superClass.get()
            + " expected field " + fieldName + " in " + info.getClassName()
            + " not found: " + ex);
      }
      catch (InvalidClassFileException exception)
      {
        throw new BuilderException(superClass.get() + ": " + "has invalid format, " + exception.getMessage());
      }

      if (fi == null) return DO_NOT_PATCH;

      // must have a ClassMetaData
      String declClassName = fi.classInfo().getClassName();
      ClassMetaData meta = PersistentBuilder.getClassMetaData(config, declClassName);
      if (meta == null || meta.getFieldMetaData(fieldName) == null) return DO_NOT_PATCH;

      String prefix = (isGetter) ? "jdoGet" : "jdoSet";
      String typeString;

      if (isGetter)
      {
        typeString = "(L" + declClassName + ";)" + typeName;
      }
      else
      {
        typeString = "(L" + declClassName + ";" + typeName + ")V";
      }

      // The method ref is owned by the class named in the field reference, but the descriptor uses
      // the declaring class.
      ConstantPoolElement cpe = cp.getMethodRefInfo(superClass.get(), prefix + fieldName, typeString);

      return new PField(cpe.getIndex(), fi.isPrivate());
    }

    /*
     * Rewrite the instruction as an invokespecial of the given method ref.
     */
    private void replaceCallField(int idx, short[] code, int idx2)
    {
      replaceOpCode((short) 183, idx, code, idx2);
    }

    /** Replace a get field operation with a static call to the jdoGet
     *  accessor method
     */

    public void replaceGetField(short[] code, int idx)
    {
      // Big-endian unsigned index: bytes 0x01 and 0x2C give 256 + 44 = 300.
      int _inx = (code[idx + 1] << 8) | code[idx + 2];
      PField op2 = (PField) _indexGetFieldMap.get(_inx);
      if (op2 == null)
      {
        op2 = makeSetterGetterIndex(_inx, true);
        _indexGetFieldMap.put(_inx, op2);
      }
      if (op2 != DO_NOT_PATCH) replaceSetGetField(op2, code, idx);
    }

    public void replaceInvokeSpecial(short[] code, int idx)
    {
      // Only invokespecial marks the first call, so in a constructor, field accesses are rewritten
      // only after an invokespecial.
      afterFirstMethodCall = true;

      // Quit immediately if not modifying this class and it's superclass
      if (!isPersistent) return;
      if (isBasePersistent) return;

      // only replace super.clone()
      if (((code[idx + 1] << 8) | code[idx + 2]) != superClassClone) return;

      // from this point on we replace invokespecial of the super class clone()
      replaceCallField(superCloneReplacement, code, idx);
    }

    /**
     * Splits the index into high and low bytes, so 300 becomes 1 and 44; every call adds one
     * change toward didEnhance.
     */
    private void replaceOpCode(short _instr, int cpIdx, short[] code, int idx2)
    {
      code[idx2] = _instr;
      code[idx2 + 1] = (short) ((cpIdx >> 8) & 0xFF);
      code[idx2 + 2] = (short) (cpIdx & 0xFF);
      fieldAccessChanged++;
    }

    /**
     * Called when putfield is found
     */

    public void replacePutField(short[] code, int idx)
    {
      int _cnt = (code[idx + 1] << 8) | code[idx + 2];
      PField op2 = (PField) _indexSetFieldMap.get(_cnt);
      if (op2 == null)
      {
        op2 = makeSetterGetterIndex(_cnt, false);
        if (op2 != null) _indexSetFieldMap.put(_cnt, op2);
      }
      if (op2 != DO_NOT_PATCH) replaceSetGetField(op2, code, idx);
    }

    private void replaceSetGetField(PField pf, short[] code, int idx)
    {
      if (isConstructor && (!afterFirstMethodCall)) return;
      // invokestatic
      replaceOpCode((short) 184, pf.idx, code, idx);
    }

    void startMethod(boolean isConstructor)
    {
      this.isConstructor = isConstructor;
      afterFirstMethodCall = false;
    }
  }
}

/*
 * Base for builders that rewrite a class for persistence. The final enhanceClass returns false for
 * interfaces and hands every other class to the subclass's _enhanceClass. The getter and setter
 * helpers choose load and return opcodes from the first character of a type descriptor, and they
 * add their methods through _addMethod. Once enableDebugInfo has been called, _addMethod gives
 * each added method dummy line numbers. Static helpers convert between slash-separated class-file
 * names and dotted names.
 */
package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.CodeAttribute;
import com.midaza.tools.util.bytecode.GeneratedMethod;
import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.IOException;

public abstract class PersistentBuilder extends Builder {

	public boolean verboseAnnotation = false;

	public boolean verboseMetaClasses = false;
	/**
	 * Set only by enableDebugInfo and never cleared, so it applies to every method added through
	 * _addMethod afterwards.
	 */
	private boolean hasDebugInfo = false;

	/**
	 * paramNum is a local slot. Boolean, byte, char and short share the int load, as in the JVM,
	 * while object ('L') and array ('[') descriptors fall through to ALOAD; for example, "D" gives
	 * DLOAD.
	 */
	protected void XLOAD(GeneratedMethod aGeneratedMethod, int paramNum, String paramDescriptor) {
		switch (paramDescriptor.charAt(0)) {
		case 'I':
		case 'Z':
		case 'B':
		case 'C':
		case 'S':
			aGeneratedMethod.ILOAD(paramNum);
			break;
		case 'J':
			aGeneratedMethod.LLOAD(paramNum);
			break;
		case 'F':
			aGeneratedMethod.FLOAD(paramNum);
			break;
		case 'D':
			aGeneratedMethod.DLOAD(paramNum);
			break;
		default:
			aGeneratedMethod.ALOAD(paramNum);
			break;
		}
	}

	/**
	 * Only the first character is read, so callers pass the return type's descriptor, as
	 * makeGetter does; a full method descriptor starting with '(' would fall into the ARETURN
	 * branch.
	 */
	protected void XRETURN(GeneratedMethod aGeneratedMethod, String methodDescriptor) {
		char descCharAtPos0 = methodDescriptor.charAt(0);
		switch (descCharAtPos0) {
		case 'I':
		case 'Z':
		case 'B':
		case 'C':
		case 'S':
			aGeneratedMethod.IRETURN();
			break;
		case 'J':
			aGeneratedMethod.LRETURN();
			break;
		case 'F':
			aGeneratedMethod.FRETURN();
			break;
		case 'D':
			aGeneratedMethod.DRETURN();
			break;
		default:
			aGeneratedMethod.ARETURN();
			break;
		}
	}

	protected void _addMethod(ClassInfo classInfo, CodeAttribute codeAttribute, String methodName, String methodDescriptor, int accessFlags) {
		_addMethod(classInfo, codeAttribute, methodName, methodDescriptor, accessFlags, null);
	}

	protected void _addMethod(ClassInfo classInfo, CodeAttribute codeAttribute, String methodName, String methodDescriptor, int accessFlags,
			String[] exceptionClasses) {
		if (hasDebugInfo) {
			codeAttribute.addDummyLineNumbers();
		}
		classInfo.addMethod(codeAttribute, methodName, methodDescriptor, accessFlags, exceptionClasses);
	}

	protected abstract boolean _enhanceClass(ClassInfo classInfo, GlobalMetaData gmd);

	public abstract ClassInfo buildMetaClass(ClassInfo classInfo, GlobalMetaData gmd);

	protected void enableDebugInfo() {
		hasDebugInfo = true;
	}

	public final boolean enhanceClass(ClassInfo classInfo, GlobalMetaData gmd) {
		if (!classInfo.isInterface()) {
			return _enhanceClass(classInfo, gmd);
		} else
			return false;
	}

	public static ClassInfo getClassInfo(ClassPath classPath, String className) throws InvalidClassFileException, IOException {
		// Converts a dotted name to the slash form, for example "com.a.Foo" to "com/a/Foo";
		// getClassMetaData converts the other way.
		return classPath.getClassInfo(className.replace('.', '/'));
	}

	public static ClassMetaData getClassMetaData(GlobalMetaData gmd, String className) {
		return gmd.getClassMetaData(className.replace('/', '.'));
	}

	public static boolean isPc(GlobalMetaData gmd, String className) {
		ClassMetaData cmd = getClassMetaData(gmd, className);
		// A class counts only if metadata exists and has been merged with user options; a null
		// lookup gives false.
		return cmd != null && cmd.isMergedWithUserOptions();
	}

	protected void makeGetter(ClassInfo classInfo, String fieldName, String getterName, String fieldDescriptor) {
		// 17 = public final
		makeGetter(classInfo, fieldName, getterName, fieldDescriptor, 17);
	}

	protected void makeGetter(ClassInfo classInfo, String fieldName, String getterName, String fieldDescriptor, int accessFlags) {
		GeneratedMethod aGeneratedMethod = new GeneratedMethod(classInfo.constant());
		aGeneratedMethod.ALOAD(0);
		// The body loads this, reads the field and returns it; a max stack of 2 holds a long or
		// double result, and the only local is this.
		aGeneratedMethod.GETFIELD(classInfo.constant().getFieldRefInfo(classInfo.getClassName(), fieldName, fieldDescriptor));
		XRETURN(aGeneratedMethod, fieldDescriptor);
		aGeneratedMethod.setMaxLocals(1);
		aGeneratedMethod.setMaxStack(2);
		_addMethod(classInfo, aGeneratedMethod, getterName, "()" + fieldDescriptor, accessFlags);
	}

	protected void makeSetter(ClassInfo classInfo, String fieldName, String setterName, String fieldDescriptor) {
		// 17 = public final
		makeSetter(classInfo, fieldName, setterName, fieldDescriptor, 17);
	}

	protected void makeSetter(ClassInfo classInfo, String fieldName, String setterName, String fieldDescriptor, int accessFlags) {
		GeneratedMethod aGeneratedMethod = new GeneratedMethod(classInfo.constant());
		aGeneratedMethod.ALOAD(0);
		// The new value arrives in local slot 1, right after this.
		XLOAD(aGeneratedMethod, 1, fieldDescriptor);
		aGeneratedMethod.PUTFIELD(classInfo.constant().getFieldRefInfo(classInfo.getClassName(), fieldName, fieldDescriptor));
		aGeneratedMethod.RETURN();
		aGeneratedMethod.setMaxLocals(2);
		aGeneratedMethod.setMaxStack(2);
		// For fieldDescriptor "I" the setter descriptor is "(I)V", while the matching getter's is
		// "()I".
		_addMethod(classInfo, aGeneratedMethod, setterName, "(" + fieldDescriptor + ")V", accessFlags);
	}

	public abstract void setEnableOdmg(boolean enableOdmg);

	public abstract void setResolveInsideClone(boolean resolveInsideClone);
}

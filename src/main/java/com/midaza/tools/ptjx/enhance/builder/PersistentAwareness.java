/*
 * Template for making a class's methods persistence-aware. enhanceClass calls startClass, and only
 * if that returns true does it walk the method pool with AwarenessMethodsVisitor, which passes
 * each visited method to makeAware. The result of endClass then becomes the overall result, and
 * subclasses supply all three hooks.
 */
package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.MethodInfo;
import com.midaza.tools.util.bytecode.MethodPool;
import com.midaza.tools.util.bytecode.MethodPoolVisitor;

public abstract class PersistentAwareness extends Builder {

	public static final boolean verboseFieldAwareness = false;

	public class AwarenessMethodsVisitor implements MethodPoolVisitor {
		ClassInfo classInfo;
		boolean isEnhanced = false;

		public AwarenessMethodsVisitor(ClassInfo classInfo) {
			this.classInfo = classInfo;
		}

		public void onEnd(MethodPool container) {
		}

		public void onMethodInfo(MethodInfo methodInfo) {
			makeAware(classInfo, methodInfo);
		}

		public boolean onStart(MethodPool container) {
			return true;
		}
	}

	public abstract boolean endClass(ClassInfo classInfo);

	public boolean enhanceClass(ClassInfo classInfo, GlobalMetaData gmd) {
		// When startClass returns false, neither makeAware nor endClass runs for this class.
		if (startClass(classInfo, gmd))
			classInfo.visit(new AwarenessMethodsVisitor(classInfo));
		else
			return false;
		return endClass(classInfo);
	}

	public abstract void makeAware(ClassInfo classInfo, MethodInfo methodInfo);

	public abstract boolean startClass(ClassInfo classInfo, GlobalMetaData gmd);
}

package com.midaza.tools.ptjx.common;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.metadata.TypeMetaData;
import com.midaza.rt.util.binding.Binding;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.FieldPool;
import com.midaza.tools.util.bytecode.FieldPoolVisitor;
import com.midaza.tools.util.bytecode.InterfacePool;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.bytecode.Utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
 * Collects the persistent interfaces, the persistent base class and the managed
 * fields of one persistent class into its registration metadata.
 */
class RegInfoCollector {

	private CompilationOutputReporter myOutputReporter;
	private ClassPath myClassPath;

	private ClassMetaData myUserOptionsClassData;

	private ClassMetaData myDestClassData;

	// Auxiliary, used internally as a temporary
	private ClassInfo mySourceInfo;

	// Number of managed fields found
	private int slots;

	public RegInfoCollector(ClassMetaData userOptionsClassData, ClassMetaData destClassData, ClassPath cp, CompilationOutputReporter outputReporter) {
		this.myUserOptionsClassData = userOptionsClassData;
		this.myDestClassData = destClassData;
		this.myOutputReporter = outputReporter;
		this.myClassPath = cp;
	}

	/**
	 * Walks superclasses by internal slash name until one has user-options metadata. It stops at
	 * java/lang/Object without loading it and then returns null. For example, with C extends B
	 * extends A and only A in the options, the result for C is A's ClassInfo.
	 */
	private ClassInfo _searchPersistentBaseClass(ClassInfo classInfo) throws IOException, InvalidClassFileException {
		ClassInfo currentClassInfo = classInfo;
		do {
			String superClassName = currentClassInfo.getSuperClassName();
			if (superClassName.equals("java/lang/Object"))
				return null;
			ClassInfo superClassInfo;
			superClassInfo = currentClassInfo.getClassInfo(superClassName);

			currentClassInfo = superClassInfo;
			if (isPcClass(superClassName))
				return currentClassInfo;

		} while (true);
	}

	/**
	 * Reads the class from the class path and adds its information, including
	 * the managed fields, to the target ClassMetaData.
	 */
	public void addAllInfo() {

		String className = myUserOptionsClassData.getName();

		try {
			// The class path takes internal names, so a.b.Foo is looked up as a/b/Foo.
			mySourceInfo = myClassPath.getClassInfo(className.replace('.', '/'));
		}
		catch (java.io.FileNotFoundException ex) {
			myOutputReporter.report(new CompilationError(MessageTemplate.REGISTER_CLASS_NOT_FOUND, className, ex.getMessage(), null));
			return;
		}
		catch (java.io.IOException ex) {
			myOutputReporter.report(new CompilationError(MessageTemplate.REGISTER_CLASS_NOT_FOUND, className, ex, null));
			return;
		}
		catch (com.midaza.tools.util.bytecode.InvalidClassFileException e) {
			myOutputReporter.report(new CompilationError(MessageTemplate.ENHANCER_CLASS_INVALID_FORMAT, className, e.getMessage(), null));
			return;
		}

		// The base class comes from the real hierarchy; a different user-specified base only
		// causes a warning.
		myDestClassData.setInterfaces(getPcInterfaceData(mySourceInfo));
		myDestClassData.setBaseClass(getPcBaseClassData(mySourceInfo));

		{
			CollectorFieldPoolVisitor vis = new CollectorFieldPoolVisitor();
			mySourceInfo.visit(vis);
			ArrayList fields = vis.getFields();

			// For now, just copy the information into the registration data.
			myDestClassData.setVerifiable(myUserOptionsClassData.getVerifiable());
			// Fields are stored unsorted, in the order the visitor meets them.
			myDestClassData.setUnsortedFieldMetaData(fields);
		}

		// Initialize the destination information from the user options.
		myUserOptionsClassData.copyUserOptionsInto(myDestClassData);
	}

	private void addPcSuperInterfaces(ClassInfo classInfo, Collection destinationClasses) {
		InterfacePool interfaces = classInfo.getInterfaces();

		// Only directly implemented interfaces are checked, not those of superclasses or
		// super-interfaces.
		for (int i = 0; i < interfaces.length(); i++) {
			String interfaceName = interfaces.interfaceInfo(i).toQualifiedName();
			if (isPcClass(interfaceName)) {
				ClassMetaData possible = myDestClassData.getGlobalMetaData().getOrCreateClassMetaData(interfaceName.replace('/', '.'));

				// Built-in interfaces are left out of the interface list.
				if (!possible.isBuiltIn())
					destinationClasses.add(possible);
			}
		}
	}

	/**
	 * Looks in the user-options metadata, not the registration data; a null result means the class
	 * counts as non-persistent.
	 */
	private ClassMetaData getClassMetaData(String className) {
		// Use the metadata offered by the user options.
		return myUserOptionsClassData.getGlobalMetaData().getClassMetaData(className.replace('/', '.'));
	}

	/**
	 * Returns the TypeMetaData corresponding to a field type descriptor.
	 */
	private TypeMetaData getMetaType(String type, GlobalMetaData gmd) {
		// The element type is resolved first and then wrapped once per array level, so a
		// two-dimensional array gets getArrayOf twice.
		String descriptor = com.midaza.tools.util.bytecode.Utilities.getBasicJavaTypeString(type);
		int arrayCount = com.midaza.tools.util.bytecode.Utilities.getArrayLevel(type);

		// Type names are stored in dotted form.
		TypeMetaData td = gmd.getOrCreateTypeMetaData(Utilities.niceDescription(descriptor).replace('/', '.'));
		for (int i = 0; i < arrayCount; i++)
			td = td.getArrayOf();

		return td;
	}

	/**
	 * Retrieve the persistent base class of a class given its ClassInfo.
	 * @return may return null.
	 */
	private ClassMetaData getPcBaseClassData(ClassInfo classInfo) {
		ClassInfo baseClassInfo = getPersistentBaseClass(classInfo);
		if (baseClassInfo == null)
			return null;
		// Creates the base class entry in the registration metadata if it is not there yet.
		return myDestClassData.getGlobalMetaData().getOrCreateClassMetaData(baseClassInfo.getClassName().replace('/', '.'));
	}

	private ClassMetaData[] getPcInterfaceData(ClassInfo pcClassInfo) {
		ArrayList al = new ArrayList();
		addPcSuperInterfaces(pcClassInfo, al);
		return (ClassMetaData[]) al.toArray(new ClassMetaData[al.size()]);
	}

	/**
	 * Searches for the persistent base class, using both the user options and
	 * the actual class hierarchy. The user options are checked for the correctness of
	 * the base class (for a warning message).
	 * Any serious failure warnings such as "class YX not found" are also reported.
	 * @return The persistent base class, or null.
	 */
	private ClassInfo getPersistentBaseClass(ClassInfo pcClassInfo) {
		ClassInfo possBaseClass = searchPersistentBaseClass(pcClassInfo);
		ClassInfo userOptionsClass = getUserSpecBaseClass(pcClassInfo);
		String pcClassName = pcClassInfo.getClassName();
		// The hierarchy result is always returned; the user's choice only produces a warning.
		if (userOptionsClass != null && userOptionsClass != possBaseClass) {
			if (possBaseClass == null)
				myOutputReporter.report(new CompilationWarning(MessageTemplate.REGISTER_USER_BASE_CLASS_NOT_CORRECT_TOP, userOptionsClass.getClassName(), pcClassName, null));
			else
				myOutputReporter.report(new CompilationWarning(MessageTemplate.REGISTER_USER_BASE_CLASS_NOT_CORRECT_OTHER, userOptionsClass.getClassName(), pcClassName, possBaseClass.getClassName().replace('/', '.')));
		}
		return possBaseClass;
	}

	private ClassInfo getUserSpecBaseClass(ClassInfo pcClassInfo) {
		ClassMetaData cmdClass = getClassMetaData(pcClassInfo.getClassName());
		if (cmdClass != null) {
			MetaData optionsBaseClass = cmdClass.getUserSpecBaseClass();
			// A user base class that cannot be loaded gives a warning, not an error, and null is
			// returned.
			if (optionsBaseClass != null)
				try {
					String className = optionsBaseClass.getName();
					return pcClassInfo.getClassInfo(className.replace('.', '/'));
				}
				catch (FileNotFoundException ex) {
					myOutputReporter.report(new CompilationWarning(MessageTemplate.REGISTER_USER_BASE_CLASS_NOT_FOUND, optionsBaseClass, pcClassInfo.getClassName(), ex.getMessage()));
				}
				catch (IOException ex) {
					myOutputReporter.report(new CompilationWarning(MessageTemplate.REGISTER_USER_BASE_CLASS_NOT_READABLE, optionsBaseClass, pcClassInfo.getClassName(), ex));
				}
				catch (InvalidClassFileException ex) {
					myOutputReporter.report(new CompilationWarning(MessageTemplate.REGISTER_USER_BASE_CLASS_NOT_VALID, optionsBaseClass, pcClassInfo.getClassName(), ex.getMessage()));
				}
		}
		return null;
	}

	private boolean isPcClass(String name) {
		return getClassMetaData(name) != null;
	}

	/**
	 * Works like _searchPersistentBaseClass, but reports its own exceptions.
	 */
	private ClassInfo searchPersistentBaseClass(ClassInfo target) {
		// On failure an error is reported and null returned, so the class is registered without a
		// base class.
		try {
			return _searchPersistentBaseClass(target);
		}
		catch (java.io.FileNotFoundException ex) {
			myOutputReporter.report(new CompilationError(MessageTemplate.REGISTER_CLASS_NOT_FOUND_FOR_SUPERCLASS, target.getClassName(), ex.getMessage(), null));
			return null;
		}
		catch (java.io.IOException ex) {
			myOutputReporter.report(new CompilationError(MessageTemplate.REGISTER_CLASS_NOT_READABLE_FOR_SUPERCLASS, target.getClassName(), ex, null));
			return null;
		}
		catch (InvalidClassFileException ex) {
			myOutputReporter.report(new CompilationError(MessageTemplate.REGISTER_CLASS_NOT_PARSABLE_FOR_SUPERCLASS, target.getClassName(), ex.getMessage(), null));
			return null;
		}
	}

	private class CollectorFieldPoolVisitor implements FieldPoolVisitor {
		CollectorFieldPoolVisitor() {
		}

		private ArrayList fields = new ArrayList();

		private ArrayList getFields() {
			return fields;
		}

		private boolean isFieldManaged(FieldInfo f) {
			// Don't register special enhancer fields
			if (Binding.current().isEnhancerField(f.getName()))
				return false;
			int flags = f.getAccessFlags();
			// 0x0008 = ACC_STATIC, 0x0080 = ACC_TRANSIENT
			boolean isStatic = (flags & 0x0008) != 0;
			boolean isTransient = (flags & 0x0080) != 0;

			String fieldName = f.getName();
			FieldMetaData fmd = myUserOptionsClassData.getFieldMetaData(fieldName);

			// If the user options leave the persistence modifier at its default,
			// a field is persistent unless it is static or transient.
			// Otherwise the user's persistence setting decides.
			// Static fields explicitly made persistent are reported.
			boolean persistence_setting_is_default, persistence_is_persistent;
			persistence_setting_is_default = fmd == null || fmd.getPersistenceModifierIsDefault();
			persistence_is_persistent = fmd != null && fmd.getPersistenceModifier() == 1;

			// Only an explicit persistent setting on a static field is reported. The report is a
			// plain message, and that field is still managed below.
			if (isStatic && !persistence_setting_is_default && persistence_is_persistent) {
				myOutputReporter.report("Static field " + myUserOptionsClassData.getName() + "." + fieldName + " can not be made persistent");
			}

			boolean fieldIsPersistent;
			// With default settings, a static or transient field is not managed. With an explicit
			// setting, only modifier value 1 makes the field managed.
			if (persistence_setting_is_default)
				fieldIsPersistent = !isTransient && !isStatic;
			else
				fieldIsPersistent = persistence_is_persistent;

			return fieldIsPersistent;
		}

		public boolean onStart(FieldPool pool) {
			return true;
		}

		public void onFieldInfo(FieldInfo f) {
			if (isFieldManaged(f)) {
				// slots counts every managed field of this class.
				slots++;

				// Create the field metadata for the managed field.

				FieldMetaData fmd;
				String fieldName = f.getName();
				f.classInfo().getClassName();
				// The new metadata belongs to the destination class, and its type is created in
				// the registration metadata, not the user options.
				fmd = new FieldMetaData(myDestClassData, fieldName);
				String fieldType = f.getType();
				TypeMetaData fieldTMD = getMetaType(fieldType, myDestClassData.getGlobalMetaData());

				fmd.setTypeMetaData(fieldTMD);
				// The FieldInfo is kept so the original class-file field stays reachable from the
				// metadata.
				fmd.setExtension(new FieldMetaDataExtension(f));

				fields.add(fmd);
			}

		}

		public void onEnd(FieldPool pool) {
		}

	}

}

package com.midaza.tools.ptjx.enhance.builder.jdo;

import com.midaza.rt.db._pt_VersionInfo;
import com.midaza.rt.metadata.BasicTypeMetaData;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.version.VersionInfo;
import com.midaza.tools.ptjx.common.FieldMetaDataExtension;
import com.midaza.tools.ptjx.enhance.builder.Builder;
import com.midaza.tools.ptjx.enhance.builder.BuilderException;
import com.midaza.tools.ptjx.enhance.builder.PersistentBuilder;
import com.midaza.tools.ptjx.enhance.builder.UIDRoutines;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ConstantFieldRefInfo;
import com.midaza.tools.util.bytecode.ConstantInterfaceMethodRefInfo;
import com.midaza.tools.util.bytecode.ConstantMethodRefInfo;
import com.midaza.tools.util.bytecode.ConstantPool;
import com.midaza.tools.util.bytecode.ConstantValueAttribute;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.GeneratedMethod;
import com.midaza.tools.util.bytecode.InterfaceInfo;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.bytecode.LabelRef;
import com.midaza.tools.util.bytecode.MethodInfo;

import java.io.IOException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Builder that enhances a class so that it implements the JDO
 * PersistenceCapable contract.
 */

public class JDOPersistentBuilder extends PersistentBuilder {
	private TypeMap typeMap;
	private GlobalMetaData config;
	private BuilderField [] pcfields;
	private HashSet classGetterMap = new HashSet();
	private boolean enableODMG = false;
	private boolean resolveInsideClone = false;

	public static final String STATE_MANAGER = "javax/jdo/spi/StateManager";
	public static final String PERSISTENCE_MANAGER = 
		"javax/jdo/PersistenceManager";
	public static final String PERSISTENCE_CAPABLE =
		"javax/jdo/spi/PersistenceCapable";
	public static final String VERIFIABLE =
		"com/midaza/rt/db/ExtendedPersistenceCapable";
	public static final String PERSISTENCE_CAPABLE_INTERFACE =
		"com/midaza/rt/db/PoetPersistenceCapable";
	public static final String PRE_SERIALIZE = "jdoPreSerialize";
	public static final String SERIAL_VERSION_UID = "serialVersionUID";
	public static final String ENHANCER_VERSION = "_pt_enhancerVersion";
	public static final String PERSISTENT_CLASS_UID = "_pt_persistentClassUID";

	private static final String USER_WRITE_OBJECT = "_pt_writeObject";

	/**
	 * The method descriptor of writeObject(ObjectOutputStream).
	 */
	private static final String WRITE_OBJECT_DESCRIPTION =
		new StringBuffer("(")
		.append(typeOf("java/io/ObjectOutputStream"))
		.append(")V")
		.toString();

	/** The name of the method that calls {@code clone} on super. **/
	static String SUPER_CLONE = "jdoSuperClone";

	/**
	 * Cached reference to the java.lang.Byte class.
	 */
	static Class byteClass;

	/**
	 * Constructor for the JDOPersistentBuilder.
	 */
	public JDOPersistentBuilder()
	{
		super();
	}

	/**
	 * Enhance a class to implement JDO.
	 *
	 * @param info The ClassInfo for the class being enhanced.
	 * @param config The GlobalMetaData from the project file.
	 * @return false if the class is already enhanced, true otherwise.
	 */
	public boolean _enhanceClass(ClassInfo info, GlobalMetaData config)
	{
		// The Class-cache field set and the one-time jdoClass$ helper belong to a single class, so
		// the set starts empty for each enhanced class.
		classGetterMap = new HashSet();
		this.config = config;

		// A top-level class gets no StateManager constructor. Its instances are created with the
		// no-args constructor, which must then exist.
		boolean topLevel = !enableODMG && !info.isInnerClass();
		final ClassMetaData classMetaData =
			getClassMetaData(config, info.getClassName());
		final ClassMetaData baseClassMetaData = classMetaData.getBaseClass();
		final boolean isPersistentBase = (baseClassMetaData != null) &&
			(! baseClassMetaData.isJavaLangObject());

		// Already-enhanced classes and classes in com/midaza/odmg are returned before any change is
		// made to info.
		if (checkForDebugAndEnhancement(info)) return false; // Already enhanced

		final MetaData topBaseClass = getTopPersistentBaseClass(classMetaData);
		ClassInfo thisClass;
		ClassInfo baseClass = null;
		try {
			thisClass =
				getClassInfo(info.getClassPath(),
					topBaseClass.getName());
			if (baseClassMetaData != null)
				baseClass =
					getClassInfo(
						info.getClassPath(),
						baseClassMetaData.getName());
		} catch (InvalidClassFileException e) {
			throw new BuilderException(e.getMessage());
		} catch (IOException e) {
			throw new BuilderException(e.toString());
		}

		// The persistent class UID is computed before the class is modified, and it is stored as a
		// constant only at the end.
		final long persistentClassUID = getPersistentClassUID(info);

		// assign the type map for the fields
		typeMap = new TypeMap();

		boolean isVerifiable = false;
		if (classMetaData.getVerifiable()) {
            FieldMetaData seal = classMetaData.getFieldMetaData("_pt_seal");
            if (seal != null) {
                if (seal.getTypeMetaData() != BasicTypeMetaData.get("long"))
                    throw new BuilderException("Expecting long type for _pt_seal");
                // _pt_seal may only sit on the topmost verifiable class of the chain. If A and its
                // subclass B are both verifiable, B declaring _pt_seal is rejected.
                if (getTopVerifiableBaseClass(classMetaData) != classMetaData)
                    throw new BuilderException("Inconsistent class meta data wrt. _pt_seal");
                info.addInterface(VERIFIABLE);
                makeLongField(info, "_pt_seal", 0);
                isVerifiable = true;
            }
        }

		pcfields = toBuilderFields(classMetaData.getFieldsMetaData());
		// The serialVersionUID is computed from info as it stands here: after the _pt_seal changes
		// above, and before the JDO fields, interfaces and methods below.
		buildSerialVersionUID(info);
		if (implementsSerializable(info)) {
			buildWriteObject(info);
		}

		if (!isPersistentBase) {
			if (verboseAnnotation) {
				Builder.verbose(
					new StringBuffer("Class ")
						.append(info.getClassName())
						.append(" extends ")
						.append(baseClassMetaData)
						.toString());
			}
			// Only the first persistent class in a hierarchy declares jdoStateManager and
			// jdoFlags. Subclasses reach them through that class.
			info.addInterface(PERSISTENCE_CAPABLE);
			info.addField(
				"jdoStateManager",
				typeOf(STATE_MANAGER),
				132); // protected transient
			info.addField(
				"jdoFlags",
				"B",
				132); // protected transient
		}

		// Here is where most of the methods are added...

		if (!isPersistentBase) {
			if (!topLevel) {
				buildConstructor(info);
			}
			buildIsPersistent(info);
			buildIsTransactional(info);
			buildIsNew(info);
			buildIsDirty(info);
			buildIsDeleted(info);

			buildMakeDirty(info);
			buildGetPersistenceManager(info);
			buildGetObjectId(info);
			buildGetTransactionalObjectId(info);
			buildReplaceFlags(info);
			buildReplaceFields(info);
			buildProvideFields(info);
			buildCopyFields(info);
			makeLongConstant(info, ENHANCER_VERSION, getEnhancerVersion());
			buildSlotAccessor(info, null, thisClass);

			buildReplaceStateManager(info);
			buildReplaceField(info, null, null);
			buildProvideField(info, null, null);
			buildCopyField(info, null);
			buildPreSerialize(info);
			if (resolveInsideClone)
				buildPreClone(info);

		} else // extends persistent
			{
			if (verboseAnnotation) {
				Builder.verbose(
					new StringBuffer("Class ")
						.append(info.getClassName())
						.append(" extends persistent ")
						.append(baseClassMetaData)
						.toString());
			}
			if (!topLevel) {
				buildConstructorPersBase(info, baseClass);
			}
			final String baseClassJNI = baseClassMetaData.getName().replace('.', '/');
			buildSlotAccessor(info, baseClassJNI, thisClass);
			buildReplaceField(info, baseClassJNI, thisClass);
			buildProvideField(info, baseClassJNI, thisClass);
			buildCopyField(info, baseClassJNI);
			buildCopyFields(info);
		}

		// 26 is private (2) | static (8) | final (16).
		final int privateStaticFinal = 26;

		info.addField("jdoInheritedFieldCount", "I", privateStaticFinal);
		info.addField("jdoFieldNames", "[Ljava/lang/String;", privateStaticFinal);
		info.addField("jdoFieldTypes", "[Ljava/lang/Class;", privateStaticFinal);
		info.addField("jdoFieldFlags", "[B", privateStaticFinal);
		info.addField(
			"jdoPersistenceCapableSuperclass",
			"Ljava/lang/Class;",
			privateStaticFinal);

		buildStaticInitializer(
			info,
			isPersistentBase ? baseClassMetaData.getName().replace('.', '/') : null,
			topLevel);

		buildSuperClone(info);
		buildGetManagedFieldCount(info);
		// thisClass is the top persistent base, which declares jdoFlags and jdoStateManager, so
		// the new instance's fields are set through that class.
		buildNewInstance(info, thisClass.getClassName(), topLevel);
		buildNewObjectIdInstance(info);

		buildCopyKeyFieldsToObjectId(info);
		buildCopyKeyFieldsFromObjectId(info);
		if (isVerifiable)
			buildVerificationMethods(info);
		makeLongConstant(info, PERSISTENT_CLASS_UID, persistentClassUID);
		return true;
	}

	/**
	 * Build the protected constructor taking a StateManager, which calls the
	 * no-args constructor of the superclass.
	 *
	 * @param info The ClassInfo for the current class.
	 */
	private void buildConstructor(ClassInfo info) {
		// Since we are calling <init> first, we do not need jdoStateManager
		// argument here.

		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());

		calloutBlock.ALOAD(0);
		String superClassName = info.getSuperClassName(); 
		calloutBlock.INVOKESPECIAL(info.constant().getMethodRefInfo(superClassName,
				"<init>",
		"()V"));
				
		calloutBlock.RETURN();

		// Slot 1 holds the StateManager argument, which this body does not use, hence two locals.
		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(1);

		_addMethod(
			info,
			calloutBlock,
			"<init>",
			new StringBuffer("(")
				.append(typeOf(STATE_MANAGER))
				.append(")V")
				.toString(),
			4); // protected
	}

	/**
	 * Build the protected constructor taking a StateManager for a class
	 * with a persistent base class.
	 *
	 * @param info The ClassInfo for the current class.
	 * @param base The ClassInfo for the base class.
	 */
	public void buildConstructorPersBase(ClassInfo info, ClassInfo base)
	{
		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());
		calloutBlock.ALOAD(0);
		ConstantMethodRefInfo superInit = null;
		final String superItself = info.getSuperClassName();

		// With ODMG off, a non-inner base was enhanced as top level and has no StateManager
		// constructor, so its no-args constructor is called. Otherwise the StateManager argument
		// is passed on.
		if (!enableODMG && info.isInnerClass() && !base.isInnerClass())
			superInit =
				info
					.constant()
					.getMethodRefInfo(superItself, "<init>", "()V");
		else {
			calloutBlock.ALOAD(1);
			superInit =
				info.constant().getMethodRefInfo(
					superItself,
					"<init>",
					new StringBuffer("(")
						.append(typeOf(STATE_MANAGER))
						.append(")V")
						.toString());
		}

		calloutBlock.INVOKESPECIAL(superInit);
		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"<init>",
			new StringBuffer("(")
				.append(typeOf(STATE_MANAGER))
				.append(")V")
				.toString(),
			4); // protected
	}

	/**
	 * Build the jdoCopyField() method, which copies a field from another object.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName the name of the persistent base class, or null
	 */
	protected void buildCopyField(ClassInfo info, String baseClassName)
	{
		ConstantPool constantPool = info.constant();
		String thisClassName = info.getClassName();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		//source is jdo declarable fields, sinks are switch cases
		int fieldCount = pcfields.length;
		// With no declared fields no switch is emitted, so every field number goes straight to the
		// base call or to the exception.
		if (fieldCount > 0) {
			// The switch key is the absolute field number minus jdoInheritedFieldCount. With 3
			// inherited fields and 2 declared here, field 4 maps to case 1 (pcfields[1]). Field 2
			// gives -1, falls to the default and is handed to the base class.
			calloutBlock.ILOAD(2);
			calloutBlock.GETSTATIC(
				constantPool.getFieldRefInfo(
					info.getClassName(),
					"jdoInheritedFieldCount",
					"I"));
			calloutBlock.ISUB();

			LabelRef deflt = calloutBlock.makeForwardRef();
			LabelRef[] continueLabels = new LabelRef[fieldCount];

			for (int i = 0; i < fieldCount; i++)
				continueLabels[i] = calloutBlock.makeForwardRef();

			calloutBlock.TABLESWITCH(
				0, // low key value
				fieldCount - 1,
				deflt,
				continueLabels);

			for (int i = 0; i < fieldCount; i++) {
				calloutBlock.targetHere(continueLabels[i]); //switch case

				final String fieldName = pcfields[i].getName();
				final String fieldType = pcfields[i].getType();
				final ConstantFieldRefInfo fref =
					constantPool.getFieldRefInfo(
						info.getClassName(),
						fieldName,
						fieldType);

				// this.field = other.field
				calloutBlock.ALOAD(0);
				calloutBlock.ALOAD(1);
				calloutBlock.GETFIELD(fref);
				calloutBlock.PUTFIELD(fref);

				calloutBlock.RETURN();
			}

			calloutBlock.targetHere(deflt); //default...
		} //end if(fcount > 0)

		// Numbers not declared here belong to a persistent base, so they are passed up through
		// INVOKESPECIAL. A class without a persistent base raises JDOFatalInternalException
		// instead.
		if (baseClassName != null) {
			ConstantMethodRefInfo mref =
				constantPool.getMethodRefInfo(
					baseClassName,
					"jdoCopyField",
					new StringBuffer("(")
						.append(typeOf(baseClassName))
						.append("I)V")
						.toString());
			calloutBlock.ALOAD(0);
			calloutBlock.ALOAD(1);
			calloutBlock.ILOAD(2);
			calloutBlock.INVOKESPECIAL(mref);
		} else {
			//throw a new JDOFatalInternalException
			makeThrow(
				info,
				calloutBlock,
				"JDOFatalInternalException",
				"Illegal Field");
		}

		calloutBlock.RETURN();
		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"jdoCopyField",
			new StringBuffer("(")
				.append(typeOf(info.getClassName()))
				.append("I)V")
				.toString(),
			4); // protected
	}

	/**
	 * Build the jdoCopyFields() method which copies fields this class declares
	 * from a source object.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildCopyFields(ClassInfo info)
	{
		//structure:
		//
		//for (ix = 0; ix < fieldIndexArray.length; ix++)
		//  this.jdoCopyField((ThisClass) s, fieldIndexArray[ix]);
		ConstantPool constantPool = info.constant();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantMethodRefInfo mref =
			constantPool.getMethodRefInfo(
				info.getClassName(),
				"jdoCopyField",
				new StringBuffer("(")
					.append(typeOf(info.getClassName()))
					.append("I)V")
					.toString());

		// Slot 1 is the source object, cast to this class on every pass, slot 2 is the field
		// number array and slot 3 the loop index.
		calloutBlock.ICONST(0); // push int-literal zero
		final short loopIValOffset = 3;
		calloutBlock.ISTORE(loopIValOffset);

		LabelRef cond = calloutBlock.makeForwardRef();
		// Jumping to the condition first means an empty array makes no calls. A null array fails
		// at ARRAYLENGTH.
		calloutBlock.GOTO(cond);

		LabelRef bodyStart = calloutBlock.makeBackwardRef();

		// this.jdoCopyField(s, fieldIndexArray[ix]);
		calloutBlock.ALOAD(0); //this
		calloutBlock.ALOAD(1); //s
		calloutBlock.CHECKCAST(info.constant().getClassInfo(info.getClassName()));
		calloutBlock.ALOAD(2); //fieldIndexArray
		calloutBlock.ILOAD(loopIValOffset); //ix
		calloutBlock.IALOAD();

		calloutBlock.INVOKEVIRTUAL(mref);

		calloutBlock.IINC(loopIValOffset, (short) 1); // increment ix
		calloutBlock.targetHere(cond);
		calloutBlock.ILOAD(loopIValOffset); // push ix
		calloutBlock.ALOAD(2); // push fieldIndexArray
		calloutBlock.ARRAYLENGTH(); // fieldIndexArray.length
		calloutBlock.IF_ICMPLT(bodyStart); // ix.lt.fieldIndexArray.length  body

		calloutBlock.RETURN(); // fall through from the IF_ICMPLT

		calloutBlock.setMaxLocals(4);
		calloutBlock.setMaxStack(8);

		_addMethod(
			info,
			calloutBlock,
			"jdoCopyFields",
			"(Ljava/lang/Object;[I)V",
			1); // public
	}

	/**
	 * Build the jdoCopyKeyFieldsFromObjectId() methods.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildCopyKeyFieldsFromObjectId(ClassInfo info)
	{
		simplyReturn(
			info,
			"jdoCopyKeyFieldsFromObjectId",
			"(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldConsumer;Ljava/lang/Object;)V");
		simplyReturn(
			info,
			"jdoCopyKeyFieldsFromObjectId",
			"(Ljava/lang/Object;)V");
	}

	/**
	 * Build the jdoCopyKeyFieldsToObjectId() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildCopyKeyFieldsToObjectId(ClassInfo info)
	{
		simplyReturn(
			info,
			"jdoCopyKeyFieldsToObjectId",
			"(Ljavax/jdo/spi/PersistenceCapable$ObjectIdFieldSupplier;Ljava/lang/Object;)V");
		simplyReturn(
			info,
			"jdoCopyKeyFieldsToObjectId",
			"(Ljava/lang/Object;)V");
	}

	/**
	 * Build the getEnhancerVersion() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildGetEnhancerVersion(ClassInfo info)
	{
		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());

		// A long constant takes two stack slots, hence a max stack of 2.
		calloutBlock.LDC(getEnhancerVersion());
		calloutBlock.setMaxLocals(1);
		calloutBlock.setMaxStack(2);
		calloutBlock.LRETURN();

		_addMethod(info, calloutBlock,
			"getEnhancerVersion",
			"()J",
			1); // public
	}

	/**
	 * Build the jdoGetManagedFieldCount() method
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildGetManagedFieldCount(ClassInfo info)
	{
		ConstantPool constantPool = info.constantPool();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		// The count of fields declared here is fixed at enhancement time and added to the
		// inherited count: 2 declared over 3 inherited gives 5. It is static, so a subclass's
		// static initializer can call it on its base.
		calloutBlock.ICONST(pcfields.length);
		calloutBlock.GETSTATIC(
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoInheritedFieldCount",
				"I"));
		calloutBlock.IADD();
		calloutBlock.IRETURN();
		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"jdoGetManagedFieldCount",
			"()I",
			12); // protected static
	}

	/**
	* Build the jdoGetObjectId() method.
	*
	* @param info the ClassInfo for the class
	*/
	protected void buildGetObjectId(ClassInfo info)
	{
		makeSimpleJDOgetObj(
			info,
			"jdoGetObjectId",
			"getObjectId",
			typeOf("java/lang/Object"));
	}

	/**
	 * Build the jdoGetPersistenceManager() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildGetPersistenceManager(ClassInfo info)
	{
		makeSimpleJDOgetObj(
			info,
			"jdoGetPersistenceManager",
			"getPersistenceManager",
			typeOf(PERSISTENCE_MANAGER));
	}

	/**
	 * Build the getPersistentClassUID() method.
	 *
	 * @param info the ClassInfo for the class whose UID is computed
	 * @param base the ClassInfo the method is added to
	 */
	protected void buildGetPersistentClassUID(ClassInfo info, ClassInfo base)
	{
		GeneratedMethod calloutBlock = new GeneratedMethod(base.constant());

		// The UID is computed from info, but the method is added to base using base's constant
		// pool.
		calloutBlock.LDC(getPersistentClassUID(info));

		calloutBlock.setMaxLocals(1);
		calloutBlock.setMaxStack(2);
		calloutBlock.LRETURN();

		_addMethod(
			base,
			calloutBlock,
			"getPersistentClassUID",
			"()J",
			1); // public
	}

	/**
	 * Build the ptGetStateManager() which returns the
	 * StateManager associated with this object.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildGetStateManager(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		calloutBlock.ARETURN();
		calloutBlock.setMaxLocals(1);
		calloutBlock.setMaxStack(1);

		_addMethod(
			info,
			calloutBlock,
			"ptGetStateManager",
			new StringBuffer("()").append(typeOf(STATE_MANAGER)).toString(),
			17); // public final
	}

	/**
	 * Build the jdoGetTransactionalObjectId() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildGetTransactionalObjectId(ClassInfo info)
	{
		makeSimpleJDOgetObj(
			info,
			"jdoGetTransactionalObjectId",
			"getTransactionalObjectId",
			typeOf("java/lang/Object"));
	}

	/**
	 * Build the jdoIsDeleted() method, which returns true if this object
	 * is marked as deleted in the underlying data source.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildIsDeleted(ClassInfo info)
	{
		makeSimpleJDOis(info, "jdoIsDeleted", "isDeleted");
	}

	/**
	 * Build the jdoIsDirty() method, which returns true if this object
	 * is marked as dirty.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildIsDirty(ClassInfo info)
	{
		makeSimpleJDOis(info, "jdoIsDirty", "isDirty");
	}

	/**
	 * Build the jdoIsNew() method, which returns true if this object
	 * is new.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildIsNew(ClassInfo info)
	{
		makeSimpleJDOis(info, "jdoIsNew", "isNew");
	}

	/**
	 * Build the jdoIsPersistent() method, which returns true if this object
	 * is persistent.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildIsPersistent(ClassInfo info)
	{
		makeSimpleJDOis(info, "jdoIsPersistent", "isPersistent");
	}

	/**
	 * Build the jdoIsTransactional() method, which returns true if this object
	 * is transactional.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildIsTransactional(ClassInfo info)
	{
		makeSimpleJDOis(info, "jdoIsTransactional", "isTransactional");
	}

	/**
	 * Build the jdoMakeDirty(String) method.  This marks the given field
	 * as dirty in the underlying store.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildMakeDirty(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		calloutBlock.ALOAD(0); // (this)
		calloutBlock.GETFIELD(fref); // jdoStateManager
		LabelRef calloutEnd = calloutBlock.makeForwardRef();
		// With no state manager the call does nothing.
		calloutBlock.IFNONNULL(calloutEnd); // skip the return if not null

		calloutBlock.RETURN(); // return if null

		calloutBlock.targetHere(calloutEnd); // branch to here

		calloutBlock.ALOAD(0); // (this)
		calloutBlock.GETFIELD(fref); // jdoStateManager
		calloutBlock.ALOAD(0); // this
		calloutBlock.ALOAD(1); // fieldname

		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				"makeDirty",
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append("Ljava/lang/String;)V")
					.toString()),
			3);
		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"jdoMakeDirty",
			"(Ljava/lang/String;)V",
			17); // public final
	}

	/**
	* Build the MetaData for the given class.
	*
	* @param info The ClassInfo for the class
	* @param config The GlobalMetaData from the project file
	* @return always null; no meta-class is generated.
	*/
	public ClassInfo buildMetaClass(ClassInfo info, GlobalMetaData config)
	{
		return null;
	}

	/**
	 * Build the jdoNewInstance() methods which construct an instance
	 * for the given class.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName The name of the top persistent base class
	 * @param internal Flag indicating whether the no-args constructor is used
	 */
	protected void buildNewInstance(ClassInfo info, String baseClassName, boolean internal)
	{
		makeBuildNewInstance(info, true, baseClassName, internal);
		makeBuildNewInstance(info, false, baseClassName, internal);
	}

	/**
	 * Build the jdoNewObjectIdInstance() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildNewObjectIdInstance(ClassInfo info)
	{
		simplyReturnNull(info, "jdoNewObjectIdInstance", "()Ljava/lang/Object;");
		simplyReturnNull(
		info,
		"jdoNewObjectIdInstance",
		"(Ljava/lang/String;)Ljava/lang/Object;");
	}

	/**
	 * Build the jdoPreClone() method
	 *
	 * @param info the ClassInfo for the class
	 */
	private void buildPreClone(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo jdoFlags =
			constantPool.getFieldRefInfo(info.getClassName(), "jdoFlags", "B");
		// Only positive flags with a non-null state manager reach the isLoaded call for field 0.
		calloutBlock.ALOAD(0); // this
		calloutBlock.GETFIELD(jdoFlags);
		LabelRef in = calloutBlock.makeForwardRef();
		calloutBlock.IFGT(in);
		calloutBlock.RETURN();
		calloutBlock.targetHere(in);
		calloutBlock.ALOAD(0); // this
		calloutBlock.GETFIELD(
		constantPool.getFieldRefInfo(info.getClassName(), "jdoStateManager",
				typeOf("javax/jdo/spi/StateManager")));
		calloutBlock.ASTORE(1);
		calloutBlock.ALOAD(1); // stateManager
		LabelRef notNull = calloutBlock.makeForwardRef();
		calloutBlock.IFNONNULL(notNull);
		calloutBlock.RETURN();
		calloutBlock.targetHere(notNull);
		calloutBlock.ALOAD(1); // stateManager
		calloutBlock.ALOAD(0); // this
		calloutBlock.ICONST(0);
		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo("javax/jdo/spi/StateManager", 
				"isLoaded",
					new StringBuffer("(")
						.append(typeOf("javax/jdo/spi/PersistenceCapable"))
						.append("I)Z").toString()), 3);

		calloutBlock.ISTORE((short) 2); // isLoaded result is not used further
		calloutBlock.RETURN();
		
		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(4);
		_addMethod(
		info,
		calloutBlock,
		"jdoPreClone",
		"()V",
		20); // protected final
	}

	/**
	 * Build the jdoPreSerialize() method, which tells the StateManager that the
	 * given object is about to be serialized.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildPreSerialize(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		// return if null
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		LabelRef bodyStart = calloutBlock.makeForwardRef();
		calloutBlock.IFNONNULL(bodyStart);
		calloutBlock.RETURN();
		calloutBlock.targetHere(bodyStart);

		// jdoStateManager.preSerialize(this);
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		calloutBlock.ALOAD(0);
		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				"preSerialize",
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append(")V")
					.toString()),
			2);

		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);

		_addMethod(info, calloutBlock,
			"jdoPreSerialize",
			"()V",
			20); // protected final
	}

	/**
	 * Build the jdoProvideField() methods, which provides a specific field
	 * to the StateManager.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName The name of the base parent class
	 * @param base the ClassInfo declaring jdoStateManager, or null for this class
	 */
	protected void buildProvideField(ClassInfo info, String baseClassName, ClassInfo base)
	{
		ConstantPool constantPool = info.constant();
		String thisClassName = info.getClassName();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		//source is jdo declarable fields, sinks are switch cases
		int fieldCount = pcfields.length;
		if (fieldCount > 0) {
			// Same mapping as jdoCopyField: the absolute number minus jdoInheritedFieldCount
			// selects pcfields. Numbers outside 0..fieldCount-1 reach the default branch.
			calloutBlock.ILOAD(1);
			calloutBlock.GETSTATIC(
				constantPool.getFieldRefInfo(
					info.getClassName(),
					"jdoInheritedFieldCount",
					"I"));
			calloutBlock.ISUB();

			LabelRef deflt = calloutBlock.makeForwardRef();
			LabelRef[] continueLabels = new LabelRef[fieldCount];

			for (int i = 0; i < fieldCount; i++)
				continueLabels[i] = calloutBlock.makeForwardRef();

			calloutBlock.TABLESWITCH(
				0, 
				fieldCount - 1, //low vs. high
				deflt,
				continueLabels);

			for (int i = 0; i < fieldCount; i++) {
				calloutBlock.targetHere(continueLabels[i]); //switch case

				calloutBlock.ALOAD(0);
				calloutBlock.GETFIELD(getJdoStateManager(info, base));

				calloutBlock.ALOAD(0);
				calloutBlock.ILOAD(1);

				final String fieldName = pcfields[i].getName();
				final String fieldType = pcfields[i].getType();
				final ConstantFieldRefInfo fref =
					constantPool.getFieldRefInfo(
						info.getClassName(),
						fieldName,
						fieldType);

				calloutBlock.ALOAD(0);
				calloutBlock.GETFIELD(fref);
				
				JDOFieldType jft = pcfields[i].getBuilderType();
				// The count is the slot size of the receiver, this, the field number and the
				// value. That is 4 for one-slot values and 5 when stackIncr is 1 for long and
				// double.
				calloutBlock.INVOKEINTERFACE(
					constantPool
						.getInterfaceMethodRefInfo(
							STATE_MANAGER,
							jft.smProvidedMethod(),
							jft.smProvidedSignature()), 
						4 + jft.stackIncr());

				calloutBlock.RETURN();
			}

			calloutBlock.targetHere(deflt); //default...
		} //end if(fcount > 0)

		if (baseClassName != null) {
			ConstantMethodRefInfo mref =
				constantPool.getMethodRefInfo(
					baseClassName,
					"jdoProvideField",
					"(I)V");
			calloutBlock.ALOAD(0);
			calloutBlock.ILOAD(1);
			calloutBlock.INVOKESPECIAL(mref);
		} else {
			//throw a new JDOFatalInternalException
			makeThrow(
				info,
				calloutBlock,
				"JDOFatalInternalException",
				"Illegal Field");
		}

		calloutBlock.RETURN();
		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(7);

		_addMethod(
			info,
			calloutBlock,
			"jdoProvideField",
			"(I)V",
			1); // public
	}

	/**
	 * Build the jdoProvideFields() method which provides all fields
	 * for a given object.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildProvideFields(ClassInfo info)
	{
		makeLoopOverFields(info, "jdoProvideField", "jdoProvideFields");
	}

	/**
	 * Build the jdoReplaceField() method, which replaces a given field with
	 * the value stored in the StateManager.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName The name of the base parent class
	 * @param base the ClassInfo declaring jdoStateManager, or null for this class
	 */
	protected void buildReplaceField(ClassInfo info, String baseClassName, ClassInfo base)
	{
		ConstantPool constantPool = info.constant();
		String thisClassName = info.getClassName();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		//source is jdo declarable fields, sinks are switch cases
		int fieldCount = pcfields.length;
		if (fieldCount > 0) {
			// Same mapping as jdoProvideField: the absolute number minus jdoInheritedFieldCount
			// picks the case, and anything outside the declared range goes to the default branch.
			calloutBlock.ILOAD(1);
			calloutBlock.GETSTATIC(
				constantPool.getFieldRefInfo(
					info.getClassName(),
					"jdoInheritedFieldCount",
					"I"));
			calloutBlock.ISUB();

			LabelRef deflt = calloutBlock.makeForwardRef();
			LabelRef[] continueLabels = new LabelRef[fieldCount];

			for (int i = 0; i < fieldCount; i++)
				continueLabels[i] = calloutBlock.makeForwardRef();

			calloutBlock.TABLESWITCH(
				0,
				fieldCount - 1, //low vs. high
				deflt,
				continueLabels);

			for (int i = 0; i < fieldCount; i++) {
				calloutBlock.targetHere(continueLabels[i]); //switch case

				// this is pushed first as the PUTFIELD target, beneath the state manager call's
				// arguments.
				calloutBlock.ALOAD(0);

				calloutBlock.ALOAD(0);
				calloutBlock.GETFIELD(getJdoStateManager(info, base));
				// jdoStateManager
				calloutBlock.ALOAD(0); // this
				calloutBlock.ILOAD(1); //field number to replace

				final String fieldName = pcfields[i].getName();
				final String fieldType = pcfields[i].getType();
				final ConstantFieldRefInfo fref =
					constantPool.getFieldRefInfo(
						info.getClassName(),
						fieldName,
						fieldType);

				//replace the entry
				JDOFieldType jft = pcfields[i].getBuilderType();
				calloutBlock.INVOKEINTERFACE(
					constantPool
						.getInterfaceMethodRefInfo(
							STATE_MANAGER,
							jft.smReplacingMethod(),
							jft.smReplacingSignature()), 3);

				//cast return type to actual type
				if (jft.smReplacingSignature().indexOf("Ljava/lang/Object;") >= 0) {
					String returnType = fieldType.charAt(0) == '[' ?
						(fieldType) :
						(fieldType.substring(1, fieldType.length() - 1));
					if (!returnType.equals("java/lang/Object"))
						calloutBlock.CHECKCAST(constantPool.getClassInfo(returnType));
				}

				// store the replaced value
				calloutBlock.PUTFIELD(fref);
				calloutBlock.RETURN();
			}

			calloutBlock.targetHere(deflt); //default...
		} //end if(fcount > 0)

		if (baseClassName != null) {
			ConstantMethodRefInfo mref =
				constantPool.getMethodRefInfo(
					baseClassName,
					"jdoReplaceField",
					"(I)V");
			calloutBlock.ALOAD(0);
			calloutBlock.ILOAD(1);
			calloutBlock.INVOKESPECIAL(mref);
		} else {
			//throw a new JDOFatalInternalException
			makeThrow(
				info,
				calloutBlock,
				"JDOFatalInternalException",
				"Illegal Field");
		}

		calloutBlock.RETURN();
		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"jdoReplaceField",
			"(I)V",
			1); // public
	}

	/**
	 * Build the jdoReplaceFields(int[]) method which replaces the given fields
	 * for the given class.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildReplaceFields(ClassInfo info)
	{
		makeLoopOverFields(info, "jdoReplaceField", "jdoReplaceFields");
	}

	/**
	 * Build the jdoReplaceFlags() method.  This method is called by the
	 * StateManager as needed.  It replaces jdoFlags with the value
	 * supplied by the StateManager.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildReplaceFlags(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo smfref =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));
		ConstantFieldRefInfo jdoFlags =
			constantPool.getFieldRefInfo(info.getClassName(), "jdoFlags", "B");

		// check stateManager for null value
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(smfref);
		LabelRef calloutBegin = calloutBlock.makeForwardRef();

		calloutBlock.IFNONNULL(calloutBegin);
		calloutBlock.RETURN();

		calloutBlock.targetHere(calloutBegin);
		// this is pushed first as the PUTFIELD target for the flags returned by replacingFlags.
		calloutBlock.ALOAD(0);

		// put this.jdoFlags = stateManager.replacingFlags((PersistenceCapable) this);
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(smfref); // jdoStateManager
		calloutBlock.ALOAD(0); // this

		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				"replacingFlags",
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append(")B")
					.toString()),
			2 );
		calloutBlock.PUTFIELD(jdoFlags);
		calloutBlock.RETURN();
		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			"jdoReplaceFlags",
			"()V",
			17); // public final
	}

	/**
	 * Build the jdoReplaceStateManager() method, which replaces the
	 * current StateManager with the new one.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildReplaceStateManager(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		LabelRef blockstart = calloutBlock.makeForwardRef();
		// A current state manager decides its own replacement through replacingStateManager. Only
		// an assignment while the field is null goes through
		// JDOImplHelper.checkAuthorizedStateManager, which may throw SecurityException.
		calloutBlock.IFNULL(blockstart);

		// this is pushed first as the PUTFIELD target, beneath the arguments of the call whose
		// result is stored.
		calloutBlock.ALOAD(0);

		// put this.jdoStateManager = stateManager.replacingStateManager(
		//     (PersistenceCapable) this, stateManager);
		//
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		calloutBlock.ALOAD(0);
		calloutBlock.ALOAD(1);

		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				"replacingStateManager",
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append(typeOf(STATE_MANAGER))
					.append(")")
					.append(typeOf(STATE_MANAGER))
					.toString()),
			3);
		calloutBlock.PUTFIELD(fref);

		calloutBlock.RETURN();

		calloutBlock.targetHere(blockstart);
		calloutBlock.ALOAD(1);

		// call checkAuthorizedStateManager(...)
		calloutBlock.INVOKESTATIC(
			constantPool.getMethodRefInfo(
				"javax/jdo/spi/JDOImplHelper",
				"checkAuthorizedStateManager",
				"(Ljavax/jdo/spi/StateManager;)V"));

		calloutBlock.ALOAD(0);
		calloutBlock.ALOAD(1);
		calloutBlock.PUTFIELD(fref);
		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(5);

		final String[] exceptions = new String[] { "java/lang/SecurityException" };
		// 49 is public (1) | final (16) | synchronized (32), so replacing the state manager is
		// serialized on the instance.
		_addMethod(
			info,
			calloutBlock,
			"jdoReplaceStateManager",
			new StringBuffer("(").append(typeOf(STATE_MANAGER)).append(")V").toString(),
			49, // public final synchronized
			exceptions);
	}

	/**
	 * Build the static for the serialVersionUID field, if not already declared.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildSerialVersionUID(ClassInfo info)
	{
		// An existing serialVersionUID is kept, and only classes without one get a computed value.
		final Enumeration flds = info.getFields().elements();
		while (flds.hasMoreElements())
			if (((FieldInfo) flds.nextElement()).getName().equals(SERIAL_VERSION_UID))
				return;

		makeLongConstant(info, SERIAL_VERSION_UID, UIDRoutines.computeSerialVersionUID(info));
	}

	/**
	 * Build the getter/setter routines for all persistent fields.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName The name of the base parent class
	 * @param base the ClassInfo declaring jdoFlags and jdoStateManager
	 */
	protected void buildSlotAccessor(ClassInfo info,
		String baseClassName,
		ClassInfo base)
	{
		ConstantPool constantPool = info.constantPool();
		int fieldcount = pcfields.length;

		// jdoFlags and jdoStateManager are resolved against base, the class declaring them, even
		// when enhancing a subclass.
		ConstantFieldRefInfo frefFlags =
			info.constant().getFieldRefInfo(
				base.getClassName(),
				"jdoFlags",
				"B");
		ConstantFieldRefInfo frefStateManager =
			info.constant().getFieldRefInfo(
				base.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		ConstantInterfaceMethodRefInfo isLoaded =
			info.constant().getInterfaceMethodRefInfo(
				STATE_MANAGER,
				"isLoaded",
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append("I)Z")
					.toString());

		// build getter and setter methods
		for (int i = 0; i < fieldcount; i++) {
			makeCheckedGetter(
				info,
				pcfields[i],
				i,
				frefFlags,
				frefStateManager,
				isLoaded);
			makeCheckedSetter(
				info,
				pcfields[i],
				i,
				frefFlags,
				frefStateManager,
				isLoaded);
		}
	}

	/**
	 * Build the static initializer for the given class.
	 * This is a delicate process which involves calling jdoGetManagedFieldCount
	 * for the parent class.
	 *
	 * @param info the ClassInfo for the class
	 * @param baseClassName The name of the base parent class
	 * @param internal Flag indicating whether the no-args constructor is used
	 */
	private void buildStaticInitializer(ClassInfo info, String baseClassName, boolean internal)
	{
		ConstantPool constantPool = info.constant();

		// Build the static initializer to populate the stateField arrays

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);
		// jdoInheritedFieldCount is set first because the accessors and the field switches all
		// offset by it. A persistent base supplies its own managed count, and a root class starts
		// at 0.
		if (baseClassName != null) {
			ConstantMethodRefInfo superMgfc =
				constantPool.getMethodRefInfo(
					baseClassName,
					"jdoGetManagedFieldCount",
					"()I");
			calloutBlock.INVOKESTATIC(superMgfc);
		} else
			calloutBlock.ICONST(0);

		ConstantFieldRefInfo fref =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoInheritedFieldCount",
				"I");
		calloutBlock.PUTSTATIC(fref);

		// an existing static initializer is renamed and called from here
		if (checkForMethod(info, "<clinit>", "()V", "_pt_staticInit")) {
			// Since Java 9 only <clinit> may set a static final field, so the fields that the
			// renamed initializer sets lose their final flag.
			for (Enumeration e = info.getFields().elements(); e.hasMoreElements();) {
				FieldInfo field = (FieldInfo) e.nextElement();
				if ((field.getAccessFlags() & 0x18) == 0x18
					&& !field.getName().equals(SERIAL_VERSION_UID))
					field.setAccessFlags(field.getAccessFlags() & ~0x10);
			}
			calloutBlock.INVOKESTATIC(
				constantPool.getMethodRefInfo(info.getClassName(),
					"_pt_staticInit",
					"()V"));
		}

		int fieldcount = pcfields.length;

		//store fieldnames (String[])
		calloutBlock.ICONST(fieldcount);
		calloutBlock.ANEWARRAY(constantPool.getClassInfo("java/lang/String"));

		for (int i = 0; i < fieldcount; i++) {
			calloutBlock.DUP();
			calloutBlock.ICONST(i);
			calloutBlock.LDC(pcfields[i].getName());
			calloutBlock.AASTORE();
		}

		ConstantFieldRefInfo namesFieldRef =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoFieldNames",
				"[Ljava/lang/String;");
		calloutBlock.PUTSTATIC(namesFieldRef);

		//store fieldtypes (Class[])
		calloutBlock.ICONST(fieldcount);
		calloutBlock.ANEWARRAY(constantPool.getClassInfo("java/lang/Class"));
		for (int i = 0; i < fieldcount; i++) {
			calloutBlock.DUP();
			calloutBlock.ICONST(i);

			JDOFieldType jft = pcfields[i].getBuilderType();
			// Primitive types push the wrapper's TYPE field, for example java/lang/Integer.TYPE
			// for int. Other types go through the cached Class.forName helper.
			if (jft.isBaseType()) {
				calloutBlock.GETSTATIC(
					constantPool.getFieldRefInfo(
						jft.getTypeClass(),
						"TYPE",
						"Ljava/lang/Class;"));
			} else
				getStaticClass(info, calloutBlock, pcfields[i].getType());

			calloutBlock.AASTORE();
		}
		ConstantFieldRefInfo typesFieldRef =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoFieldTypes",
				"[Ljava/lang/Class;");
		calloutBlock.PUTSTATIC(typesFieldRef);

		//store fieldflags (byte[])
		calloutBlock.ICONST(fieldcount);

		// NEWARRAY is given java.lang.Byte to select byte elements. The Class is looked up once
		// and kept in byteClass.
		calloutBlock
			.NEWARRAY(
				byteClass != null ?
					byteClass :
					(byteClass = loadClass("java.lang.Byte")));
		for (int i = 0; i < fieldcount; i++) {
			calloutBlock.DUP();
			calloutBlock.ICONST(i);
			calloutBlock.ICONST(pcfields[i].getFlags());
			calloutBlock.BASTORE();
		}
		ConstantFieldRefInfo flagsFieldRef =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoFieldFlags",
				"[B");
		calloutBlock.PUTSTATIC(flagsFieldRef);

		//store persistence capable superclass
		if (baseClassName != null)
			getStaticClass(info, calloutBlock, typeOf(baseClassName));
		else
			calloutBlock.ACONST_NULL();

		ConstantFieldRefInfo pcSuperClass =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				"jdoPersistenceCapableSuperclass",
				"Ljava/lang/Class;");
		calloutBlock.PUTSTATIC(pcSuperClass);

		// call to JDOImplHelper.registerClass

		getStaticClass(info, calloutBlock, typeOf(info.getClassName()));
		calloutBlock.GETSTATIC(namesFieldRef);
		calloutBlock.GETSTATIC(typesFieldRef);
		calloutBlock.GETSTATIC(flagsFieldRef);
		calloutBlock.GETSTATIC(pcSuperClass);

		// prototype instance, or null for abstract classes
		if (!info.isAbstract()) {
			createNewObjectCode(info, calloutBlock, internal);
		} else {
			calloutBlock.ACONST_NULL();
		}

		calloutBlock.INVOKESTATIC(
			constantPool.getMethodRefInfo(
				"javax/jdo/spi/JDOImplHelper",
				"registerClass",
				"(Ljava/lang/Class;[Ljava/lang/String;[Ljava/lang/Class;[BLjava/lang/Class;"
					+ "Ljavax/jdo/spi/PersistenceCapable;)V"));

		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(9);

		_addMethod(
			info,
			calloutBlock,
			"<clinit>",
			"()V",
			8); // static
	}

	/**
	 * Build the jdoSuperClone() method, which calls super.clone() and
	 * resets jdoFlags and jdoStateManager of the copy.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildSuperClone(ClassInfo info)
	{
		ConstantPool constantPool = info.constantPool();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);
		String thisclass = info.getClassName();
		String superclass = info.getSuperClassName();

		// With resolveInsideClone set, jdoPreClone runs on the original before super.clone().
		if (resolveInsideClone) {

			calloutBlock.ALOAD(0);
			calloutBlock.INVOKEVIRTUAL(
				constantPool.getMethodRefInfo(
					thisclass,
					"jdoPreClone",
					"()V"));
		}

		calloutBlock.ALOAD(0);
		calloutBlock.INVOKESPECIAL(
			constantPool.getMethodRefInfo(
				superclass,
				"clone",
				"()Ljava/lang/Object;"));

		calloutBlock.CHECKCAST(constantPool.getClassInfo(info.getClassName()));
		calloutBlock.ASTORE(1);

		// The clone is detached, with flags 0 and a null state manager, so it does not share the
		// original's manager.
		calloutBlock.ALOAD(1);
		calloutBlock.ICONST(0);
		calloutBlock.PUTFIELD(
			constantPool.getFieldRefInfo(thisclass, "jdoFlags", "B"));

		calloutBlock.ALOAD(1);
		calloutBlock.ACONST_NULL();
		calloutBlock.PUTFIELD(
			constantPool.getFieldRefInfo(thisclass, "jdoStateManager", typeOf(STATE_MANAGER)));

		calloutBlock.ALOAD(1);
		calloutBlock.ARETURN();
		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(2);

		_addMethod(
			info,
			calloutBlock,
			SUPER_CLONE,
			"()Ljava/lang/Object;",
			2); // private
	}

	/**
	 * Build verification method for classes that can become sealed.
	 *
	 * @param info The ClassInfo for the class.
	 */
	private void buildVerificationMethods(ClassInfo info)
	{
		ConstantPool constantPool = info.constant();

		{
			ConstantFieldRefInfo fref =
				info.constant().getFieldRefInfo(
					info.getClassName(),
					"_pt_seal",
					"J");

			GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

			calloutBlock.ALOAD(0);
			calloutBlock.GETFIELD(fref);
			calloutBlock.LRETURN();

			calloutBlock.setMaxLocals(1);
			calloutBlock.setMaxStack(2);

			_addMethod(
				info,
				calloutBlock,
				"GetSeal",
				"()J",
				17); // public final
		}

		{
			ConstantFieldRefInfo fref =
				constantPool.getFieldRefInfo(
					info.getClassName(),
					"_pt_seal",
					"J");

			GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

			calloutBlock.ALOAD(0);
			calloutBlock.LLOAD(1);
			calloutBlock.PUTFIELD(fref);

			calloutBlock.RETURN();

			calloutBlock.setMaxLocals(3);
			calloutBlock.setMaxStack(3);

			_addMethod(
				info,
				calloutBlock,
				"SetSeal",
				"(J)V",
				17); // public final
		}
	}

	/**
	 * Build the writeObject() method.
	 *
	 * @param info the ClassInfo for the class
	 */
	protected void buildWriteObject(ClassInfo info)
	{
		final ConstantPool constantPool = info.constantPool();

		// An existing writeObject is renamed to _pt_writeObject and called after jdoPreSerialize.
		// Without one, defaultWriteObject is used.
		final boolean generateCallUser =
			checkForMethod(
				info,
				"writeObject",
				WRITE_OBJECT_DESCRIPTION,
				USER_WRITE_OBJECT);

		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());

		final String thisClass = info.getClassName();

		calloutBlock.ALOAD(0);
		// jdoPreSerialize runs first, so the state manager is told before any field is written.
		calloutBlock.INVOKEVIRTUAL(
			constantPool.getMethodRefInfo(thisClass, PRE_SERIALIZE, "()V"));

		if (generateCallUser) {
			calloutBlock.ALOAD(0);
			calloutBlock.ALOAD(1);
			calloutBlock.INVOKEVIRTUAL(
				constantPool.getMethodRefInfo(
					thisClass,
					USER_WRITE_OBJECT,
					WRITE_OBJECT_DESCRIPTION));
		} else {
			calloutBlock.ALOAD(1);
			calloutBlock.INVOKEVIRTUAL(
				constantPool.getMethodRefInfo(
					"java/io/ObjectOutputStream",
					"defaultWriteObject",
					"()V"));
		}

		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);
		calloutBlock.RETURN();

		final String[] writeObjectExceptions = new String[] { "java/io/IOException" };

		_addMethod(
			info,
			calloutBlock,
			"writeObject",
			WRITE_OBJECT_DESCRIPTION,
			2, // private
			writeObjectExceptions);
	}

	/**
	 * Check whether the given class must be skipped: classes in the
	 * com/midaza/odmg package and classes that already declare jdoNewInstance.
	 * Enables debug info if the class carries it.
	 */
	private boolean checkForDebugAndEnhancement(ClassInfo info)
	{
		final SlotMethodCheck check = checkMethods(info);
		if (check.hasDebugInfo())
			enableDebugInfo();

		return info.getClassName().startsWith("com/midaza/odmg")
			|| check.slotMethodFound();
	}

	/**
	 * Check for the given method in the class with both the method name and
	 * descriptor.
	 *
	 * @param info the ClassInfo for the class to check
	 * @param name the name of the desired method
	 * @param descriptor the descriptor of the desired method
	 * @return true if method is found in the class
	 */
	public boolean checkForMethod(ClassInfo info, String name, String descriptor)
	{
		return checkForMethod(info, name, descriptor, null);
	}

	/**
	 * Check for the given method in the class with both the method name and
	 * descriptor.
	 *
	 * @param info the ClassInfo for the class to check
	 * @param name the name of the desired method
	 * @param descriptor the descriptor of the desired method
	 * @param alternativeName the alternative name to substitute for `name'
	 * @return true if method is found in the class
	 */
	public boolean checkForMethod(ClassInfo info,
		String name,
		String descriptor,
		String alternativeName)
	{
		final Enumeration methods = info.getMethods().elements();
		while (methods.hasMoreElements()) {
			final MethodInfo method = (MethodInfo) methods.nextElement();
			// Only the first method matching both name and descriptor is handled.
			if (method.getName().equals(name) && method.getType().equals(descriptor))
				if (alternativeName != null) {
					// Renaming in place frees the original name for a generated method with the
					// same descriptor, so it must happen before that method is added.
					method.setName(alternativeName);
					return true;
				} else
					return true;
		}

		return false;
	}

	/**
	 * Scan for methods required by both the enhancement and debugging operations
	 * of this stage.
	 *
	 * @param info the ClassInfo for the class to check
	 */
	private static SlotMethodCheck checkMethods(ClassInfo info)
	{
		final SlotMethodCheck smc = new SlotMethodCheck("jdoNewInstance");
		info.visit(smc);
		return smc;
	}

	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exc) {
			// A missing class is rethrown as NoClassDefFoundError with the same message.
			throw new NoClassDefFoundError(exc.getMessage());
		}
	}

	private static String classGetterField(String className)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("jdo$class$");
		sb.append(
			className.replace('/', '$').replace('.', '$').replace(';', '_').replace(
				'[',
				'$'));
		return sb.toString();
	}

	/**
	 * Create a new object of the given class.
	 *
	 * @param info the ClassInfo for the class to create
	 * @param calloutBlock the method the code is added to
	 * @param internal true to use the no-args constructor, false to use the
	 * StateManager constructor with a null argument
	 */
	private void createNewObjectCode(ClassInfo info, GeneratedMethod calloutBlock, boolean internal)
	{
		ConstantPool constantPool = info.constant();
		String className = info.getClassName();

		//not immediately initialized
		calloutBlock.NEW(
			constantPool.getClassInfo(className));

		calloutBlock.DUP();

		ConstantMethodRefInfo mref;
		if (!internal) {
			calloutBlock.ACONST_NULL();
			mref =
				constantPool.getMethodRefInfo(
					className,
					"<init>",
					new StringBuffer("(")
						.append(typeOf("javax/jdo/spi/StateManager"))
						.append(")V")
						.toString());
		} else {
			if (checkForMethod(
				info,
				"<init>",
				"()V"))
				mref =
					constantPool.getMethodRefInfo(
						className,
						"<init>",
						"()V");
			else
				throw new BuilderException("Required no-args constructor missing");
		}

		calloutBlock.INVOKESPECIAL(mref);
	}

	/**
	 * Return a long representing the enhancer version that created this class.
	 *
	 * @return the value
	 */
	private long getEnhancerVersion()
	{
		//major version (8 bits), minor version (8 bits), interface number (16 bits),
		//build number (16 bits), 1 (16 bits)
		long ver = 0;
		VersionInfo vi = new _pt_VersionInfo();
		short major = vi.getMajorNumber();
		short minor = vi.getMinorNumber();

		if ((major > 127) || (minor > 127))
			throw new RuntimeException(
				"Cannot handle major-/minor-versions > 127");

		// The version packs into 64 bits as major (8) | minor (8) | interface number (16) | build
		// number (16) | the constant 1 (16). For example, major 3, minor 1, interface 2 and build
		// 5 give 0x0301000200050001. Limiting major to 127 keeps the top bit clear for majors 0 to
		// 127, so the packed value stays positive.
		ver = major;
		ver <<= 8;
		ver |= minor;
		ver <<= 16;
		ver |= vi.getInterfaceNumber();
		ver <<= 16;
		ver |= vi.getBuildNumber();
		ver <<= 16;
		ver |= 1;

		return ver;
	}

	/**
	 * Return the ConstantFieldRefInfo for jdoInheritedFieldCount given the ClassInfo.
	 */
	private ConstantFieldRefInfo getInheritedRef(ClassInfo info)
	{
		return info.constantPool().getFieldRefInfo(
			info.getClassName(),
			"jdoInheritedFieldCount",
			"I");
	}

	private ConstantFieldRefInfo getJdoStateManager(ClassInfo childInfo, ClassInfo baseInfo)
	{
		// A null base means this class declares jdoStateManager itself.
		final String baseName = baseInfo == null ?
			childInfo.getClassName() :
			baseInfo.getClassName();
		return childInfo.constant().getFieldRefInfo(
			baseName,
			"jdoStateManager",
			typeOf(STATE_MANAGER));
	}

	/**
	 * Return the unique persistent class UID.
	 *
	 * @param info the ClassInfo for the class
	 */
	private long getPersistentClassUID(ClassInfo info)
	{
		return UIDRoutines.computePersistentClassUID(info, config);
	}

	/**
	 * Create bytecode to get the static field Class object given the class name.
	 */
	private void getStaticClass(ClassInfo info,
		GeneratedMethod calloutBlock,
		String className)
	{
		ConstantPool constantPool = info.constant();

		/*
		 * The Class object is cached in a private static field and loaded
		 * through a generated helper jdoClass$(String), which returns
		 * Class.forName(name).
		 */

		if (className.startsWith("["))
			className = className.replace('/', '.');
		else if (className.startsWith("L"))
			className =
				className.replace('/', '.').substring(1, className.length() - 1);

		// Names are turned into Class.forName form first. "Ljava/lang/String;" becomes
		// "java.lang.String", and "[Ljava/lang/String;" becomes "[Ljava.lang.String;". The cache
		// field is then jdo$class$java$lang$String, or jdo$class$$Ljava$lang$String_ for the
		// array.
		final String clsget = classGetterField(className);
		// Read before the name is added, so it is true only on the first call for this class,
		// which also emits the shared jdoClass$ helper.
		final boolean newMethod = classGetterMap.isEmpty();

		// Each class name gets one cache field however often it is requested.
		if (!classGetterMap.contains(className)) {
			// 10 is private (2) | static (8).
			info.addField(clsget, typeOf("java/lang/Class"), 10); // private static
			classGetterMap.add(className);
		}

		ConstantFieldRefInfo fref =
			constantPool.getFieldRefInfo(
				info.getClassName(),
				clsget,
				"Ljava/lang/Class;");

		ConstantMethodRefInfo mref =
			constantPool.getMethodRefInfo(
				info.getClassName(),
				"jdoClass$",
				"(Ljava/lang/String;)Ljava/lang/Class;");

		// The generated code loads the Class once. A null cache field is filled via jdoClass$,
		// then the field is read again.
		calloutBlock.GETSTATIC(fref);

		LabelRef calloutEnd = calloutBlock.makeForwardRef();
		calloutBlock.IFNONNULL(calloutEnd);

		calloutBlock.LDC(className);

		calloutBlock.INVOKESTATIC(mref);
		calloutBlock.PUTSTATIC(fref);
		calloutBlock.targetHere(calloutEnd);
		calloutBlock.GETSTATIC(fref);

		if (newMethod) {
			//create the new method
			final int maxStack = 7;
			final int maxLocals = 2;

			GeneratedMethod clmBlock = new GeneratedMethod(constantPool);

			int classnameIndex = 0;

			final ConstantMethodRefInfo fcn =
				constantPool.getMethodRefInfo(
					"java/lang/Class",
					"forName",
					"(Ljava/lang/String;)Ljava/lang/Class;");

			// these entries are added to the constant pool but not used by the code
			constantPool.getMethodRefInfo("java/lang/Throwable",
					"getMessage",
					"()Ljava/lang/String;");

			constantPool.getMethodRefInfo("java/lang/NoClassDefFoundError",
					"NoClassDefFoundError",
					"(Ljava/lang/String;)V");

			constantPool.getClassInfo("java/lang/NoClassDefFoundError");

			// Slot 0 is the String argument of the static helper.
			clmBlock.ALOAD(classnameIndex);
			clmBlock.INVOKESTATIC(fcn);

			clmBlock.ARETURN();

			clmBlock.setMaxLocals(maxLocals);
			clmBlock.setMaxStack(maxStack);

			_addMethod(
				info,
				clmBlock,
				"jdoClass$",
				"(Ljava/lang/String;)Ljava/lang/Class;",
				10); // private static
		}
	}

	/**
	 * Get the top persistent base class for the current classMetaData
	 * by following the base class chain to its end.
	 * @param classMetaData the class meta data to be checked
	 * @return the top base persistent class meta data.
	 */
	static ClassMetaData getTopPersistentBaseClass(ClassMetaData classMetaData) {
		// A class with no base class is its own top base.
		for (ClassMetaData tmp = classMetaData; ; ) {
			final ClassMetaData baseClass = tmp.getBaseClass();
			if (baseClass == null || baseClass.isJavaLangObject())
				return tmp;
			else
				tmp = baseClass;
		}
	}

	/**
	 * Recurses to the root first, so it returns the verifiable class nearest the root, or null
	 * when none is verifiable.
	 */
	private static ClassMetaData getTopVerifiableBaseClass(ClassMetaData classMetaData) {
		if (classMetaData != null) {
			final ClassMetaData top = getTopVerifiableBaseClass(classMetaData.getBaseClass());
			if (top != null)
				return top;
			if (classMetaData.getVerifiable())
				return classMetaData;
		}
		return null;
	}

	/**
	 * Utility method: checks whether this class implements Serializable
	 * or not.
	 * @param info the class info to check
	 * @return true if class implements Serializable
	 */
	private static boolean implementsSerializable(ClassInfo info) {
		final Enumeration e = info.getInterfaces().elements();
		while (e.hasMoreElements())
			if (((InterfaceInfo) e.nextElement()).toQualifiedName().equals("java/io/Serializable"))
				return true;
		return false;
	}

	/**
	 * Same test as checkForDebugAndEnhancement, without enabling debug info.
	 */
	public static boolean isAlreadyEnhanced(ClassInfo info) {
		return info.getClassName().startsWith("com/midaza/odmg")
		|| checkMethods(info).slotMethodFound();
	}

	/**
	 * Build the jdoNewInstance() method which constructs an instance
	 * for the given class.
	 *
	 * @param info the ClassInfo for the class
	 * @param withOID Indicate whether the method takes an additional
	 * object id parameter
	 * @param thisClassName The name of the class declaring jdoFlags and jdoStateManager
	 * @param internal Flag indicating whether the no-args constructor is used
	 */
	private void makeBuildNewInstance(ClassInfo info,
		boolean withOID,
		String thisClassName,
		boolean internal)
	{
		ConstantPool constantPool = info.constantPool();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		// new ClassInfo.newInstance(stateManager)

		if ((info.getAccessFlags() & 0x400) != 0) // abstract, regardless of withOID
			makeThrow(info, calloutBlock, "JDOFatalInternalException", "Class is abstract");
		else {
			createNewObjectCode( //[user-object] call new on info
				info,
				calloutBlock,
				internal);
			// ASTORE_slot of new stashed instance class // => stack freed
			int startStateSlot = withOID ? 3 : 2;
			calloutBlock.ASTORE(startStateSlot);

			// instance.jdoFlags = 1;
			calloutBlock.ALOAD(startStateSlot);

			ConstantFieldRefInfo fref =
				info
					.constant()
					.getFieldRefInfo(thisClassName, "jdoFlags", "B");
			// 1 is the flags value given to every instance created through jdoNewInstance.
			calloutBlock.ICONST(1);
			calloutBlock.PUTFIELD(fref);

			// instance.jdoStateManager = stateManager;

			calloutBlock.ALOAD(startStateSlot);
			fref =
				info.constant().getFieldRefInfo(
					thisClassName,
					"jdoStateManager",
					typeOf(STATE_MANAGER));
			calloutBlock.ALOAD(1);
			calloutBlock.PUTFIELD(fref);

			calloutBlock.ALOAD(startStateSlot);
			calloutBlock.ARETURN();
		}

		// The locals are the state manager slot after slot 0, the optional object id and the new
		// instance.
		calloutBlock.setMaxLocals(withOID ? 4 : 3);
		calloutBlock.setMaxStack(4);

		String userObjectDescr = withOID ? "Ljava/lang/Object;" : "";

		_addMethod(
			info,
			calloutBlock,
			"jdoNewInstance",
			new StringBuffer("(")
				.append(typeOf(STATE_MANAGER))
				.append(userObjectDescr)
				.append(")")
				.append(typeOf(PERSISTENCE_CAPABLE))
				.toString(),
			1); // public
	}

	/**
	 * Build the checked getter for the given field.
	 *
	 * @param info the ClassInfo for the class
	 * @param field the field for which a getter is made
	 * @param fieldOffset the jdoOffset for the field
	 */
	private void makeCheckedGetter(ClassInfo info,
		BuilderField field,
		int fieldOffset,
		ConstantFieldRefInfo frefFlags,
		ConstantFieldRefInfo frefStateManager,
		ConstantInterfaceMethodRefInfo isLoaded)
	{
		final String fieldName = field.getName();
		final String fieldType = field.getType();
		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				fieldName,
				fieldType);

		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());

		calloutBlock.ALOAD(0);
		//load flags
		calloutBlock.GETFIELD(frefFlags);
		//if leq 0, read the field directly
		LabelRef unenhanced = calloutBlock.makeForwardRef();
		// Any flags value of zero or below skips the state manager and reads the field itself.
		calloutBlock.IFLE(unenhanced);

		//loadManager
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(frefStateManager);
		// Slot 0 is the object passed to this static accessor, slot 1 holds the state manager and
		// slot 2 the absolute field number.
		calloutBlock.ASTORE(1);
		calloutBlock.ALOAD(1);
		LabelRef gotLoaded = calloutBlock.makeForwardRef();
		calloutBlock.IFNULL(gotLoaded);

		// absolute field number = fieldOffset + jdoInheritedFieldCount
		calloutBlock.ICONST(fieldOffset);
		calloutBlock.GETSTATIC(getInheritedRef(info));
		calloutBlock.IADD(); //add base offset
		calloutBlock.ISTORE((short) 2);

		//check isLoaded()
		calloutBlock.ALOAD(1);
		calloutBlock.ALOAD(0);
		calloutBlock.ILOAD(2);

		// 3 covers the state manager, this and the int field number.
		calloutBlock.INVOKEINTERFACE(isLoaded, 3);
		LabelRef checkIsLoadedOK = calloutBlock.makeForwardRef();
		// A loaded field is read directly below. Only an unloaded field asks the state manager,
		// which is also passed the field's current value.
		calloutBlock.IFNE(checkIsLoadedOK); //fall through if not loaded

		// return jdoStateManager.getXXXField(obj, fieldNumber, obj.field)
		calloutBlock.ALOAD(1);
		calloutBlock.ALOAD(0);
		calloutBlock.ILOAD(2);
		calloutBlock.ALOAD(0);
		ConstantInterfaceMethodRefInfo smGet =
			info.constant().getInterfaceMethodRefInfo(
				STATE_MANAGER,
				field.getBuilderType().smGetMethod(),
				field.getBuilderType().smGetSignature());
		calloutBlock.GETFIELD(fref);
		// As in jdoProvideField, the count is 4 plus 1 for the two-slot long and double values.
		calloutBlock.INVOKEINTERFACE(
			smGet,
			4 + field.getBuilderType().stackIncr());
		// Types mapped to a generic JDOFieldType, such as a Date field handled as Object, need a
		// cast back. The class name comes from the descriptor: "Ljava/util/Date;" becomes
		// "java/util/Date", while an array descriptor such as "[I" is used whole.
		if (!fieldType.equals(field.getBuilderType().getType())) {
			String returnType =
				fieldType.charAt(0) == '[' ?
					(fieldType) :
					(fieldType.substring(1, fieldType.length() - 1));
			if (!returnType.equals("java/lang/Object"))
				calloutBlock.CHECKCAST(
				info.constant().getClassInfo(returnType));
		}

		XRETURN(calloutBlock, fieldType);

		calloutBlock.targetHere(unenhanced);
		calloutBlock.targetHere(gotLoaded);
		calloutBlock.targetHere(checkIsLoadedOK);
		// otherwise return the field value directly
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		XRETURN(calloutBlock, fieldType);

		calloutBlock.setMaxLocals(5);
		calloutBlock.setMaxStack(7);

		// For an int field named count in class pkg/A this yields jdoGetcount with descriptor
		// (Lpkg/A;)I.
		String fieldAccess = new StringBuffer("jdoGet").append(fieldName).toString();
		// The accessor is static and final but keeps the field's own visibility, so a private
		// field gets a private accessor.
		int flags = field.getAccessFlags()
					| 0x10 // final
					| 8; // static
		_addMethod(
			info,
			calloutBlock,
			fieldAccess,
			new StringBuffer("(L")
				.append(info.getClassName())
				.append(";)")
				.append(fieldType)
				.toString(),
			flags);

	}

	/**
	 * Build the checked setter for the given field.
	 *
	 * @param info the ClassInfo for the class
	 * @param field the field for which a setter is made
	 * @param fieldOffset the jdoOffset for the field
	 */
	private void makeCheckedSetter(ClassInfo info,
		BuilderField field,
		int fieldOffset,
		ConstantFieldRefInfo frefFlags,
		ConstantFieldRefInfo frefStateManager,
		ConstantInterfaceMethodRefInfo isLoaded)
	{
		final String fieldName = field.getName();
		final String fieldType = field.getType();
		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				fieldName,
				fieldType);

		GeneratedMethod calloutBlock = new GeneratedMethod(info.constant());

		calloutBlock.ALOAD(0);

		calloutBlock.GETFIELD(frefFlags); // = flags
		LabelRef unenhanced = calloutBlock.makeForwardRef();

		// branch if 0: treat object as a "non" persistent instance
		calloutBlock.IFEQ(unenhanced);

		calloutBlock.ALOAD(0); // this
		calloutBlock.GETFIELD(frefStateManager); // jStateManager

		// local slot after the object and the new value
		final int loopM1 = 2 + field.getBuilderType().stackIncr();

		calloutBlock.ASTORE(loopM1); // jStateManager

		calloutBlock.ALOAD(loopM1); // push jStateManager
		LabelRef gotLoaded = calloutBlock.makeForwardRef();
		calloutBlock.IFNULL(gotLoaded);

		// jStateManager.setXXXField(obj, fieldNumber, obj.field, newValue)

		calloutBlock.ALOAD(loopM1); 
		calloutBlock.ALOAD(0); 
		calloutBlock.ICONST(fieldOffset); 
		calloutBlock.GETSTATIC(getInheritedRef(info)); 
		calloutBlock.IADD();
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref); 

		XLOAD(calloutBlock, 1, fieldType);

		final int slotNr = 5 + 2 * field.getBuilderType().stackIncr();

		// The count covers the receiver, this, the field number, the current value and the new
		// value. That is 5 slots, or 7 for long and double, where each value takes two.
		calloutBlock.INVOKEINTERFACE(
			info
				.constant()
				.getInterfaceMethodRefInfo(
					STATE_MANAGER,
					field.getBuilderType().smSetMethod(),
					field.getBuilderType().smSetSignature()),
			slotNr);
		calloutBlock.RETURN();

		calloutBlock.targetHere(unenhanced);
		calloutBlock.targetHere(gotLoaded);

		calloutBlock.ALOAD(0);

		XLOAD(calloutBlock, 1, fieldType);
		calloutBlock.PUTFIELD(fref);

		calloutBlock.RETURN();

		calloutBlock.setMaxLocals(6);
		calloutBlock.setMaxStack(
			7);

		// For the same field this yields jdoSetcount with descriptor (Lpkg/A;I)V.
		String fieldAccess = new StringBuffer("jdoSet").append(fieldName).toString();
		int flags = field.getAccessFlags()
			| 0x10 // final
			| 8; // static
		_addMethod(
			info,
			calloutBlock,
			fieldAccess,
			new StringBuffer("(L").append(info.getClassName()).append(";").append(
				fieldType).append(
				")V").
				toString(),
			flags);
		calloutBlock.RETURN();

	}

	/**
	 * Build a long constant in the generated class.
	 *
	 * @param info the ClassInfo for the class
	 * @param constName the name of the constant
	 * @param value the Long value for the constant
	 */
	private void makeLongConstant(ClassInfo info, String constName, long value)
	{
		ConstantPool constantPool = info.constantPool();
		// 25 is public (1) | static (8) | final (16), with the value held in the
		// ConstantValueAttribute.
		info.addField(
			constName,
			"J",
			25, // public static final
			new ConstantValueAttribute(constantPool, value));
	}

	private void makeLongField(ClassInfo info, String constName, long value)
	{
		ConstantPool constantPool = info.constantPool();
		info
			.addField(
				constName,
				"J",
				2, // private
				new ConstantValueAttribute(constantPool, value));
	}

	/**
	 * Build code that loops over the fields for this PersistenceCapable
	 *
	 *
	 * @param info the ClassInfo for the class
	 * @param callName The method to be called for each segment
	 * @param loopName The method name of the generated loop method
	 */
	private void makeLoopOverFields(
		ClassInfo info,
		String callName,
		String loopName)
	{
		ConstantPool constantPool = info.constant();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantMethodRefInfo mref =
			constantPool.getMethodRefInfo(info.getClassName(), callName, "(I)V");

		// Slot 1 is the field number array and slot 2 the index. As in jdoCopyFields the condition
		// is tested first, so an empty array does nothing.
		calloutBlock.ICONST(0); // push int-literal zero
		final short loopIValOffset = 2;
		calloutBlock.ISTORE(loopIValOffset);

		LabelRef cond = calloutBlock.makeForwardRef();
		calloutBlock.GOTO(cond);

		LabelRef bodyStart = calloutBlock.makeBackwardRef();

		//this.callName(fieldNumbers[ix]) statement
		calloutBlock.ALOAD(0); //this
		calloutBlock.ALOAD(1); //fieldNumbers
		calloutBlock.ILOAD(loopIValOffset); //ix
		calloutBlock.IALOAD();

		calloutBlock.INVOKEVIRTUAL(mref);

		calloutBlock.IINC(loopIValOffset, (short) 1); // increment ix
		calloutBlock.targetHere(cond); //<pos cond>

		calloutBlock.ILOAD(loopIValOffset); //push ix
		calloutBlock.ALOAD(1); //push fieldNumbers
		calloutBlock.ARRAYLENGTH(); //fieldNumbers.length
		//   branch back if (ix < fieldNumbers.length)
		calloutBlock.IF_ICMPLT(bodyStart);

		calloutBlock.RETURN(); //outside loop

		calloutBlock.setMaxLocals(3);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			loopName,
			"([I)V",
			17); // public final
	}

	/**
	 * Build a simple routine which calls a StateManager method that returns
	 * an object.
	 */
	private void makeSimpleJDOgetObj(ClassInfo info,
		String jdoName,
		String smName,
		String retType)
	{
		ConstantPool constantPool = info.constant();
		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		LabelRef calloutEnd = calloutBlock.makeForwardRef();
		// With no state manager, null is returned without any call.
		calloutBlock.IFNONNULL(calloutEnd);

		calloutBlock.ACONST_NULL();
		calloutBlock.ARETURN();

		calloutBlock.targetHere(calloutEnd);

		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		calloutBlock.ALOAD(0);
		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				smName,
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append(")")
					.append(retType)
					.toString()),
			2);
		calloutBlock.ARETURN();

		calloutBlock.setMaxLocals(1);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			jdoName,
			new StringBuffer("()").append(retType).toString(),
			17); // public final
	}

	/**
	 * Build a simple routine which calls a StateManager method that returns
	 * a boolean value.
	 */
	private void makeSimpleJDOis(ClassInfo info, String jdoName, String smName)
	{
		ConstantPool constantPool = info.constant();

		GeneratedMethod calloutBlock = new GeneratedMethod(constantPool);

		ConstantFieldRefInfo fref =
			info.constant().getFieldRefInfo(
				info.getClassName(),
				"jdoStateManager",
				typeOf(STATE_MANAGER));

		// null?
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		LabelRef calloutEnd = calloutBlock.makeForwardRef();
		calloutBlock.IFNONNULL(calloutEnd);

		// return false if it is null
		calloutBlock.ICONST(0);
		calloutBlock.IRETURN();
		calloutBlock.targetHere(calloutEnd);

		// get stateManager.smName(this) and return the value
		calloutBlock.ALOAD(0);
		calloutBlock.GETFIELD(fref);
		calloutBlock.ALOAD(0);
		calloutBlock.INVOKEINTERFACE(
			constantPool.getInterfaceMethodRefInfo(
				STATE_MANAGER,
				smName,
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append(")Z")
					.toString()),
			2);
		calloutBlock.IRETURN();

		calloutBlock.setMaxLocals(2);
		calloutBlock.setMaxStack(5);

		_addMethod(
			info,
			calloutBlock,
			jdoName,
			"()Z",
			17); // public final
	}

	/**
	 * Generate a bytecode block which throws a JDO exception.
	 * The exception type should define a constructor with a single String
	 * parameter which is used to pass in the message string.
	 */
	private void makeThrow(ClassInfo info,
		GeneratedMethod calloutBlock,
		String exName,
		String message)
	{
		final ConstantPool constantPool = info.constant();

		// exName is resolved in javax/jdo, so "JDOFatalInternalException" becomes
		// javax/jdo/JDOFatalInternalException. The sequence ends in ATHROW.
		final String name = new StringBuffer("javax/jdo/").append(exName).toString();
		calloutBlock.NEW(constantPool.getClassInfo(name));
		calloutBlock.DUP();
		calloutBlock.LDC(message);
		calloutBlock.INVOKESPECIAL(
			constantPool.getMethodRefInfo(name, "<init>", "(Ljava/lang/String;)V"));
		calloutBlock.ATHROW();
	}

	/**
	 * Sets the enableOdmg attribute of the JDOPersistentBuilder object
	 */
	public void setEnableOdmg(boolean eog)
	{
		enableODMG = eog;
	}

	/**
	 * Set the resolveInsideClone flag to determine whether jdoPreClone is
	 * generated and called before cloning.
	 */
	public void setResolveInsideClone(boolean resolveInsideClone)
	{
		this.resolveInsideClone = resolveInsideClone;
	}

	private void simplyReturn(ClassInfo info, String methodName, String typesig)
	{
		GeneratedMethod cbb = new GeneratedMethod(info.constant());
		cbb.RETURN();
		cbb.setMaxLocals(3);
		cbb.setMaxStack(3);

		_addMethod(info, cbb, methodName, typesig, 1); // public
	}

	private void simplyReturnNull(ClassInfo info, String methodName, String typesig)
	{
		GeneratedMethod cbb = new GeneratedMethod(info.constant());

		cbb.ACONST_NULL();
		cbb.ARETURN();
		cbb.setMaxLocals(3);
		cbb.setMaxStack(3);

		_addMethod(info, cbb, methodName, typesig, 1); // public
	}

	/**
	 * Convert a FieldMetaData array into a BuilderField array.
	 *
	 * @param fields The FieldMetaData array, possibly from the GlobalProject.
	 * @return The BuilderField array
	 */
	BuilderField [] toBuilderFields(FieldMetaData [] fields)
	{
		BuilderField [] results = new BuilderField[fields.length];
		for (int i = 0; i < fields.length; i++) {
			FieldMetaDataExtension ext =
				(FieldMetaDataExtension) fields[i].getExtension();
			// Fields with a FieldInfo extension take their name, type and access from it. The
			// others are built from the metadata alone.
			if (ext != null) {
				final FieldInfo fieldInfo = ext.getFieldInfo();
				results[i] = new BuilderField(fieldInfo);
			} else {

				final String str = fields[i].getName();
				// Only long, int and short are turned into descriptors. Any other name is kept as
				// it is and, unless it is already a listed descriptor, maps to the Object type.
				String tau = fields[i].getTypeMetaData().getName();
				//expand meaningful short types to internal type spec.
				if (tau.equals("long"))
					tau = "J";
				else if (tau.equals("int"))
					tau = "I";
				else if (tau.equals("short"))
					tau = "S";

				// 5 matches the flags given to FieldInfo-based fields, and 2 is private access.
				final int fl = 5;
				final int acc = 2;
				results[i] = new BuilderField(str, tau, fl, acc);
			}
		}
		return results;
	}

	private static String typeOf(String internalName)
	{
		internalName.replace('/', '.');
		return new StringBuffer("L").append(internalName).append(";").toString();
	}

	/**
	 * Inner class encapsulating a field that needs a JDO implementation.
	 */
	class BuilderField {
		private String name;
		private String type;
		private JDOFieldType builderType;
		private int flags;
		private int accessFlags;

		BuilderField(FieldInfo fi)
		{
			name = fi.getName();
			type = fi.getType();
			String ownerClassName = fi.classInfo().getClassName();
			builderType = typeMap.getType(ownerClassName, getName(), getType());
			flags = 5; // CHECK_READ | CHECK_WRITE
			accessFlags = fi.getAccessFlags();
		}

		BuilderField(String fname, String ftype, int fflags, int accFlags)
		{
			name = fname;
			type = ftype;
			builderType = typeMap.getType(null, fname, ftype);
			flags = fflags;
			accessFlags = accFlags;
		}

		final int getAccessFlags()
		{
			return accessFlags;
		}

		final JDOFieldType getBuilderType()
		{
			return builderType;
		}

		final int getFlags()
		{
			return flags;
		}

		final String getName()
		{
			return name;
		}

		final String getType()
		{
			return type;
		}
	}

	static class FieldSorter implements Comparator {
		public FieldSorter()
		{
		}

		public int compare(Object left, Object right)
		{
			// Orders by name with String.compareTo, that is by UTF-16 code unit, so uppercase
			// names sort before lowercase ones.
			return ((BuilderField) left).getName().compareTo(
				((BuilderField) right).getName());
		}

	}

	static abstract class JDOFieldType {
		private final String type;
		private final String typeClass;
		private final String longType;
		private final String sig;
		private final int stackInc;

		public JDOFieldType(String type, String longType)
		{
			this(type, longType, longType, 0);
		}

		public JDOFieldType(String type, String longType, int stackInc)
		{
			this(type, longType, longType, stackInc);
		}

		public JDOFieldType(String type,
			String longType,
			String typeClassName,
			int stackInc)
		{
			this.type = type;
			this.longType = longType;
			this.sig =
				new StringBuffer("(")
					.append(typeOf(PERSISTENCE_CAPABLE))
					.append("I")
					.toString();
			this.stackInc = stackInc;
			this.typeClass =
				new StringBuffer("java/lang/").append(typeClassName).toString();
		}

		public String getLongType()
		{
			return longType;
		}

		public String getType()
		{
			return type;
		}
		public String getTypeClass()
		{
			return typeClass;
		}

		public abstract boolean isBaseType();

		/**
		 * For example, longType "Int" gives getIntField, and Object-mapped types use
		 * getObjectField.
		 */
		public String smGetMethod()
		{
			return new StringBuffer("get").append(longType).append("Field").toString();
		}

		public String smGetSignature()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(sig);
			sb.append(type);
			sb.append(")").append(type);
			return sb.toString();
		}

		public String smProvidedMethod()
		{
			return new StringBuffer("provided").append(longType).append(
				"Field").toString();
		}

		public String smProvidedSignature()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(sig);
			sb.append(type).append(")V");
			return sb.toString();
		}

		public String smReplacingMethod()
		{
			return new StringBuffer("replacing").append(longType).append(
				"Field").toString();
		}

		public String smReplacingSignature()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(sig);
			sb.append(")").append(type);
			return sb.toString();
		}

		public String smSetMethod()
		{
			return new StringBuffer("set").append(longType).append("Field").toString();
		}

		public String smSetSignature()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(sig);
			sb.append(type).append(type).append(")V");
			return sb.toString();
		}

		public int stackIncr()
		{
			return stackInc;
		}
	}

	static class JDOBaseType extends JDOFieldType {
		public JDOBaseType(String type, String longType)
		{
			super(type, longType);
		}

		public JDOBaseType(String type, String longType, int incr)
		{
			super(type, longType, incr);
		}

		public JDOBaseType(String type, String longType, String typeClassName)
		{
			super(type, longType, typeClassName, 0);
		}

		public boolean isBaseType()
		{
			return true;
		}

	}

	static class JDOObjectType extends JDOFieldType {
		public JDOObjectType(String type, String longType)
		{
			super(type, longType);
		}

		public boolean isBaseType()
		{
			return false;
		}
	}

	static class TypeMap {
		final HashMap map = new HashMap();
		final JDOFieldType objType =
			new JDOObjectType("Ljava/lang/Object;", "Object");

		public TypeMap()
		{
			add("Z", new JDOBaseType("Z", "Boolean"));
			// The third argument names the wrapper class where it differs from the method part,
			// giving java/lang/Character and java/lang/Integer for the TYPE lookups.
			add("C", new JDOBaseType("C", "Char", "Character"));
			add("B", new JDOBaseType("B", "Byte"));
			add("S", new JDOBaseType("S", "Short"));
			add("I", new JDOBaseType("I", "Int", "Integer"));
			// A stackIncr of 1 marks long and double as two-slot values. It widens the interface
			// call counts and shifts local slots in the setter.
			add("J", new JDOBaseType("J", "Long", 1));
			add("F", new JDOBaseType("F", "Float"));
			add("D", new JDOBaseType("D", "Double", 1));
			add("Ljava/lang/String;", new JDOObjectType("Ljava/lang/String;", "String"));
			add("Ljava/lang/Object;", objType);
		}

		private void add(String key, JDOFieldType type)
		{
			map.put(key, type);
		}

		public final JDOFieldType getType(String ownerClassName,
			String fieldName,
			String fieldType)
		{
			// Owner and field name are ignored. Any descriptor not listed, including arrays and
			// other classes, maps to the Object type.
			JDOFieldType type = (JDOFieldType) map.get(fieldType);
			return type != null ? type : objType;
		}
	}

}

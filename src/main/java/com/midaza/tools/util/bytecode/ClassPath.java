/*
 * Locates class files along an ordered class path and builds package indexes, field lists,
 * dependency walks and superclass walks on top of that lookup. Every lookup goes through
 * getFileByClassName. It checks classFileCache, then asks each path element in order, then falls
 * back to the JDK's run-time image through the platform class loader. The package and class
 * indexes are filled together, once, by a single visit of every element with
 * CollectPackagesVisitor. The field, dependency and superclass walks use inner visitor classes,
 * each keeping a set of visited names so cycles and repeated supertypes are not walked twice.
 */
package com.midaza.tools.util.bytecode;

import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.AggregateField;
import com.midaza.tools.util.classmodel.ClassHierarchy;
import com.midaza.tools.util.classmodel.ClassNameFilter;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.Field;
import com.midaza.tools.util.classmodel.FieldFilter;
import com.midaza.tools.util.classmodel.MisplacedClassFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/** An object of this type represents the class-path of a Java Run-time
    system.<br> */

public class ClassPath
	implements ClassHierarchy {

	// Members
	static final boolean debug = false;
	/** The container of the classes that come from the JDK's run-time image. */
	public static final String RUNTIME_IMAGE = "jrt:/";

	/**
	 * ElementOfPath objects in class-path order; lookups try them front to back and the first
	 * match wins.
	 */
	private LinkedList elements;
	/**
	 * Located class files keyed by package name + "/" + "Name.class", for example "com.a/B.class".
	 * Entries are never removed, so the same name is read from disk only once.
	 */
	private HashMap classFileCache = new HashMap();
	/**
	 * Stays null until getSubPackageMap first runs; null is the marker for "indexes not built
	 * yet".
	 */
	private Map subPackageCache; // key: full package name (containing the entire
	                             // path). value: collection of subpackages
	                             // (an object of type Package) of the package
	                             // identified by the key. Lazily computed,
	                             // see getSubPackageMap().

	private Map classesCache = new HashMap(); // key: full package name. value:
	                                          // collection of names (Strings)
	                                          // of top classes in the given
	                                          // package.

	public ClassPath() {
		this(System.getProperty("java.class.path"));
	}

	/**
	 * A null argument falls back to the system class path. StringTokenizer merges consecutive
	 * separators, so empty entries never become elements; "a.jar::lib" on Unix gives two elements.
	 */
	public ClassPath(String userClassPath) {
		if(userClassPath == null) {
			userClassPath = System.getProperty("java.class.path");
		}

		elements = new LinkedList();

		// If the system property is also missing, the path stays empty and only the run-time image
		// fallback can find classes.
		if(userClassPath != null) {
			StringTokenizer elemTok = new StringTokenizer(userClassPath,
					System.getProperty("path.separator"));
			while(elemTok.hasMoreElements()) {
				String strElem = elemTok.nextToken();
				elements.add(new ElementOfPath(this, strElem));
			}
		}
	}

	/**
	 * Each entry is stored under its absolute path, keeping the order of the array.
	 */
	public ClassPath(File[] classPath) {
		elements = new LinkedList();

		for(int i = 0; i < classPath.length; i++) {
			// Used to normalize
			elements.add(new ElementOfPath(this, classPath[i].getAbsolutePath()));
		}
	}

	/**
	 * Turns the checked InvalidClassFileException of the recursive walk into an IOException. When
	 * aggregate is false the superclass filter is dropped, so only the class's own fields (and any
	 * embedded ones) are collected.
	 */
	private Vector _getFields(ClassOrInterface inCoi,
			FieldFilter inFieldFilter, FieldFilter aggregateFieldFilter,
			ClassNameFilter inSuperClassFilter, boolean aggregate)
	throws IOException {

		Vector outFields = new Vector();

		if(!aggregate) {
			inSuperClassFilter = null;
		}

		try {
			_getFields(outFields, inCoi, inFieldFilter, inSuperClassFilter,
					aggregateFieldFilter, null);
		}
		catch(com.midaza.tools.util.bytecode.InvalidClassFileException excp) {
			throw new IOException("Invalid file for class '" +
					inCoi + "': " + excp.getMessage());
		}

		return outFields;
	}

	/**
	 * Recursive field collector. Each declared field of inCoi is wrapped as a Field, or as an
	 * AggregateField when reached through an embedded field, and is added if inFieldFilter is null
	 * or accepts it. A field accepted by aggregateFieldFilter is marked embedded, and its type's
	 * fields are collected right after it. The superclass's fields are appended last, only when
	 * the superclass filter accepts the superclass name.
	 */
	final void _getFields(
			final Vector outFields,
			final ClassOrInterface inCoi,
			final FieldFilter inFieldFilter,
			final ClassNameFilter inSuperClassFilter,
			final FieldFilter aggregateFieldFilter,
			final AbstractField enclosingField)
	throws IOException, com.midaza.tools.util.bytecode.InvalidClassFileException {

		ClassInfo classInfo = getClassInfo(inCoi.getFullName());

		FieldPool fieldPool = classInfo.getFields();

		// The visitor callback cannot throw checked exceptions, so failures while recursing are
		// carried out in an IOWrapperException and unwrapped again below.
		try {
			fieldPool.visit(
					new FieldPoolVisitor() {
						public void onEnd(FieldPool fp) {
							;
						}

						public void onFieldInfo(FieldInfo fi) {
							AbstractField newField = null;
							if(enclosingField == null) {
								newField = new Field(fi, inCoi);
							}
							else {
								newField = new AggregateField(fi, inCoi, enclosingField);
							}
	
							if(inFieldFilter == null || inFieldFilter.include(newField)) {
								outFields.addElement(newField);
							}

							if(aggregateFieldFilter != null &&
									aggregateFieldFilter.include(newField)) {
								newField.setEmbedded(true);
								try {
									_getFields(outFields,
											new ClassOrInterface(newField.getTypeName()),
											inFieldFilter,
											inSuperClassFilter,
											aggregateFieldFilter,
											newField);
								}
								catch(
										com.midaza.tools.util.bytecode.InvalidClassFileException e) {
									// The class-file error keeps only its message, inside a new
									// IOException.
									throw new IOWrapperException(
											ClassPath.this,
											new IOException(e.getMessage()));
								}
								catch(IOException fnfe) {
									throw new IOWrapperException(ClassPath.this, fnfe);
								}
							}
						}

						public boolean onStart(FieldPool fp) {
							return true;
						}
					}
				);
		}
		catch(IOWrapperException e) {
			throw e.getNestedIO();
		}

		// Class files store names with slashes; the filter below is given the dotted form, for
		// example "java/lang/Object" becomes "java.lang.Object".
		String superClassName = classInfo.getSuperClassName();

		// Dominant case: java.lang.Object
		if(null != superClassName) {

			if(inSuperClassFilter != null
					&& inSuperClassFilter.include(superClassName.replace('/','.'))) {
				_getFields(outFields, new ClassOrInterface(superClassName),
						inFieldFilter, inSuperClassFilter, aggregateFieldFilter,
						null);
			}
		}
	}

	/**
	 * Records a top-level class name under its package; the HashSet makes repeated registrations
	 * of the same name harmless.
	 */
	private void addClassToPackage(String fullPackageName, String className) {
		Set subClassesL = (HashSet)classesCache.get(fullPackageName);

		if(subClassesL == null) {
			subClassesL = new HashSet();
			classesCache.put(fullPackageName, subClassesL);
		}

		subClassesL.add(className);
	}

	/**
	  * @param inParentFullName full name of the parent package of the new
	  *                           subpackage.
	  * @return true iff the parent package had no entry of subpackages yet
	  */
	private boolean addSubpackage(
			String inParentFullName,
			String inPackageName) {
		Set subPackagesL = (HashSet)subPackageCache.get(inParentFullName);
		boolean entryAdded = false;

		if(subPackagesL == null) {
			subPackagesL = new HashSet();
			subPackageCache.put(inParentFullName, subPackagesL);
			entryAdded = true;
		}

		// The package is added even when the parent's set already existed; only creating the set
		// reports true.
		subPackagesL.add(new com.midaza.tools.util.classmodel.Package(inParentFullName, inPackageName));
		return entryAdded;
	}

	/**
	 * Registers a package under its parent and walks upward. For "a.b.c" it adds "c" under "a.b";
	 * if "a.b" had no entry yet, it recurses to add "b" under "a" and then "a" under "". It stops
	 * as soon as a parent already had an entry, because that entry was created on a call that had
	 * already registered the parent's own ancestors. The default package "" is never registered as
	 * anyone's subpackage.
	 */
	private void addSubpackages(String inFullPackageName) {
		if("".equals(inFullPackageName)) {
			return;
		}

		// For a top-level name such as "java", lastIndexOf gives -1, so the whole name is the
		// package name and the parent is "".
		int lastPointIdx = inFullPackageName.lastIndexOf('.');
		String packageName = inFullPackageName.substring(lastPointIdx+1,
				inFullPackageName.length());

		String parentFullPackageName =
			lastPointIdx >= 0 ? inFullPackageName.substring(0, lastPointIdx) :
				"";

		boolean newInnermost = addSubpackage(parentFullPackageName, packageName);

		// We stop unless we discovered a package in this computation
		if(newInnermost) {
			addSubpackages(parentFullPackageName);
		}
	}

	/**
	 * Files come back in class-path order, one per element.
	 */
	public File[] asFileArray() {
		File[] f = new File[elements.size()];

		int i = 0;
		for(ElementOfPath e : (LinkedList<ElementOfPath>)elements) {
			f[i++] = e.asFile();
		}

		return f;
	}

	/** Checks that the specified class is located in the file inside
	    the CLASSPATH which corresponds to it, i.e. that the class name
		stored in the located file matches the name the file was found by.
		For example: check that class ppm.utilities.StringUt is located in
		a file called "StringUt.class" inside ".../ppm/utilities/".
		
		@param inCoi instance of class or interface.
	  */
	public void checkClassInfo(ClassOrInterface inCoi)
	throws IOException, MisplacedClassFileException {
		// Any class-path lookup failure surfaces as FileNotFoundException before the name check.
		ClassFile locatedFile = getFileByClassName(inCoi.getJavaName());

		try {
			String actualClassName = locatedFile.getClassInfo().getClassName();
			actualClassName = actualClassName.replace('/', '.');
			if(locatedFile.getFullName().equals(actualClassName)) {
				return; // Class is valid!
			}

			throw new MisplacedClassFileException(locatedFile.getFullName(),
					actualClassName);
		}
		catch(com.midaza.tools.util.bytecode.InvalidClassFileException e) {
			throw new IOException("FastObjects: could not retrieve class info for class '" +
					inCoi + "': " + e.getMessage());
		}
	}

	/**
	 * Accepts names separated by dots or slashes, because getFileByClassName splits on both.
	 */
	public ClassInfo getClassInfo(String inFullClassNameSlash)
	throws IOException, InvalidClassFileException {
		ClassFile classFile = getFileByClassName(inFullClassNameSlash);

		return classFile.getClassInfo();
	}

	/**
	 * Returns null, not an empty array, when the package holds no class files (for example a
	 * package that only has subpackages). The filter sees each stored class name, not the full
	 * name.
	 */
	public ClassOrInterface[] getClassesOrInterfacesInPackage(
			final com.midaza.tools.util.classmodel.Package inPkg, ClassNameFilter inClassFilter) {
		final String full = inPkg.getFullName();

		// Fills classesCache as well
		getSubPackageMap();
		Collection subClassesL = (Collection)classesCache.get(full);

		if(subClassesL == null) {
			return null;
		}

		Vector outCoi = new Vector();
		for(String s : (Collection<String>)subClassesL) {
			if(inClassFilter == null || inClassFilter.include(s)) {
				outCoi.addElement(new ClassOrInterface(full, s));
			}
		}

		return (ClassOrInterface[])outCoi.toArray(new ClassOrInterface[0]);
	}

	public Field getField(ClassOrInterface coi, String fName) throws IOException {
		try {
			ClassInfo classInfo = getClassInfo(coi.getFullName());

			return new Field(classInfo.getFields().field(fName), coi);
		}
		catch(com.midaza.tools.util.bytecode.InvalidClassFileException excp) {
			throw new IOException("Invalid file for class '" +
					coi + "': " + excp.getMessage());
		}
	}

	/**
		@param inClassFilter: consider a super class only if it matches the specified
		       filter.
	  */
	public AbstractField[] getFields(ClassOrInterface inCoi,
			FieldFilter inFieldFilter, ClassNameFilter inClassFilter,
			boolean aggregate) throws IOException {

		// With no aggregate filter nothing is embedded, so enclosingField stays null throughout
		// and every element is a plain Field, which makes the Field[] cast hold.
		return (Field[])_getFields(inCoi, inFieldFilter, null,
				(aggregate ? inClassFilter : null), aggregate).toArray(
						new Field[0]);
	}

	/**
		@param inSuperCoiFilter: consider a super class only if it matches the specified
		       filter.
	  */
	public AbstractField[] getFields(ClassOrInterface inCoi,
			FieldFilter inFieldFilter, FieldFilter aggregateFieldFilter,
			ClassNameFilter inSuperCoiFilter, boolean aggregate) throws IOException {

		return (AbstractField[])_getFields(inCoi, inFieldFilter, aggregateFieldFilter,
				(aggregate ? inSuperCoiFilter : null), aggregate).toArray(
						new AbstractField[0]);
	}


	/**
	 * Splits on both '.' and '/': every token but the last joins the package with dots. "com/a/B"
	 * gives package "com.a" and file "B.class"; a bare "B" gives package "".
	 */
	public ClassFile getFileByClassName(String fullClassNameSlash) throws java.io.FileNotFoundException {

		// Split full class name in package name and class name
		StringBuffer packName = new StringBuffer("");
		String className = null;

		StringTokenizer dotSlashT = new StringTokenizer(
				fullClassNameSlash, "./", false);
		while(dotSlashT.hasMoreElements()) {
			if(className != null) {
				if(packName.length() > 0) {
					packName.append(".");
				}
				packName.append(className);
			}

			className = dotSlashT.nextToken();
		}

		String packageName = packName.toString();
		return getFileByClassName(packageName,
				className + ".class");
	}

	public ClassFile getFileByClassName(String fullPackageName, String classNameDotClass)
	throws java.io.FileNotFoundException {

		// The cache key uses the package string as given, so the same class asked for with a
		// dotted and a slashed package gets two entries.
		String fullClassName = fullPackageName + "/" + classNameDotClass;
		ClassFile outClassFile = (ClassFile)classFileCache.get(fullClassName);
		if(outClassFile != null) {
			return outClassFile;
		}

		ListIterator i = elements.listIterator();

		// Look inside each entry of the CLASSPATH to find a ClassFile called
		// classNameDotClass and placed inside (a subfolder of) fullPackageName.
		while(outClassFile == null && i.hasNext()) {
			ElementOfPath curElemOfPath = (ElementOfPath)i.next();

			if((outClassFile = curElemOfPath.tryToFindFile(fullPackageName,
							classNameDotClass)) != null) {
				classFileCache.put(fullClassName, outClassFile);
				return outClassFile;
			}
		}

		// A JDK without rt.jar keeps its own classes in its run-time image: look there last.
		String resource = fullPackageName.replace('.', '/') + "/" + classNameDotClass;
		java.io.InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(resource);
		if(in != null) {
			// Marking the container as RUNTIME_IMAGE is what lets isRuntimeImageClass recognise
			// files found this way.
			outClassFile = new ClassFile(in, this, resource, RUNTIME_IMAGE, fullPackageName);
			classFileCache.put(fullClassName, outClassFile);
			return outClassFile;
		}
		throw new FileNotFoundException(fullClassName + " in '" + toString() + "'.");
	}

	/** True if no element of the path holds the class, but the JDK's run-time image does. */
	private boolean isRuntimeImageClass(String fullClassNameSlash) {
		// The lookup also fills the cache. A class found nowhere returns false, so the dependency
		// walk still goes on to report it as not found.
		try {
			return RUNTIME_IMAGE.equals(getFileByClassName(fullClassNameSlash).getContainer());
		}
		catch(FileNotFoundException e) {
			return false;
		}
	}

	/** Build map of subpackages, if necessary */
	private Map getSubPackageMap()  {
		// Building walks every element of the path once, calling addSubpackages and
		// addClassToPackage for each class file.
		if(subPackageCache == null) {
			subPackageCache = new HashMap();
			visit(new CollectPackagesVisitor());
		}

		return subPackageCache;
	}

	public com.midaza.tools.util.classmodel.Package[] getSubPackages(final com.midaza.tools.util.classmodel.Package inPkg) {
		final String full = inPkg.getFullName();

		Map subPackagesL = getSubPackageMap();
		Collection subPackages = (Collection)subPackagesL.get(full);

		// Null means the package has no known subpackages.
		return (subPackages == null ? null :
			   (com.midaza.tools.util.classmodel.Package[])subPackages.toArray(
					new com.midaza.tools.util.classmodel.Package[0]));
	}

	/** Gets names of super classes of given class.
		
		@param outSuperClasses names of super classes are placed into
		@param superClassNameFilter only names of classes accepted by this
		       filter can be added to the result of the method. */
	public void getSuperClasses(String fullClassNameSlash,
			ClassNameFilter superClassNameFilter,
			boolean interfacesToo,
			Collection outSuperClasses,
			Collection superClassNotFound) {

		// The walk starts at the given class itself, so that class is also added to
		// outSuperClasses when the filter accepts it. Ancestors are followed only through classes
		// the filter accepts, so the walk stops at the first rejected supertype. Fields are never
		// visited, and interfaces only when interfacesToo is set.
		SuperVisitor v = new SuperVisitor(
				new CheckInheritanceVisitor(
						superClassNameFilter,
						interfacesToo,
						outSuperClasses,
						superClassNotFound),
				new ClassNameAppendIterator(fullClassNameSlash),
				false);
		v.visitAllClassesInQueue();
	}

	public boolean isInterface(ClassOrInterface inCoi) throws IOException {
		String className = inCoi.getFullName();

		String out = null;

		ClassInfo classInfo = null;
		try {
			classInfo = getClassInfo(className);
		}
		catch(com.midaza.tools.util.bytecode.InvalidClassFileException e) {
			throw new IOException("FastObjects: could not retrieve classInfo for class '" +
					className + "': " + e.getMessage());
		}

		// Guards against a null ClassInfo being returned instead of an exception.
		if(classInfo == null) {
			throw new IOException("FastObjects: could not retrieve classInfo for class '" +
					className + "'.");
		}
		else {
			return classInfo.isInterface();
		}
	}

	/** @test */
	private static void printClasses(ClassPath inCP, String inPkgName) {
		// Throws NullPointerException when the package holds no classes, since the lookup then
		// returns null.
		ClassOrInterface[] coi = inCP.getClassesOrInterfacesInPackage(
				new com.midaza.tools.util.classmodel.Package(inPkgName),
				null);

		for(int i = 0; i < coi.length; i++) {
			System.out.println(coi[i]);
		}
	}

	/** @test */
	private static void printFields(ClassPath inCP, String inPkgName, String inClassName)
	throws IOException, InvalidClassFileException {
		// Collects fields through the whole superclass chain, printing each superclass name the
		// filter is asked about.
		AbstractField[] fld = inCP.getFields(
				new ClassOrInterface(inPkgName, inClassName),
				null, new ClassNameFilter() {
					public boolean include(String fullClassNameSlash) {
						System.out.println("printFields(). include() " + fullClassNameSlash);
						return !fullClassNameSlash.equals("java/lang/Object");
					}
				}, true);
		for(int i = 0; i < fld.length; i++) {
			System.out.println(fld[i]);
		}
	}

	/** @test */
	private static void printPackages(ClassPath inCP, String inPkgName) {
		com.midaza.tools.util.classmodel.Package[] np = inCP.getSubPackages(
				new com.midaza.tools.util.classmodel.Package(inPkgName));
		for(int i = 0; i < np.length; i++) {
			System.out.println(np[i]);
		}
	}

	/**
	 * Each element is followed by the platform separator, including the last one, for example
	 * "a.jar:b:".
	 */
	public String toString() {
		StringBuffer out = new StringBuffer();
		Iterator i = elements.iterator();
		while(i.hasNext()) {
			out.append(i.next().toString() + File.pathSeparatorChar);
		}
		return out.toString();
	}

	/**
	 * Passes the visitor to each element in path order; the element decides which callbacks to
	 * fire.
	 */
	public void visit(ClassPathVisitor v) {
		ListIterator i = elements.listIterator();
		while(i.hasNext()) {
			ElementOfPath curElemOfPath = (ElementOfPath)i.next();
			curElemOfPath.visit(v);
		}
	}

	/**
	 * Uses a fresh visited set and calls onFinished once, after the whole graph reachable from the
	 * class has been walked.
	 */
	public void visitDepend(DependencyGraphVisitor inVisitor,
			String fullClassNameSlash, String origClassName) {
		visitDepend(new HashSet(), inVisitor, fullClassNameSlash, origClassName);
		inVisitor.onFinished();
	}

	/**
	 * All roots share one visited set, so a class reachable from two roots is walked once. Dotted
	 * root names are converted to slashes first.
	 */
	public void visitDepend(DependencyGraphVisitor inVisitor,
			String[] fullClassName, String origClassName) {
		HashSet visitedList = new HashSet();
		for(int i = 0; i < fullClassName.length; i++) {
			visitDepend(visitedList, inVisitor,
					fullClassName[i].replace('.', '/'), origClassName);
		}
		inVisitor.onFinished();
	}

	/**
	 * Walks one class and, through DepVisitor, each class it references. onEnd fires whether or
	 * not onClass allowed the descent. A class whose onClass returned false is not marked visited,
	 * so a later reference offers it again.
	 */
	private void visitDepend(final HashSet visitedList,
			final DependencyGraphVisitor inVisitor, String fullClassName,
			String origClassName) {
		try {
			ClassFile classFile = getFileByClassName(fullClassName);

			if(inVisitor.onClass(classFile)) {
				classFile.getClassInfo().visit(
						new DepVisitor(visitedList, inVisitor, fullClassName));
			}
			inVisitor.onEnd(classFile);
		}
		catch(IOException fnfe) {
			// Classes that cannot be read are reported as not found
			visitedList.add(fullClassName);
			inVisitor.onClassNotFound(fullClassName, origClassName);
		}
		catch(com.midaza.tools.util.bytecode.InvalidClassFileException e) {
			// Ok, this is considered a file that cannot be found
			visitedList.add(fullClassName);
			inVisitor.onClassNotFound(fullClassName, origClassName);
		}
	}

	public void visitSuper(DependencyGraphFieldPoolVisitor dependencyVisitor,
			AppendIterator toBeVisitedClassesQueue,
			boolean visitTypeMembersRecursively) {

		SuperVisitor v = new SuperVisitor(dependencyVisitor,
				toBeVisitedClassesQueue, visitTypeMembersRecursively);
		v.visitAllClassesInQueue();
	}

	/**
	 * Unchecked carrier that lets an IOException pass through visitor callbacks which cannot
	 * declare it.
	 */
	static class IOWrapperException extends RuntimeException {
		private final ClassPath owner;
		IOException myExc;

		IOWrapperException(ClassPath outer, IOException aFnf) {
			super("Nested exception: " + aFnf.toString());
			owner = outer;
			myExc = aFnf;
		}

		IOException getNestedIO() {
			return myExc;
		}
	}

	/**
	 * For every class file met while walking the path, registers its package chain and its class
	 * name. The other callbacks accept every element and package, so nothing is skipped.
	 */
	public class CollectPackagesVisitor extends ClassPathVisitorAdapter {
		public void onClassFile(ClassFile classFile) {
			String packageName = classFile.getPackageName();
			String className = classFile.getClassName();

			addSubpackages(packageName);
			addClassToPackage(packageName, className);
		}

		public boolean onElement(java.io.File fileElementOfPath) {
			return true;
		}

		public void onElementEnd() {
			;
		}

		public void onEntryNotFound(java.io.File f,
				String entryNotFound) {
			;
		}

		public boolean onPackage(final String packageName) {
			return true;
		}

		public void onPackageEnd() {
			;
		}
	}

	/**
	 * Follows each class named by the constant pool, field types and method descriptors of one
	 * class into visitDepend. The constructor marks the class visited before any reference is
	 * followed, which stops cycles such as A referencing B referencing A.
	 */
	private class DepVisitor implements ConstantPoolVisitor, MethodPoolVisitor,
			FieldPoolVisitor {

		private HashSet visitedList;
		private DependencyGraphVisitor depVisitor;
		private String origClassName;

		DepVisitor(HashSet inVisitedList, DependencyGraphVisitor inDepVisitor,
				String inOrigClassName) {
			visitedList = inVisitedList;
			depVisitor = inDepVisitor;
			origClassName = inOrigClassName;
			visitedList.add(inOrigClassName);
		}

		/**
		 * Strips array descriptors down to the element class. "[[Ljava/lang/String;" has its last
		 * '[' at index 1, so the text from index 3 up to the final ';' gives "java/lang/String".
		 * Primitive arrays such as "[I" lack the ';' and give null.
		 */
		final String getBasicClassName(String inClassNameSlash) {
			if(!inClassNameSlash.endsWith(";")) {
				return null;
			}

			return inClassNameSlash.substring(inClassNameSlash.lastIndexOf('[')+2,
					inClassNameSlash.length()-1);
		}

		/**
		 * Skips java/lang/Object and classes held only by the run-time image. Any other class is
		 * walked if new, or reported through onSecondVisitClass if already seen.
		 */
		private final void goForClassName(String fullClassNameSlash)
		{
			// Do not go for java.lang.Object, not interesting
			if(fullClassNameSlash.equals("java/lang/Object")) {
				return;
			}
			// Nor for the classes that only the JDK's run-time image holds
			if(isRuntimeImageClass(fullClassNameSlash)) {
				return;
			}

			if(!visitedList.contains(fullClassNameSlash)) {
				visitDepend(visitedList, depVisitor, fullClassNameSlash,
						origClassName);
			}
			else {
				depVisitor.onSecondVisitClass(fullClassNameSlash);
			}
		}

		private void goForClasses(String allClassesSlash) {
			String[] classesSlash = com.midaza.tools.util.bytecode.Utilities.extractTypes(
					allClassesSlash);

			for(int i = 0; i < classesSlash.length; i++) {
				goForClassName(classesSlash[i]);
			}
		}

		/**
		 * Array class constants are reduced to their element class, and references to the class
		 * under analysis are skipped.
		 */
		public void on(ConstantClassInfo clazz) {
			String className = clazz.get();

			if(className.startsWith("[")) {
				className = getBasicClassName(className);

				if(className == null) {
					return;
				}
			}

			if(!className.equals(origClassName)) {
				goForClassName(className);
			}
		}

		/**
		 * Field and method reference entries add nothing here.
		 */
		public void on(com.midaza.tools.util.bytecode.ConstantFieldRefInfo field) {
			;
		}

		public void on(ConstantInterfaceMethodRefInfo field) {
			;
		}

		public void on(ConstantMethodRefInfo field) {
			;
		}

		/**
		 * The type descriptor is read from the pool's UTF8 entry at the type index, and every
		 * class it names is followed.
		 */
		public void on(ConstantNameAndTypeInfo nameAndType) {
			goForClasses(nameAndType.pool().idxUTF8(nameAndType.getTypeIndex()));
		}

		public void onEnd(ConstantPool cp)  {
			;
		}

		public void onEnd(FieldPool fp)  {
			;
		}

		public void onEnd(MethodPool mp)  {
			;
		}

		public void onFieldInfo(FieldInfo fi) {
			goForClasses(fi.getType());
		}

		public void onMethodInfo(com.midaza.tools.util.bytecode.MethodInfo mi) {
			goForClasses(mi.getType());
		}

		public boolean onStart(ConstantPool cp)  {
			return true;
		}

		public boolean onStart(FieldPool fp)  {
			return true;
		}

		public boolean onStart(com.midaza.tools.util.bytecode.MethodPool mp)  {
			return true;
		}
	}

	/**
	 * Walks superclasses, interfaces and optionally field types, starting from names in a queue.
	 * Each class's ClassInfo visit calls back into this object, which recurses depth-first into
	 * supertypes through visitFirst. Field and interface pool decisions are forwarded to the
	 * wrapped dependency visitor.
	 */
	private class SuperVisitor
			implements InterfacePoolVisitor,
				ClassInfoVisitor,
				FieldPoolVisitor {

		private HashSet visitedList = new HashSet();
		private AppendIterator toBeVisitedClassesQueue;
		private DependencyGraphFieldPoolVisitor dependencyVisitor;
		private boolean visitInterfaces;
		private boolean visitTypeMembersRecursively;

		SuperVisitor(DependencyGraphFieldPoolVisitor inDepVisitor,
				AppendIterator inToBeVisitedClassesQueue,
				boolean inVisitTypeMembersRecursively) {
			dependencyVisitor = inDepVisitor;
			toBeVisitedClassesQueue = inToBeVisitedClassesQueue;
			visitTypeMembersRecursively = inVisitTypeMembersRecursively;
		}

		/**
		 * Starts from a single class and never queues field types.
		 */
		SuperVisitor(DependencyGraphFieldPoolVisitor inDepVisitor, String className) {
			dependencyVisitor = inDepVisitor;
			toBeVisitedClassesQueue = new ClassNameAppendIterator(className);
			visitTypeMembersRecursively = false;
		}

		/**
		 * Marks the class visited, then goes into its superclass unless there is none or it is
		 * java/lang/Object.
		 */
		public void onClassInfo(ClassInfo info) {
			visitedList.add(info.getClassName());

			String superClassName = info.getSuperClassName();

			if(superClassName == null || superClassName.equals("java/lang/Object")) {
				return;
			}

			if(!visitedList.contains(superClassName)) {
				visitFirst(superClassName);
			}
			else {
				dependencyVisitor.onSecondVisitClass(superClassName);
			}
		}

		public void onEnd(FieldPool fp) {
			dependencyVisitor.onEnd(fp);
		}

		public void onEnd(InterfacePool ip) {
			;
		}

		public void onFieldInfo(FieldInfo fi) {
			dependencyVisitor.onFieldInfo(fi);

			// Only in recursive mode is the field's class type queued, to be picked up later by
			// visitAllClassesInQueue.
			if(!visitTypeMembersRecursively) {
				return;
			}

			String className = com.midaza.tools.util.bytecode.Utilities.getBasicClassName(
					fi.getType());

			if(className != null) {
				toBeVisitedClassesQueue.append(className);
			}
		}

		public void onInterfaceInfo(InterfaceInfo info) {
			String interfaceName = info.toQualifiedName();
			if(!visitedList.contains(interfaceName)) {
				visitFirst(interfaceName);
			}
			else {
				dependencyVisitor.onSecondVisitClass(interfaceName);
			}
		}

		public boolean onStart(FieldPool fp)  {
			return dependencyVisitor.onStart(fp);
		}

		public boolean onStart(InterfacePool ip) {
			return dependencyVisitor.onStart(ip);
		}

		/**
		 * Names are converted to slashes. onBreak follows each root that was walked or could not
		 * be found. It does not follow roots already visited or rejected by onClass.
		 */
		public void visitAllClassesInQueue() {
			while(toBeVisitedClassesQueue.hasNext()) {
				if(visitFirst(toBeVisitedClassesQueue.next().replace('.', '/'))) {
					dependencyVisitor.onBreak();
				}
			}
		}

		/**
		 * Returns false if the class was already visited or onClass rejected it; otherwise true,
		 * including when the class could not be read.
		 */
		private boolean visitFirst(String className) {
			boolean outStillToVisit = true;

			if(visitedList.contains(className)) {
				return false;
			}

			try {
				ClassFile classFile = getFileByClassName(className);

				outStillToVisit = dependencyVisitor.onClass(classFile);
				if(outStillToVisit) {
					// Only accepted classes are marked visited and descended into, so a rejected
					// class can be offered to onClass again from another path.
					visitedList.add(className);
					classFile.getClassInfo().visit(this);
				}

				dependencyVisitor.onEnd(classFile);
			}
			catch(IOException fnfe) {
				// Classes that cannot be read are reported and the visit goes on
				visitedList.add(className);
				dependencyVisitor.onClassNotFound(className, null);
			}
			catch(com.midaza.tools.util.bytecode.InvalidClassFileException e) {
				// Ok, this is considered a file that cannot be found
				visitedList.add(className);
				dependencyVisitor.onClassNotFound(className, null);
			}

			return outStillToVisit;
		}
	}

	/**
	 * Drives getSuperClasses: onClass records each class whose name the filter accepts and allows
	 * the walk to continue only through those. Classes that cannot be read are recorded in dotted
	 * form if accepted. Field pools are never entered, and interface pools only when
	 * checkInterfaces is set.
	 */
	private class CheckInheritanceVisitor implements DependencyGraphFieldPoolVisitor {

		private boolean checkInterfaces;

		/** Classes to find are allowed to have names accepted by this filter */
		private ClassNameFilter filter;
		private Collection superClassesList;
		private Collection notFoundClassesList;

		CheckInheritanceVisitor(ClassNameFilter inFilter,
				boolean inCheckInterfaces,
				Collection inSuperClassesList,
				Collection inNotFound) {
			checkInterfaces = inCheckInterfaces;
			filter = inFilter;
			superClassesList = inSuperClassesList;
			notFoundClassesList = inNotFound;
		}

		public void onBreak() {
			;
		}

		public boolean onClass(ClassFile inClassFile) {
			String classNameSlash = inClassFile.getFullName();

			// super class found
			if(filter.include(classNameSlash)) {
				superClassesList.add(classNameSlash);
				return true;
			}
			return false;
		}

		public void onClassNotFound(String classNameSlash,
				String origClassName) {
			String classNameDot = classNameSlash.replace('/', '.');
			if(filter.include(classNameDot)) {
				notFoundClassesList.add(classNameDot);
			}
		}

		public void onEnd(ClassFile classFile) {
			;
		}

		public void onEnd(FieldPool fp) {
			;
		}

		public void onFieldInfo(FieldInfo fi) {
			;
		}

		public void onFinished() {
			;
		}

		public void onSecondVisitClass(String className) {
			;
		}

		public boolean onStart(FieldPool fp)  {
			// Returning false keeps the walk from reading any fields.
			return false;
		}

		public boolean onStart(InterfacePool ip) {
			return checkInterfaces;
		}
	}
}

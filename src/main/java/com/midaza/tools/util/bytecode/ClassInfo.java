/*
 * Holds one JVM class file in memory: header values, a constant pool, and pools for interfaces,
 * fields, methods and attributes. An instance is read from a stream in class-file order, or built
 * from scratch around a fresh constant pool. The add methods register names and descriptors in
 * that pool and append entries to the other pools. out writes everything back in the same order.
 * For major version 50 and later it then passes the bytes through ASM, which rebuilds stack map
 * frames and looks up common superclasses through the class path of the backing ClassFile.
 */
package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ClassInfo extends InfoPool implements ByteCodeConstants {

    private int _magic;
    private int _minor_version;
    private int _major_version;
    private ConstantPool _constantPool;
    private int _access_flags;
    private int _this_class;
    private int _super_class;
    private InterfacePool _interfaces;
    private FieldPool _fields;
    private MethodPool _methods;
    private AttributePool _attributes;

    private ClassFile classFile;

    /**
     * Assembles an instance from parts that are already built; nothing is read or checked, and
     * classFile stays null.
     */
    ClassInfo(int magic, int minor_version, int major_version, ConstantPool constantPool,
              int access_flags, int this_class, int super_class, InterfacePool interfaces,
              FieldPool fields, MethodPool methods, AttributePool attributes) {
        super(null);
        _magic = magic;
        _minor_version = minor_version;
        _major_version = major_version;
        _constantPool = constantPool;
        _access_flags = access_flags;
        _this_class = this_class;
        _super_class = super_class;
        _interfaces = interfaces;
        _fields = fields;
        _methods = methods;
        _attributes = attributes;
    }

    /**
     * The pool must exist before the class and superclass names are entered, because only their
     * CONSTANT_Class indices are kept. With no ClassFile behind it, getClassPath returns null, so
     * getClassInfo throws FileNotFoundException and frame computation relies on the class loader
     * alone.
     */
    public ClassInfo(int minor, int major, int access_flags, String name, String base) {
        super(null);

        // The fixed class-file magic number.
        _magic = 0xCAFEBABE;
        _minor_version = minor;
        _major_version = major;
        _constantPool = new ConstantPool(this);
        _access_flags = access_flags;
        _this_class = _constantPool.getClassInfo(name).getIndex();
        _super_class = _constantPool.getClassInfo(base).getIndex();
        _interfaces = new InterfacePool(this);
        _fields = new FieldPool(this);
        _methods = new MethodPool(this);
        _attributes = new AttributePool(this);

    }

    /**
     * classFile is set only after parsing, but it is what later gives getClassInfo and
     * computeFrames a class path.
     */
    public ClassInfo(ClassFile classFile) throws IOException, InvalidClassFileException {
        this(classFile.getBuffer());
        this.classFile = classFile;
    }

    /**
     * Each pool constructor consumes its own section of the stream, so these reads must stay in
     * class-file order. The magic value is stored but not checked here. The stream is closed at
     * the end, including one the caller passed in.
     */
    public ClassInfo(DataInputStream in, int len) throws IOException, InvalidClassFileException {
        super(null);

        _magic = in.readInt();
        _minor_version = in.readUnsignedShort();

        _major_version = in.readUnsignedShort();
        _constantPool = new ConstantPool(in, this);
        _access_flags = in.readUnsignedShort();
        _this_class = in.readUnsignedShort();
        _super_class = in.readUnsignedShort();
        _interfaces = new InterfacePool(in, this);
        _fields = new FieldPool(in, len, this);
        _methods = new MethodPool(in, len, this);
        _attributes = new AttributePool(in, len, this);

        in.close();
    }

    ClassInfo(byte[] bytes) throws IOException, InvalidClassFileException {
        this(new DataInputStream(new ByteArrayInputStream(bytes)), bytes.length);
    }

    /**
     * Appends the name of each set bit in a fixed order, separated by spaces; 0x0401 gives "public
     * abstract" and 0 gives "". 0x20 reads as ACC_SUPER on a class and ACC_SYNCHRONIZED on a
     * method, hence the combined name. Bits above 0x400 are ignored.
     */
    public static String accessInfo(int access_flag) {
        String str = "";
        String sep = "";

        if ((access_flag & 0x1) != 0) {
            str += sep + "public";
            sep = " ";
        }

        if ((access_flag & 0x2) != 0) {
            str += sep + "private";
            sep = " ";
        }

        if ((access_flag & 0x4) != 0) {
            str += sep + "protected";
            sep = " ";
        }

        if ((access_flag & 0x8) != 0) {
            str += sep + "static";
            sep = " ";
        }

        if ((access_flag & 0x10) != 0) {
            str += sep + "final";
            sep = " ";
        }

        if ((access_flag & 0x20) != 0) {
            str += sep + "synchronized/super";
            sep = " ";
        }

        if ((access_flag & 0x40) != 0) {
            str += sep + "volatile";
            sep = " ";
        }

        if ((access_flag & 0x80) != 0) {
            str += sep + "transient";
            sep = " ";
        }

        if ((access_flag & 0x100) != 0) {
            str += sep + "native";
            sep = " ";
        }

        if ((access_flag & 0x200) != 0) {
            str += sep + "interface";
            sep = " ";
        }

        if ((access_flag & 0x400) != 0) {
            str += sep + "abstract";
        }

        return str;
    }

    public void addField(String name, String sig, int access_flags) {
        addField(name, sig, access_flags, null);
    }

    /**
     * The name and descriptor indices are taken from the pool's NameAndType entry for the pair. A
     * ConstantValue attribute is attached before the field joins the pool, and an IOException from
     * its buffer is rethrown unchecked.
     */
    public void addField(String name, String sig, int access_flags, ConstantValueAttribute cva) {
        ConstantNameAndTypeInfo ntinfo = constantPool().getNameAndTypeInfo(name, sig);

        int nameix = ntinfo.getNameIndex();

        int sigix = ntinfo.getTypeIndex();


        FieldPool fp = getFields();

        FieldInfo fi = new FieldInfo(access_flags, nameix, sigix, fp);

        if (cva != null) {
            try {
                fi.makeAttribute("ConstantValue", cva.getBuffer());
            } catch (IOException ioe) {
                throw new RuntimeException("addField: " + ioe.getMessage());
            }
        }

        fp.add(fi);
    }

    public void addInterface(String classname) {
        int classix = constantPool().getClassInfo(classname).getIndex();

        getInterfaces().add(classix);
    }

    public final void addMethod(CodeAttribute ca, String name, String sig, int access) {
        addMethod(ca, name, sig, access, null);
    }

    /**
     * The method joins the pool before its attributes are made. If building the Code or Exceptions
     * attribute throws IOException, the method stays in the pool without that attribute. An
     * Exceptions attribute is made only for a non-empty array.
     */
    public final void addMethod(CodeAttribute ca, String name, String sig, int access, String[] exceptions) {
        ConstantPool cp = constantPool();

        ConstantNameAndTypeInfo ntinfo = cp.getNameAndTypeInfo(name, sig);

        int nameix = ntinfo.getNameIndex();

        int sigix = ntinfo.getTypeIndex();

        MethodPool mp = getMethods();
        MethodInfo mi = new MethodInfo(access, nameix, sigix, mp);

        mp.add(mi);

        try {
            mi.makeAttribute("Code", ca.getBuffer());

            if (exceptions != null && exceptions.length > 0) {
                ExceptionAttribute ea = new ExceptionAttribute(cp, exceptions);

                mi.makeAttribute("Exceptions", ea.getBuffer());
            }
        } catch (IOException e) {}
    }

    public ConstantPool constantPool() {
        return _constantPool;
    }

    /**
     * Equality and hashCode both depend only on the class name, so two instances holding different
     * bytes for the same class compare equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ClassInfo)) {
            return false;
        }

        ClassInfo f = (ClassInfo) o;
        return getClassName().equals(f.getClassName());
    }

    public final int getAccessFlags() {
        return _access_flags;
    }

    public final String getAccessInfo() {
        return accessInfo(_access_flags);
    }

    public AttributePool getAttributes() {
        return _attributes;
    }

    public final ClassFile getClassFile() {
        return classFile;
    }

    /**
     * Resolves another class through the class path of the backing ClassFile; an instance built
     * from scratch or from bytes has none.
     */
    public final ClassInfo getClassInfo(String name) throws IOException, InvalidClassFileException {
        ClassPath cp = getClassPath();
        if (cp == null) {
            throw new FileNotFoundException("Class " + name + " not found.");
        }

        return cp.getFileByClassName(name).getClassInfo();
    }

    public final String getClassName() {
        // The name is the string of the CONSTANT_Class entry at _this_class.
        return _constantPool.idxClass(_this_class).get();
    }

    public final ClassPath getClassPath() {
        return classFile != null ? classFile.getClassPath() : null;
    }

    public final FieldPool getFields() {
        return _fields;
    }

    /**
     * Returns the first attribute named "InnerClasses", or null if there is none. The loop stops
     * as soon as one is found.
     */
    public InnerClassesAttribute getInnerClassesAttribute() {
        InnerClassesAttribute rc = null;
        AttributePool attributePool = getAttributes();
        Enumeration e = attributePool.elements();

        while (e.hasMoreElements() && rc == null) {
            AttributeInfo a = (AttributeInfo) e.nextElement();
            a.getName();
            if (a.getName().equals("InnerClasses")) {
                try {
                    rc = a.getInnerClassesAttribute();
                } catch (IOException ioe) {
                    throw new RuntimeException("Could not get InnerClassesAttribute " + ioe.getMessage());
                }
            }
        }

        return rc;
    }

    public InterfacePool getInterfaces() {
        return _interfaces;
    }

    public int getMajorVersion() {
        return _major_version;
    }

    public final MethodPool getMethods() {
        return _methods;
    }

    public int getMinorVersion() {
        return _minor_version;
    }

    /**
     * Finds the InnerClasses entry whose inner class is this class and loads that entry's outer
     * class. Every inner class listed is loaded through the class path, so one that cannot be
     * found throws. If several entries match, the last one wins, and -1 means no entry matched.
     */
    public ClassInfo getOuterClass() throws IOException, InvalidClassFileException {

        InnerClassesAttribute ica = getInnerClassesAttribute();

        if (ica == null) {
            return null;
        } else {
            int outerClassIndex = -1;
            for (int j = 0; j < ica.getNumClasses(); j++) {

                InnerClassesAttribute.ClassEntry ce = ica.getEntry(j);

                ClassInfo candidateClass = getClassInfo(_constantPool.idxClass(ce.innerInfoIndex).get());

                if (candidateClass.getClassName().equals(getClassName())) {
                    outerClassIndex = ce.outerInfoIndex;
                }
            }
            if (outerClassIndex == -1) {
                return null;
            }
            return getClassInfo(_constantPool.idxClass(outerClassIndex).get());
        }
    }

    /**
     * idxClass may yield null here; getSuperClassName turns that into a null name, which ends the
     * superclass walk in commonSuperClass.
     */
    public final ConstantClassInfo getSuperClass() {
        return _constantPool.idxClass(_super_class);
    }

    public final String getSuperClassName() {
        ConstantClassInfo cci = getSuperClass();

        return (cci != null) ? cci.get() : null;
    }

    public int hashCode() {
        return getClassName().hashCode();
    }

    public final boolean isAbstract() {
        return (_access_flags & 0x400) != 0;
    }

    /**
     * Both conditions are needed: a top-level class that lists its nested classes has an
     * InnerClasses attribute but no '$' in its name.
     */
    public boolean isInnerClass() {
        return getInnerClassesAttribute() != null && getClassName().indexOf("$") != -1;
    }

    public final boolean isInterface() {
        return (_access_flags & 0x200) != 0;
    }

    /**
     * Writes the class file. Class files of version 50 and later get their stack map frames
     * computed anew, since the library changes code without keeping frames.
     */
    public void out(DataOutput out) throws IOException {
        // ASM needs the complete bytes, so the class is serialized to a buffer first.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        outWithoutFrames(new DataOutputStream(bs));
        out.write(_major_version >= 50 ? computeFrames(bs.toByteArray(), getClassPath()) : bs.toByteArray());
    }

    /**
     * SKIP_FRAMES drops the existing frames, and COMPUTE_FRAMES rebuilds them along with max stack
     * and locals. ASM calls getCommonSuperClass to merge types. This override tries the class path
     * first, then ASM's own class-loader lookup, and finally falls back to Object.
     */
    private static byte[] computeFrames(byte[] classFile, final ClassPath cp) {
        ClassReader reader = new ClassReader(classFile);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            protected String getCommonSuperClass(String type1, String type2) {
                // the classes being written are on their class path, seldom on the tool's
                if (cp != null) {
                    try {
                        return commonSuperClass(cp, type1, type2);
                    } catch (IOException | InvalidClassFileException e) {
                        // not on the class path: ask the class loader
                    }
                }
                try {
                    return super.getCommonSuperClass(type1, type2);
                } catch (RuntimeException e) {
                    // a class that the tool can't load: its frames take Object
                    return "java/lang/Object";
                }
            }
            // Prefers the thread's context loader, which can see classes the tool's own loader
            // cannot.
            protected ClassLoader getClassLoader() {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                return loader != null ? loader : super.getClassLoader();
            }
        };
        reader.accept(writer, ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }

    /**
     * The nearest common superclass of two classes, read from the class path; Object if either is
     * an interface, as ASM's own lookup answers.
     */
    private static String commonSuperClass(ClassPath cp, String type1, String type2) throws IOException, InvalidClassFileException {
        // Names arrive in internal form, with slashes, as ASM passes them.
        if (cp.getClassInfo(type1).isInterface() || cp.getClassInfo(type2).isInterface()) {
            return "java/lang/Object";
        }
        // Collects type1 and every superclass, then walks type2's chain and returns the first
        // class already in the set. For A extends B and C extends B, the set is {A, B,
        // java/lang/Object}; the walk checks C, then finds B. A failed lookup anywhere in the
        // chain propagates, and the caller then falls back to ASM.
        java.util.Set<String> supers1 = new java.util.HashSet<String>();
        for (String t = type1; t != null; t = cp.getClassInfo(t).getSuperClassName()) {
            supers1.add(t);
        }
        for (String t = type2; t != null; t = cp.getClassInfo(t).getSuperClassName()) {
            if (supers1.contains(t)) {
                return t;
            }
        }
        return "java/lang/Object";
    }

    /**
     * Writes fields in the same order the stream constructor reads them; writeShort keeps only the
     * low 16 bits of each value.
     */
    private void outWithoutFrames(DataOutput out) throws IOException {
        out.writeInt(_magic);
        out.writeShort(_minor_version);
        out.writeShort(_major_version);
        _constantPool.out(out);
        out.writeShort(_access_flags);
        out.writeShort(_this_class);
        out.writeShort(_super_class);
        _interfaces.out(out);
        _fields.out(out);
        _methods.out(out);
        _attributes.out(out);
    }

    /**
     * Goes through out, so frames are recomputed here too.
     */
    public byte[] toArray() throws IOException, InvalidClassFileException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        this.out(new DataOutputStream(bs));
        return bs.toByteArray();
    }

    public String toString() {
        return "Class " + getClassName();
    }

    /**
     * One visitor may implement several of these interfaces. It then receives constants, fields,
     * methods, attributes, the class itself and interfaces, in that order. A visitor that
     * implements none of them gets no calls.
     */
    public void visit(Visitor visitor) {
        if (visitor instanceof ConstantPoolVisitor) {
            constant().visit((ConstantPoolVisitor) visitor);
        }
        if (visitor instanceof FieldPoolVisitor) {
            getFields().visit((FieldPoolVisitor) visitor);
        }
        if (visitor instanceof MethodPoolVisitor) {
            getMethods().visit((MethodPoolVisitor) visitor);
        }
        if (visitor instanceof AttributePoolVisitor) {
            getAttributes().visit((AttributePoolVisitor) visitor);
        }
        if (visitor instanceof ClassInfoVisitor) {
            ((ClassInfoVisitor) visitor).onClassInfo(this);
        }
        if (visitor instanceof InterfacePoolVisitor) {
            getInterfaces().visit((InterfacePoolVisitor) visitor);
        }
    }

}

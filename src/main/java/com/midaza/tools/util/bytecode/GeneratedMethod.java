/*
 * Assembles JVM bytecode for one method into the code array inherited from CodeAttribute, one
 * instruction per public call, storing each opcode and operand byte as a short at position pc.
 * Constant operands become indexes through the constant pool passed to the constructor. Branches
 * go through LabelRef objects: a backward ref captures pc when created and writes its offset as
 * soon as a branch uses it, while a forward ref reserves operand bytes and fills them when
 * targetHere is called later. Every position change goes through setPC, which grows the array and
 * refuses to move backward, and internalCodeLength refuses to report a length while any forward
 * ref is still unresolved.
 */
package com.midaza.tools.util.bytecode;

import java.util.HashSet;

/**
 * this is an attribute for generated methods
 */

public class GeneratedMethod extends CodeAttribute {

    /**
     * Both the first capacity of code and the usual step by which setPC grows it.
     */
    private static final int initialCodeSize = 1024;

    /**
     * Index of the next byte to write; since bytes are only appended, it is also the current code
     * length.
     */
    private int pc;

    /**
     * Forward LabelRefs handed out but not yet bound with targetHere; makeForwardRef creates the
     * set on first use.
     */
    private HashSet unresolved;

    /**
     * These wrapper classes are loaded lazily by NEWARRAY and kept for later comparisons; each
     * stays null until first needed.
     */
    static Class booleanClass;

    static Class characterClass;

    static Class floatClass;

    static Class doubleClass;

    static Class byteClass;

    static Class shortClass;

    static Class integerClass;

    static Class longClass;

    public GeneratedMethod(ConstantPool pool) {
        super(pool);
    }

    public void AALOAD() {
        add((short)50);
    }

    public void AASTORE() {
        add((short)83);
    }

    public void ACONST_NULL() {
        add((short)1);
    }

    /**
     * Slots 0 to 3 have single-byte forms with the slot built into the opcode; any other slot uses
     * the generic opcode followed by the slot as one operand byte, e.g. ALOAD(7) emits 25 then 7.
     * The other load and store methods follow the same pattern.
     */
    public void ALOAD(int i) {
        if (i == 0) {
            add((short)42);
        } else if (i == 1) {
            add((short)43);
        } else if (i == 2) {
            add((short)44);
        } else if (i == 3) {
            add((short)45);
        } else {
            add((short)25);
            addByte(i);
        }
    }

    public void ANEWARRAY(ConstantClassInfo constantClassInfo) {
        add((short)189, constantClassInfo);
    }

    public void ARETURN() {
        add((short)176);
    }

    public void ARRAYLENGTH() {
        add((short)190);
    }

    public void ASTORE(int i) {
        if (i == 0) {
            add((short)75);
        } else if (i == 1) {
            add((short)76);
        } else if (i == 2) {
            add((short)77);
        } else if (i == 3) {
            add((short)78);
        } else {
            add((short)58);
            addByte(i);
        }
    }

    public void ATHROW() {
        add((short)191);
    }

    public void BALOAD() {
        add((short)51);
    }

    public void BASTORE() {
        add((short)84);
    }

    public void BREAKPOINT() {
        add((short)202);
    }

    public void CALOAD() {
        add((short)52);
    }

    public void CASTORE() {
        add((short)85);
    }

    public void CHECKCAST(ConstantClassInfo constantClassInfo) {
        add((short)192, constantClassInfo);
    }

    public void D2F() {
        add((short)144);
    }

    public void D2I() {
        add((short)142);
    }

    public void D2L() {
        add((short)143);
    }

    public void DADD() {
        add((short)99);
    }

    public void DALOAD() {
        add((short)49);
    }

    public void DASTORE() {
        add((short)82);
    }

    public void DCMPG() {
        add((short)152);
    }

    public void DCMPL() {
        add((short)151);
    }

   public void DCONST_0() {
        add((short)14);
    }

    public void DCONST_1() {
        add((short)15);
    }

    public void DDIV() {
        add((short)111);
    }

    public void DLOAD(int i) {
        if (i == 0) {
            add((short)38);
        } else if (i == 1) {
            add((short)39);
        } else if (i == 2) {
            add((short)40);
        } else if (i == 3) {
            add((short)41);
        } else {
            add((short)24);
            addByte(i);
        }
    }

    public void DMUL() {
        add((short)107);
    }

    public void DNEG() {
        add((short)119);
    }

    public void DREM() {
        add((short)115);
    }

    public void DRETURN() {
        add((short)175);
    }

    public void DSTORE(short i) {
        if (i == 0) {
            add((short)71);
        } else if (i == 1) {
            add((short)72);
        } else if (i == 2) {
            add((short)73);
        } else if (i == 3) {
            add((short)74);
        } else {
            add((short)57);
            addByte(i);
        }
    }

    public void DSUB() {
        add((short)103);
    }

    public void DUP() {
        add((short)89);
    }

    public void DUP2() {
        add((short)92);
    }

    public void DUP2_X1() {
        add((short)93);
    }

    public void DUP2_X2() {
        add((short)94);
    }

    public void DUP_X1() {
        add((short)90);
    }

    public void DUP_X2() {
        add((short)91);
    }

    public void F2D() {
        add((short)141);
    }

    public void F2I() {
        add((short)139);
    }

    public void F2L() {
        add((short)140);
    }

    public void FADD() {
        add((short)98);
    }

    public void FALOAD() {
        add((short)48);
    }

    public void FASTORE() {
        add((short)81);
    }

    public void FCMPG() {
        add((short)150);
    }

    public void FCMPL() {
        add((short)149);
    }

    public void FCONST_0() {
        add((short)11);
    }

    public void FCONST_1() {
        add((short)12);
    }

    public void FCONST_2() {
        add((short)13);
    }

    public void FDIV() {
        add((short)110);
    }

    public void FLOAD(int i) {
        if (i == 0) {
            add((short)34);
        } else if (i == 1) {
            add((short)35);
        } else if (i == 2) {
            add((short)36);
        } else if (i == 3) {
            add((short)37);
        } else {
            add((short)23);
            addByte(i);
        }
    }

    public void FMUL() {
        add((short)106);
    }

    public void FNEG() {
        add((short)118);
    }

    public void FREM() {
        add((short)114);
    }

    public void FRETURN() {
        add((short)174);
    }

    public void FSTORE(short i) {
        if (i == 0) {
            add((short)67);
        } else if (i == 1) {
            add((short)68);
        } else if (i == 2) {
            add((short)69);
        } else if (i == 3) {
            add((short)70);
        } else {
            add((short)56);
            addByte(i);
        }
    }

    public void FSUB() {
        add((short)102);
    }

    public void GETFIELD(ConstantFieldRefInfo constantfieldrefinfo) {
        add((short)180, constantfieldrefinfo);
    }

    public void GETSTATIC(ConstantFieldRefInfo constantfieldrefinfo) {
        add((short)178, constantfieldrefinfo);
    }

    public void GOTO(LabelRef labelref) {
        add((short)167, labelref);
    }

    private void GOTO_W() {
        add((short)200);
        throw new RuntimeException("unsupported");
    }

    public void I2B() {
        add((short)145);
    }

    public void I2C() {
        add((short)146);
    }

    public void I2D() {
        add((short)135);
    }

    public void I2F() {
        add((short)134);
    }

    public void I2L() {
        add((short)133);
    }

    public void I2S() {
        add((short)147);
    }

    public void IADD() {
        add((short)96);
    }

    public void IALOAD() {
        add((short)46);
    }

    public void IAND() {
        add((short)126);
    }

    public void IASTORE() {
        add((short)79);
    }

    /**
     * Picks the shortest encoding: a single-byte constant for -1 through 5, a one-byte push for
     * -128 to 126, a two-byte push for -32768 to 32766, and an int constant-pool entry through LDC
     * otherwise. For example ICONST(200) emits 17, 0, 200, while ICONST(100000) goes to the pool.
     */
    public void ICONST(int i) {
        if (i == -1) {
            add((short)2);
        } else if (i == 0) {
            add((short)3);
        } else if (i == 1) {
            add((short)4);
        } else if (i == 2) {
            add((short)5);
        } else if (i == 3) {
            add((short)6);
        } else if (i == 4) {
            add((short)7);
        } else if (i == 5) {
            add((short)8);
        } else if (i >= -128 && i < 127) {
            add((short)16);
            addByte(i);
        } else if (i >= -32768 && i < 32767) {
            add((short)17);
            addShort(i);
        } else {
            LDC(i);
        }
    }

    public void IDIV() {
        add((short)108);
    }

    public void IFEQ(LabelRef labelref) {
        add((short)153, labelref);
    }

    public void IFGE(LabelRef labelref) {
        add((short)156, labelref);
    }

    public void IFGT(LabelRef labelref) {
        add((short)157, labelref);
    }

    public void IFLE(LabelRef labelref) {
        add((short)158, labelref);
    }

    public void IFLT(LabelRef labelref) {
        add((short)155, labelref);
    }

    public void IFNE(LabelRef labelref) {
        add((short)154, labelref);
    }

    public void IFNONNULL(LabelRef labelref) {
        add((short)199, labelref);
    }

    public void IFNULL(LabelRef labelref) {
        add((short)198, labelref);
    }

    public void IF_ACMPEQ(LabelRef labelref) {
        add((short)165, labelref);
    }

    public void IF_ACMPNE(LabelRef labelref) {
        add((short)166, labelref);
    }

    public void IF_ICMPEQ(LabelRef labelref) {
        add((short)159, labelref);
    }

    public void IF_ICMPGE(LabelRef labelref) {
        add((short)162, labelref);
    }

    public void IF_ICMPGT(LabelRef labelref) {
        add((short)163, labelref);
    }

    public void IF_ICMPLE(LabelRef labelref) {
        add((short)164, labelref);
    }

    public void IF_ICMPLT(LabelRef labelref) {
        add((short)161, labelref);
    }

    public void IF_ICMPNE(LabelRef labelref) {
        add((short)160, labelref);
    }

    /**
     * The slot and the increment are each stored as one operand byte.
     */
    public void IINC(short i, short j) {
        add((short)132);
        addByte(i);
        addByte(j);
    }

    public void ILOAD(int i) {
        if (i == 0) {
            add((short)26);
        } else if (i == 1) {
            add((short)27);
        } else if (i == 2) {
            add((short)28);
        } else if (i == 3) {
            add((short)29);
        } else {
            add((short)21);
            addByte(i);
        }
    }

    public void IMUL() {
        add((short)104);
    }

    public void INEG() {
        add((short)116);
    }

    public void INSTANCEOF(ConstantClassInfo constantclassinfo) {
        add((short)193, constantclassinfo);
    }

    /**
     * After the two-byte method index come the argument-count byte i and a zero byte, five bytes
     * in all.
     */
    public void INVOKEINTERFACE(
        ConstantInterfaceMethodRefInfo constantinterfacemethodrefinfo, int i
    ) {
        add((short)185, constantinterfacemethodrefinfo);
        addByte(i);
        addByte((short)0);
    }

    private void INVOKENONVIRTUAL() {
        add((short)183);
    }

    public void INVOKESPECIAL(
        ConstantMethodRefInfo constantmethodrefinfo
    ) {
        add((short)183, constantmethodrefinfo);
    }

    public void INVOKESTATIC(ConstantMethodRefInfo constantmethodrefinfo) {
        add((short)184, constantmethodrefinfo);
    }

    public void INVOKEVIRTUAL(ConstantMethodRefInfo constantmethodrefinfo) {
        add((short)182, constantmethodrefinfo);
    }

    public void IOR() {
        add((short)128);
    }

    public void IREM() {
        add((short)112);
    }

    public void IRETURN() {
        add((short)172);
    }

    public void ISHL() {
        add((short)120);
    }

    public void ISHR() {
        add((short)122);
    }

    public void ISTORE(short i) {
        if (i == 0) {
            add((short)59);
        } else if (i == 1) {
            add((short)60);
        } else if (i == 2) {
            add((short)61);
        } else if (i == 3) {
            add((short)62);
        } else {
            add((short)54);
            addByte(i);
        }
    }

    public void ISUB() {
        add((short)100);
    }

    public void IUSHR() {
        add((short)124);
    }

    public void IXOR() {
        add((short)130);
    }

    public void JSR(LabelRef labelref) {
        add((short)168, labelref);
    }

    public void L2D() {
        add((short)138);
    }

    public void L2F() {
        add((short)137);
    }

    public void L2I() {
        add((short)136);
    }

    public void LADD() {
        add((short)97);
    }

    public void LALOAD() {
        add((short)47);
    }

    public void LAND() {
        add((short)127);
    }

    public void LASTORE() {
        add((short)80);
    }

    public void LCMP() {
        add((short)148);
    }

    public void LCONST_0() {
        add((short)9);
    }

    public void LCONST_1() {
        add((short)10);
    }

    /**
     * Doubles and longs always use opcode 20 with a two-byte index, whatever the index size.
     */
    public void LDC(double d) {
        add((short)20);
        addIndex(constantPool().make(d));
    }

    /**
     * Floats and ints go through addLDC, which picks the one-byte or two-byte index form.
     */
    public void LDC(float f) {
        addLDC(constantPool().make(f));
    }

    public void LDC(int i) {
        addLDC(constantPool().make(i));
    }

    public void LDC(long l) {
        add((short)20);
        addIndex(constantPool().make(l));
    }

    /**
     * A null string pushes null through ACONST_NULL instead of adding a pool entry.
     */
    public void LDC(String s) {
        if (s == null) {
            ACONST_NULL();
        } else {
            addLDC(constantPool().getStringInfo(s).getIndex());
        }
    }

    public void LDIV() {
        add((short)109);
    }

    public void LLOAD(int i) {
        if (i == 0) {
            add((short)30);
        } else if (i == 1) {
            add((short)31);
        } else if (i == 2) {
            add((short)32);
        } else if (i == 3) {
            add((short)33);
        } else {
            add((short)22);
            addByte(i);
        }
    }

    public void LMUL() {
        add((short)105);
    }

    public void LNEG() {
        add((short)117);
    }

    /**
     * Offsets are relative to the opcode position saved in offset. After the opcode, zero bytes
     * pad pc to a multiple of four; for example an opcode at pc 5 leaves pc at 6, and two padding
     * bytes bring it to 8. Next come the default's four-byte offset and the pair count, then for
     * each entry its match value followed by its label's four-byte offset.
     */
    public void LOOKUPSWITCH(LabelRef defaultref, LookupMatch[] table) {
        int offset = pc;
        add((short)171);
        while ((pc & 3) != 0) {
            addByte((short)0); // pad to 4-byte boundary
        }
        // The label returns the position past its four reserved bytes, and setPC moves there; a
        // backward ref writes the bytes now, while a forward ref fills them at targetHere.
        setPC(defaultref.setOffset32(offset, pc));
        addInt(table.length); // record length of table
        for (int i = 0; i < table.length; i++) {
            addInt(table[i].getMatch()); // record next match
            LookupMatch match = table[i];
            setPC(match.getLabel().setOffset32(offset, pc));
        }
    }

    public void LOR() {
        add((short)129);
    }

    public void LREM() {
        add((short)113);
    }

    public void LRETURN() {
        add((short)173);
    }

    public void LSHL() {
        add((short)121);
    }

    public void LSHR() {
        add((short)123);
    }

    public void LSTORE(short i) {
        if (i == 0) {
            add((short)63);
        } else if (i == 1) {
            add((short)64);
        } else if (i == 2) {
            add((short)65);
        } else if (i == 3) {
            add((short)66);
        } else {
            add((short)55);
            addByte(i);
        }
    }

    public void LSUB() {
        add((short)101);
    }

    public void LUSHR() {
        add((short)125);
    }

    public void LXOR() {
        add((short)131);
    }

    public void MONITORENTER() {
        add((short)194);
    }

    public void MONITOREXIT() {
        add((short)195);
    }

    /**
     * Unlike NEW, this takes the index straight from the class info instead of asking the pool;
     * the dimension count follows as one byte.
     */
    public void MULTIANEWARRAY(
        ConstantClassInfo constantclassinfo, int i
    ) {
        add((short)197);
        addIndex(constantclassinfo.getIndex());
        addByte(i);
    }

    public void NEW(ConstantClassInfo constantclassinfo) {
        add((short)187, constantclassinfo);
    }

    /**
     * Maps the wrapper class given to the array-type byte, e.g. Integer.class gives 10 and
     * Long.class gives 11. The opcode is written before the match, so an unmatched class throws
     * after pc has already moved past it.
     */
    public void NEWARRAY(Class class1) {
        add((short)188);

        if (class1.equals(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")))) {
            addByte(4);
        } else if (class1.equals(characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character")))) {
            addByte(5);
        } else if (class1.equals(floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float")))) {
            addByte(6);
        } else if (class1.equals(doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double")))) {
            addByte(7);
        } else if (class1.equals(byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")))) {
            addByte(8);
        } else if (class1.equals(shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")))) {
            addByte(9);
        } else if (class1.equals(integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")))) {
            addByte(10);
        } else if (class1.equals(longClass != null ? longClass : (longClass = classForName("java.lang.Long")))) {
            addByte(11);
        } else {
            throw new RuntimeException("Unexpected");
        }
    }

    public void NOP() {
        add((short)0);
    }

    public void POP() {
        add((short)87);
    }

    public void POP2() {
        add((short)88);
    }

    public void PUTFIELD(ConstantFieldRefInfo constantfieldrefinfo) {
        add((short)181, constantfieldrefinfo);
    }

    public void PUTSTATIC(ConstantFieldRefInfo constantfieldrefinfo) {
        add((short)179, constantfieldrefinfo);
    }

    public void RET(short i) {
        add((short)169);
        addByte(i);
    }

    public void RETURN() {
        add((short)177);
    }

    public void SALOAD() {
        add((short)53);
    }

    public void SASTORE() {
        add((short)86);
    }

    /**
     * Writes the value as two big-endian bytes through addIndex.
     */
    public void SIPUSH(short i) {
        add((short)17);
        addIndex(i);
    }

    public void SWAP() {
        add((short)95);
    }

    /**
     * i and j are the low and high keys, and table must hold j - i + 1 labels; for example keys 1
     * to 3 need three. Alignment and the offset base work as in LOOKUPSWITCH.
     */
    public void TABLESWITCH(
        int i, int j, LabelRef defaultref, LabelRef table[]
    ) {
        int offset = pc;
        add((short)170);
        while ((pc & 3) != 0) {
            addByte((short)0); // pad to 4-byte boundary
        }
        setPC(defaultref.setOffset32(offset, pc));
        addInt(i);
        addInt(j);

        for (int k = 0; k < j - i + 1; k++) {
            // Each entry's four-byte offset is placed by its label, which advances pc by four.
            setPC(table[k].setOffset32(offset, pc));
        }
    }

    public void WIDE() {
         add((short)196);
        throw new RuntimeException("TODO.");
    }

    /**
     * Every emitted byte passes through here. The write at code[pc] relies on each setPC leaving
     * code longer than pc; the null check covers a first write made before any setPC has run.
     */
    private void add(short opcode) {

        if (code == null) {
            code = new short[initialCodeSize];
        }

        code[pc] = opcode;
        setPC(pc + 1);
    }

    /**
     * The pool resolves the element to its index, which is written as two bytes after the opcode.
     */
    private void add(short opcode, ConstantPoolElement constantpoolelement) {
        add(opcode);
        addIndex(constantPool().index(constantpoolelement));
    }

    /**
     * The offset is measured from the opcode's position, so pc is saved before the opcode is
     * added; the label then claims two bytes after it.
     */
    private void add(short opcode, LabelRef labelref) {
        int offset = pc;
        add(opcode);
        setPC(labelref.setOffset16(offset, pc));
    }

    private void addByte(int i) {
        add((short)i);
    }

    private void addByte(short aByte) {
        add(aByte);
    }

    /**
     * High byte first, e.g. 0x1234 gives 0x12 then 0x34; only the low 16 bits are kept.
     */
    private void addIndex(int i) {
        add((short)(i >> 8 & 0xff));
        add((short)(i & 0xff));
    }

    /**
     * Four bytes, most significant first, e.g. 0x01020304 gives 1, 2, 3, 4.
     */
    private void addInt(int i) {
        add((short)(i >> 24 & 0xff));
        add((short)(i >> 16 & 0xff));
        add((short)(i >>  8 & 0xff));
        add((short)(i & 0xff));
    }

    /**
     * Indexes 0 to 255 fit the one-byte form with opcode 18; larger ones, e.g. 300, use opcode 19
     * with a two-byte index.
     */
    private void addLDC(int i) {
        if (i < 256) {
            add((short)18);
            addByte((short)i);
        } else {
            add((short)19);
            addIndex(i);
        }
    }

    private void addShort(int i) {
        add((short)(i >> 8 & 0xff));
        add((short)(i & 0xff));
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so NEWARRAY can call this
     * inline without handling a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * pc is the length, valid only once every forward ref has been bound; until then their operand
     * bytes are unwritten, so the method throws instead.
     */
    protected int internalCodeLength() {
        if (unresolved != null && unresolved.size() > 0) {
            throw new RuntimeException("Not all labels resolved!.");
        }
        return pc;
    }

    /**
     * Use this for a target that has already been emitted. The target is the pc at the time of
     * this call, so make the ref at the target, before the branches that jump back to it.
     */
    public LabelRef makeBackwardRef() {
        return new LabelRef() {

            int backRef;

            {
                backRef = pc;
            }

            // Computes the target minus the opcode position, negative for a backward jump, moves
            // pc past the 2 or 4 operand bytes and writes them big-endian. For example, with the
            // label at 10 and a GOTO opcode at 20, -10 is written as 0xFF, 0xF6 at 21 and 22, and
            // pc becomes 23.
            private int setOffset(int opOffset, int offset, boolean flag) {
                short short1 = (short)(backRef - opOffset);
                setPC(offset + (flag ? 2 : 4));
                if (flag) {
                    code[offset] = (short)(short1 >> 8 & 0xff);
                    code[offset + 1] = (short)(short1 & 0xff);
                } else {
                    code[offset] = (short)(short1 >> 24 & 0xff);
                    code[offset + 1] = (short)(short1 >> 16 & 0xff);
                    code[offset + 2] = (short)(short1 >> 8 & 0xff);
                    code[offset + 3] = (short)(short1 & 0xff);
                }
                return offset + (flag ? 2 : 4);
            }

            public int setOffset16(int opOffset, int offset) {
                return setOffset(opOffset, offset, true);
            }

            public int setOffset32(int opOffset, int offset) {
                return setOffset(opOffset, offset, false);
            }

            // Its target is fixed at creation, so binding it again is refused.
            public void targetHere(int targetOffset) {
                throw new RuntimeException("noTargetHere");
            }
        };
    }

    /**
     * Use this for a target emitted later: the branch records where its operand sits, and
     * targetHere at the destination writes the offset. Each forward ref serves exactly one branch.
     */
    public LabelRef makeForwardRef() {
        if (unresolved == null) {
            unresolved = new HashSet();
        }
        LabelRef labelref = new LabelRef() {

            int opcodeAdress;

            int offsetAdress;

            boolean storeAs16;

            {
                // -1 in both addresses marks a ref that no branch has used yet.
                opcodeAdress = -1;
                offsetAdress = -1;
                storeAs16 = false;
            }

            private int setOffset(int opOffset, int offset, boolean flag) {
                // The first use only records the positions and returns the end of the reserved
                // bytes; the calling instruction moves pc there.
                if (opcodeAdress == -1 && offsetAdress == -1) {
                    opcodeAdress = opOffset;
                    offsetAdress = offset;
                    storeAs16 = flag;
                    return offset + (flag ? 2 : 4);
                }
                throw new RuntimeException("Can't reuse LabelRef!");
            }

            public int setOffset16(int opOffset, int offset) {
                return setOffset(opOffset, offset, true);
            }

            public int setOffset32(int opOffset, int offset) {
                return setOffset(opOffset, offset, false);
            }

            // The offset is the destination minus the branch opcode position. For example, an IFEQ
            // at pc 30 bound at 45 gets 15, stored as 0 and 15 in the two reserved bytes. Removing
            // the ref from unresolved lets internalCodeLength succeed.
            public void targetHere(int targetOffset) {
                short short1 = (short)(targetOffset - opcodeAdress);
                if (storeAs16) {
                    code[offsetAdress] = (short)(short1 >> 8 & 0xff);
                    code[offsetAdress + 1] = (short)(short1 & 0xff);
                } else {
                    code[offsetAdress] = (short)(short1 >> 24 & 0xff);
                    code[offsetAdress + 1] = (short)(short1 >> 16 & 0xff);
                    code[offsetAdress + 2] = (short)(short1 >> 8 & 0xff);
                    code[offsetAdress + 3] = (short)(short1 & 0xff);
                }
                unresolved.remove(this);
            }
        };
        unresolved.add(labelref);
        return labelref;
    }

    public void setMaxLocals(int i) {
        maxLocals = i;
    }

    public void setMaxStack(int i) {
        maxStack = i;
    }

    /**
     * Refuses to move backward, so moving pc can never cause written bytes to be overwritten. When
     * i reaches the capacity, the array grows by 1024 if the gap is under 1024 and to i + 1024
     * otherwise; e.g. length 1024 with i = 1024 gives 2048, and the existing bytes are copied
     * over.
     */
    private void setPC(int i) {
        if (i < pc) {
            throw new RuntimeException(
                "Attempt to decrease pc from " + pc + " to " + i
            );
        }
        if (code == null) {
            code = new short[initialCodeSize];
        } else if (code.length <= i) {
            short acode[];
            if (i - code.length < initialCodeSize) {
                acode = new short[code.length + initialCodeSize];
            } else {
                acode = new short[i + initialCodeSize];
            }
            System.arraycopy(code, 0, acode, 0, code.length);
            code = acode;
        }
        pc = i;
    }

    /**
     * Binds a forward ref to the current pc, so call it just before emitting the target
     * instruction.
     */
    public void targetHere(LabelRef labelref) {
        labelref.targetHere(pc);
    }
}

package com.midaza.tools.util.bytecode;

/**
 * The opcode tables of the Java virtual machine, indexed by the unsigned opcode byte (0..255).
 */
public interface ByteCodeConstants {

    /** OP_LEN value of an opcode that must not appear in a class file. */
    public static final short UNDEFINED = -1;

    /**
     * OP_LEN value of an opcode whose operand length depends on its position or operands
     * (tableswitch, lookupswitch, wide); CodeAttribute computes it.
     */
    public static final short VARIABLE = -2;

    /**
     * Number of operand bytes that follow each opcode, not counting the opcode itself.
     */
    public static final short[] OP_LEN = {
        // 0x00: nop, aconst_null, iconst_m1..iconst_5, lconst_0, lconst_1, fconst_0..fconst_2,
        // dconst_0, dconst_1
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x10: bipush, sipush, ldc, ldc_w, ldc2_w, iload, lload, fload, dload, aload,
        // iload_0..iload_3, lload_0, lload_1
        1, 2, 1, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
        // 0x20: lload_2, lload_3, fload_0..3, dload_0..3, aload_0..3, iaload, laload
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x30: faload, daload, aaload, baload, caload, saload, istore, lstore, fstore, dstore,
        // astore, istore_0..istore_3, lstore_0
        0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
        // 0x40: lstore_1..3, fstore_0..3, dstore_0..3, astore_0..3, iastore
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x50: lastore .. sastore, pop .. swap, iadd
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x60: arithmetic
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x70: arithmetic, shifts, logic
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x80: ior, lor, ixor, lxor, iinc, conversions
        0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        // 0x90: d2f, i2b, i2c, i2s, lcmp, fcmpl, fcmpg, dcmpl, dcmpg, ifeq .. ifle, if_icmpeq
        0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2,
        // 0xa0: if_icmpne .. if_icmple, if_acmpeq, if_acmpne, goto, jsr, ret, tableswitch,
        // lookupswitch, ireturn, lreturn, freturn, dreturn
        2, 2, 2, 2, 2, 2, 2, 2, 2, 1, VARIABLE, VARIABLE, 0, 0, 0, 0,
        // 0xb0: areturn, return, getstatic, putstatic, getfield, putfield, invokevirtual,
        // invokespecial, invokestatic, invokeinterface, invokedynamic, new, newarray, anewarray,
        // arraylength, athrow
        0, 0, 2, 2, 2, 2, 2, 2, 2, 4, 4, 2, 1, 2, 0, 0,
        // 0xc0: checkcast, instanceof, monitorenter, monitorexit, wide, multianewarray, ifnull,
        // ifnonnull, goto_w, jsr_w, breakpoint (reserved), undefined
        2, 2, 0, 0, VARIABLE, 3, 2, 2, 4, 4, UNDEFINED, UNDEFINED,
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        // 0xd0: undefined
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        // 0xe0: undefined
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        // 0xf0: undefined, impdep1 and impdep2 (reserved)
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED,
        UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED
    };

    /**
     * Mnemonic of each opcode; null where the opcode is undefined.
     */
    public static final String[] OP_NAME = {
        // 0x00
        "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2",
        "dconst_0", "dconst_1",
        // 0x10
        "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload", "fload", "dload",
        "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
        // 0x20
        "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
        "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
        // 0x30
        "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
        "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3",
        "lstore_0",
        // 0x40
        "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3",
        "dstore_0", "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2",
        "astore_3", "iastore",
        // 0x50
        "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore", "pop",
        "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
        // 0x60
        "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul", "fmul",
        "dmul", "idiv", "ldiv", "fdiv", "ddiv",
        // 0x70
        "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg", "dneg", "ishl", "lshl", "ishr",
        "lshr", "iushr", "lushr", "iand", "land",
        // 0x80
        "ior", "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d", "l2i", "l2f", "l2d", "f2i",
        "f2l", "f2d", "d2i", "d2l",
        // 0x90
        "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg", "ifeq", "ifne",
        "iflt", "ifge", "ifgt", "ifle", "if_icmpeq",
        // 0xa0
        "if_icmpne", "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq",
        "if_acmpne", "goto", "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn",
        "freturn", "dreturn",
        // 0xb0
        "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual",
        "invokespecial", "invokestatic", "invokeinterface", "invokedynamic", "new", "newarray",
        "anewarray", "arraylength", "athrow",
        // 0xc0
        "checkcast", "instanceof", "monitorenter", "monitorexit", "wide", "multianewarray",
        "ifnull", "ifnonnull", "goto_w", "jsr_w", "breakpoint", null, null, null, null, null,
        // 0xd0
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null,
        // 0xe0
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null,
        // 0xf0
        null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        "impdep1", "impdep2"
    };
}

/*
 * Parses, walks and re-serializes the body of a method's Code attribute in class-file layout: max
 * stack, max locals, the bytecode, the exception table and nested attributes. Bytecode is held one
 * unsigned byte per short, so opcodes can index the OP_LEN and OP_NAME tables and be matched as
 * 180, 183 and so on. enhance and visit step through instructions using oplen, which must return
 * the operand byte count for every opcode met or the walk stops with InvalidClassFileException.
 * Line number and local variable tables are parsed lazily from the attribute pool and cached, and
 * out writes fields in the same order the stream constructor reads them.
 */
package com.midaza.tools.util.bytecode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The <tt>CodeAttribute</tt> class holds the code and related constructs of a method in a <tt>ClassFile</tt>.  It understands and provides
 * access to byte code structure as well as exception handling and debug information.
 * @see MethodAttribute
 */
public class CodeAttribute extends MethodAttribute implements ByteCodeConstants {
	/**
	 * Each element is one code byte read as unsigned, so values run 0 to 255; out writes them back
	 * with writeByte.
	 */
	short[] code;
	int maxStack;
	int maxLocals;
	/**
	 * Tri-state cache for hasDebugInfo: 0 not yet checked, 1 a line number table exists, -1 none.
	 */
	int checkedDebugInfo;
    ExceptionTableEntry[] exceptionTable;
    /**
     * Filled lazily by getLineNumberAttrib or set by addDummyLineNumbers; null until one of those
     * runs.
     */
    LineNumberTableAttribute lineNums;
    AttributePool attributes;
    /**
     * Filled lazily from the LocalVariableTable attribute by getLocalVariableAttrib.
     */
    LocalVariableTableAttribute localVars;
    
    /**
     * One exception handler row, read and written as four unsigned 16-bit values in the order
     * start, end, handler, catch type.
     */
    class ExceptionTableEntry {
	    int startPC;
	    int endPC;
	    int handlerPC;
	    int catchType;
		
		public ExceptionTableEntry(DataInputStream in) throws IOException {
    		startPC = in.readUnsignedShort();
            endPC = in.readUnsignedShort();
            handlerPC = in.readUnsignedShort();
            catchType = in.readUnsignedShort();
		}
		
		public void out(DataOutput out) throws IOException {
			out.writeShort(startPC);
			out.writeShort(endPC);
			out.writeShort(handlerPC);
			out.writeShort(catchType);
			
		}
    		
    }
    /**
     * Starts with an empty attribute pool; code, limits and exception table stay unset until
     * assigned.
     */
    protected CodeAttribute(ConstantPool cp) {
        super(cp);
        attributes = new AttributePool(cp);
    }
    
    /**
     * Wraps a raw attribute body in a stream and hands its byte count to the stream constructor as
     * the length for the attribute pool.
     */
    CodeAttribute(ConstantPool cp, byte[] buf) throws IOException, InvalidClassFileException {
        this(cp, new DataInputStream(new ByteArrayInputStream(buf)), buf.length);
    }

    /**
     * Reads in class-file order: two 16-bit limits, a 32-bit code length, that many code bytes, a
     * 16-bit handler count with its entries, then the nested attributes. out writes the same
     * sequence, so the two must change together.
     */
    CodeAttribute(ConstantPool cp, DataInputStream is, int length) throws IOException, InvalidClassFileException {
        super(cp);
    	maxStack = is.readShort();
        maxLocals = is.readShort();
        int codeLength = is.readInt();
        code = new short[codeLength];
        
        for (int i = 0; i < codeLength; i ++)
            code[i] = (short)is.readUnsignedByte();
        short exceptionTableLength = is.readShort();
        exceptionTable = new ExceptionTableEntry[exceptionTableLength];
        for (int i = 0; i < exceptionTableLength; i ++) {
        	exceptionTable[i] = new ExceptionTableEntry(is);
        }
        attributes = new AttributePool(is, length, cp);
    }
    
    /**
     * Builds a line number table from the values 0 and 1, caches it and registers its bytes in the
     * pool under LineNumberTable, creating the pool first if there is none.
     */
    public void addDummyLineNumbers() {
    	try {
			lineNums = new LineNumberTableAttribute(constantPool(), 0, 1);
			if (attributes == null)
				attributes = new AttributePool(constantPool());
			attributes.makeAttribute("LineNumberTable", lineNums.getBuffer());
		} catch (IOException e) {}
    }
    private AttributePool getAttributes() { return attributes; }
    
    private LineNumberTableAttribute getLineNumberAttrib() { 
    	// Parses the pool's LineNumberTable entry on first use; stays null when the entry is
    	// missing or parsing throws IOException, in which case the next call tries again.
    	if (lineNums == null) {
    		try {
    			AttributeInfo info = attributes.attribute("LineNumberTable");
    			
    			if (info != null)
    				lineNums = new LineNumberTableAttribute(constantPool(), info.getBuffer());
    		} catch (IOException e) { }
    	}
    	return lineNums; 
    }
    
	private LocalVariableTableAttribute getLocalVariableAttrib() {
		if (localVars == null) {
			try {
				AttributeInfo info = attributes.attribute("LocalVariableTable");
				if (info != null)
					localVars = new LocalVariableTableAttribute(constantPool(), info.getBuffer());
			} catch (IOException e) { }
		}
		return localVars;
	}
	
    /**
     * Hands the offset of each getfield, invokespecial and putfield instruction to the enhancer,
     * which may rewrite the shared code array in place. The step is taken from oplen before the
     * enhancer runs, so the walk advances by the length of the instruction as it was before
     * rewriting.
     */
    public final void enhance(CodeEnhancer enhancer) throws InvalidClassFileException {
        constantPool();
        short oplen;
        for (int i = 0; i < code.length; i += (oplen + 1)) {
            oplen = oplen(i);
            switch (code[i]) {
            case 180: // getfield
                enhancer.replaceGetField(code, i);
                break;
            case 183: // invokespecial
            	enhancer.replaceInvokeSpecial(code, i);
                break;
            case 181: // putfield
            	enhancer.replacePutField(code, i);
                break;
            }
        }
	}
	/**
	 * Decided once on the first call and cached in checkedDebugInfo; later calls skip the
	 * attribute lookup.
	 */
	public boolean hasDebugInfo() {
    	if (checkedDebugInfo == 0)
    		if (getLineNumberAttrib() != null)
    			checkedDebugInfo = 1;
    		else
    			checkedDebugInfo = -1;
    	return checkedDebugInfo == 1;
    }
    protected int internalCodeLength() {
        return code.length;
    }
    /**
     * Fixed operand sizes come from OP_LEN; -1 marks an undefined opcode, and any other negative
     * entry routes to the variable-length cases below.
     */
    private short oplen(int n) throws InvalidClassFileException {
        // Returns the number of bytes following the opcode at position n.
        short op = code[n];
        short len = OP_LEN[op];
        if (len >= 0)
            return len;
        if (len == -1) {
            throw new InvalidClassFileException("undef oplen for " + op + " at " + n);
        }
        switch (op) {
        case 170: // tableswitch
            {
            // j is the padding after the opcode that puts the default offset on a 4-byte boundary,
            // so n + 1 + j is a multiple of 4; n + j + 5 then skips the padding and the 4-byte
            // default to reach low.
            int j = 3 - (n % 4);
            n = n + j + 5;
            // Assembles a big-endian int from four elements; the shifts combine cleanly because
            // each element is 0 to 255.
            int lo = (code[n] << 24) | (code[n + 1] << 16) | (code[n + 2] << 8) | code[n + 3];
            n = n + 4;
            int hi = (code[n] << 24) | (code[n + 1] << 16) | (code[n + 2] << 8) | code[n + 3];
            // Padding, plus default, low and high, plus one 4-byte offset per case. For n = 0, low
            // 0 and high 2: j = 3, so 3 + 12 + 12 = 27 bytes follow and the next instruction
            // starts at 28.
            return (short)(j + 3 * 4 + ((hi - lo + 1) * 4));
            }
        case 171: // lookupswitch
            {
            int j = 3-(n % 4);
            n = n + j + 5;
            int npairs = (code[n] << 24) | (code[n + 1] << 16) |
                         (code[n + 2] << 8) | code[n + 3];
            // Padding, plus default and npairs, plus 8 bytes (match and offset) per pair. For n =
            // 1 and one pair: j = 2, npairs sits at 8, and 2 + 8 + 8 = 18.
            return (short)(j + 2 * 4 + (npairs*8));
            }
        // The count includes the modified opcode: wide iinc carries a 2-byte index and 2-byte
        // constant (5), the loads, stores and ret a 2-byte index (3).
        case 196: // wide
            switch ((int)(code[n + 1])) {
            case 0x84: //iinc       
                return (short)5;
            case 0xa9: //ret        
            case 0x15: //iload     
            case 0x16: //lload     
            case 0x17: //fload     
            case 0x18: //dload     
            case 0x19: //aload     
            case 0x36: //istore    
            case 0x37: //lstore    
            case 0x38: //fstore    
            case 0x39: //dstore    
            case 0x3a: //astore    
                return (short)3;
            default:
                throw new InvalidClassFileException("inv. wide opcode " + code[n + 1] + "in oplen for " + op + " at " + n);
            }
        default:
            throw new InvalidClassFileException("no oplen for " + op + " at " + n);
        }
    }
    /**
     * Mirrors the stream constructor's layout; a null exception table or attribute pool is written
     * as a zero count.
     */
    public void out(DataOutputStream out) throws IOException {
    	int codelength = internalCodeLength();
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(codelength);
        for (int i = 0; i < codelength; i ++) 
            out.writeByte(code[i]);
        if (exceptionTable != null) {
        	out.writeShort(exceptionTable.length);
        	for (int i = 0; i < exceptionTable.length; i ++) 
        		exceptionTable[i].out(out);
        } else
            out.writeShort(0);
        if (attributes != null)
        	attributes.out(out);
        else
        	out.writeShort(0);
    }
    public String toString() {
    	return super.toString();
    }
    
	/**
	 * Accept a <tt>Visitor</tt> and pass the code on to it, starting with {@link CodeAttributeVisitor#onCodeStart}, if it is an instance of {@link CodeAttributeVisitor}.
	 * If the <tt>Visitor</tt> implements {@link AttributePoolVisitor} then pass it on to any sub-attributes.
	 */
    public void visit(Visitor visitor) throws  InvalidClassFileException {
    	// Callbacks follow a fixed order: onCodeStart, one onOpCode per instruction, exception
    	// entries, line numbers, local variables, then onCodeEnd. A false from onCodeStart skips
    	// all of them.
    	if (visitor instanceof CodeAttributeVisitor) {
    		CodeAttributeVisitor v = (CodeAttributeVisitor)visitor;
    		if (v.onCodeStart(this)) {
    			ConstantPool pool = constantPool();
    			short oplen;
    			for (int i = 0; i < code.length; i += (oplen + 1)) {
    				String instr = "" + OP_NAME[code[i]];
    				oplen = oplen(i);
	    			switch (code[i]) {
	    			case 180: // getfield
	    				// Field and method operands are a big-endian constant pool index in the
	    				// next two bytes, e.g. 0x00 0x05 gives index 5, shown as the resolved
	    				// entry's text.
	    				instr += pool.idxField((code[i + 1] << 8) | code[i + 2]).toString();
	    				break;
	    			case 182: // invokevirtual
	    			case 183: // invokespecial
	    				instr += pool.idxMethod((code[i + 1] << 8) | code[i + 2]).toString();
	    				break;
	    			case 181: // putfield
	    				instr += pool.idxField((code[i + 1] << 8) | code[i + 2]).toString();
	    				break;
	    			default:
	    				// Other operands are listed byte by byte in hex, e.g. a single operand
	    				// byte 10 adds " a ".
	    				for (int j = 1; j <= oplen; j ++)
	    					instr += " " +Integer.toHexString(code[i + j]) + " ";
	    				break;
	    			}
	    			v.onOpCode(this, i, instr);
	    		}
    			//-- now do exception table
    			for(int i = 0; i < exceptionTable.length; i ++) {
    				ExceptionTableEntry entry = exceptionTable[i];
    				v.onExceptionTableEntry(this, entry.startPC, entry.endPC, entry.handlerPC, entry.catchType);
    			}
    			//-- do debug info
        		LineNumberTableAttribute lvat = getLineNumberAttrib();
        		if (lvat != null) 
        			for(int i = 0; i < lvat.getLength(); i ++) 
        				v.onLineNumber(this, lvat.getStartPC(i), lvat.getLineNum(i));
        		LocalVariableTableAttribute lt = getLocalVariableAttrib();
        		if (lt != null)
        			for(int i = 0; i < lt.getLength(); i ++)
        				v.onLocalVariable(this, lt.getStartPC(i), lt.getLength(i), lt.getName(i), lt.getDesc(i), lt.getIndex(i));
        		v.onCodeEnd(this);
    		}
    	}
    	// Checked separately from the code visit, so a visitor implementing both interfaces also
    	// reaches the nested attributes, even when onCodeStart returned false.
    	if (visitor instanceof AttributePoolVisitor) {
    		attributes.visit((AttributePoolVisitor)visitor);
    	}
    }
}

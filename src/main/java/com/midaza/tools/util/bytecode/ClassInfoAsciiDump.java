/*
 * Writes an XML-like dump of class files to a PrintWriter by acting as every visitor in the
 * class-path walk. The walk calls onPackage, onElement and onClassFile. onClassFile prints the
 * header and calls ClassInfo.visit(this), which brings this object back through each pool. Each
 * pool's onStart and onEnd open and close its tag. Fields and methods visit their own attribute
 * pools, and Code attributes then report opcodes, exception entries, line numbers and local
 * variables. Text values go through simple.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A simple way to dump the contents of a .class file using the
 * Visitor interfaces.
 * <p/>
 * This generates xml.
 */

public class ClassInfoAsciiDump implements ClassPathVisitor, // Package, Element, ElementEnd
        FieldPoolVisitor, // FieldInfo
        MethodPoolVisitor, // MethodInfo
        InterfacePoolVisitor, // Interface
        AttributePoolVisitor, // AttributeInfo
        ClassInfoVisitor, // ClassInfo
        ConstantPoolVisitor, // Constants
        CodeAttributeVisitor {

    private PrintWriter os;

    public ClassInfoAsciiDump(PrintWriter os) {
        this.os = os;
    }

    public void on(ConstantClassInfo cci) {
        simple("CLASSINFO", cci);
    }

    public void on(ConstantFieldRefInfo cfri) {
        simple("FIELDREFINFO", cfri);
    }

    public void on(ConstantInterfaceMethodRefInfo cimri) {
        simple("INTERFACEMETHODREF", cimri);
    }

    public void on(ConstantMethodRefInfo cmri) {
        simple("METHODREF", cmri);
    }

    public void on(ConstantNameAndTypeInfo cntyi) {
        simple("NAMEANDTYPEINFO", cntyi);
    }


    /**
     * Only a Code attribute is walked further. Read errors go to stderr, and the closing tag is
     * still written.
     */
    public void onAttributeInfo(AttributeInfo ai) {
        os.println("<ATTRIBUTE>");
        os.println(ai);
        // Only Code attributes are visited further.
        try {
            CodeAttribute ca = ai.getCode();
            if (ca != null) {
                ca.visit(this);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        } catch (InvalidClassFileException e) {
            System.err.println(e.toString());
        }
        os.println("</ATTRIBUTE>");
    }

    /**
     * Read failures are printed into the output as text, and the walk goes on with the next file.
     */
    public void onClassFile(ClassFile file) {
        try {
            ClassInfo classInfo = file.getClassInfo();
            os.println("<CLASS>");
            simple("NAME", classInfo);
            simple("SUPER", classInfo.getSuperClassName());
            simple("FLAGS", classInfo.getAccessInfo());
            // ClassInfo.visit sends interfaces last, so INTERFACES appears after ATTRIBUTES inside
            // CLASS.
            classInfo.visit(this);
            os.println("</CLASS>");
        } catch (IOException e) {
            os.println("could not read '" + file + "': " + e);
        } catch (InvalidClassFileException e) {
            os.println("could not read '" + file + "': " + e);
        }
    }


    /**
     * Left empty because onClassFile already printed the name, superclass and flags.
     */
    public void onClassInfo(ClassInfo ci) {
    }

    public void onCodeEnd(CodeAttribute ca) {
        os.println("</CODE>");
    }


    public boolean onCodeStart(CodeAttribute ca) {
        os.println("<CODE>");
        return true;
    }

    /**
     * The path is printed directly, not through simple, so its characters are not replaced.
     */
    public boolean onElement(File f) {
        os.println("<ELEMENT>");
        os.println("<NAME>" + f + "</NAME>");
        if (f.isDirectory()) {
            os.println("<ISDIR/>");
        }
        return true;
    }


    public void onElementEnd() {
        os.println("</ELEMENT>");
    }

    public void onEnd(AttributePool ap) {
        os.println("</ATTRIBUTES>");
    }


    public void onEnd(ConstantPool cp) {
        os.println("</CONSTANT>");
    }


    public void onEnd(FieldPool fp) {
        os.println("</FIELDS>");
    }


    public void onEnd(InterfacePool ip) {
        os.println("</INTERFACES>");
    }


    public void onEnd(MethodPool mp) {
        os.println("</METHODS>");
    }

    public void onEntryNotFound(File dir, String entryName) {
        // This event is ignored.
    }

    /**
     * catchType is printed as a raw constant-pool index; in a class file, 0 means the handler
     * catches any exception.
     */
    public void onExceptionTableEntry(CodeAttribute ca,
                                      int startPc,
                                      int endPc,
                                      int handlerPc,
                                      int catchType) {
        os.println("<EXCEPTION>");
        simple("STARTPC", String.valueOf(startPc));
        simple("ENDPC", String.valueOf(endPc));
        simple("HANDLERPC", String.valueOf(handlerPc));
        simple("CATCH_TYPE", String.valueOf(catchType));
        os.println("</EXCEPTION>");
    }


    public void onFieldInfo(FieldInfo fi) {
        os.println("<FIELD>");

        onMethodOrFieldInfo(fi);

        os.println("</FIELD>");
    }


    public void onInterfaceInfo(InterfaceInfo ii) {
        os.println("<INTERFACE>");
        simple("NAME", ii);
        os.println("</INTERFACE>");
    }

    public void onLineNumber(CodeAttribute ca, int startPc, int line) {
        os.println("<LINENUMBER>");
        simple("STARTPC", String.valueOf(startPc));
        simple("LINE", String.valueOf(line));
        os.println("</LINENUMBER>");
    }

    public void onLocalVariable(CodeAttribute ca, int startPc, int len, String name, String descs, int index) {
        os.println("<LOCALVARIABLE>");
        simple("STARTPC", String.valueOf(startPc));
        simple("LENGTH", String.valueOf(len));
        simple("NAME", String.valueOf(name));
        simple("DESC", String.valueOf(descs));
        simple("INDEX", String.valueOf(index));
        os.println("</LOCALVARIABLE>");
    }


    public void onMethodInfo(MethodInfo mi) {
        os.println("<METHOD>");

        onMethodOrFieldInfo(mi);

        os.println("</METHOD>");
    }

    /**
     * Name and descriptor are looked up as UTF8 entries by index. Flags are decoded by
     * ClassInfo.accessInfo, so a synchronized method shows "synchronized/super". The member's
     * attributes are visited last, which nests ATTRIBUTES inside FIELD or METHOD.
     */
    private void onMethodOrFieldInfo(MethodOrFieldInfo mi) {
        String name = mi.constant().idxUTF8(mi.getNameIndex());
        String desc = mi.constant().idxUTF8(mi.getDescIndex());
        mi.classInfo();
        String flags = ClassInfo.accessInfo(mi.getAccessFlags());

        simple("NAME", name);
        simple("DESCRIPTION", desc);
        simple("FLAGS", flags);

        mi.getAttributes().visit(this);
    }

    /**
     * Written as an XML comment so it does not add an element.
     */
    public void onNonClassFile(String dirPath, InputStreamSource fis) {
        os.print("<!--");
        os.print(" found non-class file '" + fis.getName() + "'.");
        os.println("-->");
    }

    /**
     * A pc of 12 with op "iload_1" prints <OPCODE>12: iload_1</OPCODE>.
     */
    public void onOpCode(CodeAttribute ca, int pc, String op) {
        String s = "" + pc + ": " + op;
        simple("OPCODE", s);
    }


    public boolean onPackage(String pkg) {
        os.println("<PACKAGE>");
        os.println("<NAME>" + pkg + "</NAME>");
        return true;
    }


    public void onPackageEnd() {
        os.println("</PACKAGE>");
    }


    public boolean onStart(AttributePool ap) {
        os.println("<ATTRIBUTES>");
        return true;
    }


    public boolean onStart(ConstantPool cp) {
        os.println("<CONSTANT>");
        return true;
    }


    public boolean onStart(FieldPool fp) {
        os.println("<FIELDS>");
        return true;
    }


    public boolean onStart(InterfacePool ip) {
        os.println("<INTERFACES>");
        return true;
    }


    public boolean onStart(MethodPool mp) {
        os.println("<METHODS>");
        return true;
    }

    /**
     * Angle brackets become '$' so values cannot break the tags; "<init>" prints as "$init$".
     */
    private void simple(String tagname, Object data) {
        String s = data.toString();
        s = s.replace('<', '$');
        s = s.replace('>', '$');
        os.println("<" + tagname + ">" + s + "</" + tagname + ">");
    }


}

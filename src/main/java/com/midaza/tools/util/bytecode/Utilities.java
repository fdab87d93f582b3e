/*
 * Static helpers for JVM type descriptors. extractTypes collects the class names a descriptor
 * names, using scanType to cut each name up to its ';', and the get* helpers strip array prefixes
 * from one type. niceDescription spells descriptors as Java source, and niceMethodDescription
 * splits a method descriptor at its parentheses and formats each part with it.
 */
package com.midaza.tools.util.bytecode;

import java.util.ArrayList;

/**
 * Various static utilities
 */
public class Utilities {

    /**
     * States of the extractTypes scanner; its loop runs until FINISH or ERROR.
     */
    private static final int ST_START = 0;

    private static final int ST_ARGUMENTS = 1;

    private static final int ST_SINGLE_TYPE = 2;

    private static final int ST_FINISH = 3;

    private static final int ST_ERROR = 4;

    /**
     * Returns the slash-separated names of all L types, with arrays and basic types skipped:
     * "(I[Ljava/lang/String;J)Ljava/util/List;" gives java/lang/String, then java/util/List.
     */
    public static final String[] extractTypes(String desc) {
        ArrayList result = new ArrayList();
        String errDesc = null;
        int state = ST_START;
        int pos = 0;

        // An empty descriptor, or one that ends before its return type as in "(I)", makes charAt
        // throw StringIndexOutOfBoundsException.
        while (state != ST_FINISH && state != ST_ERROR) {
            char ch = desc.charAt(pos);
            switch (state) {
            // Without '(' the input is read as one type starting at position 0, since pos is not
            // advanced.
            case ST_START:
                if (ch == '(') {
                    state = ST_ARGUMENTS;
                    pos++;
                } else
                    state = ST_SINGLE_TYPE;
                break;
            case ST_ARGUMENTS:
                if (isBasicTypeChar(ch))
                    pos++; // skip
                else
                    switch (ch) {
                    case ')':
                        state = ST_SINGLE_TYPE;
                        pos++;
                        break;
                    case 'L':
                        String elemDesc = scanType(pos + 1, desc);
                        if (elemDesc != null) {
                            result.add(elemDesc);
                            // For an 'L' at pos 3 and a 16-char name, pos becomes 21, just past
                            // the ';'.
                            pos += 1 + elemDesc.length() + 1; // 'L' +
                                                              // <typeName> +
                                                              // ';'
                        } else {
                            state = ST_ERROR;
                            errDesc = "';' after type expected";
                        }
                        break;
                    case '[':
                        pos++;
                        break; // do nothing
                    default:
                        state = ST_ERROR;
                        errDesc = "invalid type " + ch;
                        break;
                    }
                break;
            case ST_SINGLE_TYPE:
                // A basic or void return type adds nothing; any character other than '[' is
                // scanned as an L type starting after it.
                if (isBasicTypeChar(ch))
                    state = ST_FINISH;
                else if (ch == '[')
                    pos++;
                else {
                    String elemDesc = scanType(pos + 1, desc);
                    if (elemDesc != null) {
                        result.add(elemDesc);
                        state = ST_FINISH;
                    } else {
                        state = ST_ERROR;
                        errDesc = "';' after return-type expected";
                    }
                }
                break;
            default:
                state = ST_ERROR;
                errDesc = "invalid state " + state;
                break;
            }
        }
        // Malformed input throws RuntimeException with errDesc, and no partial list is returned.
        if (state == ST_ERROR)
            throw new RuntimeException("Error parsing description: " + errDesc);
        else {
            String[] resultArr = new String[result.size()];
            return (String[]) result.toArray(resultArr);
        }
    }

    public static final int getArrayLevel(String typeName) {
        // Counts array dimensions: "[[I" gives 1 + 1 = 2 and a non-array gives -1 + 1 = 0.
        return typeName.lastIndexOf('[') + 1;
    }

    public static final String getBasicClassName(String typeName) {
        if (!typeName.endsWith(";"))
            return null;
        // Adding 2 skips the last '[' and the 'L', so "[[Ljava/lang/String;" starts at 3 and a
        // plain L type starts at 1.
        return typeName.substring(typeName.lastIndexOf('[') + 2, typeName
                .length() - 1);
    }

    public static String getBasicJavaTypeString(String typeName) {
        int pos = typeName.lastIndexOf('[');
        // Only the array prefix is removed: "[[I" yields "I", and a class type keeps its L and
        // ';'.
        if (pos == -1)
            return typeName;
        else
            return typeName.substring(pos + 1);
    }

    private static boolean isBasicTypeChar(char ch) {
        return (ch == 'B' || ch == 'C' || ch == 'D' || ch == 'F'
                || ch == 'I' || ch == 'J' || ch == 'S' || ch == 'Z' || ch == 'V');
    }

    public static String niceClassDescription(String jvmClassName) {
        return jvmClassName.replace('/', '.');
    }

    /**
     * Meant for a run of types without parentheses: "I[Ljava/lang/String;" becomes "int,
     * java.lang.String[]".
     */
    public static String niceDescription(String desc) {
        if (desc == null || desc.length() == 0)
            return "";

        String retval = "";
        String postFix = "";
        int state = 0; // 0: reading a type, 1: inside an array prefix

        for (int i = 0; i < desc.length(); i++) {
            char c = desc.charAt(i);
            switch (state) {
            case 0:
                break;
            // '[' only enters state 1. Each next character adds one "[]", so "[[I" gathers "[][]",
            // and the 'I' then falls through to the type switch.
            case 1:
                postFix += "[]";
                if (c != '[') {
                    state = 0;
                    break;
                }
                continue;
            default:
                continue;
            }
            // the separator of an array type is written with its element type
            if (retval.length() > 0 && c != '[') {
                retval += ", ";
            }
            switch (c) {
            case 'B':
                retval += "byte" + postFix;
                break;
            case 'C':
                retval += "char" + postFix;
                break;
            case 'D':
                retval += "double" + postFix;
                break;
            case 'F':
                retval += "float" + postFix;
                break;
            case 'I':
                retval += "int" + postFix;
                break;
            case 'J':
                retval += "long" + postFix;
                break;
            case 'L':
                int index = i;
                // An 'L' without a later ';' throws StringIndexOutOfBoundsException; otherwise i
                // jumps to the ';'.
                for (; desc.charAt(index) != ';'; index++) {
                }
                retval += niceClassDescription(desc.substring(i + 1, index));
                retval += postFix;
                i = index;
                break;
            case 'S':
                retval += "short" + postFix;
                break;
            case 'V':
                retval += "void" + postFix;
                break;
            case 'Z':
                retval += "boolean" + postFix;
                break;
            case '[':
                state = 1;
                break; // default: keep on parsing
            }
            postFix = "";
        }
        return retval;
    }

    /**
     * Formats as return type, name, then arguments: "pkg/Foo.bar" with "(Ljava/lang/Object;)Z"
     * gives "boolean pkg.Foo.bar(java.lang.Object)".
     */
    public static String niceMethodDescription(String fullMethodName,
            String description) {
        int len = description.length();
        int endIndex = description.indexOf(")");
        int startIndex = description.indexOf("(");
        String args;

        // Without both parentheses the description is formatted as a type and put before the name.
        if (startIndex < 0 || endIndex < 0)
            return niceDescription(description) + " "
                    + niceClassDescription(fullMethodName);

        if (startIndex + 1 == endIndex)
            args = "";
        else
            args = description.substring(startIndex + 1, endIndex
                    - startIndex);

        String retval = description.substring(endIndex + 1, len);
        return niceDescription(retval) + " "
                + niceClassDescription(fullMethodName) + "("
                + niceDescription(args) + ")";
    }

    private static String scanType(int startPos, String desc) {
        // A missing ';' (-1) or one right at startPos, as in "L;", gives null, which extractTypes
        // turns into an error.
        int endPos = desc.indexOf(";", startPos);
        if (endPos > startPos)
            return desc.substring(startPos, endPos);
        else
            return null;
    }
}

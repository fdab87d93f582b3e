package com.midaza.tools.util.classmodel;

import com.midaza.tools.util.bytecode.FieldInfo;

/**
 * Simple field class for fields that are properties of a defined class. I.e.
 * MyClass.myField is a simple field that comes from MyClass rather than
 * Person.getAddress().isAbstract().
 */
public class Field extends AbstractField {

    /**
     * @param amma
     *            The field info object to wrap in this new structure
     * 
     * @param parentClass
     *            The class to which the field "belongs".
     */
    public Field(FieldInfo amma, ClassOrInterface parentClass) {
        // The declaring class is the full name of parentClass, in dotted form.
        this(amma.getTypeName(), amma.getName(), amma.getAccessFlags(), parentClass.getFullName());
    }

    /**
     * @param typeName
     *            type of simple field. I.e., "java.lang.String"
     * 
     * @param fieldName
     *            name of the field. I.e., "street"
     * 
     * @param access_flags
     *            access flags of the field
     * 
     * @param className
     *            declaring class. I.e., "com.pro.Address"
     */
    public Field(String typeName, String fieldName, int access_flags, String className) {
        super(typeName, fieldName, access_flags, className);
    }

    /**
     * For a simple field there is no difference between full name and simple
     * name
     * 
     * @see com.midaza.tools.util.classmodel.AbstractField#getFullName()
     */
    public String getFullName() {
        // For example, "street" has the full name "street". This is where
        // AggregateField.getFullName stops recursing.
        return getName();
    }

}

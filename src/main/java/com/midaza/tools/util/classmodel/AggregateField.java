package com.midaza.tools.util.classmodel;

import com.midaza.tools.util.bytecode.FieldInfo;

/**
 * When a field cannot be represented by a simple name/type tuple, we use an
 * AggregateField. This is when the field comes from an object containment ref.
 * I.e. Person.getAddress().isAbstract() == true, we need a full object
 * containment tree to represent the field "streetName" (not a real field, this
 * is just used as an example.)
 *  
 */
public class AggregateField extends AbstractField {

    /**
     * In the example at the top of this class, the enclField for streetName
     * would be addr, and the enclField for addr would be null.
     */
    private AbstractField enclField;

    /**
     * The declaring class name comes from parentClass, and parentField becomes the enclosing
     * field.
     */
    public AggregateField(FieldInfo amma, ClassOrInterface parentClass, AbstractField parentField) {
        this(amma.getTypeName(), parentClass.getFullName(), amma.getName(), amma.getAccessFlags(), parentField);
    }

    /**
     * Constructs an aggregate field nested in the given enclosing field.
     */
    public AggregateField(String typeName, String declaringClassName, String myName, int access_flags, AbstractField enclField) {
        super(typeName, myName, access_flags, declaringClassName);
        this.enclField=enclField;
    }

    /**
     * A bit of labored recursion. Returns the enclField's full name with this
     * field added on.
     * 
     * @return enclField.getFullName() + "." + getName()
     */
    public String getFullName() {
        // The recursion ends at a Field, whose full name is its plain name. For example, "street"
        // inside "addr" gives "addr.street". A null enclField makes this throw
        // NullPointerException.
        return enclField.getFullName()+"."+getName();
    }

    /**
     * Quick test.
     */
    public static void main(String[] args) {
        Field fieldED=new Field("com.pro.Person", "addr", 0, "com.pro.AbsAddress");
        AggregateField fieldPB=new AggregateField("java.lang.String", "com.pro.Address", "street", 0, fieldED);
        System.out.println(fieldPB);
        System.out.println(fieldED);
    }
}

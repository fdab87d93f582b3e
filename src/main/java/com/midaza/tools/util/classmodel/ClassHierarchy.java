/*
 * Declares queries over a model of classes and interfaces. They list the classes of a package,
 * filtered by name, and list sub-packages. They look up fields through field and ancestor filters,
 * collect superclasses and interfaces, and test whether a type is an interface. Most of these
 * lookups can throw IOException.
 */
package com.midaza.tools.util.classmodel;

import java.io.IOException;
import java.util.Collection;

public interface ClassHierarchy {

    /** Check to see whether the class has been loaded into the model */
    public void checkClassInfo(ClassOrInterface name) throws IOException;

    public ClassOrInterface[] getClassesOrInterfacesInPackage(
            Package searchPackage, ClassNameFilter classNameFilter);

    public abstract Field getField(ClassOrInterface writeObjectClass,
            String sigString) throws IOException;

    public abstract AbstractField[] getFields(ClassOrInterface name, 
            FieldFilter filter, ClassNameFilter acceptAncestor, boolean includeInherited)
            throws IOException;

    public abstract AbstractField[] getFields(ClassOrInterface name,
            FieldFilter catchFilter, FieldFilter propagateFilter,
            ClassNameFilter acceptAncestor, boolean includeInherited) throws IOException;

    Package[] getSubPackages(Package node);

    /**
     * Results are added to the two collections passed in, one for classes and one for interfaces,
     * rather than returned.
     */
    public abstract void getSuperClasses(String name,
            ClassNameFilter acceptAncestor, boolean throwException,
            Collection classes, Collection interfaces);

    public abstract boolean isInterface(ClassOrInterface name)
            throws IOException;

}

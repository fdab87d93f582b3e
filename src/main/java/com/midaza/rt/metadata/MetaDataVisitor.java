package com.midaza.rt.metadata;

/**
 * Walks the meta data tree: global, packages, classes, fields, used indexes
 * and index members, in that nesting. A start method that returns false skips
 * the children; the matching finished method is called in any case.
 * <p>
 * Order within a class: startClass, startClassFields, the fields,
 * finishedClassFields, startClassIndexes, the indexes, finishedClassIndexes,
 * finishedClass.
 */
public interface MetaDataVisitor
{
    /**
     * Lets a visitor stop the walk with a problem of its own, e.g. an
     * IOException.
     */
    public static class VisitorException
        extends Exception
    {
        private final Throwable nested;

        public VisitorException(Throwable nested)
        {
            super(nested == null ? null : nested.toString());
            this.nested = nested;
        }

        /**
         * The problem that stopped the visitor.
         */
        public Throwable getNested()
        {
            return nested;
        }
    }

    public void finishedClass() throws VisitorException;

    public void finishedClassFields() throws VisitorException;

    public void finishedClassIndexes() throws VisitorException;

    public void finishedField() throws VisitorException;

    public void finishedGlobal() throws VisitorException;

    public void finishedGlobalPackages() throws VisitorException;

    public void finishedIndex() throws VisitorException;

    public void finishedIndexMember() throws VisitorException;

    public void finishedIndexMembers() throws VisitorException;

    public void finishedPackage() throws VisitorException;

    public void finishedPackageClasses() throws VisitorException;

    public boolean startClass(ClassMetaData classMetaData) throws VisitorException;

    public void startClassFields(ClassMetaData classMetaData) throws VisitorException;

    public void startClassIndexes(ClassMetaData classMetaData) throws VisitorException;

    public boolean startField(FieldMetaData fieldMetaData) throws VisitorException;

    public boolean startGlobal(GlobalMetaData globalMetaData) throws VisitorException;

    public void startGlobalPackages() throws VisitorException;

    public boolean startIndex(IndexMetaData indexMetaData) throws VisitorException;

    public boolean startIndexMember(IndexMemberMetaData indexMemberMetaData) throws VisitorException;

    public void startIndexMembers() throws VisitorException;

    public boolean startPackage(PackageMetaData packageMetaData) throws VisitorException;

    public void startPackageClasses(PackageMetaData packageMetaData) throws VisitorException;
}

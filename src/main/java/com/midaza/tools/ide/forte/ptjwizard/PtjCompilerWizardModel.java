/*
 * Holds the wizard's working copy of the register method, schema name and working directory of a
 * PtjCompilerType. The constructor copies them in, the panels read and change them through the
 * getters and setters, and save writes them back to the same compiler type.
 */
package com.midaza.tools.ide.forte.ptjwizard;

public class PtjCompilerWizardModel {

    private String registerMethod;
    private String schemaName;
    private com.midaza.tools.ide.forte.PtjCompilerType myPtjType;
    private java.io.File workingDir;

    public PtjCompilerWizardModel(
            com.midaza.tools.ide.forte.PtjCompilerType ptjType) {
        // copy values into model
        setRegisterMethod(ptjType.getRegisterMethod());
        setWorkingDir(ptjType.getWorkingDir());
        setSchemaName(ptjType.getSchema());
        myPtjType = ptjType;        // store for later storage
    }

    public final String getRegisterMethod() {
        return registerMethod;
    }

    public final String getSchemaName() {
        return schemaName;
    }

    public final java.io.File getWorkingDir() {
        return workingDir;
    }

    /**
     * The schema name is not part of this check.
     */
    public final boolean isEverythingOk() {
        return (isWorkingDirOk() && isRegisterMethodOk());
    }

    public final boolean isRegisterMethodOk() {
        return ((registerMethod != null) && (!registerMethod.equals("")));
    }

    public final boolean isWorkingDirOk() {
        return (getWorkingDir() != null);
    }

    public final void save() {
        myPtjType.setWorkingDir(getWorkingDir());
        myPtjType.setSchema(getSchemaName());
        String registerMethod = getRegisterMethod();
        // A null or empty method is saved as create; only the value written to the compiler type
        // changes, because the local variable hides the field, so the model keeps its empty value.
        if ((registerMethod == null) || (registerMethod.equals(""))) {
            registerMethod = "create";
        }
        myPtjType.setRegisterMethod(registerMethod);
    }

    public final void setRegisterMethod(String registerMethod) {
        this.registerMethod = registerMethod;
    }

    public final void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public final void setWorkingDir(java.io.File workingDir) {
        this.workingDir = workingDir;
    }

}

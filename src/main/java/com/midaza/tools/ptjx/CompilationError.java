package com.midaza.tools.ptjx;

import com.midaza.rt.util.misc.FileLocation;

/**
 * An error reported by PTJ.
 */
public class CompilationError extends AbstractCompilationOutput
{
    /**
     * errorCode stays 0 and the three names stay null until the setters are called.
     */
    private int errorCode;
    private String className;
    private String fieldName;
    private String indexName;
    
    
    /**
     * Create a compilation error.
     */
    public CompilationError(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3)
    {
        super(templte, arg1, arg2, arg3);
    }


    /**
     * Create a compilation error.
     */
    public CompilationError(MessageTemplate templte, 
        Object arg1, Object arg2, Object arg3, FileLocation loc)
    {
        super(templte, arg1, arg2, arg3, loc);
    }

    
    /**
     * Return the class Name.
     */
    public String getClassName()
    {
        return className;
    }
    
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    
    /**
     * Return the field name.
     */
    public String getFieldName()
    {
        return fieldName;
    }
    
    
    /**
     * Return the index name.
     */
    public String getIndexName()
    {
        return indexName;
    }
    
    
    /**
     * Errors are the heightened warning level.
     */
    public int getSeverity()
    {
        // Same severity as a fatal error: 2, against 1 for warnings and 0 for messages.
        return 2;
    }
    
    
    /**
     * The setters only add detail for callers. The message text was fixed at construction and does
     * not change.
     */
    public void setClassName(String className)
    {
        this.className = className;
    }
    
    
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    
    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }
    
    
    public void setIndexName(String indexName)
    {
        this.indexName = indexName;
    }
    
    
    /**
     * Return the string representation of this class.
     */
    public String toString()
    {
        // Adds the "Error: " prefix to the expanded text.
        return "Error: " + getMessage();
    }
}

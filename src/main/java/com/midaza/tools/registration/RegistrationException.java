package com.midaza.tools.registration;

/**################################################
* Exception thrown when the registration process fails.
*/
public class RegistrationException extends Exception {
    
	private Exception reason;
	private String className;
	private String fieldName;
	private String indexName;
	/**
	 * -1 means no error code was given. Only the six argument constructor sets another value.
	 */
	private int errNo = -1;

    /**==========================================
	* Uses the message of the given exception, or its string form if it has none.
    * @param exc The causing exception.
    */
	public RegistrationException(final Exception exc) {
		// exc must not be null. If its message is null or empty, toString() is used instead, so
		// the text is never blank.
		this((exc.getMessage() != null && !(exc.getMessage().equals("")))
			? exc.getMessage() : exc.toString(), exc);
	}

    /**==========================================
    * @param introText The error message.
    */
	public RegistrationException(final String introText) {
		this(introText, null);
	}

    /**==========================================
    * @param introText The error message.
    * @param exc The causing exception.
    */
	public RegistrationException(final String introText, Exception exc) {
		super(introText, exc);
        // The cause is kept in this field and also passed to super, so getCause() returns it.
        reason = exc;
	}

    /**==========================================
    * @param introText The error message.
    * @param exc The causing exception.
    * @param className The class concerned.
    * @param fieldName The field concerned.
    * @param indexName The index concerned.
    * @param errNo The error code.
    */
	public RegistrationException(final String introText, Exception exc,
			final String className, final String fieldName, final String indexName, int errNo) {
		this(introText, exc);
        this.className = className;
    	this.fieldName = fieldName;
        this.indexName = indexName;
    	this.errNo = errNo;
	}

	public String getClassName() {
		return className;
	}

	public int getErrorCode() {
		return errNo;
	}
    
	public String getFieldName() {
		return fieldName;
	}

	public String getIndexName() {
		return indexName;
	}
    
    
}

/*
 * A JDOUserException subtype whose two constructors only pass a message, or a message and a cause,
 * to the superclass.
 */
package com.midaza.jdo.safety;

import javax.jdo.JDOUserException;

public class ShadowDatabaseException extends JDOUserException 
{

	public ShadowDatabaseException(String pString)
	{
		super(pString);
	}

	public ShadowDatabaseException(String pString, Exception cause)
	{
		super(pString, cause);
	}
	

};

/*
 * Subtype of ToolkitOpenException, so handlers that catch open failures also catch it.
 */
package com.midaza.tools.dbtoolkit;

public class UserAbortException extends ToolkitOpenException
{

	public UserAbortException(String msg)
	{
		super(msg);
	}
}

/*
 * Checked exception that MainComponent.open declares for a failure to open its target.
 */
package com.midaza.tools.dbtoolkit;

public class ToolkitOpenException extends Exception
{

	public ToolkitOpenException(String msg)
	{
		super(msg);
	}
}

package com.midaza.tools.schema;

/**
 * A class which implements this interface describes an object which 
 * couldn't be resolved by the PoET linking process.
 * Directly manipulating an existing PT object/process/blob of class  
 * "KnownLinkErrorDescription" after the linking process will 
 * result in undefined behaviour.
 * 
 * @see Interpreter
 * 
 */
public interface KnownLinkErrorDescription extends LinkErrorDescription
{
	/**
	 * Returns the type name of the member(/class) that 
	 * have not been resolved.
	 * @return	the type name of the member(/class) that 
	 *			have not been resolved.
	 */
	String getTypeNameOfFailedMetaType();
}

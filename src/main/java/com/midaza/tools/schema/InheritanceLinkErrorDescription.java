package com.midaza.tools.schema;

/**
 * A class which implements this interface describes a base class which
 * couldn't be resolved by the PoET linking process.
 * Directly manipulating an existing PT object/process/blob of class 
 * "InheritanceLinkErrorDescription" after the linking process will result
 * in undefined behaviour.
 * 
 * @see Interpreter
 * 
 */
public interface InheritanceLinkErrorDescription
  extends KnownLinkErrorDescription
{
	/**
	 * Returns the name of the base class that have not been resolved.
	 * @return the name of the base class that have not been resolved.
	 */
	String getBaseClassName();
}

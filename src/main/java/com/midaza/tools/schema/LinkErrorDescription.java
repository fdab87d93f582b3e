package com.midaza.tools.schema;

/**
 * A class which implements this interface describes an object which 
 * couldn't be resolved by the PoET linking process.
 * Directly manipulating an existing PT object/process/blob of class  
 * "LinkErrorDescription" after the linking process will result in undefined 
 * behaviour. Only <code>getReason()</code> and <code>getDescription()</code>
 * should be used.
 * 
 * @see Interpreter
 */
public interface LinkErrorDescription
{
	/**
	 * Link error reason which says that the cause of the failure
	 * has not been recognized.
	 */
	int REASON_UNKNOWN = 0;
	/**
	 * Link error reason which says that the back link of a class member
	 * is invalid.
	 */
	int REASON_METAMEMBER = 1;
	/**
	 * Link error reason which says that a meta type of a member list
	 * is not resolved.
	 */
	int REASON_METALIST = 2;
	/**
	 * Link error reason which says that a meta type of a member on demand
	 * is not resolved.
	 */
	int REASON_METAONDEMAND = 3;
	/**
	 * Link error reason which says that a resolved class inherits from a
	 * class which has not been resolved yet.
	 */
	int REASON_INHERITANCE = 4;
	/**
	 * Link error reason which says that a resolved index uses an index
	 * entry which has not benn resolved yet.
	 */
	int REASON_INDEX = 5;
	
	/**
	 * Returns a human readable description of the object which couldn't be
	 * resolved by the PoET linking process.
	 * @return	a human readable description of the object which couldn't be
	 *			resolved by the PoET linking process.
	 */
	String getDescription();
	/**
	 * Returns one of the REASON_ constants.
	 * @return	one of the REASON_ constants.
	 */
	int getReason();
}

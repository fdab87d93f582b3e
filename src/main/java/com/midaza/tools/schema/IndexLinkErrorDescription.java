package com.midaza.tools.schema;

/**
 *  A class which implements this interface describes an index which
 *	couldn't be resolved by the PoET linking process.
 *  Directly manipulating an existing PT object/process/blob of class 
 *  "IndexLinkErrorDescription" after the linking process will result
 *  in undefined behavior.
 *   
 *  @see LinkedInterpreterAdapter
 *       
 */
public interface IndexLinkErrorDescription extends KnownLinkErrorDescription
{
	/**
	 * Returns the name of the index which couldn't be resolved.
	 * @return	the name of the index which couldn't be resolved
	 */
	String getIndexName();
}

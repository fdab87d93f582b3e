package com.midaza.tools.schema;

/**
 * Index entry with an internationalization flag that stays false until
 * setInternationalization(true) is called.
 */
public class BaseTypeIndexEntry extends IndexEntry
{
	/**
	 * boolean value to use internationalized in this index.
	 */
	private boolean useInternationalization = false;
		
	/**
	 * Returns the internationalized value.
	 *
	 * @return true if uses internationalized in this index.
	 */
	public boolean isInternationalization()
	{
		return useInternationalization;
	}
	
	/**
	 * Sets if the index should use internationalization.
	 *
	 */
	public void setInternationalization( boolean b )
	{
		useInternationalization = b;
	}
}

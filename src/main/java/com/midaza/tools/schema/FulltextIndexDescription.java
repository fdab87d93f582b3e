/*
 * Index description restricted to a single fulltext entry, carrying optional service and extractor
 * descriptions; every method locks on the instance.
 */
package com.midaza.tools.schema;

/**
 * This class is the description object used to create a fulltext index.
 *
 */
public final class FulltextIndexDescription extends IndexDescription
{
	private FulltextIndexServiceDescription fulltextServiceDescription;
	private FulltextIndexExtractorDescription fulltextExtractorDescription;
	
	/**
	 * Only '<code>FulltextIndexEntry</code>' are allowed.
	 *
	 * @param indexEntry The new '<code>FulltextIndexEntry</code>'.
	 */
	public  synchronized  void  addIndexEntry(IndexEntry indexEntry)
	  throws  IllegalArgumentException
	{
		// Accepts the entry only if it is a FulltextIndexEntry and no entry exists yet, so a
		// second add throws; a null argument fails the instanceof test and throws
		// NullPointerException from getClass.
		if(indexEntry instanceof FulltextIndexEntry)
		{
			if(!getIndexEntries().hasMoreElements())
				super.addIndexEntry(indexEntry);
			else
				throw new IllegalArgumentException("Only one index entry allowed");
		}
		else
			throw new IllegalArgumentException("Adding a "+indexEntry.getClass().getName()+" is not allowed");
	}
	
	/**
	 * Both descriptions stay null until their setters are called.
	 */
	public synchronized FulltextIndexExtractorDescription getFulltextIndexExtractorDescription()
	{
		return fulltextExtractorDescription;
	}

	public synchronized FulltextIndexServiceDescription getFulltextIndexServiceDescription()
	{
		return fulltextServiceDescription;
	}

	public synchronized void setFulltextIndexExtractorDescription(FulltextIndexExtractorDescription fulltextExtractorDescription)
	{
		this.fulltextExtractorDescription=fulltextExtractorDescription;
	}

	public synchronized void setFulltextIndexServiceDescription(FulltextIndexServiceDescription fulltextServiceDescription)
	{
		this.fulltextServiceDescription=fulltextServiceDescription;
	}
}

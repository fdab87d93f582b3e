package com.midaza.tools.registration;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
**		Utilities that are used within the registration package
*/
public final class RegistrationUtilities
{
 
    /**
    **	This class needs no construction.
    */
    private RegistrationUtilities() { }

    /**
    * Returns the last piece of the section path of the Registration service.
    * @see RegistrationUtilities.getSectionPath
    * @priority 1
    * @return The relative section name as a string.
    */
    public static String getRelativeSectionName(Context context)
    {
	// Gives "" when there is no section. Otherwise it gives the last segment; for example
	// "?section=\classes\Foo" yields "Foo".
	String[] secPath = getSectionPath(context);
	String result = null;
	
	if(secPath != null)
	{
	    if(secPath.length > 0)
	    {
			result = secPath[secPath.length - 1];
	    }
	    else
	    {
			result = "";
	    }
	}
	else
	{
	    result = "";
	}
	
	return result;
    }

    /**
    * Returns an array with the section path of the Registration service.
    * The Section path is not the whole path including the fields
    * block=..&def=..&section=... but just the section=.. path.
    * @priority 1
    * @return The Section path as an array.
    */
    public static String[] getSectionPath(Context context)
    {
	    String[] result = null;
	int i = 0;
	    // This is one backslash character; the Java literal escapes it.
	    String 	 sectionDelimiter	= "\\";
		String	 path				= context.getURL().getPath();

    // Section will be prefixed by the field name "section" and a '?', like
    // in the example ?section=..\..\..
    // Only the part of the string that comes after ?section= is needed.
	int offset = path.indexOf("?section=");

    String tmpStr = null;

    if(offset == -1)
    {
		result = new String[0];
    }
    else
    {
		// tmpStr starts at "?section=". Segments are only the text after each backslash, so a
		// value must begin with a backslash for its first name to be kept.
		tmpStr = path.substring(offset);

		int sectionPathSize = 0;
		    int     slashOffset = tmpStr.indexOf(sectionDelimiter);

		    // The first pass counts backslashes to size the array, and the second pass fills it.
		    // For example, "?section=\classes\members" gives 2 and then {"classes", "members"}.
		    while(slashOffset != -1)
		    {
		        sectionPathSize++;
		        slashOffset = tmpStr.indexOf(sectionDelimiter, slashOffset + 1);
		    }

		    result = new String[sectionPathSize];

    	slashOffset = tmpStr.indexOf(sectionDelimiter);

   	 	while(slashOffset != -1)
    	{
	    	int currentOffset = tmpStr.indexOf(sectionDelimiter, slashOffset + 1);

		    if(currentOffset == -1)
   	 		{
	    		// The last segment runs to the end of the path, including anything after the
	    		// section value. Doubled backslashes give empty segments.
	    		result[i] = tmpStr.substring(slashOffset + 1);
	    	}
		    else
	    	{
		    	result[i] = tmpStr.substring(slashOffset + 1, currentOffset);
		    }

    	    slashOffset = currentOffset;
			i++;
    	}
    }

    return result;
    }

    /**
    * Returns the sub contexts of all keys in the context's section
    * whose value is "*".
    * @param context The context to search.
    * @return An iterator over the sub contexts.
    */
    public static Iterator getSubContexts(Context context)
    {
		ArrayList l_result = new ArrayList();

		try
		{
	    	Properties l_sectionProperties = context.getSection(null);

	    	Enumeration l_propertyNames = l_sectionProperties.keys();
	    	String		l_currentPropertyKey;

	    	while(l_propertyNames.hasMoreElements())
    		{
				l_currentPropertyKey = (String)l_propertyNames.nextElement();

				// Only values exactly equal to "*", with no trimming, produce a sub context. Each
				// is looked up by a one element path of its key.
				if(l_sectionProperties.getProperty(l_currentPropertyKey).equals("*"))
				{
					String[] l_subPath = {l_currentPropertyKey};
		    		l_result.add(context.getSubContext(l_subPath));
				}
	    	}
		}
		catch(ContextException l_ce)
		{
			// no sub contexts-> result is empty
		}

		// Never null; the iterator is empty when nothing matched.
		return l_result.iterator();
    }
	

}

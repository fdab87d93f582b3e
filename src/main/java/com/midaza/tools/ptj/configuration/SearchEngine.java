package com.midaza.tools.ptj.configuration;

import java.util.HashMap;
import java.util.Map;

public class SearchEngine {
	/**
	 * Only these two instances exist, because the constructor is private. Their numbers are 0 and
	 * 1.
	 */
	static SearchEngine MIM
	  = new SearchEngine("mim", 0)
	  , VERITY = new SearchEngine("verity",1)
	  ;
	/**
	 * Initialized after MIM and VERITY in textual order, so code run by their constructor would
	 * see this map as null.
	 */
	private static Map string2Service
	  = new HashMap();
	private String name;
	private int number;
	
	private SearchEngine(String name0, int number0) {
		this.name = name0;
		this.number = number0;
	}
	
	/**
	 * @param stringRepresentation
	 * @return the search engine registered under that name, or null
	 */
	public static SearchEngine get(String stringRepresentation) {
		return (SearchEngine)string2Service.get(stringRepresentation);
	}
	
	/**
	 * @return all registered search engines
	 */
	public static SearchEngine[] getAll() {
		return 
		  (SearchEngine[])string2Service.
		  values()
		  .toArray(
			new SearchEngine[]{}
		  );
	}
	
    /**
     * @return the number of this search engine
     **/
    public int getNumber() {
    	return number;
    }
    
    /**
     * The name given at construction, e.g. "mim".
     */
    public String toString() {
        return name;
    }
}

/*
 * A fixed set of four container-type instances used as an enum. get maps a keyword string to its
 * instance, and toString returns the keyword, so get(t.toString()) gives back t for each of the
 * four. The deprecated flag is set for HSET and CSET only.
 */
package com.midaza.tools.ptj.configuration;

/**
 * enum container type
 *
 */
public class ContainerType
{
    private static String KEYWORD_CLASS = "class"; 
    private static String KEYWORD_LSET = "lset"; 
    private static String KEYWORD_HSET = "hset"; 
    private static String KEYWORD_CSET = "cset"; 

    /**
     * container type class
     */
    public static ContainerType CLASS = new ContainerType(KEYWORD_CLASS, false);

    /**
     * container type list
     */
    public static ContainerType LSET = new ContainerType(KEYWORD_LSET, false);

    /**
     * container type hash
     */
    public static ContainerType HSET = new ContainerType(KEYWORD_HSET, true);

    /**
     * container type cset
     */
    public static ContainerType CSET = new ContainerType(KEYWORD_CSET, true);
    
    /**
     * default container type
     */
    private static ContainerType DEFAULT = LSET; 

    private String name;
    private boolean deprecated;

    /**
     * The private constructor limits the instances to the four constants, so container types can
     * be compared with ==.
     */
    private ContainerType(String name, boolean deprecated) 
    {
        this.name = name;
        this.deprecated = deprecated;
    }
    
    /**
     * Uses an exact, case-sensitive String.equals match. Any other text, including null, yields
     * null, so callers must handle an unknown type.
     */
    public static ContainerType get(String value)
    {
        if (KEYWORD_CLASS.equals(value))
            return CLASS;
        else if (KEYWORD_LSET.equals(value))
            return LSET;
        else if (KEYWORD_HSET.equals(value))
            return HSET;
        else if (KEYWORD_CSET.equals(value))
            return CSET;
        else 
            return null;
        
    }

    public boolean isDeprecated()
    {
        return deprecated;
    }

    /**
     * Returns the keyword, such as hset; ConfigurationToContextVisitor stores this text as the
     * containerType value.
     */
    public String toString() 
    {
        return name;
    }   
    

}

package com.midaza.odmg.event;

/**
 * Implemented by a persistent class of the ODMG binding whose objects want to be told when they
 * were read from a database that stores them with an older version of their class (schema
 * evolution), so that they can complete the conversion.
 */
public interface ConversionListener {

    /**
     * Called after the object was read and its fields were set from the stored fields as far as
     * they could be converted implicitly.
     * @throws ConversionException if the object cannot be converted
     */
    void converted(ConversionEvent event) throws ConversionException;
}

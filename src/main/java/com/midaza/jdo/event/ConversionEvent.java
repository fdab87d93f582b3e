package com.midaza.jdo.event;

import java.util.EventObject;
import java.util.Map;

/**
 * Tells that an object was read from a database that stores it with an older version of its
 * class (schema evolution). The fields of the object are already set from the stored fields as
 * far as they could be converted implicitly; a listener may complete the conversion from the
 * stored values.
 */
public class ConversionEvent extends EventObject {

    private final Object destinationObject;
    private final Map sourceFields;
    private final Map implicitConversionFailures;

    /**
     * @param source the persistence manager that read the object
     * @param destinationObject the object that was read
     * @param sourceFields the stored values, by full field name ("package.Class.field")
     * @param implicitConversionFailures the exceptions of the fields that could not be converted
     * implicitly, by full field name, or null if all were converted
     */
    public ConversionEvent(Object source, Object destinationObject, Map sourceFields,
                           Map implicitConversionFailures) {
        super(source);
        this.destinationObject = destinationObject;
        this.sourceFields = sourceFields;
        this.implicitConversionFailures = implicitConversionFailures;
    }

    /**
     * The object that was read, with its fields set as far as they could be converted.
     */
    public Object getDestinationObject() {
        return destinationObject;
    }

    /**
     * The stored values of the object, by full field name.
     */
    public Map getSourceFields() {
        return sourceFields;
    }

    /**
     * The exceptions of the fields that could not be converted implicitly, by full field name, or
     * null if there were none.
     */
    public Map getImplicitConversionFailures() {
        return implicitConversionFailures;
    }
}

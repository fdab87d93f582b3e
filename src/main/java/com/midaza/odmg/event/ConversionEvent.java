package com.midaza.odmg.event;

import com.midaza.odmg.Database;

import java.util.EventObject;
import java.util.Map;

/**
 * Tells a {@link ConversionListener} that it was read from a database that stores it with an
 * older version of its class (schema evolution). The fields of the object are already set from
 * the stored fields as far as they could be converted implicitly; the listener may complete the
 * conversion from the stored values. The source of the event is the database.
 */
public class ConversionEvent extends EventObject {

    private final Object destinationObject;
    private final Map sourceFields;
    private final Map implicitConversionFailures;

    /**
     * @param database the database the object was read from
     * @param destinationObject the object that was read
     * @param sourceFields the stored values, by full field name ("package.Class.field")
     * @param implicitConversionFailures the exceptions of the fields that could not be converted
     * implicitly, by full field name, or null if all were converted
     */
    public ConversionEvent(Database database, Object destinationObject, Map sourceFields,
                           Map implicitConversionFailures) {
        super(database);
        this.destinationObject = destinationObject;
        this.sourceFields = sourceFields;
        this.implicitConversionFailures = implicitConversionFailures;
    }

    /**
     * @return the object that was read
     */
    public Object getDestinationObject() {
        return destinationObject;
    }

    /**
     * @return the stored values, by full field name ("package.Class.field")
     */
    public Map getSourceFields() {
        return sourceFields;
    }

    /**
     * @return the exceptions of the fields that could not be converted implicitly, by full field
     * name, or null if all were converted
     */
    public Map getImplicitConversionFailures() {
        return implicitConversionFailures;
    }
}

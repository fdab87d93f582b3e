package com.midaza.rt.db;

/**
 * Thrown by the callbacks of a binding (preStore, preDelete, postLoad) when an
 * object refuses the operation. The persistence manager turns the reason into
 * a runtime exception of the binding.
 */
public class ConstraintViolation extends Exception
{
    private final Exception reason;

    /**
     * @param reason why the object refused the operation; may be null
     */
    public ConstraintViolation(Exception reason)
    {
        super(reason);
        this.reason = reason;
    }

    /**
     * Why the object refused the operation, or null.
     */
    public Exception getReason()
    {
        return reason;
    }
}

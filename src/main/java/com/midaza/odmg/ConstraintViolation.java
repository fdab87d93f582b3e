package com.midaza.odmg;

/**
 * Thrown by the callbacks of {@link Constraints} (preWrite, preDelete) when an object refuses
 * to be written or deleted. The binding passes the reason on to the runtime, which turns it into
 * a runtime exception.
 */
public class ConstraintViolation extends Exception {

    private final Exception reason;

    /**
     * @param reason why the object refuses the operation; may be null
     */
    public ConstraintViolation(Exception reason) {
        super(reason);
        this.reason = reason;
    }

    /**
     * Why the object refuses the operation, or null.
     */
    public Exception getReason() {
        return reason;
    }
}

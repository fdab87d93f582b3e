package com.midaza.tools.ptjcheck;

/**
 * Listener which gets notified about every found erroneous relation or
 * unreferenced persistent object.
 */
public interface RefCheckListener {

    /**
     * Called when a broken reference has been found
     * @param ref broken reference
     * @param referrer referrer
     */
    public void invalidReference(Object ref, Object referrer);

    /**
     * Called when a persistent object is found which is not reachable through
     * any other persistent object
     * @param ref unreferenced object
     */
    public void unreferenced(Object ref);
}

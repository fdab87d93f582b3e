/*
 * Checked exception carrying an optional message and nothing else.
 */
package com.midaza.tools.browser;

public class PersistentObjectNotFoundException
    extends Exception {

    public PersistentObjectNotFoundException() {
        super();
    }

    public PersistentObjectNotFoundException(String message) {
        super(message);
    }
}

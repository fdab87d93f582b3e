package com.midaza.tools.optionseditor.appl;

/**
 * This exception is thrown whenever the user aborts a chooser-dialog.
 */
public class SelectionAbortedException extends Exception {
    /**
     * Always carries the same fixed message.
     */
    public SelectionAbortedException() {
        super("Selection aborted by user");
    }
}

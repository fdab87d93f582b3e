package com.midaza.tools.browser.common;

import javax.swing.Action;

/**
 * Allows an object to return actions available for the particular implementor.
 */
public interface HasActions
{
    /**
     * ObjectView returns an empty array, not null, when it has none.
     */
    public Action[]  getActions();
}

package com.midaza.tools.misc.gui;

import java.awt.Component;

/**
 * All objects which make use of Copy/Paste
 * should implement this interface.
 */
public interface Editable {
    /**
     * Each operation receives the invoking component; implementations decide what it means.
     */
    public void copy(Component invoker);
    public void paste(Component invoker);
    public void cut(Component invoker);
}

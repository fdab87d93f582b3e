/*
 * Receives activation and deactivation events; closed events have no callback here.
 */
package com.midaza.tools.dbtoolkit;

public interface MainComponentListener
{

	public abstract void mcActivated(MainComponentEvent maincomponentevent);

	public abstract void mcDeactivated(MainComponentEvent maincomponentevent);
}

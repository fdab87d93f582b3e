/*
 * Supplies the GlobalConfiguration that an implementation makes available to its callers.
 */
package com.midaza.tools.ptj.configuration;

public interface GlobalManager {
	GlobalConfiguration getGlobalConfiguration();
}

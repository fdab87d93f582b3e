/*
 * Callback that configuration objects call after each change to their settings.
 */
package com.midaza.tools.ptj.configuration;

import java.util.EventListener;

public interface ConfigurationChangeListener extends EventListener {
  public void confChanged(ConfigurationChangeEvent ev);
}

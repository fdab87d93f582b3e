/*
 * Unchecked wrapper that carries only the cause's text, not the cause itself.
 */
package com.midaza.tools.ptj.configuration;

@SuppressWarnings("serial")
public class ConfigurationRuntimeException extends RuntimeException
{

  ConfigurationRuntimeException(Exception cause) {
    super("" + cause);
  }

}

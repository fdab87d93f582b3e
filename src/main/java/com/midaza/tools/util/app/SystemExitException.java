/*
 * Unchecked exception that carries an exit code, shown by toString.
 */
package com.midaza.tools.util.app;

public class SystemExitException extends RuntimeException {
  int err;

  public SystemExitException(int err) {
    this.err = err;
  }

  public int getExitCode() {
    return err;
  }

  public String toString() {
    return "System Error " + err;
  }
}

package com.midaza.rt.backend.navajo;

/**
 * Exception indicating that a file is write-protected.
 */
public class NavajoWriteProtectedException extends NavajoException
{
  //**************************************************************************
  // constructors **                                                         *
  //**************************************************************************

  /**
   * Construct with a default message.
   */
  public NavajoWriteProtectedException ()
  {
    // As a NavajoException, it is also caught by handlers for NavajoException or IOException. This
    // is the default message when none is given.
    super("database file is marked write-protected");
  }

  /**
   * Construct with a message.
   * @param msg   The message associated with the exception.
   */
  public NavajoWriteProtectedException (String msg)
  {
    super(msg);
  }

  /**
   * Construct or a message.
   * @param msg      The message associated with the exception.
   * @param reason  The reason for the exception.
   */
  public NavajoWriteProtectedException (String msg, Exception reason)
  {
    super(msg, reason);
  }
}

package com.midaza.rt.backend.navajo;

/**
 * Exception indicating that a database file for the Navajo backend is invalid.
 */
public class NavajoFileInvalidException extends NavajoException
{
  //**************************************************************************
  // constructors **                                                         *
  //**************************************************************************

  /**
   * Construct with a default message.
   */
  public NavajoFileInvalidException ()
  {
    // As a NavajoException, it is also caught by handlers for NavajoException or IOException. This
    // is the default message when none is given.
    super("file does not contain a valid database");
  }

  /**
   * Construct with a message.
   * @param msg   The message associated with the exception.
   */
  public NavajoFileInvalidException (String msg)
  {
    super(msg);
  }

  /**
   * Construct or a message.
   * @param msg      The message associated with the exception.
   * @param reason  The reason for the exception.
   */
  public NavajoFileInvalidException (String msg, Exception reason)
  {
    super(msg, reason);
  }
}

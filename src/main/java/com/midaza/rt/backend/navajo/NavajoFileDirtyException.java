package com.midaza.rt.backend.navajo;

/**
 * Exception indicating that a file is dirty.
 */
public class NavajoFileDirtyException extends NavajoException
{
  //**************************************************************************
  // constructors **                                                         *
  //**************************************************************************

  /**
   * Construct with a default message.
   */
  public NavajoFileDirtyException ()
  {
    // As a NavajoException, it is also caught by handlers for NavajoException or IOException. This
    // is the default message when none is given.
    super("file dirty");
  }

  /**
   * Construct with a message.
   * @param msg   The message associated with the exception.
   */
  public NavajoFileDirtyException (String msg)
  {
    super(msg);
  }

  /**
   * Construct or a message.
   * @param msg      The message associated with the exception.
   * @param reason  The reason for the exception.
   */
  public NavajoFileDirtyException (String msg, Exception reason)
  {
    super(msg, reason);
  }
}

package com.midaza.rt.backend.navajo;

/**
 * Exception indicating that a transaction id is invalid.
 */
public class TransactionInvalidException extends NavajoException
{
  //**************************************************************************
  // constructors **                                                         *
  //**************************************************************************

  /**
   * Construct with a default message.
   */
  public TransactionInvalidException ()
  {
    // Unlike the sibling exceptions, this one has no constructor taking a reason, so only message
    // text is carried.
    super("transaction invalid");
  }

  /**
   * Construct with a message.
   * @param msg   The message associated with the exception.
   */
  public TransactionInvalidException (String msg)
  {
    super(msg);
  }
}

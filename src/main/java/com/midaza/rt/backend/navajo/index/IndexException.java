/*
 * Index-layer exception type. from returns an IOException unchanged when it is already a
 * NavajoException and wraps any other one in an IndexException.
 */
package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;

import java.io.IOException;

public class IndexException extends NavajoException
{
  public IndexException(String msg)
  {
    super(msg);
  }

  public IndexException(String msg, Exception ise)
  {
    super(msg, ise);
  }

  public static NavajoException from(IOException ise)
  {
    return (ise instanceof NavajoException) ?
        (NavajoException)ise :
        new IndexException("unexpected I/O failure", ise);
  }
}

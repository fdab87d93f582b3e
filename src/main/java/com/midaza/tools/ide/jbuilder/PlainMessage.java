/*
 * Icon-less message built from a text and a detail string; LineOutputStream passes each line as
 * both.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.ide.Message;

import javax.swing.Icon;

public class PlainMessage extends Message {
  private static final Icon icon = null;

  public PlainMessage(final String text, final String detail) {
    super(text, icon, detail);
  }
}

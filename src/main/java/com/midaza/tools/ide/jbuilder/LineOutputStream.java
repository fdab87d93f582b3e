/*
 * Turns a byte stream into IDE messages: bytes build up in a buffer, and each line feed posts the
 * buffered text as one plain message to the given message view and category.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.ide.MessageView;

import java.io.IOException;
import java.io.OutputStream;

public class LineOutputStream extends OutputStream {
  private StringBuffer buffer;
  private MessageView messageView;
  private MessageCategory messageCategory;

  private LineOutputStream() {
    buffer = new StringBuffer();
  }

  public LineOutputStream(final MessageView messageView, final MessageCategory messageCategory) {
    this.messageView = messageView;
    this.messageCategory = messageCategory;
    buffer = new StringBuffer();
  }

  private boolean isLineFeed(final char c) {
    return (c == '\n');
  }

  @Override
  public void write(final int b) throws IOException {
    // Each byte is cast straight to a char, so multibyte encodings are not decoded. A tab becomes
    // two spaces and a carriage return becomes one, so writing "a\tb\r\n" posts "a  b ".
    final char c = (char)b;
    if (isLineFeed(c)) {
      final PlainMessage message = new PlainMessage(buffer.toString(), buffer.toString());
      messageView.addMessage(messageCategory, message);
      // A new buffer starts the next line; text after the last line feed stays buffered until
      // another one arrives.
      buffer = new StringBuffer();
    } else if (c == '\t') {
      buffer.append("  ");
    } else if (c == '\r') {
      buffer.append(" ");
    } else {
      buffer.append(c);
    }
  }
}

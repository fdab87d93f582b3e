/*
 * Wraps a PrintStream and keeps an indent prefix of tab characters, which indent() prints before a
 * line's text. Every print and println flushes at once.
 */
package com.midaza.tools.jdoxml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

class IndentedPrintStream {
  private static final String tabString = "\t";
  private StringBuffer indentSB = new StringBuffer();
  private PrintStream ps;
  static final String lineSeparator = System.getProperty("line.separator");

  public IndentedPrintStream() {
    ps = new PrintStream(System.out);
  }

  public IndentedPrintStream(OutputStream os) {
    ps = new PrintStream(os);
    // Only this constructor writes the header, which is empty unless getHeader is overridden.
    ps.print(getHeader());
  }

  public void close() throws IOException {
    ps.close();
  }

  /**
   * Calls must be balanced with incIndent: at depth zero the length would go negative and
   * setLength throws.
   */
  public final void decIndent() {
    indentSB.setLength(indentSB.length() - tabString.length());
  }

  protected String getHeader() {
    return "";
  }

  /**
   * Each tab is one character, so this equals the nesting depth.
   */
  int getIndent() {
    return indentSB.length();
  }

  public final void incIndent() {
    indentSB.append(tabString);
  }

  public final void indent() {
    print(indentSB.toString());
  }

  public void print(String s) {
    ps.print(s);
    ps.flush();
  }

  public void println(String s) {
    ps.println(s);
    ps.flush();
  }

}

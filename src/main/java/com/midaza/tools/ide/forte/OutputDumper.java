package com.midaza.tools.ide.forte;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.openide.TopManager;
import org.openide.windows.OutputWriter;

/** Writes a byte stream line by line to an IDE output tab. */
public class OutputDumper extends OutputStream
{

  OutputWriter outWr;

  boolean isErrDumper;

  private StringBuffer buffer;

  public OutputDumper(String title, boolean isErrDump)
  {
    // Passing false reuses an open tab with the same title instead of opening a new one.
    outWr = isErrDump ? TopManager.getDefault().getIO(title, false).getErr()
                      : TopManager.getDefault().getIO(title, false).getOut();
    isErrDumper = isErrDump;
    buffer = new StringBuffer();

  }

  private boolean isLineFeed(char ch)
  {
    if(ch == '\n') return true; else return false;
  }

  /**
   * Each byte becomes one char, so multi-byte encodings are not decoded. Tabs become two spaces
   * and '\r' is kept. Text after the last '\n' is printed on flush or close. Example: "a\tb\n" prints "a  b".
   */
  public void write(int value)
  {
    char ch = (char)value;
    if( isLineFeed(ch) )
      {
        outWr.println( buffer );
        buffer = new StringBuffer();
      }
    else if ( ch == '\t' )
      {
        buffer.append("  ");
      }
    else
      buffer.append( ch );
  }

  public void flush()
  {
    if( buffer.length() > 0 )
      {
        outWr.print( buffer );
        buffer = new StringBuffer();
      }
    outWr.flush();
  }

  public void close()
  {
    // A last line without its line feed ends as if it had one.
    if( buffer.length() > 0 )
      write( '\n' );
    outWr.flush();
  }

}

/*
 * Loads persistence metadata from a user-supplied file into the global metadata held by the
 * UserOptionsRetriever base, and reads it back either for one class or as a whole.
 * readUserOptionsForFile parses first and then returns an iterator over all class metadata.
 * readUserOptionsForClass does no parsing and only looks up what is already in the global
 * metadata. Open, read, parse and close failures go to the compilation output reporter instead of
 * being thrown.
 */
package com.midaza.tools.ide.util;

import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.UserOptionsRetriever;
import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class JdoUserOptionsRetriever extends UserOptionsRetriever {

  private CompilationOutputReporter outputReporter;

  public JdoUserOptionsRetriever(CompilationOutputReporter outputReporter) {
    super(BindingSupport.getBindingSupport());
    this.outputReporter = outputReporter;
  }

  /**
   * Files whose name does not end in .jdo are skipped silently, and the caller still gets the
   * current metadata back. Opening happens in its own try so that an open failure returns before
   * the finally block, which would otherwise call close on an unassigned stream.
   */
  private void parseUserOptions(File userOptionsFile) {
    if (!userOptionsFile.getName().endsWith(".jdo"))
      return;

    InputStream metaDataStream;
    try {
      metaDataStream = new FileInputStream(userOptionsFile);
    } catch (IOException e) {
      outputReporter.report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION, e.toString(), null, null));
      return;
    }

    try {
      MetaDataDocumentHandler.read(getGlobalMetaData(), metaDataStream, null);
    } catch (IOException e) {
      outputReporter.report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION, e.toString(), null, null));
    } catch (SAXException e) {
      outputReporter.report(new CompilationError(MessageTemplate.REGISTER_XML_PARSE_EXCEPTION, e.toString(), null,
          null));
    } finally {
      // A failing close is reported as a separate error, after any read or parse error was already
      // reported.
      try {
        metaDataStream.close();
      } catch (IOException e) {
        outputReporter.report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION, e.toString(), null, null));
      }
    }
  }

  public final ClassMetaData readUserOptionsForClass(String className) {
    return getGlobalMetaData().getClassMetaData(className);

  }

  /**
   * Never throws for an unreadable or malformed file, because those errors are only reported.
   */
  public Iterator readUserOptionsForFile(File userOptionsFile) {
    parseUserOptions(userOptionsFile);
    return getGlobalMetaData().getAllClassMetaData();
  }
}

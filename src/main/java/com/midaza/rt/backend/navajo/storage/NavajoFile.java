package com.midaza.rt.backend.navajo.storage;

import com.midaza.product.Product;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.util.context.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

/**
 *  This is a replacement for the class <code>java.io.File</code>.
 */
public abstract class NavajoFile {

  private static final boolean CHECK_HOST = false;

  private boolean sharedAccessAllowed = false;

  // internally supported Properties
  /** name of the file */
  public static final String LOG_FILE = "NavajoLogFile";
  /** name of the hosting environment */
  public static final String HOST_RAM = "RAM";
  /** name of the file to initialize from */
  public static final String INIT_FROM_FILE = "initDbFromFile";
  /** name of the file to initialize from */
  public static final String INIT_LOG_FROM_FILE = "initLogFromFile";
  /** class name of the inputStream */
  public static final String INPUT_STREAM_CLASS_NAME = "inputStreamClassName";

  /** maximum supported file size (256 GB - 1) */
  static final long MAX_SUPPORTED_FILE_SIZE = 274877906943L;

  /** If 'allow' is true, other threads/prozesses may access the file
  * through the same or another 'NavajoFile' object concurrently.
  * This method MUST be called from over-writing methods BEFORE 'open()' !
  */
  protected void allowSharedAccess(final boolean sharedAccess) {
    this.sharedAccessAllowed = sharedAccess;
  }

  /**
   *  Close the file.
   */
  public abstract void close() throws java.io.IOException;

  /**
   * Create a <code>NavajoFile</code> with the specified name in the
   * specified environment. Note that the name is just used to identify
   * the file, but does not have to reflect the name of the object in
   * the file system.
   * @param host The name of the host. Typical values are:
   *                 "{@link #HOST_RAM}"
   * @param name name of the file
   */
  public static NavajoFile create(String host, String name, boolean readonly, Properties props, Context cont) {
    // "RAM" gives a RAM file only when the product runs as an in-memory database; otherwise a
    // local file is created even for that host.
    if (NavajoFile.HOST_RAM.equals(host) && Product.get().inMemoryDatabase()) {
      return new NavajoRamFile(name, readonly, props, cont);
    }
    return new NavajoLocalFile(name, readonly, props);
  }

  /**
   * @see #create(String, String, boolean, Properties, Context) <br>
   * create a <code>NavajoFile</code> which can be shared - for example within a Cluster/Dups <br>
   * After create() it calls allowSharedAccess(true)
   */
  public static NavajoFile createSharedFile(String host, String name, boolean readonly, Properties props, Context cont) {
    final NavajoFile file = NavajoFile.create(host, name, readonly, props, cont);
    // Set right after creation, before any open, as allowSharedAccess requires.
    file.allowSharedAccess(true);
    return file;
  }

  /**
   * delete a file
   */
  public abstract boolean delete() throws NavajoException;

  /** Test, if the file exists
   * @return true, if the file exists.
   */
  public abstract boolean exists() throws NavajoException;

  /**
   * Flush all data into the file specified by the name
   */
  public abstract void flush() throws java.io.IOException;

  /**
   * Increase the size of this file be the specified length.
   * If this file exists but is a directory rather than a regular file, a
   * <code>FileNotFoundException</code> is thrown.
   */
  public abstract long growBy(int length) throws java.io.IOException;

  /**
   * set contents of a file from an InputStream
   * @throws IOException
   */
  void initFromFile(Properties props) throws java.io.IOException {
    // Copies the contents of a source file into this file, starting at address 0, then flushes. It
    // does nothing when props is null or names no source.
    java.io.InputStream is;
    if (props == null) {
      return;
    }
    String className = props.getProperty(NavajoFile.INPUT_STREAM_CLASS_NAME);
    String fileName = null;
    // A file with a log-file property is filled from INIT_LOG_FROM_FILE, any other file from
    // INIT_FROM_FILE.
    if (props.getProperty(NavajoFile.LOG_FILE) == null) {
      fileName = props.getProperty(NavajoFile.INIT_FROM_FILE);
    } else {
      fileName = props.getProperty(NavajoFile.INIT_LOG_FROM_FILE);
    }
    if (fileName == null) {
      return;
    }

    //  1. open a input IS
    //  2. read the IS into buffer do DB
    Constructor cons;
    try {
      // The named class must be an InputStream with a public String constructor; it receives the
      // file name.
      if (className != null) {
        cons = Class.forName(className).getConstructor(Class.forName("java.lang.String"));
        is = (InputStream)cons.newInstance(new String[]{fileName});
      } else {
        is = new FileInputStream(fileName);
      }
      try {
        // The buffer is sized by available(), but holds at least 4096 bytes, since a stream may
        // report 0 and still have data.
        int count = is.available();
        byte[] buff = new byte[Math.max(count, 4096)];
        long address = 0;
        while ((count = is.read(buff)) > 0) {
          // writeAt writes the whole buffer, so a short read is copied into an exact-size buffer.
          // E.g. a 10000-byte buffer with a 4096-byte read becomes 4096 bytes, and later reads use
          // that size.
          if (count < buff.length) {
            byte[] newBuff = new byte[count];
            System.arraycopy(buff, 0, newBuff, 0, count);
            buff = newBuff;
          }
          this.writeAt(buff, address);
          address += count;
        }
      } finally {
        is.close();
      }
      this.flush();
    } catch (Exception e) {
      // Any failure, including reflection errors, becomes an IOException carrying only the
      // message.
      throw new IOException(e.getMessage());
    }
  }

  /** Test if the file is readonly.
   * @return true, if the file is readonly.
   */
  public abstract boolean isReadonly();

  /**
   * Return the length of this file.
   * If this file does not exist, 0 is returned.
   */
  public abstract long length() throws java.io.IOException;

  /**
   * Return the name of the file
   */
  public abstract String name();

  /**
   * Open the file
   */
  public abstract void open() throws java.io.IOException;

  /**
   * Read the contents of this file at the given address into the given
   * byte array. The methods throws an <code>EOFException</code> if
   * the address is too big or if the length of the file is shorter
   * than the requested address + length.
   */
  public abstract void readAt(byte[] buffer, long address)
    throws java.io.IOException;

  /**
   * Do we allow shared access to the file.
   */
  protected boolean sharedAccessAllowed() {
    return this.sharedAccessAllowed;
  }

  /**
   * Write the given buffer to the address specified by <code>address
   * </code>. The length of the file is increased if needed.
   */
  public abstract void writeAt(byte[] buffer, long address)
    throws java.io.IOException;
}

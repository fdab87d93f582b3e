package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.NavajoException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Properties;

final class NavajoLocalFile extends NavajoFile {

  /**
   * One shared instance is thrown for every end-of-file case, so its stack trace never points at
   * the read that failed.
   */
  static private final EOFException eofException = new EOFException();
  /**
   * Holds the canonical paths of files opened without shared access; all access synchronizes on
   * the set itself.
   */
  static private HashSet openedFiles = new HashSet();

  private RandomAccessFile randomAccessFile;
  private final String fileName;
  private final boolean readonly;
  private long cachedLength;
  private Properties properties;
  private boolean registered;

  /*
   * Construct locally controlled file
   */
  public NavajoLocalFile (String fileName, boolean readonly, Properties properties) {
    this.fileName = fileName;
    this.readonly = readonly;
    randomAccessFile = null;
    cachedLength = 0L;
    this.properties = properties;
  }

  public final void close() throws IOException {
    // The finally block drops the registry entry even when closing the underlying file throws.
    try {
      if (randomAccessFile != null) {
        randomAccessFile.close();
        randomAccessFile = null;
      }
    } finally {
      // remove this file from the global registry if this object registered it
      if (registered) {
        String fileNameCanonical = new File(fileName).getCanonicalPath();
        synchronized(openedFiles) {
          openedFiles.remove(fileNameCanonical);
        }
        registered = false;
      }
    }
  }

  public boolean delete() throws NavajoException {
    File file = new File(fileName);
    if (file != null)
      return file.delete();
    else
     throw new NavajoException("Can't delete file: " + fileName +
                               ",  possibly not existing");
  }

  public boolean exists() throws NavajoException {
    File file = new File(fileName);
    if (file != null)
      return file.exists();
    else
     throw new NavajoException("Can't verify wether file exists: " +
                               fileName);
  }

  public final synchronized void flush() throws IOException {
    if (randomAccessFile != null)
      randomAccessFile.getFD().sync();
  }

  /**
   * Appends size zero bytes at the end and returns the new length; subtracting size from the limit
   * keeps the check from overflowing a long.
   */
  public final synchronized long growBy (int size) throws IOException {
    // Largest supported file size is 274877906943 bytes
    if (cachedLength > 274877906943L - size) {
      throw new NavajoException("Can't grow file to " +
        (randomAccessFile.length() + size) +
        ".  Maximum currently supported file size is " + 274877906943L);
    }
    // Reset file's length to original length in case of error
    // (e.g. no space on device)
    byte [] zeros = new byte[size];
    try {
      randomAccessFile.seek(cachedLength);
      randomAccessFile.write(zeros);
      cachedLength += size;
      return cachedLength;
    }
    catch (IOException e) {
      // A failed write may have extended the file partly, so the length is re-read from the file
      // instead of kept.
      cachedLength = randomAccessFile.length();
      throw e;
    }
  }

  public final boolean isReadonly() {
    return readonly;
  }

  public final long length() throws IOException {
    return cachedLength;
  }

  public final String name() {
    return fileName;
  }

  public void open () throws IOException {

    synchronized(openedFiles) {

	boolean wasCreated = false;
	String fileNameCanonical = null;

	// The registry is keyed by canonical path, so different spellings of one path count as the
	// same file.
	if (exists()){
	    fileNameCanonical = new File(fileName).getCanonicalPath();
	
	    // check if it is already opened
	    if (!sharedAccessAllowed() && openedFiles.contains(fileNameCanonical)) {
		throw new NavajoException("File " + fileName + " cannot be opened twice");
	    }
	}else{
	    wasCreated = true;
	}

	// In "rw" mode this creates a missing file; in "r" mode a missing file makes this throw.
	randomAccessFile = new RandomAccessFile(fileName, readonly ? "r" : "rw");
	cachedLength = randomAccessFile.length();

	//Now possibly create a new file and check again
	if (wasCreated){
	    // For a new file the canonical path is taken only now, once the file exists on disk.
	    fileNameCanonical = new File(fileName).getCanonicalPath();

	    // check if it is already opened
	    if (!sharedAccessAllowed() && openedFiles.contains(fileNameCanonical)) {
		randomAccessFile.close();
		randomAccessFile =  null;
		
		throw new NavajoException("File " + fileName + " cannot be opened twice");
	    }

	    // Only newly created files are initialized from the properties.
	    initFromFile(properties);
	}
	
	if (!sharedAccessAllowed()) {
	    openedFiles.add(fileNameCanonical);
	    registered = true;
	}
    }
  }

  public final synchronized void readAt (byte [] buffer, long offset) throws IOException {
    // Check: outside file length -> throw EOFException
    if (offset >= cachedLength) {
      throw eofException;
    }

    randomAccessFile.seek (offset);
    // Handle correctly a read system call that returns less bytes than requested
    // The JDK method read(byte[]) simply forwards to read(byte[], 0, length) that
    // has documentation that even less bytes that requested can be returned
    int length = buffer.length;
    // Only the start offset is checked against the cached length; a read running past the end ends
    // in EOFException from the loop below.
    int read = 0;
    do {
      int count = randomAccessFile.read (buffer, read, length - read);
      if (count < 0) {
        throw eofException;
      }
      read += count;
    } while (read < length);
  }

  public final synchronized void writeAt (byte [] buffer, long offset) throws IOException {
    randomAccessFile.seek (offset);
    randomAccessFile.write (buffer);
    // Update the cached length when the write extended the file
    if (offset+buffer.length > cachedLength)
      cachedLength = randomAccessFile.length();
  }
}

/*
 * Keeps file contents in memory as a table of fixed-size byte pages, with a static table that maps
 * names to open file objects so a later open of the same name picks up the same pages and length.
 * Each instance must be opened before growBy, readAt or writeAt, which otherwise throw
 * IOException. writeAt first grows the file when the write reaches past the end, and growBy
 * allocates zeroed pages up to the new length, enlarging the page table when needed. Reads and
 * writes split a byte range at page boundaries and copy one page slice at a time.
 */
package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/*
   implementation of a navajo RAM file;
   files are stored in a Hashtable Object
*/
final class NavajoRamFile extends NavajoFile {

  /**
   * Shared by all instances; open adds entries only when shared access is not allowed, delete
   * removes them, and close leaves them in place.
   */
  static private Hashtable fileSystem = new Hashtable();

  private final String name;
  private final boolean readonly;
  private long cachedLength = 0L;
  private byte [][] data = null;
  private Properties properties;
  private boolean isOpen = false;
  private int pageSize = DEFAULT_RAM_PAGE_SIZE;
  private int initialPageNum = DEFAULT_RAM_PAGE_COUNT;

  private static final int DEFAULT_RAM_PAGE_SIZE = 0x80000;
  private static final int DEFAULT_RAM_PAGE_COUNT = 500;
  private static final String KEY_RAM_PAGE_SIZE = "RamPageSize";
  private static final String KEY_RAM_PAGE_COUNT = "RamInitialPageCount";
  private final static boolean DEBUG = false;
		
  /*
   * Construct locally controlled file
   */
  public NavajoRamFile (String name, boolean readonly,
                        Properties properties, Context context) {
    this.name = name;
    this.readonly = readonly;
    this.properties = properties ;
    // If a lookup throws, the exception is printed and any size not yet read keeps its field
    // default.
    try{
      pageSize = 
        context.getInteger(null,KEY_RAM_PAGE_SIZE,DEFAULT_RAM_PAGE_SIZE);
      initialPageNum =
        context.getInteger(null,KEY_RAM_PAGE_COUNT,DEFAULT_RAM_PAGE_COUNT);
    }catch(ContextException ce){
      ce.printStackTrace();
    }
  }

  public final void close() throws IOException {
    isOpen = false;
  }

  public boolean delete() throws NavajoException {
    return (fileSystem.remove (name) != null);
  }

  public boolean exists() throws NavajoException {
    return (fileSystem.get (name) != null);
  }

  public final void flush() throws IOException {
    // nothing to flush
  }

  public final synchronized long growBy (int size) throws IOException {
    if (!isOpen) {
      throw new IOException ("file " + name + " not open");
    }
	
    // same size limit as the local file implementation
    if (cachedLength > 274877906943L - size) {
      throw new NavajoException("Can't grow file to " +
                                (cachedLength + size) +
                                ".  Maximum currently supported file size is "
                                + 274877906943L);
    }
	
    // Number of pages the new length needs, rounded up: with a page size of 524288, growing from 0
    // by 600000 gives 1 plus a remainder, so 2 pages.
    int indexStart = (int)((cachedLength + size) / pageSize);
    if ((cachedLength + size) % pageSize != 0){
      indexStart ++;
    }
	
    if (indexStart > data.length) {
      // Doubles the needed count so that later growth does not reallocate the table each time.
      realloc(indexStart * 2);
    }
    // Fills downward from the highest needed page and stops at the first page already allocated,
    // so the pages below it are taken to exist already.
    for (int i = indexStart - 1; 
         i >= 0 && data[i] == null; 
         i--) {
      byte[] page = new byte[pageSize];
      for (int j = 0; j < pageSize ; j++) {
        page[j] = 0;
      }
      data [i] = page;
    }
    cachedLength += size;
    return cachedLength;
  }

  public final boolean isReadonly() {
    return readonly;
  }

  public final long length() throws IOException {
    return cachedLength;
  }

  public final String name() {
    return name;
  }

  public void open () throws IOException {
    // Locking the shared table makes the lookup, the already-open check and the registration one
    // step with respect to other opens.
    synchronized(fileSystem) {
      NavajoRamFile thisFile = 
        (NavajoRamFile)fileSystem.get (name);
      if (thisFile == null) {
        cachedLength = 0L;
        data = new byte [initialPageNum] [];
        for (int i = 0; i < initialPageNum; i++){
          data[i] = null;
        }
        isOpen = true;
        initFromFile(properties);
      } else {
        // check if it is already opened
	if (!sharedAccessAllowed() && thisFile.isOpen) {
	  throw new IOException ("cannot open " + name + " (already open)");
        }
	// The page table is shared by reference but the length is copied, so each object tracks its
	// own length from here on.
	data = thisFile.data;
	cachedLength = thisFile.cachedLength;
	pageSize = thisFile.pageSize;
      }
      isOpen = true;
      if (!sharedAccessAllowed()) {
	// Replaces any earlier entry, so later opens of this name copy from this object.
	fileSystem.put (name, this);
      }
    }
  }
	
  public final synchronized void readAt (byte [] buffer, long offset) throws IOException {
    if (!isOpen) {
      throw new IOException ("file " + name + " not open");
    }
    int copySize = buffer.length;
    // Any range that ends past the current length is rejected before any bytes are copied.
    if (offset + copySize > cachedLength) {
      throw new EOFException ();
    }
		
    // calculate the indices of the pages that we need to read data from
    int pageIndexStart = (int)(offset / pageSize);
    // For a page size of 524288, offset 524000 and 1000 bytes, pages 0 to 1 are used: 288 bytes
    // come from the end of page 0, then 712 from the start of page 1.
    int pageIndexEnd = (int)((offset + copySize - 1) / pageSize);
    int pageByteStart = (int)(offset % pageSize);
    if (pageIndexStart != pageIndexEnd) {
      int srcOffset = 0;
      int destOffset = 0;
      int remainder = 0;
      for (int i = pageIndexStart; i <= pageIndexEnd; i++) {
        srcOffset = pageByteStart;
        remainder = Math.min(copySize,pageSize - srcOffset);
	System.arraycopy(data[i], srcOffset, buffer, destOffset, remainder);
	destOffset = destOffset + remainder;
	copySize   = copySize - remainder;
	pageByteStart = 0;
      }
    } else {
      System.arraycopy(data[pageIndexStart], pageByteStart, buffer, 0, copySize);
    }
  }

	private void realloc(int newSize){
		// Page references are copied into the larger table, and the new slots start as null until
		// growBy fills them.
		byte[][] oldData = data;
		data = new byte[newSize][];
		for(int i = oldData.length; i < newSize; i++){
			data[i] = null;
		}
                System.arraycopy(oldData,0,data,0,oldData.length);
	}
	
  public final synchronized void writeAt(byte [] buffer, long offset) throws IOException {
    if (!isOpen) {
      throw new IOException ("file " + name + " not open");
    }
    int writeSize = buffer.length;
    if (offset + writeSize > cachedLength) {
      // Growing first ensures that every page the copy below touches exists.
      growBy((int) (offset + writeSize - cachedLength)); 
    }
    // calculate the indices of the pages we need to be writing to
    int pageIndexStart = (int)(offset / pageSize);
    int pageIndexEnd = (int)((offset + writeSize - 1) / pageSize);
    int pageByteStart = (int)(offset % pageSize);

    if (pageIndexStart != pageIndexEnd) {
      int srcOffset = 0;
      int destOffset = 0;
      int remainder = 0;
      for (int i = pageIndexStart; i <= pageIndexEnd; i++) {
        // Only the first page starts at an inner offset; later pages are written from byte 0.
        destOffset = pageByteStart;
        remainder = Math.min(writeSize,pageSize - destOffset);
	System.arraycopy(buffer, srcOffset, data[i], destOffset, remainder);
	srcOffset = srcOffset + remainder;
	writeSize = writeSize - remainder;
	pageByteStart = 0;
      }
    } else {
      System.arraycopy(buffer, 0, data[pageIndexStart], pageByteStart, writeSize);
    }
  }
}

package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.CacheFullException;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.util.cache.Cache;
import com.midaza.rt.util.cache.CacheException;
import com.midaza.rt.util.resource.FixedSizePool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * pages which once read to the heap area, will be kept in the page cache.
 * the Cache manages the page ages and will swap out the pages
 * which are expired.
 *
 */
public class DiskPageCache {
  public static final boolean DEBUG = false;

  /**
   * get an inputstream of the pages.
   */
  static class CacheInputStream extends InputStream {
    private final DiskPageCache cache;

    DiskPage currentPage;

    int currentPageId;

    Slice currentSlice;

    long currentSliceAddress;

    int currentSlicePos;

    boolean closed;

    int openSlices;

    boolean clearLog;

    CacheInputStream(DiskPageCache cache, boolean clearLog) {
      this.cache = cache;
      currentPage = null;
      currentPageId = 1;
      currentSlice = null;
      currentSliceAddress = 0;
      currentSlicePos = 0; // on the page-begin
      closed = false;
      openSlices = 0;
      this.clearLog = false;
      this.clearLog = clearLog;
    }

    public final int available() throws IOException {
      if(closed) {
        throw new IOException("Stream is closed");
      }
      
      // When the current page is used up, its slice is released and the next page at address plus
      // pageSize is taken.
      if (currentSlice != null && currentSlicePos == cache.pageSize) {
        currentPage.ungetSlice(currentSlice);
        openSlices--;
        currentSlice = null;
        currentPage = null;
        currentSliceAddress += cache.pageSize;
        currentPageId++;
      }
      if (currentSlice == null) {
        currentSlicePos = 0;
        try {
          synchronized (cache) {
            // allowNew is false here, so a page past the end of the file throws EOFException,
            // reported as 0 bytes available.
            currentPage = cache.getPageSwapOut(currentPageId);
            currentSlice = currentPage.getSlice(currentSliceAddress, 0, cache.pageSize, false);
          }
          openSlices++;
        } catch(java.io.EOFException eof) {
          return 0;
        }
      }
      return cache.pageSize - currentSlicePos;
    }

    public final void close() throws IOException {
      if(closed)
        return;
      closed = true;
      if(currentSlice != null) {
        currentPage.ungetSlice(currentSlice);
        openSlices--;
      }
      // Throws if slices are still counted as open after the current one was released.
      if(openSlices > 0)
        throw new IOException("there are open slices");
    }

    public final int read() throws IOException {
      if(closed) {
        throw new IOException("Stream is closed");
      }
      if (available() <= 0) {
        return -1; // eof
      }
      int result = currentSlice.read(currentSlicePos);
      // on request the log id bytes (12..15) of the first page read as zero
      if (
        currentSliceAddress == 0
          && currentSlicePos >= 12
          && currentSlicePos < 16
          && clearLog) {
        result = 0;
      }
      currentSlicePos++;
      return result & 0xff;
    }

    public final int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int off, int len) throws IOException {
      if(closed) {
        throw new IOException("Stream is closed");
      }
      if (buffer == null) {
        throw new NullPointerException("dest. array is null");
      }
      if (off < 0 || len < 0 || (off + len) > buffer.length) {
        throw new IndexOutOfBoundsException();
      }
      // A zero len with a non-empty buffer skips the loop and returns 0.
      if (buffer.length == 0) {
        return 0;
      } else {
        int size = 0;
        while (len > 0) {
          int n = readCurrent(buffer, off, len);
          if (n <= 0) { // EOF
            // -1 is returned only when this call read no byte at all.
            if (size <= 0)
              return -1; // overall result without data
            return size;
          }
          size += n;
          len -= n;
          off += n;
        }
        return size;
      }
    }

    private final int readCurrent(byte[] buffer, int off, int len)
      throws IOException {
      int maxSize = available();
      if (maxSize <= 0) {
        return -1; // eof
      }
      maxSize = cache.pageSize - currentSlicePos;
      if (maxSize < len)
        len = maxSize;

      if (currentSlice.readData(currentSlicePos, buffer, off, len) != len)
        throw new IOException("read slice error");
      // on request the log id bytes (12..15) of the first page read as zero
      if (currentSliceAddress == 0
        && currentSlicePos < 16
        && clearLog) {
        for (int i = 0; i < len; i++) {
          if (currentSlicePos + i >= 12
            && currentSlicePos + i < 16) {
            buffer[off + i] = 0;
          }
        }
      }

      currentSlicePos += len;
      return len;
    }
  }

  private Cache cache;

  private int currentPages = 0;

  private boolean waitForFileFlush;

  private int cacheSize;

  private int pageSize;

  private FixedSizePool pool;

  private NavajoFile file;

  int dirtyPageSwapOutPenalty;

  /**
   * Head of the chain of dirty pages which have not been written yet.
   */
  private DiskPage dirtyPages = null;

  public DiskPageCache(NavajoFile file,
    int pageSize,
    int dirtyPageSwapOutPenalty,
    int cacheSize) {
    this.init(file, pageSize, dirtyPageSwapOutPenalty, cacheSize, true);
  }

  public DiskPageCache(NavajoFile file,
    int pageSize,
    int dirtyPageSwapOutPenalty,
    int cacheSize,
    boolean waitForFileFlush) {
    this.init(file, pageSize, dirtyPageSwapOutPenalty, cacheSize, waitForFileFlush);
  }

  /**
   * put the specified page at the beginning if the dirty pages chain
   * @param dirtyPage
   */
  synchronized void chainPage(DiskPage dirtyPage) {
    // Pushes onto the head. The page must not already be chained; getSlice calls this only for a
    // page that was clean.
    if (dirtyPages != null) {
      dirtyPage.setNext(dirtyPages);
      dirtyPages.setPrevious(dirtyPage);
    }
    dirtyPages = dirtyPage;
  }

  /**
   * consistency check of the file; currently does nothing
   */
  public final void check(boolean remove) {
  }

  /**
   * flush the data pages and reorg logs which are marked dirty
   * @throws IOException
   */
  public synchronized void flush() throws IOException {
    // next is taken before write, because write may unchain the current page and clear its links.
    DiskPage current = dirtyPages;
    DiskPage next = null;
    while (current != null) {
      next = current.getNext();
      if (current.isDirty()) {
        current.write(file);
      }
      current = next;
    }
    // The four-argument constructor sets this to true.
    if (waitForFileFlush)
      file.flush();
  }

  /**
   * get an input stream over the cached pages
   * @param clearLog
   * @return an inputstream
   */
  public final InputStream getInputStream(boolean clearLog) {
    return new CacheInputStream(this, clearLog);
  }

  /**
   * Get the page specified by the parameter pageId from
   * the page cache. If the page is not in the cache, it
   * will be read from the file.
   */
  public DiskPage getPage(int pageId, boolean allowNew)
    throws IOException, CacheFullException {

    // look in the cache
    DiskPage result = (DiskPage)cache.get(pageId);
    // A missing page is added only while fewer than cacheSize pages are held. Otherwise
    // CacheFullException is thrown, which getPageSwapOut answers by swapping out.
    if (result == null) {
      // page is not in the cache

      if (currentPages >= this.cacheSize) {
        throw CacheFullException.get();
      }

      // get an object from the pool
      result = (DiskPage)pool.create();
      // initialize runs before read because read computes the file address from the page id.
      result.initialize(pageId, this);

      if (file != null) {
        try {
          try {
            // try to read the page from the file
            result.read(file);
          } catch (EOFException eof) {
            // With allowNew, a page past the end of the file is kept without file data.
            if (!allowNew) {
              throw eof;
            }
            // the page did not exist in the file yet,
            // thus we only reserve an empty page
          }
        } catch (IOException e) {
          // we could not read the page from the file,
          // return the page to the pool
          pool.reuse(result);
          // and rethrow the exception
          throw e;
        }
      }
      try {
        // put the page into the cache
        cache.put(pageId, result);
      } catch (CacheException e) {
        throw new NavajoException("page cache failure", e);
      }
      // Counted only after the cache accepted the page.
      currentPages++;
    }
    return result;
  }

  /**
   * get a page out of the cache and swapout in case the cache
   * is full.
   * @param pageId
   * @return a page (not null)
   * @throws IOException
   */
  private DiskPage getPageSwapOut(int pageId) throws IOException {
    DiskPage result = null;
    do {
      try {
        result = getPage(pageId, false);
      } catch (CacheFullException cf) {
        // Frees half the cache, at least one page; e.g. cacheSize 10 gives 5, cacheSize 1 gives 1.
        // The loop retries until getPage succeeds.
        Object[] objects = swapOutCandidates(cacheSize / 2 == 0 ? 1 : cacheSize / 2);
        if (objects.length == 0)
          throw new IOException("no pages to swap out");
        swapOut(objects);
      }
    } while (result == null);
    return result;
  }

  /**
   * Standard constructor.
   */
  public void init(NavajoFile file,
    int pageSize,
    int dirtyPageSwapOutPenalty,
    int cacheSize,
    boolean waitForFileFlush) {
    this.dirtyPageSwapOutPenalty = dirtyPageSwapOutPenalty;
    this.cacheSize = cacheSize;
    this.pageSize = pageSize;
    this.waitForFileFlush = waitForFileFlush;
    this.cache = new Cache(cacheSize);
    this.file = file;
    // The pool is sized like the cache, so it has one page object per cache slot.
    pool = new FixedSizePool(new DiskPageCache$1(pageSize, this), cacheSize);
  }

  public void setFile(NavajoFile file) {
    this.file = file;
  }

  /**
   * Swap out pages specified by the parameter. For each of those pages it is
   * checked wheather it is dirty then it will be written to the file.
   * The element in the cache indicated by the id will be removed.
   * @param swapOutCandidates the pages to swaped out
   */
  void swapOut(Object[] swapOutCandidates) throws IOException {
    int swapped = 0;
    // Null candidates are skipped. Dirty pages are written before they leave the cache, so their
    // changes reach the file.
    for (int i = swapOutCandidates.length - 1; i >= 0; i--) {
      DiskPage page = (DiskPage)swapOutCandidates[i];
      if (page != null) {
        swapped++;
        if (page.isDirty()) {
          page.write(file);
        }
        try {
          cache.remove(page.id());
        } catch (CacheException e) {
          // ignored
        }
        page.free();
        pool.reuse(page);
        currentPages--;
      }
    }
    // Throws when every candidate was null, so getPageSwapOut does not loop forever.
    if (swapped == 0)
      throw new IOException("no pages to swap out");
  }

  /**
   * Get an array of swapOutCandidates, which have to be removed in order to
   * fit chache size
   * @param count size of the buffer to make space
   * @return Array
   */
  Object[] swapOutCandidates(int count) {
    return cache.swapOutCandidates(count);
  }

  /**
   * Remove the page from the dirty page list
   * @param dirtyPage
   */
  synchronized void unchainPage(DiskPage dirtyPage) {
    // Moves the head if needed, links the neighbours and clears the page's own links, so it can be
    // chained again.
    if (dirtyPage == dirtyPages) {
      dirtyPages = dirtyPage.getNext();
    }
    if (dirtyPage.getNext() != null)
      dirtyPage.getNext().setPrevious(dirtyPage.getPrevious());
    if (dirtyPage.getPrevious() != null)
      dirtyPage.getPrevious().setNext(dirtyPage.getNext());
    dirtyPage.setNext(null);
    dirtyPage.setPrevious(null);
  }
}

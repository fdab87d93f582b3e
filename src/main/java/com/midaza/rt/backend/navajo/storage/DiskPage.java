package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.util.cache.Cacheable;
import com.midaza.rt.util.resource.Resource;

import java.io.IOException;

/**
 * This is the base class for persistent pages on the disk.
 * It implements the functionality for memory and disk IO.
 *
 */
public final class DiskPage implements Cacheable, Resource {
  /**
   * Clock shared by all pages; touch advances it on every last unpin.
   */
  private static long glob_ts = 0;

  private final int dirtyPageSwapOutPenalty;

  private long ts = 0;

  private byte[] data;

  private int pageId = 0;

  private boolean dirty = false;

  private int pinCount = 0;

  private DiskPage next = null;

  private DiskPage previous = null;

  private DiskPageCache cache = null;

  /**
   * Standard constructor.
   */
  protected DiskPage(int treatment, int capacity) {
    // treatment is the penalty added to the time stamp while the page is dirty.
    this.dirtyPageSwapOutPenalty = treatment;
    data = new byte[capacity];
  }

  /**
   * Release the resources of the page; nothing to do here.
   */
  public void free() {
  }

  /**
   * Get the next byte-buffer with dirty objects
   * (not the buffer itself !)
   */
  DiskPage getNext() {
    return next;
  }

  /**
   * Get the previous byte-buffer with dirty objects
   * (not the buffer itself !)
   */
  DiskPage getPrevious() {
    return previous;
  }

  /**
   * Get a slice of the page
   * 
   * @param address page address
   * @param pos starting position within the buffer
   * @param size slice size
   * @return a new slice object with offset, length and a link to this
   *         page buffer
   */
  public Slice getSlice(long address, int pos, int size, boolean destroy) {
    if (pos + size > data.length) {
      throw new ArrayIndexOutOfBoundsException(
        "DiskPage.getSlice:  Slice does not fit into page");
    }
    // Every slice pins the page; each getSlice must be paired with ungetSlice, or the page can
    // never be removed.
    this.pin();
    if (destroy && !dirty) {

      // TODO: there may exist a race condition for short time
      synchronized (this) {
        // Checked again under the lock so the page is chained at most once.
        if (!dirty) {
          dirty = true;
          // put it on the front of the dirty pages chain
          cache.chainPage(this);
        }
      }
    }
    return Slice.create(address, data, pos, size);
  }

  /**
   * Get the unique id of this resource.
   */
  protected int id() {
    return pageId;
  }

  /**
   * Reuse the object. This is functionally equivalent to a constructor call.
   * Calling this function will only have any effect if this object has
   * been used before.
   */
  protected void initialize(int id, DiskPageCache _cache) {
    // Resets every field, because pages come back from the pool with the state of their last use.
    this.pageId = id;
    ts = 0;
    dirty = false;
    pinCount = 0;
    next = null;
    previous = null;
    this.cache = _cache;
    java.util.Arrays.fill(data, (byte)0);
  }

  /**
   * Query the dirty-status of the byte-buffer.
   *
   * @return true = contents needs write,
   *         false = contents is the same as on disk
   */
  public boolean isDirty() {
    return dirty;
  }

  /** Can this object be removed from memory?
   * Only removed if pin-count is 0.
   * @return whether the page is not pinned
   */
  public boolean isRemoveable() {
    return pinCount == 0;
  }

  /** Pin the object in the memory
   * @return the number of pins for the Objects
   */
  private synchronized int pin() {
    return ++pinCount;
  }

  /**
   * Read the contents of the buffer from disk.
   */
  protected void read(NavajoFile file) throws java.io.IOException {
    // Page ids start at 1. The 1L keeps the product in long, e.g. pageId 3 with 4096-byte pages
    // gives address 8192.
    long addr = (pageId - 1L) * data.length;
    file.readAt(data, addr);
  }

  void setNext(DiskPage dosNext) {
    this.next = dosNext;
  }

  void setPrevious(DiskPage dosPrevious) {
    this.previous = dosPrevious;
  }

  /**
   * The penalty for swapping out this page is less if it is clean.
   */
  public final long swapOutPenalty() {
    // Dirty pages look younger by the penalty, so the cache picks clean pages first. A page never
    // unpinned has ts 0.
    return dirty ? ts + dirtyPageSwapOutPenalty : ts;
  }

  /**
   * Dump this object on System.out
   */
  public String toString() {
    return super.toString()
      + "<"
      + (previous != null ? new Integer(previous.id()).toString() : "null")
      + "|"
      + this.id()
      + "|"
      + (next != null ? new Integer(next.id()).toString() : "null")
      + ">";
  }

  /**
   * Update the object´s time stamp.
   */
  protected final void touch() {
    // When the counter wraps to a negative value, both the page and the clock restart at 1.
    if ((ts = ++glob_ts) <= 0)
      // time stamp overflow: restart at 1
      ts = glob_ts = 1;
  }

  /** Unpin the object in the memory
   * @return the number of pins for the Objects
   */
  private synchronized int unPin() {
    // The stamp changes only when the last pin is released, so a page's age counts from its last
    // use.
    if (--pinCount == 0)
      touch();
    return pinCount;
  }

  /**
   * Mark a slice as closed
   * @return the remaining number of pins of this page
   */
  public int ungetSlice(Slice slice) {
    slice.invalidate();
    return unPin();
  }

  /**
   * Write the contents of the buffer to disk
   */
  protected void write(NavajoFile file) throws java.io.IOException {
    long addr = (pageId - 1L) * data.length;
    file.writeAt(data, addr);
    // A page that is still pinned stays dirty and chained, since its slices may still change the
    // data; a later flush writes it again.
    if(pinCount == 0)
      dirty = false;
    if(!dirty)
      cache.unchainPage(this);
  }

}

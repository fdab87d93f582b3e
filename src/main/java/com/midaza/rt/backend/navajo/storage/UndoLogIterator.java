/*
 * Walks the log transaction's before images from newest to oldest. init takes the last entry
 * address from the log and calls hasNext, which follows back links to the next image header and
 * caches its address, data size and back link. getNext then returns that image's data slice and
 * steps to the back link. hasNext must come before each getNext, and every returned slice must be
 * released through ungetSlice.
 */
package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.NavajoException;

public class UndoLogIterator {
  private long currentId = 0;
  private long previousId = 0;
  private int currentSize = 0;
  private UndoTransactionLog log = null;

  /**
   * Leaves log null, so init must be called before hasNext or getNext.
   */
  public UndoLogIterator () {

  }

  public UndoLogIterator (final UndoTransactionLog log,
                          final long id) throws NavajoException {
    init (log, id);
  }

  public Slice getNext () throws NavajoException {
    // The data begins with the 8-byte address written by putBeforeImage, followed by the image; a
    // 100-byte image gives a slice of 108 bytes.
    Slice result = log.getUndoDataSlice
      (currentId + UndoTransactionLog.ENTRY_HDR_TOTAL, currentSize);

    // Steps back to the preceding entry; hasNext resolves it to the next image and skips state
    // entries.
    currentId = previousId;
    previousId = 0;
    return result;
  }

  public boolean hasNext () throws NavajoException {
    Slice header = log.getNextImageHeader (currentId);
    if (header == null) {
      return false;
    }

    currentId = header.address();
    currentSize = header.readInt (UndoTransactionLog.ENTRY_HDR_DATASZ);
    previousId = header.readLong (UndoTransactionLog.ENTRY_HDR_PREV);
    // The header is released at once because the iterator keeps the fields it needs.
    log.ungetSlice (header);
    return true;
  }

  public boolean init (final UndoTransactionLog log,
                       final long id) throws NavajoException {
    this.log = log;

    currentId = this.log.getUndoHandle (id);
    return hasNext();
  }

  public void ungetSlice (final Slice slice) throws NavajoException {
    log.ungetSlice (slice);
  }
}

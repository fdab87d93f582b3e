package com.midaza.rt.backend.navajo.index;

/**
 *  Special exception for the BTree classes indicating that the root of a tree
 *  has changed (get new thread a new rootId).
 */
class TreeModifiedException extends IndexException {
  /**
   * Carries the state needed when a split changes the root: the new parent entry, the object it
   * belongs to and the right node ids.
   */
  private BTEntry newParent;
  private int[] rightIds;
  private BTObject orgObject;

  // remember the object the newParent belongs to
  protected TreeModifiedException(
    BTObject orgObject,
    BTEntry newParent,
    int[] rightIds) {
    this("index tree modified", orgObject, newParent, rightIds);
  }

  /**
   *  This constructor takes an string as a parameter and passes this
   *  on to the base class.
   *
   *  @param  s the error message now for the exception.
   */
  protected TreeModifiedException(
    String s,
    BTObject orgObject,
    BTEntry newParent,
    int[] rightIds) {
    super(s);
    this.newParent = newParent;
    this.orgObject = orgObject;
    this.rightIds = rightIds;
  }

  /**
   * Fill in the stack trace
   */
  public final Throwable fillInStackTrace() {
    // No stack trace is recorded, which keeps construction cheap. Traces of this exception are
    // empty.
    return this;
  }

  protected final BTEntry getNewEntry() {
    return newParent;
  }

  protected final BTObject getOrgObject() {
    return orgObject;
  }

  protected final int[] getRightIds() {
    return rightIds;
  }
}

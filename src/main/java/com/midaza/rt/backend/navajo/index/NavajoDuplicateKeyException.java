package com.midaza.rt.backend.navajo.index;

/**
    this exception will be thrown if an index was assigned uniqueness and
    an insertion is made where this index already contains the same key value.
 */

public class NavajoDuplicateKeyException extends IndexException
{
  /**
   * Stored as passed, with no copies made.
   */
  private Object key;
  private Object data;
  private String indexName;

  public NavajoDuplicateKeyException(String msg, Object key, Object data, String indexName)
  {
    super(msg);
    this.key = key;
    this.data = data;
    this.indexName = indexName;
  }

  public String getIndexName()
  {
    return indexName;
  }

  public Object getKey()
  {
    return key;
  }

  public Object getObject()
  {
    return data;
  }
}

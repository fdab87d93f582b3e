/*
 * Base for cached index objects. Each object carries its disk record id, a dirty flag and a
 * last-use stamp drawn from a counter shared by all instances. A stamp of 0 means not cached.
 * swapOutPenalty adds 100 to a dirty object's stamp, so it ranks as if used more recently.
 */
package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.util.cache.Cacheable;

import java.io.IOException;

abstract class IndexObject implements Cacheable
{
  private static final long DIRTY_PENALTY = 100L;
  private static long glob_ts = 0L;
  private long ts;
  private int diskId;
  private boolean dirty;

  public IndexObject(int diskId)
  {
    this.diskId = diskId;
    dirty = false;
    ts = 0L;
  }

  public final int getDiskId()
  {
    return diskId;
  }

  protected abstract int getDiskType();

  protected final boolean isCached()
  {
    return ts != 0L;
  }

  public final boolean isDirty()
  {
    return dirty;
  }

  public boolean isRemoveable()
  {
    return true;
  }

  protected abstract void readIn(DataInputStream in)
      throws IOException;

  protected final void setClean()
  {
    dirty = false;
  }

  protected final void setDirty()
  {
    dirty = true;
  }

  protected final void setDiskId(int diskId)
  {
    this.diskId = diskId;
  }

  protected final void setUnCached()
  {
    ts = 0L;
  }

  public final long swapOutPenalty()
  {
    if (isDirty())
      return ts + DIRTY_PENALTY;
    else
      return ts;
  }

  protected final void touch()
  {
    // On overflow the counter restarts at 1, keeping 0 for not cached.
    glob_ts++;
    if (glob_ts <= 0L)
      glob_ts = 1L;
    ts = glob_ts;
  }

  protected abstract void writeOut(DataOutputStream out)
      throws IOException;
}

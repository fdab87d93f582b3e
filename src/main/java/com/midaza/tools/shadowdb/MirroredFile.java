package com.midaza.tools.shadowdb;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.storage.NavajoFile;

import java.io.IOException;

/**
 * A file of the engine whose writes also go to a shadow file: it reads from
 * the primary file and writes, grows, flushes, closes and deletes both. The
 * shadow file must hold a copy of the primary file when the mirror starts.
 */
final class MirroredFile extends NavajoFile
{
    private final NavajoFile primary;
    private final NavajoFile shadow;

    MirroredFile(NavajoFile primary, NavajoFile shadow)
    {
        this.primary = primary;
        this.shadow = shadow;
    }

    public void close() throws IOException
    {
        try
        {
            primary.close();
        }
        finally
        {
            shadow.close();
        }
    }

    /**
     * Deletes both files; tells whether the primary file was deleted.
     */
    public boolean delete() throws NavajoException
    {
        shadow.delete();
        return primary.delete();
    }

    public boolean exists() throws NavajoException
    {
        return primary.exists();
    }

    public void flush() throws IOException
    {
        primary.flush();
        shadow.flush();
    }

    NavajoFile getPrimary()
    {
        return primary;
    }

    NavajoFile getShadow()
    {
        return shadow;
    }

    public long growBy(int length) throws IOException
    {
        shadow.growBy(length);
        return primary.growBy(length);
    }

    public boolean isReadonly()
    {
        return primary.isReadonly();
    }

    public long length() throws IOException
    {
        return primary.length();
    }

    public String name()
    {
        return primary.name();
    }

    public void open() throws IOException
    {
        primary.open();
        shadow.open();
    }

    public void readAt(byte[] buffer, long address) throws IOException
    {
        primary.readAt(buffer, address);
    }

    public void writeAt(byte[] buffer, long address) throws IOException
    {
        primary.writeAt(buffer, address);
        shadow.writeAt(buffer, address);
    }
}

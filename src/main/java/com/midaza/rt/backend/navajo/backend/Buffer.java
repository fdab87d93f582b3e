/*
 * Represents a buffer with an integer id, stored in a Record whose data stream starts with that id
 * as an int. The constructor loads the existing record through the record manager when a record id
 * is given. It creates a fresh record when there is none and access is exclusive. getInputStream
 * checks the leading id, and getOutputStream writes it first. Equality and hashing use only the
 * buffer id.
 */
package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;

import java.io.IOException;

public class Buffer {

    static final boolean DEBUG = false;
    public static final short HEADER_SIZE = 4;
    private transient final RecordManager recordMgr;
    private final int id;
    private Record record;

    /**
     * With record id 0 and non-exclusive access, record stays null; getBlockId and getType then
     * return 0 and unget does nothing.
     */
    public Buffer(long txnId, RecordManager recordMgr, int id, int recordId, boolean exclusive) throws NavajoException {
        this.recordMgr = recordMgr;
        this.id = id;
        if (recordId != 0) {
            Block block = recordMgr.getBlock(txnId, recordId, exclusive);
            this.record = new Record(block, false);
        }
        if (record == null && exclusive) {
            record = new Record(recordMgr, txnId);
        }
    }

    /**
     * Only the buffer id is compared, matching hashCode.
     */
    public boolean equals(Object other) {
        boolean retVal = false;
        if (other != null && other instanceof Buffer) {
            retVal = this.id == ((Buffer) other).getBufferId();
        }
        return retVal;
    }

    /**
     * The id of the record's first block, which BufferService stores as the buffer's record id.
     */
    public int getBlockId() {
       return record == null ? 0 : record.first().getBlockId();
    }

    public int getBufferId() {
        return id;
    }

    /**
     * A leading id other than this buffer's means the record belongs to another buffer, and an
     * exception is thrown. On an I/O failure the stream is closed and the error is wrapped.
     */
    public DataInputStream getInputStream(long txnId) throws NavajoException, NavajoFatalErrorException {
        DataInputStream input = null;
        try {
            input = record.getDataInput(txnId);
            int id2 = input.readInt();
            if (id2 != id) {
                throw new NavajoException("buffer contains wrong id. Expected " + id + ", found " + id2 + " in record " + record.getRecordId());
            }
        } catch (IOException ioe) {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException closeIoe) { }
            throw NavajoException.from(ioe);
        }
        return input;
    }

    /**
     * The length goes to the record unchanged, and the id is written before any caller data. While
     * cleaning up, a fatal error from close propagates, but other close errors are dropped so the
     * original one is reported.
     */
    public DataOutputStream getOutputStream(long txnId, int length) throws NavajoException, NavajoFatalErrorException {
        DataOutputStream output = null;
        try {
            output = record.getDataOutput(txnId, length);
            output.writeInt(id);
        } catch (IOException ioe) {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (NavajoFatalErrorException closeIoe) {
                throw closeIoe;
            } catch (IOException iOe2) { }
            throw NavajoException.from(ioe);
        }
        return output;
    }

    public int getType() {
       return record == null ? 0 : record.getType();
    }

    public int hashCode() {
        return id;
    }

    public void unget() throws NavajoException {
       if (record != null) {
           record.unget();
       }
    }
}

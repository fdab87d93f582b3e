/*
 * Keeps blob content in memory as a byte array whose capacity may exceed the logical length field.
 * Each public read, write and size operation first calls the matching LocalBlob method, then works
 * on the local array through _setSize, which grows or zero-fills it. flush does nothing and the
 * handle is always -1.
 */
package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.db.BlobAdapter;
import com.midaza.rt.db.LocalBlob;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LocalStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.jdo.spi.PersistenceCapable;

public final class NavajoBlob extends LocalBlob  {
	/**
	 * A shared empty array keeps bytes non-null; any positive size then forces an allocation.
	 */
	static final private byte[] dummy = new byte[0];
	private byte[] bytes = dummy;
	private int length = 0;
	private com.midaza.rt.db.AdapterFactory adapterFactory;
	private PersistenceCapable controller;

	public NavajoBlob(LocalPersistenceManager pm,short pageSize /*not used*/) { 
		super(null,false,0); 
	}
	public NavajoBlob(LocalStateManager owner,short pageSize /*not used*/, boolean isManaged /*not used*/) { 
		super(owner,false,0); 
	}
	/**
	 * Only the first length bytes are copied, so the copy's capacity equals its length.
	 */
	public NavajoBlob(NavajoBlob other, LocalStateManager owner, boolean isManaged) {
		super(owner,isManaged,0);
		this.length = other.length;
		this.bytes = new byte[length];
		System.arraycopy(other.bytes,0,this.bytes,0,length);
	}

	/**
	 * A new array is allocated only when size exceeds both length and capacity, and keepOnGrow
	 * decides whether old content is copied. Growing within capacity zero-fills the gap so bytes
	 * left from a shrink do not reappear: with length 10, setSize(4) then setSize(8) leaves bytes
	 * 4 to 7 as zero. Shrinking only lowers length.
	 */
	private void _setSize(int size, boolean keepOnGrow)  {
		byte[] newBytes = bytes;
		if (size > length && size > bytes.length) {
			newBytes = new byte[size];
			if (keepOnGrow && length > 0) {
				System.arraycopy(bytes, 0, newBytes, 0, length);
			}
			bytes = newBytes;
		} else if (size > length) {
			Arrays.fill(bytes, length, size, (byte) 0);
		}
		length = size;
	}

	// METHODS FOR LocalBlob
	public void check() {
		checkr();
	}
	public BlobAdapter duplicate(LocalStateManager owner, boolean isManaged) {
		return new NavajoBlob(this,owner,isManaged);
	}
	public void flush()  {}
	public int getBlobHdl() {return -1;}
	public int getSize() {
		super.getSize(); return length;}
	/**
	 * Copies at most buff.length bytes from offset and returns the count, or -1 when offset is at
	 * or past length; with length 10, offset 7 and a 5-byte buffer, 3 bytes are copied.
	 */
	public int read(int offset, byte[] buff) {
		super.read(offset,buff);
		if (offset < length) {
			int toCopy = buff.length;
			if (toCopy+offset > length) {
				toCopy = length-offset;
			}
			System.arraycopy(bytes,offset, buff, 0, toCopy);
			return toCopy;
		}
		return -1;
	}
	/**
	 * Prior content is discarded, then the stream is read in chunks of at most 4000 bytes (10000
	 * bytes reads as 4000, 4000, 2000). If the stream ends early, length is cut to the bytes
	 * actually read.
	 */
	public int read(InputStream stream, int len) throws IOException {
		_setSize(len,false);
		int segmentSize = 4000;
		int remaining = len;
		int offset = 0;
		while (remaining > 0) {
			int toRead = remaining > segmentSize? segmentSize: remaining;
			int size = stream.read(bytes, offset, toRead);
			if (size <= 0) {_setSize(offset,false); return offset;}
			remaining -= size;
			offset += size;
		}
		return offset;	
	}
	public void setSize(int size){
		super.setSize(size);

		_setSize(size,true);
	}
	/**
	 * offset may equal length to append; larger offsets return -1. With length 5, offset 5 and a
	 * 3-byte buffer, length becomes 8 and old content is kept.
	 */
	public int write(int offset, byte[] buf) {
		super.write(offset,buf);
		if (offset <= length) {
			if (offset + buf.length > length) {
				_setSize(offset + buf.length,true);
			}
			System.arraycopy(buf,0,bytes,offset,buf.length);
			return buf.length;
		}
		return -1;
	}
	public int write(OutputStream stream) throws IOException {
		if (length > 0) {
			stream.write(bytes,0,length);
		}
		return length;
	}
}

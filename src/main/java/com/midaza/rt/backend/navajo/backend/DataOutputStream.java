package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

public final class DataOutputStream extends OutputStream implements DataOutput
{
	private Record record;
	private long xid;
	private short currentAvail;
	private short currentBlockPos;
	private Block current;
	private int numberOfWrittenBlocks;
	private int oldNumberOfBlocks;
	private int oldLastBlockId;
	private int type;
	private int lastBlockId;
	private Checksum checksum;
	private byte[] stringbuf;
	
	DataOutputStream(long xid, int type, Record record, Checksum checksum)
	{
		this.xid = xid;
		// Counts the first block, which already exists. The old block count and last block id are
		// captured before any write, so close can release the tail of a longer previous version.
		this.numberOfWrittenBlocks = 1;
		this.type = type;
		this.checksum = checksum;
		this.record = record;
		oldNumberOfBlocks = record.getNumberOfBlocks();
		oldLastBlockId = record.getLastBlockId();
		
		// Point to the first block of the record and give it the
		// requested type.  Same as in DataInputStream.
		current = record.first();
		lastBlockId = current.getBlockId();
		current.setType(type);		
		currentBlockPos = (short) record.getRecordHeaderSize();
		currentAvail = (short)current.available();
	}

	
	/**
	 * Write a string in modified UTF-8.  If writeLen is true, the length is
	 * written in 3 bytes and null/empty strings are written as a single
	 * marker byte (255/254); otherwise the length is written in 2 bytes.
	 */
	private final void _writeUTF_24(String str, boolean writeLen) throws IOException
	{
		if (writeLen && str == null) {
			writeByte(255);
			return;
		}
		int strlen = str.length();
		if (writeLen && strlen == 0) {
			writeByte(254);
			return;
		}
		// Determine the maximum number of bytes we need for this string.
		// A char is written in UTF as at most 3 bytes.
		
		// The '5' part is needed to fit the length in front.
		int bytes = (strlen * 3) + 5;
		// Too small arrays take up space and slow gc, so allocate min. 128 buf which can
		// be used later again by some other string.
		if (bytes < 128) bytes = 128;
		if (stringbuf == null || stringbuf.length < bytes)
			stringbuf = new byte[bytes];
		int utfCount = 3; 
		for (int i = 0; i < strlen; i++) {
			char c = str.charAt(i);
			// Char 0 falls through to the 2-byte branch and is written as C0 80, never as a zero
			// byte.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				stringbuf[utfCount++] = (byte)c;
			} else if (c > 0x07FF) {
				stringbuf[utfCount++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				stringbuf[utfCount++] = (byte)(0x80 | ((c >> 6) & 0x3F));
				stringbuf[utfCount++] = (byte)(0x80 | ((c >> 0) & 0x3F));
			} else {
				stringbuf[utfCount++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
				stringbuf[utfCount++] = (byte)(0x80 | ((c >> 0) & 0x3F));
			}
		}
		utfCount -= 3;
		
		// We now overwrite the first three bytes with the length of the string.
		// The 2-byte form writes only the last two of them.
		stringbuf[0] = (byte)((utfCount >>> 16) & 255);
		stringbuf[1] = (byte)((utfCount >>> 8) & 255);
		stringbuf[2] = (byte)((utfCount) & 255);
		
		if (!writeLen) {
			// utfCount must fit into 2 bytes
			if (utfCount >= 65536)
				throw new UTFDataFormatException();
			write(stringbuf, 1, utfCount + 2);
		} else {
			if (utfCount >= 1 << 24)
				throw new UTFDataFormatException();
			write(stringbuf, 0, utfCount + 3);
		}
	}

	public final void close() throws IOException
	{
		if (current == null)
			return;
		// If the record used to be longer, the blocks after the current one are released. Example:
		// 5 old blocks and 2 written means 3 are freed, and the chain then ends here.
		if (current.getNextBlockId() != 0) {
			int numberOfFreedBlocks = oldNumberOfBlocks - numberOfWrittenBlocks;
			int startBlockId = current.getNextBlockId();
			record.getRecordManager().removeBlocks(xid, startBlockId, numberOfFreedBlocks, oldLastBlockId);
			current.setNextBlockId(0);
 		}
		record._flush(currentBlockPos - record.getRecordHeaderSize(), checksum, current);
		
		if (!record.isFirstBlock(current)) {
			current.flush();
		}
		record = null;
		checksum = null;
		current = null;
		stringbuf = null;
	}

	public final void flush() throws IOException
	{
	}

	private final void getNewBlock() throws NavajoException
	{
		current = record.extend(xid, current, checksum);
		currentBlockPos = 0;
		currentAvail = (short) current.available();
		numberOfWrittenBlocks++;
	}
	
	public final int hashCode() {
		return type;
	}

	/* - - - -  implementation of OutputStream - - - -  */

	public final void write(int b) throws IOException
	{
		// A new block is taken only when a byte actually needs room, so data that ends exactly on
		// a block boundary never gets an empty trailing block.
		if (currentBlockPos >= currentAvail) {
			getNewBlock();
		}
		current.write(currentBlockPos++, (byte) b);
	}

	public final void write(byte[] b, int off, int blen) throws IOException
	{
		while (blen > 0) {
			short maxcopy = (blen > currentAvail ? currentAvail : (short)blen);
			// The position advances by what writeData reports. A new block is taken only if bytes
			// remain.
			int actual = current.writeData(currentBlockPos, b, off, maxcopy);
			currentBlockPos += actual;
			blen -= actual;
			if (blen > 0) {
				off += actual;
				getNewBlock();
			}
		}
	}

	/* - - - -  implementation of DataOutput - - - -  */

	public final void writeBoolean(boolean v) throws IOException
	{
		write(v ? 1 : 0);
	}

	public final void writeByte(int v) throws IOException
	{
		write(v);
	}

	public final void writeBytes(String s) throws IOException
	{
		int len = s.length();
		for (int i = 0; i < len; i++) {
			// Only the low byte of each char is kept.
			write((byte) s.charAt(i));
		}
	}

	public final void writeChar(int v) throws IOException
	{
		write((v >>> 8) & 0xFF);
		write((v >>> 0) & 0xFF);
	}
	
	public final void writeChars(String s) throws IOException
	{
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			write((c >>> 8) & 0xFF);
			write((c >>> 0) & 0xFF);
		}
	}

	public final void writeDouble(double v) throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}

	public final void writeFloat(float v) throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeInt(int v) throws IOException
	{
		// The check uses a strict comparison, so a value ending exactly at the block end goes
		// through the byte-by-byte path, which can cross blocks.
		if (currentBlockPos + 4 < currentAvail) {
			current.writeInt(currentBlockPos, v);
			currentBlockPos += 4;
		} else {
			write((v >>> 24) & 0xFF);
			write((v >>> 16) & 0xFF);
			write((v >>> 8) & 0xFF);
			write((v >>> 0) & 0xFF);
		}
	}

	public final void writeLong(long v) throws IOException
	{
		if (currentBlockPos + 8 < currentAvail) {
			current.writeLong(currentBlockPos, v);
			currentBlockPos += 8;
		} else {
			write((int) (v >>> 56) & 0xFF);
			write((int) (v >>> 48) & 0xFF);
			write((int) (v >>> 40) & 0xFF);
			write((int) (v >>> 32) & 0xFF);
			write((int) (v >>> 24) & 0xFF);
			write((int) (v >>> 16) & 0xFF);
			write((int) (v >>> 8) & 0xFF);
			write((int)  v        & 0xFF);
		}
	}

	public final void writeShort(int v) throws IOException
	{
		if (currentBlockPos + 2 < currentAvail) {
			current.writeShort(currentBlockPos, (short) v);
			currentBlockPos += 2;
		} else {
			write((v >>> 8) & 0xFF);
			write((v >>> 0) & 0xFF);
		}
	}

	public final void writeUTF(String str) throws IOException
	{
		_writeUTF_24(str, false);
	}
	
	public final void writeUTF_24(String str) throws IOException
	{
		_writeUTF_24(str, true);
	}
	
	
}

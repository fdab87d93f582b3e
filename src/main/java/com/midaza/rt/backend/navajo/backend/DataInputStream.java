package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 * An input stream which reads from a given Record.  The stream keeps track of
 * the current block which it is reading from, also the offset within the block.
 * In case the data spans multiple blocks, the stream also keeps reference to the
 * Record object.
 */
public final class DataInputStream extends InputStream implements DataInput
{	
	/**
	 * currentBlockRemaining counts the bytes still readable in the current block, capped at the
	 * record's end. remainingInRecord counts the bytes in later blocks that have not been loaded
	 * yet.
	 */
	private long txn;
	private int currentBlockPos;
	private int currentBlockRemaining;
	private int remainingInRecord;
	private Block current;
	private Record record;
	private Checksum checksum;
	private char[] tmpBuffer;

	private final static String emptyString = "";
	  	
	DataInputStream(Record rec, long txn, Checksum checksum)
	{
		this.record = rec;
		this.txn = txn;
		this.checksum = checksum;

		// Store first block as the current block.  We can do this because the record 
		// prevents any other threads from getting in front of us and trying to end the 
		// transaction (thereby breaking the link to the next blocks).
		// Keeping the current block eliminates the need to search for the first block
		// every time we want to read data from it.  Also the current offset within the 
		// block is kept (initially set to the start of the user data).
		current = rec.first();
		// User data in the first block starts after the record header. Every later block is read
		// from offset 0.
		this.currentBlockPos = rec.getRecordHeaderSize();
		
		// The remaining number of bytes which we can read directly from the current block
		this.currentBlockRemaining = current == null ? 0 : current.available() - currentBlockPos;

		// Determine how much data this stream can at most return.
		int recordLength = rec.getLength();
		
		// First case: the first block contains all our data
		if (this.currentBlockRemaining > recordLength) {
			// However, do *NOT* return the ENTIRE block!  That is, 
			// the block may contain *OTHER DATA*.  We decrement the remaining
			// block size by the difference
			this.currentBlockRemaining = recordLength;
			this.remainingInRecord = 0;
		} else {
			this.remainingInRecord = recordLength - this.currentBlockRemaining;
		}
	}
	
	/**
	 * Read a UTF string.  If lenBytes is true, the length is encoded in 3 bytes,
	 * where a first byte of 255 denotes null and 254 denotes the empty string.
	 * If false, the length is read as an unsigned short.
	 */
	private final String _readUTF_24(boolean lenBytes, char[] buffer) throws IOException
	{
		int utflen;
		int c, count, chararr_count;
		
		// In the 3-byte form the first byte values 255 and 254 are markers, so they are checked
		// before the length is built. Example: bytes 00 01 02 give a length of 258.
		if (lenBytes) {
			int b = readByte();
			if ((b & 255) == 255)
				return null;
			if ((b & 255) == 254)
				return emptyString;
			utflen = ((b & 255) << 16) + readUnsignedShort();  // first byte taken as unsigned
		} else {
			utflen = readUnsignedShort();
			if (utflen == 0)
				return emptyString;
		}
		// A caller buffer is used only if it can hold utflen chars. Otherwise a cached buffer is
		// reused, and it only ever grows. The returned String gets its own copy, so reuse across
		// calls does not leak data.
		if (buffer == null || buffer.length < utflen) {
			// Cache the buffer for repeated usage.  This is to avoid re-allocation.
			if (tmpBuffer == null || tmpBuffer.length < utflen)
				tmpBuffer = new char[utflen];
			buffer = tmpBuffer;
		}

		count = chararr_count = 0;

		while (count < utflen) {
			c = readEx();
			switch (c >> 4) {
				case 0 : case 1 : case 2 : case 3 : case 4 : case 5 : case 6 : case 7 :
					/* 0xxxxxxx */
					count++;
					buffer[chararr_count++] = (char) c;
					break;
				case 12 : case 13 :
					/* 110x xxxx   10xx xxxx */
					count += 2;
					// The declared byte length is checked before the continuation bytes are read,
					// so a truncated sequence fails here instead of consuming bytes that belong to
					// the next field.
					if (count > utflen)
						throw new UTFDataFormatException();
					int char2 = readEx();
					if ((char2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					buffer[chararr_count++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14 :
					/* 1110 xxxx  10xx xxxx  10xx xxxx */
					count += 3;
					if (count > utflen)
						throw new UTFDataFormatException();
					char2 = readEx();
					int char3 = readEx();
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
					buffer[chararr_count++] =
						(char)(((c & 0x0F) << 12) |
								((char2 & 0x3F) << 6) |
								((char3 & 0x3F) << 0));
					break;
				default :
					/* 10xx xxxx,  1111 xxxx */
					throw new UTFDataFormatException();
			}
		}
		// The number of chars produced may be less than utflen
		return new String(buffer, 0, chararr_count);
	}

	/* - - - -  implementation of InputStream - - - -  */

	//* Casting p to int introduces a bitshift operator and
	//* returns a negative value, so we have to catch this.
	//*
	//* The reason for this is that we have to return an int
	//* with a value between 0 and 255, but we actually have
	//* a byte value between -128 and 127

	public final int available() throws IOException
	{
		// Blocks are loaded lazily, only when the current one is exhausted, so a read that ends on
		// a block boundary never fetches the next block.
		if (currentBlockRemaining == 0) {
			if (remainingInRecord == 0) {
				return 0;
			}

			// See if we're at the end of the current block
			// If so, get the next block (in case we have one)
			if (record.hasNext(current)) {
				Block old = current;
				current = record.next(txn, current, false);
				// Block type 1 marks free space
				if (current.getType() == 1)
					throw new NavajoException("Trying to read a deleted record.  Block id=" + current.getBlockId() + " marked as free space.");
				if (checksum != null)
					current.checksumData(checksum);
				currentBlockPos = 0;
				currentBlockRemaining = current.available();

				// The last block may hold bytes past the record's end. They are excluded here, so
				// remainingInRecord never goes negative.
				if (currentBlockRemaining > remainingInRecord) {
					currentBlockRemaining = remainingInRecord;
				}
				remainingInRecord -= currentBlockRemaining;
				// The first block stays held by the record, so only blocks after it are released
				// here.
				if (!record.isFirstBlock(old)) {
					old.unget();
				}
			} else {
				// End of the record
				return 0;
			}
		}
		return currentBlockRemaining;
	}

	public final void close() throws IOException
	{
		// With a checksum, the rest of the chain is walked even if the caller stopped early, so
		// the checksum covers every block. A mismatch is reported to the record manager and is not
		// thrown.
		if (checksum != null) {
			while (record.hasNext(current)) {
				Block old = current;
				current = record.next(txn, current, false);
				if (!record.isFirstBlock(old)) {
					old.unget();
				}
				current.checksumData(checksum);
			}
			if (record.getChecksum() != (int)checksum.getValue()) {
				int recId = record.getRecordId();
				int recType = record.getType();
				record.getRecordManager().propagateChecksumError(txn, recId, recType, null);
			}
		}
		if (record != null) {
			if (!record.isFirstBlock(current)) {
				current.unget();
			}
			record.close();
		}
		// Clearing the references makes a second close skip both blocks above.
		current = null;
		record = null;
		checksum = null;
		tmpBuffer = null;
	}

	public final int read() throws IOException
	{
		if (currentBlockRemaining > 0) {
			--currentBlockRemaining;
			return current.read(currentBlockPos++) & 255;
		} else {
			if (available() > 0) {
				--currentBlockRemaining;
				return current.read(currentBlockPos++) & 255;
			} else {
				return -1;
			}
		}
	}

	public final int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public final int read(byte[] b, int off, int len) throws IOException
	{
		int read = 0;
		while (len > 0) {
			int avail = available();
			if (avail == 0) {
				break;
			}
			// readData takes short arguments, so each copy is capped at Short.MAX_VALUE and at the
			// bytes left in the block.
			short maxcopy = len > Short.MAX_VALUE ? Short.MAX_VALUE : (short)len;
			if (maxcopy > avail)
				maxcopy = (short) avail;

			int x = current.readData((short) currentBlockPos, b, off, maxcopy);
			read += x;
			off += x;
			currentBlockPos += x;
			currentBlockRemaining -= x;
			len -= x;
		}
		// -1 is returned only when nothing was read and more was asked for. A zero len returns 0.
		if (read == 0 && len > 0) {
			read = -1;
		}
		return read;
	}

	/* - - - -  implementation of DataInput - - - -  */

	public final int read24Bits() throws IOException
	{
		// The fast path needs all 3 bytes in the current block. Otherwise the bytes are read one
		// at a time across the block boundary.
		if (currentBlockRemaining >= 3) {
			int v = current.read24Bits(currentBlockPos);
			currentBlockRemaining -= 3;
			currentBlockPos += 3;
			return v;
		}
		return (readEx() << 16) + (readEx() << 8) + readEx();
	}

	//* readBoolean() returns TRUE for any byte value not equal to 0.

	public final boolean readBoolean() throws IOException
	{
		int ch = readEx();
		return ch != 0;
	}

	public final byte readByte() throws IOException
	{
		return (byte)readEx();
	}

	public final char readChar() throws IOException
	{
		return (char) ((readEx() << 8) + readEx());
	}

	public final double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Unlike read(), this throws EOFException at the end of the record. Every DataInput method
	 * relies on that.
	 */
	private final int readEx() throws IOException
	{
		if (currentBlockRemaining > 0) {
			--currentBlockRemaining;
			return current.read(currentBlockPos++) & 255;
		} else {
			// End of block reached (or possibly it's the first time we access the block).
			if (available() > 0) {
				--currentBlockRemaining;
				return current.read(currentBlockPos++) & 255;
			} else {
				throw new EOFException();
			}
		}
	}

	public final float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public final void readFully(byte[] b) throws IOException
	{
		readFully(b, 0, b.length);
	}

	public final void readFully(byte[] b, int off, int len) throws IOException
	{
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		while (n < len) {
			int count = read(b, off + n, len - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}

	public final int readInt() throws IOException
	{
		if (currentBlockRemaining >= 4) {
			int v = current.readInt(currentBlockPos);
			currentBlockRemaining -= 4;
			currentBlockPos += 4;
			return v;
		} else {
			return (readEx() << 24) + (readEx() << 16) + (readEx() << 8) + readEx();
		}
	}

	public final String readLine() throws IOException
	{
		throw new IOException("unsupported operation");
	}

	public final long readLong() throws IOException
	{
		if (currentBlockRemaining >= 8) {
			long v = current.readLong(currentBlockPos);
			currentBlockRemaining -= 8;
			currentBlockPos += 8;
			return v;
		} else {
			// The low word is masked so its sign cannot bleed into the high word. Example: low int
			// -1 adds 0xFFFFFFFF, not -1.
			return ((long) (readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
		}
	}

	public final short readShort() throws IOException
	{
		if (currentBlockRemaining >= 2) {
			short v = current.readShort(currentBlockPos);
			currentBlockRemaining -= 2;
			currentBlockPos += 2;
			return v;
		} else {
			return (short) ((readEx() << 8) + readEx());
		}

	}

	public final String readUTF() throws IOException
	{
		return _readUTF_24(false, null);
	}

	public final String readUTF_24(char[] buffer) throws IOException
	{
		return _readUTF_24(true, buffer);
	}
	
	public final int readUnsignedByte() throws IOException
	{
		return readEx();
	}

	public final int readUnsignedShort() throws IOException
	{
		int ch1 = readEx();
		int ch2 = readEx();
		return ((ch1 << 8) + (ch2 << 0));
	}

	public final long skip(long _n) throws IOException
	{
		int read = 0;
		int n = (int) _n;
		// Arguments below -40 query record/block information instead of skipping.
		if (n < -40) {
			if (n == -42)	// record length
				return (record != null) ? record.getLength() : 0;
			else if (n == -43)	// record type
				return (record != null) ? record.getType() : 0;
			else if (n == -44)	// current block id
				return (current != null) ? current.getBlockId() : 0;
			else if (n == -45)	// next block id
				return (current != null) ? current.getNextBlockId() : 0;
			else if (n == -46)	// number of blocks in the record
				return (record != null) ? record.getNumberOfBlocks() : 0;
		}

		while (n > 0) {
			int avail = available();
			if (avail == 0) {
				break;
			}
			int maxskip = n > avail ? avail : n;
			// Skipping only moves the position. Blocks are still loaded through available(), so
			// the per-block checksum is still applied.
			currentBlockPos += maxskip;
			currentBlockRemaining -= maxskip;
			n -= maxskip;
			read += maxskip;
		}
		return read;
	}

	public final int skipBytes(int n) throws IOException
	{
		int total = 0;
		int cur;
		// Stops once skip makes no progress, so the return value may be less than n at the end of
		// the record.
		while ((total < n) && ((cur = (int) skip(n - total)) > 0)) {
			total += cur;
		}
		return total;
	}

}

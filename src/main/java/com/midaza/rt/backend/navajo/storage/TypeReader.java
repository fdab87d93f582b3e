/*
 * Decodes big-endian integers from a byte array at a given index. Each byte is masked with 0xFF so
 * that Java's sign extension of bytes does not corrupt the higher bits; the only bounds checks are
 * the array's own.
 */
package com.midaza.rt.backend.navajo.storage;

public final class TypeReader {
  /**
   * The result is unsigned, from 0 to 16777215; bytes FF FF FF give 16777215, not -1.
   */
  public static int read24Bits (final byte[] data, final int offset) {
    int result = (data[offset] & 0xFF) << 16;
    result += (data[offset + 1] & 0xFF) << 8;
    result += (data[offset + 2] & 0xFF);
    return result;
  }

  public static int readInt (final byte[] data, final int offset) {
    int result = (data[offset] & 0xFF) << 24;
    result += (data[offset + 1] & 0xFF) << 16;
    result += (data[offset + 2] & 0xFF) << 8;
    result += (data[offset + 3] & 0xFF);
    return result;
  }

  public static long readLong (final byte[] data, final int offset) {
    // The low word is masked so that a negative int, such as one from bytes 80 00 00 00, adds
    // 0x80000000 instead of subtracting.
    return ((long)readInt (data, offset) << 32) +
            (readInt (data, offset + 4) & 0xFFFFFFFFL);
  }

  public static short readShort (final byte[] data, final int offset) {
    /* cut off the upper 16 bits */
    int result = (data[offset] & 0xFF) << 8;
    result += (data[offset + 1] & 0xFF);
    // Bytes 80 00 give 32768 in the int and -32768 after the cast.
    return (short)result;
  }
}

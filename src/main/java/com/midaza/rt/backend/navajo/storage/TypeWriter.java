/*
 * Encodes integers into a byte array in big-endian order, most significant byte first, mirroring
 * TypeReader so that a written value reads back unchanged. No index is checked here; Slice checks
 * the range before it calls in.
 */
package com.midaza.rt.backend.navajo.storage;

public class TypeWriter {
  /**
   * Example: writing 0x01020304 at offset 0 stores bytes 01 02 03 04.
   */
  public static void writeInt (final int value, final byte[] data,
                               final int offset) {
    data[offset] = (byte)((value >> 24) & 0xFF);
    data[offset + 1] = (byte)((value >> 16) & 0xFF);
    data[offset + 2] = (byte)((value >> 8) & 0xFF);
    data[offset + 3] = (byte)((value) & 0xFF);
  }

  public static void writeLong (final long value, final byte[] data,
                                final int offset) {
    // The long is shifted directly, so all eight bytes are kept, from a shift of 56 down to 0 in
    // steps of 8.
    data[offset] = (byte)((value >> 56) & 0xFF);
    data[offset + 1] = (byte)((value >> 48) & 0xFF);
    data[offset + 2] = (byte)((value >> 40) & 0xFF);
    data[offset + 3] = (byte)((value >> 32) & 0xFF);
    data[offset + 4] = (byte)((value >> 24) & 0xFF);
    data[offset + 5] = (byte)((value >> 16) & 0xFF);
    data[offset + 6] = (byte)((value >> 8) & 0xFF);
    data[offset + 7] = (byte)((value) & 0xFF);
  }

  public static void writeShort (final short value, final byte[] data,
                                 final int offset) {
    data[offset] = (byte)((value >> 8) & 0xFF);
    data[offset + 1] = (byte)(value & 0xFF);
  }
}

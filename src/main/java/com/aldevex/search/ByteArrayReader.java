package com.aldevex.search;

/**
 * Reads the unsigned big-endian numbers of the partial property data.
 */
public class ByteArrayReader {

  public static int readShort(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
  }

  public static int readInt24(byte[] data, int offset) {
    return ((data[offset] & 0xFF) << 16) | readShort(data, offset + 1);
  }
}
